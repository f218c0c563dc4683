/*
 * Integration tests run the example build's own sbt script and check the sites the plugin lays
 * out. The companion object runs sbt lazily, once with the example's defaults and once after a
 * series of set commands. Each run copies example/target/www to its own folder under target/it, so
 * the second run leaves the first one's sites intact. Tests read index.html and other outputs from
 * those copies. assertRuns serves a site to headless Chromium to check that its scripts really
 * execute.
 */
package jalmerix.www.sjs

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

import scala.sys.process.{Process, ProcessLogger}

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import sbt.IO

/**
 * Runs the plugin in sbt on the example build (example/sbt), as a user does. Each run's sites are
 * kept under target/it/<run>/<config>.
 */
object ExampleIT {
  /**
   * The path is resolved against the working directory, so the tests must run from the repository
   * root.
   */
  val example = new File("example").getAbsoluteFile
  /**
   * Main prints this line when all three of its globals are set to yes, and it also adds the line
   * to the page.
   */
  val mainLine = "Hello from example: raw=yes inline=yes lib=yes"

  def sbt(run: String, commands: String*): (File, String) = {
    val out = new StringBuilder
    // Each command is passed as one argument. The whole output becomes the failure message on a
    // non-zero exit, and it is also returned so tests can read what show printed.
    val exitCode = Process(new File(example, "sbt").getPath +: commands).!(ProcessLogger(l => out.append(l).append('\n')))
    assertEquals(out.toString, 0, exitCode)
    val sites = new File(s"target/it/$run").getAbsoluteFile
    // Clears the earlier copy so that files of a previous run cannot linger.
    IO.delete(sites)
    IO.copyDirectory(new File(example, "target/www"), sites)
    (sites, out.toString)
  }

  /** The start command, with the defaults of the example. */
  lazy val (defaults, generatorOutput) = sbt("defaults", "show Compile/wwwIndexHtmlGenerator", "Compile/www", "Test/www", "Prod/www")

  /** The settings changed; the download's cache is spoiled first, so it must be fetched again. */
  lazy val (changed, rawOnlyProdHead) = {
    // extraAssets later expects the changed site's js/lib.js to equal example/js/lib.js rather
    // than this text.
    IO.write(new File(example, "target/download/lib.js"), "stale")
    // The copy is made only after sbt exits, so the sites reflect the www runs before Prod/styles
    // changes. The last show only adds its output to rawOnlyProdHead.
    sbt("changed",
      """set wwwIndexHtmlDocType := "<!doctype html>"""",
      """set Compile/wwwDocumentTitle := "Custom title"""",
      """set wwwIndexHtmlBody := "<body class=\"custom\"></body>"""",
      """set Test/wwwIndexHtmlHead := "<meta name='custom'>"""",
      "set scssEnabled := false", "set wwwSourceMapEnabled := false", "set Prod/inlineAssets := true",
      "Compile/www", "Test/www", "Prod/www",
      """set Prod/styles := Seq(new jalmerix.www.sjs.RawAsset("/raw.css"))""", "show Prod/wwwIndexHtmlHead")
  }

  def index(site: File): String = IO.read(new File(site, "index.html"))

  /** The page served on localhost, as headless Chromium leaves its DOM after the scripts ran. */
  def dom(site: File): String = {
    // Port 0 lets the system pick a free port, which is read back when building the URL.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => {
      val path = exchange.getRequestURI.getPath
      // A path ending in / is served its index.html; any other path is looked up as is under the
      // site folder.
      val f = new File(site, if (path.endsWith("/")) path + "index.html" else path)
      // CSS alone gets an explicit type, since Chromium refuses to apply a stylesheet whose MIME
      // type is not text/css.
      if (f.getName.endsWith(".css")) exchange.getResponseHeaders.set("Content-Type", "text/css")
      // Length 0 selects chunked encoding, so a body of any size can follow; a missing file gets
      // 404 with an empty body.
      exchange.sendResponseHeaders(if (f.isFile) 200 else 404, 0)
      if (f.isFile) exchange.getResponseBody.write(Files.readAllBytes(f.toPath))
      exchange.close()
    })
    server.start()
    // --dump-dom prints the DOM after the page loads, and !! returns that text or throws on a
    // non-zero exit. Chromium's other output is dropped, a fresh profile folder keeps runs apart,
    // and the server stops either way.
    try Process(Seq("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
      "--disable-background-networking", "--disable-component-update", "--disable-sync",
      "--user-data-dir=" + Files.createTempDirectory("chromium"), "--dump-dom",
      s"http://127.0.0.1:${server.getAddress.getPort}/")).!!(ProcessLogger(_ => ()))
    finally server.stop(0)
  }

  /**
   * The line reaches the dumped DOM only if Main ran and its DOMContentLoaded handler added the
   * paragraph.
   */
  def assertRuns(site: File): Unit = assertTrue(site.toString, dom(site).contains(mainLine))

  def assertInOrder(text: String, parts: String*): Unit = {
    // indexOf gives each part's first position. Every part must be found and the positions must
    // not decrease; for example, positions 5, 20, 9 fail.
    val at = parts.map(text.indexOf)
    assertTrue(s"$parts in $text", !at.contains(-1) && at == at.sorted)
  }
}

class ExampleIT {
  import ExampleIT._

