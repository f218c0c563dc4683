/*
 * Sbt settings that build an index.html page for the Compile, Test and Prod configurations from
 * the Scala.js output and from user-supplied script and style assets. The `scripts` and `styles`
 * settings, the Scala.js main and launcher files and `packageJSDependencies` feed `scriptAssets`
 * and `styleAssets`. `headImpl` renders those assets into tags, and `indexHtmlImpl` joins the
 * doctype, title, head and body and writes the result under `target`. In Prod a second
 * `wwwIndexHtml` definition minifies that page, and the development configurations skip all
 * concatenation. Everything is gathered into `indexHtmlDefaults` and appended to `super.defaults`.
 */
package jalmerix.www.sjs

import java.io.File
import java.nio.file.Paths

import jalmerix.www.DefaultsTrait
import jalmerix.www.Keys.Prod
import jalmerix.www.sjs.AssetConcatTools._
import jalmerix.www.ProcessTools._
import jalmerix.www.WwwFile
import org.scalajs.sbtplugin.ScalaJSPlugin.autoImport._
import sbt.Def.Setting
import sbt.Keys._
import sbt._
import sbt.TupleSyntax._

trait IndexHtmlTrait extends DefaultsTrait with IndexHtmlGenerator with WwwSjsKeys {

  /**
   * A FileAsset becomes a root-relative `src` built from its normalized target path, so
   * `a/../b.js` gives `/b.js`. A RawAsset's value is used as the URL unchanged, and InlineAsset
   * content is embedded without escaping.
   */
  def scriptTag(asset: Asset) = {
    // imported locally so that scalatags attributes do not shadow sbt keys such as `target` and `name`
    import scalatags.Text.all._
    asset match {
      case a: FileAsset   => script(`type` := "text/javascript", src := "/" + a.targetPath.normalize.toString)
      case a: RawAsset    => script(`type` := "text/javascript", src := a.value)
      case a: InlineAsset => script(raw(a.stringified))
    }
  }

  /**
   * Follows the same three-way mapping as `scriptTag`, but emits `<link rel=stylesheet>` for file
   * and raw assets and a `<style>` element for inline content.
   */
  def styleTag(asset: Asset) = {
    import scalatags.Text.all._
    asset match {
      case a: FileAsset   => link(rel := "stylesheet", `type` := "text/css", href := "/" + a.targetPath.normalize.toString)
      case a: RawAsset    => link(rel := "stylesheet", `type` := "text/css", href := a.value)
      case a: InlineAsset => tag("style")(raw(a.stringified))
    }
  }

  override def defaults: Seq[Def.Setting[_]] = super.defaults ++ indexHtmlDefaults

  /**
   * Redefining `wwwIndexHtml` while reading `wwwIndexHtml in Prod` refers, under sbt's rules, to
   * the earlier Prod definition. The page written by `indexHtmlImpl` is therefore minified, and
   * the original target path is kept so it is still served as index.html.
   */
  private val prodIndexHtmlImpl = wwwIndexHtml := ((target, wwwIndexHtml in Prod) map { case (target, result) =>
    val minified = htmlMinifier(result.file, target / "index.min.html")
    new WwwFile(minified, result.targetPath)
  }).value

  private val indexHtmlImpl = wwwIndexHtml := ((target, wwwIndexHtmlBody, wwwIndexHtmlHead, wwwDocumentTitle, wwwIndexHtmlDocType) map {
    case (target, body, head, title, docType) =>
      // The page is the doctype, then a head holding the title and the rendered asset tags, then
      // the body string.
      val indexHtmlStr =
        s"""
         |$docType
         |<head>
         |<title>$title</title>
         |$head
         |</head>
         |$body
      """.stripMargin

      val tempIndexHtml = target / "index.html"
      IO.write(tempIndexHtml, indexHtmlStr)

      new WwwFile(tempIndexHtml, Paths.get("index.html"))
  }).value

  /**
   * Prod receives `indexHtmlImpl` first and `prodIndexHtmlImpl` second, so the minifying
   * definition wins and builds on the first one. Swapping them would serve the page unminified.
   */
  private val indexHtmlImpls = inConfig(Compile)(indexHtmlImpl) ++ inConfig(Test)(indexHtmlImpl) ++
    inConfig(Prod)(indexHtmlImpl) ++ inConfig(Prod)(prodIndexHtmlImpl)

