package jalmerix.www

import sbt._
import sbt.Keys._

import jalmerix.www.Keys._

object WwwPlugin extends AutoPlugin {

  /**
   * Never auto-enabled; WwwSjsPlugin requires it.
   */
  override def trigger = noTrigger

  val autoImport = Keys

  override def projectConfigurations = Seq(Prod)

  private val staticGeneratorImpl = wwwStaticGenerator := {
    val dir = baseDirectory.value / "www"
    (dir ** -DirectoryFilter).get.map(f => WwwFile(f, dir.toPath.relativize(f.toPath)))
  }

  /**
   * Copies the files of this configuration's generators into an emptied target/www/<config>.
   */
  private val wwwImpl = www := {
    val files = wwwGenerators(_.join.map(_.flatten)).value
    val dir = target.value / "www" / configuration.value.name
    IO.delete(dir)
    IO.copy(files.map(f => f.file -> dir / f.targetPath.toString))
    dir
  }

  /**
   * Each config reads the unscoped generators, not those of a config it extends (Test extends Compile).
   */
  private val generatorsImpls = Seq(
    wwwGenerators := Seq(wwwStaticGenerator.taskValue),
    wwwGenerators in Compile := wwwGenerators.value,
    wwwGenerators in Test := wwwGenerators.value,
    wwwGenerators in Prod := wwwGenerators.value
  )

  override val projectSettings = Seq(staticGeneratorImpl) ++ generatorsImpls ++
    inConfig(Compile)(wwwImpl) ++ inConfig(Test)(wwwImpl) ++ inConfig(Prod)(wwwImpl)
}