  /**
   * Compile and Test both use fast-linked scripts, so their pages are checked alike, with each
   * config's own file names.
   */
  @Test def devPage(): Unit = for (config <- Seq("compile", "test")) {
    val site = new File(defaults, config)
    val page = index(site)
    assertTrue(page, page.trim.startsWith("<!DOCTYPE html>") && page.contains(s"<title>example [$config]</title>"))
    // A page with no link or style element passes, because lastIndexOf then gives -1.
    assertTrue(page, page.lastIndexOf("<link") < page.indexOf("<script") && page.lastIndexOf("<style") < page.indexOf("<script"))
    assertInOrder(page, "src=\"/raw.js\"", "<script>var inlineLoaded", "src=\"/js/lib.js\"",
      s"""src="/jsdeps.$config.js"""", s"""src="/fast.$config.js"""", s"""src="/launcher.$config.js"""")
    // Only absolute paths starting with / are matched, and each must name a file inside the site.
    for (path <- "(?:src|href)=\"/([^\"]+)\"".r.findAllMatchIn(page).map(_.group(1)))
      assertTrue(s"/$path in $config", new File(site, path).isFile)
    assertRuns(site)
  }

  @Test def pageSettings(): Unit = {
    val Seq(compile, test, prod) = Seq("compile", "test", "prod").map(c => index(new File(changed, c)))
    assertTrue(compile, compile.contains("<title>Custom title</title>") && compile.contains("src=\"/fast.compile.js\""))
    // Setting Test/wwwIndexHtmlHead leaves Test's page with the custom meta and no script element
    // at all.
    assertTrue(test, test.contains("<title>example [test]</title>") && test.contains("<meta name='custom'>") && !test.contains("<script"))
    for (page <- Seq(compile, test, prod)) assertTrue(page, page.trim.startsWith("<!doctype html>") && page.contains("<body class=\"custom\">"))
  }

  @Test def prodPage(): Unit = {
    val site = new File(defaults, "prod")
    val page = index(site)
    // list gives top-level names only, so Prod must hold just the page, the raw files and one
    // concatenated script and stylesheet.
    assertEquals(Set("index.html", "raw.css", "raw.js", "scripts.js", "styles.css"), site.list.toSet)
    // The head follows the doctype with no whitespace, as minification leaves it.
    assertTrue(page, page.startsWith("<!DOCTYPE html><head><title>example [prod]</title>"))
    assertInOrder(page, "href=\"/raw.css\"", "href=\"/styles.css\"", "src=\"/raw.js\"", "src=\"/scripts.js\"")
    val scripts = IO.read(new File(site, "scripts.js"))
    assertInOrder(scripts, "inlineLoaded=\"yes\"", "libLoaded=\"yes\"", "example.Main().main()")
    // #eef is the short form of the #eeeeff that the Compile site keeps (see scss).
    assertEquals("p{font-family:sans-serif}p>b{color:green}body{background:#eef}", IO.read(new File(site, "styles.css")).trim)
    assertRuns(site)
  }

  @Test def inlineProdPage(): Unit = {
    val site = new File(changed, "prod")
    val page = index(site)
    // With inlineAssets, Prod writes its styles and scripts into the page, so only the raw assets
    // remain as files.
    assertEquals(Set("index.html", "raw.css", "raw.js"), site.list.toSet)
    assertInOrder(page, "<style>p{font-family:sans-serif}p>b{color:green}</style>", "src=\"/raw.js\"", "<script>var inlineLoaded", "Main().main()")
    assertRuns(site)
    // The show ran after Prod/styles became raw.css alone, so the head it printed must still link
    // it.
    assertTrue(rawOnlyProdHead, rawOnlyProdHead.contains("href=\"/raw.css\""))
  }

  @Test def scss(): Unit = {
    assertTrue(IO.read(new File(defaults, "compile/styles.css")).contains("background: #eeeeff"))
    assertTrue(IO.read(new File(defaults, "prod/styles.css")).contains("background:#eef"))
    // With scssEnabled off, Compile has no styles.css and the inline Prod page has no background
    // rule.
    assertFalse(new File(changed, "compile/styles.css").exists)
    assertFalse(index(new File(changed, "prod")).contains("background"))
  }

  @Test def extraAssets(): Unit = {
    for (config <- Seq("compile", "test")) {
      val page = index(new File(defaults, config))
      assertTrue(page, Seq("href=\"/raw.css\"", "href=\"/css/local.css\"", "<style>p > b { color: green; }</style>", "src=\"/raw.js\"",
        "<script>var inlineLoaded = 1 < 2 && 'yes';</script>", "src=\"/js/lib.js\"").forall(page.contains))
      assertEquals(IO.read(new File(example, "css/local.css")), IO.read(new File(defaults, s"$config/css/local.css")))
    }
    assertEquals(IO.read(new File(example, "js/lib.js")), IO.read(new File(changed, "compile/js/lib.js")))
  }

  @Test def sourceMaps(): Unit = {
    // The names follow the linker's module-name, -test suffix, -fastopt.js.map pattern.
    assertTrue(new File(defaults, "compile/example-fastopt.js.map").isFile)
    assertTrue(new File(defaults, "test/example-test-fastopt.js.map").isFile)
    // Prod, and the dev configs once wwwSourceMapEnabled was off, must hold no .map file at top
    // level.
    for (site <- Seq(new File(defaults, "prod"), new File(changed, "compile"), new File(changed, "test")))
      assertFalse(site.toString, site.list.exists(_.endsWith(".map")))
  }

  @Test def generatorsAndSite(): Unit = {
    for (path <- Seq("index.html", "js/lib.js", "jsdeps.compile.js", "fast.compile.js", "launcher.compile.js", "css/local.css", "styles.css"))
      // show prints each WwwFile with targetPath as its last field, so ",path)" matches the path
      // the generator gave.
      assertTrue(path, generatorOutput.contains(s",$path)"))
    // A file under www/ is copied unchanged to the same relative path.
    assertEquals(IO.read(new File(example, "www/raw.js")), IO.read(new File(defaults, "compile/raw.js")))
    // each config serves its own page: Test's generators do not take Compile's
    assertFalse(new File(defaults, "test/launcher.compile.js").exists)
  }
}