  /**
   * Style tags come before script tags, with one rendered tag per line.
   */
  private val headImpl = wwwIndexHtmlHead := ((styleAssets, scriptAssets) map { case (styles, scripts) =>
    val indexHtmlStyles = styles.map(a => styleTag(a).render + "\n").mkString
    val indexHtmlScripts = scripts.map(a => scriptTag(a).render + "\n").mkString

    s"""
       |$indexHtmlStyles
       |$indexHtmlScripts
     """.stripMargin
  }).value

  private val headImpls = inConfig(Compile)(headImpl) ++ inConfig(Test)(headImpl) ++ inConfig(Prod)(headImpl)

  /**
   * Each configuration copies the unscoped value, so overriding only the unscoped key changes all
   * three pages.
   */
  private val docTypeImpls = Seq(
    wwwIndexHtmlDocType := "<!DOCTYPE html>",
    wwwIndexHtmlDocType in Compile := wwwIndexHtmlDocType.value,
    wwwIndexHtmlDocType in Test := wwwIndexHtmlDocType.value,
    wwwIndexHtmlDocType in Prod := wwwIndexHtmlDocType.value
  )

  private val bodyImpls = Seq(
    wwwIndexHtmlBody := {
      s"""
         |<body></body>
     """.stripMargin
    },
    wwwIndexHtmlBody in Compile := wwwIndexHtmlBody.value,
    wwwIndexHtmlBody in Test := wwwIndexHtmlBody.value,
    wwwIndexHtmlBody in Prod := wwwIndexHtmlBody.value
  )

  /**
   * Only in Prod, content-bearing scripts, the JS dependencies, the fullOpt main file and the
   * launcher are concatenated in that order into concat.js. Raw references are kept separate and
   * placed ahead of the bundle. For example, scripts of [raw URL, local a.js] yield [raw URL,
   * scripts.js].
   */
  private val prodScriptAssetsImpl = scriptAssets := ((target, inlineAssets, scripts, sjsLauncher, sjsMain, packageJSDependencies in Compile) map { (target, inlineAssets, scripts, sjsLauncher, sjsMain, jsDepsFile) =>
    val sjsDeps: FileAsset = FileAsset.local(jsDepsFile, Paths.get("jsdeps.compile.js"))

    val contents = scripts.filter(_.hasContent).map(_.asContent)
    val script = concatScripts(new ConcatAsset(contents ++ Seq(sjsDeps) ++ Seq(sjsMain) ++ sjsLauncher, target / "concat.js"))

    val refs = scripts.filter(_.isRaw).map(_.asRaw)
    // When inlining, the unminified concat.js is embedded directly, so uglifyjs runs only in the
    // file case.
    if (inlineAssets) {
      val content = IO.read(script)
      refs ++ Seq(new InlineAsset(content))
    } else {
      val uglified = uglifyjs(script, target / "concat.min.js")
      refs :+ FileAsset.local(uglified, Paths.get("scripts.js"))
    }
  }).value

  /**
   * Compile and Test serve each file separately, with user scripts first, then the dependencies,
   * the main file and the optional launcher last.
   */
  private val compileScriptAssetsImpl = scriptAssets := ((sjsLauncher, sjsMain, scripts, packageJSDependencies in Compile) map { (sjsLauncher, sjsMain, scripts, jsDepsFile) =>
    val sjsDeps: FileAsset = FileAsset.local(jsDepsFile, Paths.get("jsdeps.compile.js"))
    scripts ++ Seq(sjsDeps) ++ Seq(sjsMain) ++ sjsLauncher
  }).value

  private val testScriptAssetsImpl = scriptAssets := ((sjsLauncher, sjsMain, scripts, packageJSDependencies in Test) map { (sjsLauncher, sjsMain, scripts, jsDepsFile) =>
    // The Test build uses Test-scoped JS dependencies under a separate served name, so it does not
    // collide with the compile bundle.
    val sjsDeps: FileAsset = FileAsset.local(jsDepsFile, Paths.get("jsdeps.test.js"))
    scripts ++ Seq(sjsDeps) ++ Seq(sjsMain) ++ sjsLauncher
  }).value

