/*
 * Tests how concatenation joins scripts and styles into a ConcatAsset's target. Also tests that an
 * unreadable local file fails without touching that target.
 */
package jalmerix.www.sjs

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import sbt.IO

class AssetTest {
  private val dir = Files.createTempDirectory("asset-test").toFile
  private def local(f: File) = new LocalFile { def file = f }

  @Test def concatSeparatesAssetsAndReplacesTheOldTarget(): Unit = {
    val assets = Seq(new InlineAsset("a()"), new InlineAsset("b()"))
    val target = new File(dir, "concat.js")
    // The old content is longer than either result, so the exact matches below show that nothing
    // of it remains in the target.
    IO.write(target, "old content that is longer")
    assertEquals("a();b()", IO.read(AssetConcatTools.concatScripts(new ConcatAsset(assets, target))))
    assertEquals("a()\nb()", IO.read(AssetConcatTools.concatStyles(new ConcatAsset(assets, target))))
  }

  @Test def aMissingFileOrAFolderCannotBeRead(): Unit = {
    // A missing path and a folder must each throw IllegalArgumentException.
    for (f <- Seq(new File(dir, "missing.css"), dir)) {
      try { local(f).stringified; fail(s"$f was read") } catch { case _: IllegalArgumentException => }
    }
    // a failed read leaves the old target as it was
    val target = new File(dir, "concat.css")
    IO.write(target, "old")
    try AssetConcatTools.concatStyles(new ConcatAsset(Seq(new InlineAsset("a"), local(new File(dir, "missing.css"))), target))
    catch { case _: IllegalArgumentException => }
    assertEquals("old", IO.read(target))
  }
}
