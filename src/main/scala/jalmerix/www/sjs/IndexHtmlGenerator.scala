/*
 * Contributes sbt settings that register an index-HTML generator in Compile, Test and Prod, plus a
 * source-map generator in Compile and Test, each appended to wwwGenerators. The index generator
 * returns the wwwIndexHtml file followed by the file-backed script and style assets. The
 * source-map generators return the ".map" file beside the Compile fastOptJS output, or nothing
 * when wwwSourceMapEnabled is false. All of these reach sbt through defaults, which extends
 * super.defaults.
 */
package jalmerix.www.sjs

import java.nio.file.Paths

import jalmerix.www.{DefaultsTrait, WwwFile}
import org.scalajs.sbtplugin.ScalaJSPlugin.autoImport._
import sbt._
import jalmerix.www.sjs.Keys._
import jalmerix.www.Keys.{wwwGenerators, wwwStaticGenerator}

trait IndexHtmlGenerator extends DefaultsTrait {

  override def defaults: Seq[Def.Setting[_]] = super.defaults ++
    generatorImpls ++
    indexHtmlGeneratorImpls ++
    Seq(compileWwwGeneratorsImpl, testWwwGeneratorsImpl) ++
    sourceMapGeneratorImpls

  /**
   * Appends with += so generators already registered in each configuration are kept.
   */
  private val generatorImpl = wwwGenerators += wwwIndexHtmlGenerator.taskValue

  private val generatorImpls =
    inConfig(Compile)(generatorImpl) ++
      inConfig(Test)(generatorImpl) ++
      inConfig(jalmerix.www.Keys.Prod)(generatorImpl)

  private val compileSourceMapGeneratorImpl = wwwSourceMapGenerator in Compile := {
    val fastOptJsInput: Attributed[File] = (fastOptJS in Compile).value
    val sourceMapEnabled: Boolean = wwwSourceMapEnabled.value

    // For an output named "app-fastopt.js" this gives "app-fastopt.js.map", read from that
    // output's directory and served at the same relative name.
    val name: String = fastOptJsInput.data.getName + ".map"
    if (sourceMapEnabled)
      Seq(new WwwFile(fastOptJsInput.data.getParentFile / name, Paths.get(name)))
    else
      Seq.empty[WwwFile]
  }

  private val testSourceMapGeneratorImpl = wwwSourceMapGenerator in Test := {
    val fastOptJsInput: Attributed[File] = (fastOptJS in Compile).value
    val sourceMapEnabled: Boolean = wwwSourceMapEnabled.value
    val scalaJsInput: Attributed[File] = (fastOptJS in Test).value

    val name: String = scalaJsInput.data.getName + ".map"
    if (sourceMapEnabled)
      Seq(new WwwFile(fastOptJsInput.data.getParentFile / name, Paths.get(name)))
    else
      Seq.empty[WwwFile]
  }

  private val sourceMapGeneratorImpls =
    inConfig(Compile)(compileSourceMapGeneratorImpl) ++
      inConfig(Test)(testSourceMapGeneratorImpl)

  // Unscoped generators; this setting is not added to defaults
  wwwGenerators := {
    val indexHtmlGenerator = wwwIndexHtmlGenerator.taskValue
    val staticGenerator = wwwStaticGenerator.taskValue
    Seq(staticGenerator, indexHtmlGenerator)
  }

  private val compileWwwGeneratorsImpl = wwwGenerators in Compile += (wwwSourceMapGenerator in Compile).taskValue

  private val testWwwGeneratorsImpl = wwwGenerators in Test += (wwwSourceMapGenerator in Test).taskValue

  private val indexHtmlGeneratorImpl = wwwIndexHtmlGenerator := {
    // Keeps only FileAsset entries, in their original order, and maps each file to its targetPath;
    // any other asset kind yields no file.
    def toWwwFile(assets: Seq[Asset]): Seq[WwwFile] =
      assets.filter(_.isInstanceOf[FileAsset])
        .map(_.asInstanceOf[FileAsset])
        .map(lf => new WwwFile(lf.file, lf.targetPath))

    val styles: Seq[Asset] = styleAssets.value
    val scripts: Seq[Asset] = scriptAssets.value
    val index: WwwFile = wwwIndexHtml.value

    // The result order is the index first, then scripts, then styles.
    Seq(index) ++ toWwwFile(scripts) ++ toWwwFile(styles)
  }

  private val indexHtmlGeneratorImpls =
    inConfig(Compile)(indexHtmlGeneratorImpl) ++
      inConfig(Test)(indexHtmlGeneratorImpl) ++
      inConfig(jalmerix.www.Keys.Prod)(indexHtmlGeneratorImpl)
}