  private val scriptAssetsImpls = inConfig(Compile)(compileScriptAssetsImpl) ++ inConfig(Test)(testScriptAssetsImpl) ++ inConfig(Prod)(prodScriptAssetsImpl)

  private val prodStyleAssetsImpl: Setting[Task[Seq[Asset]]] = styleAssets := ((
    inlineAssets,
    styles,
    target,
    scssEnabled,
    scssIncludedDirs,
    scssMain) map { case (
    inlineAssets,
    styles,
    target,
    scssEnabled,
    scssIncludedDirs,
    scssMain) =>

    // This is lazy and `file` is a def, so nodeSass runs only if SCSS is enabled and the file is
    // actually read during concatenation.
    lazy val sassLocalFile = new LocalFile {
      override def file: File = nodeSass(scssMain, target / "compiled_scss.css", scssIncludedDirs)
    }
    val scssAsset = if (scssEnabled) Seq(sassLocalFile) else Seq.empty

    val stylesToConcat = styles.filter(_.hasContent).map(_.asContent) ++ scssAsset
    // This is lazy so concatenation and cleancss run only when there is at least one style to
    // bundle.
    lazy val concatCss = cleancss(Seq(AssetConcatTools.concatStyles(new ConcatAsset(stylesToConcat, target / "concat.css"))), target / "concat.min.css")

    // With nothing to concatenate, only the raw style references are returned and no styles.css is
    // produced.
    if (stylesToConcat.nonEmpty) {
      val raw = styles.filter(_.isRaw).map(_.asRaw)
      if(inlineAssets) {
        val content = IO.read(concatCss)
        raw :+ new InlineAsset(content)
      } else
        raw :+ FileAsset.local(concatCss, Paths.get("styles.css"))
    } else {
      styles.filter(_.isRaw).map(_.asRaw)
    }

  }).value

  private val devStyleAssetsImpl: Setting[Task[Seq[Asset]]] = styleAssets := ((styles, scssIncludedDirs, target, scssMain, scssEnabled) map { (styles, scssIncludedDirs, target, scssMain, scssEnabled) =>
    // In development the SCSS is compiled eagerly and appended after the user styles as
    // styles.css, without concatenation or minification.
    val scssAsset: Seq[Asset] = if (scssEnabled) Seq(FileAsset.local(nodeSass(scssMain, target / "compiled_scss.css", scssIncludedDirs), Paths.get("styles.css"))) else Seq.empty
    styles ++ scssAsset
  }).value

  private val styleAssetsImpls = inConfig(Compile)(devStyleAssetsImpl) ++ inConfig(Test)(devStyleAssetsImpl) ++ inConfig(Prod)(prodStyleAssetsImpl)

