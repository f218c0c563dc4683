/*
 * Checks that a failing node tool surfaces as an exception that carries the tool's name and the
 * tool's own output.
 */
package jalmerix.www

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class ProcessToolsTest {
  @Test def failingToolFailsWithItsOwnMessage(): Unit = {
    val dir = Files.createTempDirectory("process-tools").toFile
    val in = new java.io.File(dir, "broken.js")
    sbt.IO.write(in, "var = ;")
    // null means uglifyjs returned normally, which the next assert reports; only RuntimeException,
    // which sys.error throws, is caught.
    val error = try { ProcessTools.uglifyjs(in, new java.io.File(dir, "out.js")); null } catch { case e: RuntimeException => e }
    assertNotNull("uglifyjs accepted a syntax error", error)
    assertTrue(error.getMessage, error.getMessage.contains("uglifyjs failed") && error.getMessage.contains("Parse error"))
  }
}
