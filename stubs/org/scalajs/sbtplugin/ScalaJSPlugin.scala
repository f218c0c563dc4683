/*
 * Stand-in for the Scala.js 0.6 sbt plugin, which no registry here serves for sbt 1.x (and whose
 * 1.x successor lacks the launcher and JS dependency keys). It holds only the keys that
 * jalmerix.www.sjs calls, and does their work with the served Scala.js 0.6.33 compiler plugin,
 * library and linker (scalajs-tools).
 */
package org.scalajs.sbtplugin

import org.scalajs.core.tools.io.{AtomicWritableFileVirtualJSFile, FileVirtualBinaryFile, FileVirtualJSFile, FileVirtualTextFile, IRFileCache, RelativeVirtualFile, VirtualJSFile, VirtualJarFile}
import org.scalajs.core.tools.io.IRFileCache.IRContainer
import org.scalajs.core.tools.jsdep.{DependencyResolver, JSDependencyManifest}
import org.scalajs.core.tools.linker.StandardLinker
import org.scalajs.core.tools.logging.{Level, Logger => ToolsLogger}
import sbt._
import sbt.Keys._

object ScalaJSPlugin extends AutoPlugin {
  val ScalaJSVersion = "0.6.33"

  object autoImport {
    val fastOptJS = TaskKey[Attributed[File]]("fastOptJS", "Links the Scala.js IR into one optimized JavaScript file")
    val fullOptJS = TaskKey[Attributed[File]]("fullOptJS", "fastOptJS, then the Closure Compiler")
    val packageScalaJSLauncher = TaskKey[Attributed[File]]("packageScalaJSLauncher", "Writes a script that calls the main js.JSApp")
    val persistLauncher = SettingKey[Boolean]("persistLauncher", "Write the launcher to a file")
    val packageJSDependencies = TaskKey[File]("packageJSDependencies", "Concatenates the JavaScript libraries the classpath declares")
  }
  import autoImport._

  override def requires = plugins.JvmPlugin

  override def projectSettings: Seq[Setting[_]] = Seq(
    addCompilerPlugin("org.scala-js" % "scalajs-compiler" % ScalaJSVersion cross CrossVersion.full),
    libraryDependencies += "org.scala-js" %% "scalajs-library" % ScalaJSVersion
  ) ++ inConfig(Compile)(configSettings("")) ++ inConfig(Test)(configSettings("-test"))

  /**
   * suffix follows the module name in each output: "" in Compile, "-test" in Test.
   */
  private def configSettings(suffix: String): Seq[Setting[_]] = Seq(
    fastOptJS := link(fullClasspath.value, crossTarget.value / s"${moduleName.value}$suffix-fastopt.js", fullOpt = false, streams.value.log),
    fullOptJS := link(fullClasspath.value, crossTarget.value / s"${moduleName.value}$suffix-opt.js", fullOpt = true, streams.value.log),
    packageScalaJSLauncher := {
      // A JSApp of the main sources is the Test launcher's too, since Test's analysis holds only test sources.
      val apps = Seq((Compile / compile).value, compile.value).flatMap(analysis =>
        xsbt.api.Discovery(Set("scala.scalajs.js.JSApp"), Set.empty)(Tests.allDefs(analysis)))
      val mainObject = apps.collectFirst { case (definition, found) if found.isModule => definition.name }
        .getOrElse(sys.error("No object extends js.JSApp"))
      val out = crossTarget.value / s"${moduleName.value}$suffix-launcher.js"
      IO.write(out, s"$mainObject().main();\n")
      Attributed.blank(out)
    },
    packageJSDependencies := {
      val jars = fullClasspath.value.map(_.data).filter(_.getName.endsWith(".jar")).map(new FileVirtualBinaryFile(_) with VirtualJarFile)
      val dirs = fullClasspath.value.map(_.data).filter(_.isDirectory)
      val manifests = jars.flatMap(_.jsDependencyManifests) ++
        dirs.map(_ / "JS_DEPENDENCIES").filter(_.exists).map(f => JSDependencyManifest.read(FileVirtualTextFile(f)))
      val libsByRelativePath: Map[String, VirtualJSFile] = (
        jars.flatMap(_.jsFiles).collect { case js: RelativeVirtualFile => js.relativePath -> js } ++
          dirs.flatMap(dir => (dir ** "*.js").get.map(js => IO.relativize(dir, js).get -> FileVirtualJSFile(js)))
      ).toMap
      val resolved = DependencyResolver.resolveDependencies(manifests, libsByRelativePath, identity)
      val out = crossTarget.value / s"${moduleName.value}$suffix-jsdeps.js"
      IO.write(out, resolved.map(_.lib.content).mkString("\n"))
      out
    }
  )

  /**
   * Writes out with its source map `out.getName + ".map"` beside it.
   */
  private def link(classpath: Classpath, out: File, fullOpt: Boolean, sbtLog: Logger): Attributed[File] = {
    // withSourceMap(true) always writes the map here, whereas the real plugin writes it only while
    // its emitSourceMaps setting, true by default, holds.
    val linker = StandardLinker(StandardLinker.Config().withSourceMap(true).withOptimizer(true).withClosureCompiler(fullOpt))
    val irFiles = (new IRFileCache).newCache.cached(IRContainer.fromClasspath(classpath.map(_.data)))
    IO.createDirectory(out.getParentFile)
    linker.link(irFiles, Nil, AtomicWritableFileVirtualJSFile(out), new ToolsLogger {
      def log(level: Level, message: => String): Unit = level match {
        case Level.Error => sbtLog.error(message)
        case Level.Warn  => sbtLog.warn(message)
        case _           => sbtLog.debug(message)
      }
      def success(message: => String): Unit = sbtLog.success(message)
      def trace(t: => Throwable): Unit = sbtLog.trace(t)
    })
    Attributed.blank(out)
  }
}