  /**
   * Every configuration shows the project name with a suffix; a project named `app` gets "app
   * [prod]" in Prod.
   */
  private val documentTitleImpl = Seq(
    wwwDocumentTitle in Compile := (name apply (_ + " [compile]")).value,
    wwwDocumentTitle in Test := (name apply (_ + " [test]")).value,
    wwwDocumentTitle in Prod := (name apply (_ + " [prod]")).value,
    wwwDocumentTitle := (name apply (identity)).value
  )
  /**
   * The SCSS, inlining, source-map, styles and scripts defaults below follow the same pattern.
   * Each configuration reads the unscoped value, so a single unscoped override applies to Compile,
   * Test and Prod.
   */
  private val scssIncludedDirsImpl: Seq[Setting[_]] = Seq(
    scssIncludedDirs in Compile := (scssIncludedDirs apply identity).value,
    scssIncludedDirs in Test := (scssIncludedDirs apply identity).value,
    scssIncludedDirs in Prod := (scssIncludedDirs apply identity).value,
    scssIncludedDirs := Seq.empty
  )
  private val scssEnabledImpl = Seq(
    scssEnabled in Compile := (scssEnabled apply identity).value,
    scssEnabled in Test := (scssEnabled apply identity).value,
    scssEnabled in Prod := (scssEnabled apply identity).value,
    scssEnabled := false
  )
  private val scssMainImpl = Seq(
    scssMain in Compile := (scssMain apply identity).value,
    scssMain in Test := (scssMain apply identity).value,
    scssMain in Prod := (scssMain apply identity).value,
    scssMain := (baseDirectory { dir =>
      dir / "scss" / "main.scss"
    }).value
  )
  private val stylesImpl = Seq(
    styles in Compile := (styles map identity).value,
    styles in Test := (styles map identity).value,
    styles in Prod := (styles map identity).value,
    styles := Seq.empty
  )
  private val scriptsImpl = Seq(
    scripts in Compile := (scripts map identity).value,
    scripts in Test := (scripts map identity).value,
    scripts in Prod := (scripts map identity).value,
    scripts := Seq.empty
  )
  /**
   * The launcher output is wrapped as a FileAsset served under a fixed name.
   */
  private val compileSjsLauncherImpl: Setting[Task[Option[FileAsset]]] = sjsLauncher := ((packageScalaJSLauncher in Compile) map { output =>
    Some(new FileAsset {
      override def targetPath = Paths.get("launcher.compile.js")
      override def file = output.data
    })
  }).value
  private val testSjsLauncherImpl: Setting[Task[Option[FileAsset]]] = sjsLauncher := ((packageScalaJSLauncher in Test) map { output =>
    Some(new FileAsset {
      override def targetPath = Paths.get("launcher.test.js")
      override def file = output.data
    })
  }).value
  /**
   * Prod reuses the Compile launcher, since the Prod main file is also built from Compile sources.
   */
  private val sjsLauncherImpls = inConfig(Compile)(compileSjsLauncherImpl) ++ inConfig(Test)(testSjsLauncherImpl) ++ inConfig(Prod)(compileSjsLauncherImpl)
  private val compileSjsMainImpl: Setting[Task[FileAsset]] = sjsMain := ((fastOptJS in Compile) map { output =>
    new FileAsset {
      override def targetPath = Paths.get("fast.compile.js")
      override def file = output.data
    }
  }).value
  private val testSjsMainImpl = sjsMain := ((fastOptJS in Test) map { output =>
    new FileAsset {
      override def targetPath = Paths.get("fast.test.js")
      override def file = output.data
    }
  }).value
  /**
   * Prod serves the fully optimized Compile output instead of the fastOpt output that Compile and
   * Test use.
   */
  private val prodSjsMainImpl = sjsMain := ((fullOptJS in Compile) map { output =>
    new FileAsset {
      override def targetPath = Paths.get("full.compile.js")
      override def file = output.data
    }
  }).value
  private val sjsMainImpls = inConfig(Compile)(compileSjsMainImpl) ++ inConfig(Test)(testSjsMainImpl) ++ inConfig(Prod)(prodSjsMainImpl)

  private val wwwSourceMapEnabledImpls = Seq (
    wwwSourceMapEnabled in Compile := (wwwSourceMapEnabled apply identity).value,
    wwwSourceMapEnabled in Test := (wwwSourceMapEnabled apply identity).value,
    wwwSourceMapEnabled in Prod := (wwwSourceMapEnabled apply identity).value,
    wwwSourceMapEnabled := false
  )

  private val inlineAssetsImpls = Seq(
    inlineAssets in Compile := (inlineAssets apply identity).value,
    inlineAssets in Test := (inlineAssets apply identity).value,
    inlineAssets in Prod := (inlineAssets apply identity).value,
    inlineAssets := false
  )

  /**
   * These settings are appended after the parent defaults, so for any key defined in both places,
   * these definitions take effect. `persistLauncher` is enabled for Compile and Test so that
   * `packageScalaJSLauncher` writes a launcher file that can be served.
   */
  val indexHtmlDefaults: Seq[Setting[_]] =
    documentTitleImpl ++
      scssIncludedDirsImpl ++
      scssEnabledImpl ++
      scssMainImpl ++
      stylesImpl ++
      scriptsImpl ++
      sjsLauncherImpls ++
      sjsMainImpls ++
      inlineAssetsImpls ++
      indexHtmlImpls ++
      scriptAssetsImpls ++
      styleAssetsImpls ++
      Seq(
        persistLauncher in Compile := true,
        persistLauncher in Test := true
      ) ++
      headImpls ++
      bodyImpls ++
      docTypeImpls ++
      wwwSourceMapEnabledImpls

}
