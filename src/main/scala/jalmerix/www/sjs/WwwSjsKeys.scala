/*
 * Declares the sbt keys a build mixing in this trait uses to assemble scripts, styles and a
 * generated index.html for Scala.js output; task keys are recomputed on each run, setting keys are
 * fixed when the project loads.
 */
package jalmerix.www.sjs

import sbt._
import jalmerix.www.WwwFile

trait WwwSjsKeys {
  /**
   * The first string of each key is its name in the sbt shell; the second is the description shown
   * by help.
   */
  val scriptAssets = TaskKey[Seq[Asset]]("scriptAssets", "Script assets")
  val styleAssets = TaskKey[Seq[Asset]]("styleAssets", "Style assets")

  val scripts = TaskKey[Seq[Asset]]("scripts", "Scripts")
  val styles = TaskKey[Seq[Asset]]("styles", "Styles")

  val wwwIndexHtml = TaskKey[WwwFile]("wwwIndexHtml", "Compile index.html, concat/inline assets")
  val wwwIndexHtmlDocType = TaskKey[String]("wwwIndexHtmlDocType", "index.html doctype")
  /**
   * A setting, unlike the head and body tasks, so the title cannot depend on task results.
   */
  val wwwDocumentTitle = SettingKey[String]("wwwDocumentTitle", "Index.html document title")
  val wwwIndexHtmlHead = TaskKey[String]("wwwIndexHtmlHead", "index.html head")
  val wwwIndexHtmlBody = TaskKey[String]("wwwIndexHtmlBody", "index.html body")

  /**
   * Wrapped in Option, so a build may yield no launcher asset at all.
   */
  val sjsLauncher = TaskKey[Option[FileAsset]]("sjsLauncher", "Javascript launcher")
  val sjsMain = TaskKey[FileAsset]("sjsMain", "Scala.js main")

  val wwwIndexHtmlGenerator = TaskKey[Seq[WwwFile]]("wwwIndexHtmlGenerator", "Index.html with dependencies generator")
  val wwwSourceMapGenerator = TaskKey[Seq[WwwFile]]("wwwSourceMapGenerator", "Scala.js .map generator")
  val wwwSourceMapEnabled = SettingKey[Boolean]("wwwSourceMapEnabled", "Source map enabled")

  val scssMain = SettingKey[File]("scssMain", "SCSS main file")
  val scssEnabled = SettingKey[Boolean]("scssEnabled", "Enable SCSS")
  val scssIncludedDirs = SettingKey[Seq[File]]("scssIncludedDirs", "SCSS included dirs")

  val inlineAssets = SettingKey[Boolean]("inlineAssets", "Inline scripts and styles in prod")
}
