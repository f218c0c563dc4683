/*
 * Deletes a file if it exists; a missing file raises no error.
 */
package jalmerix.www

import sbt.File

object FileTools {
  def deleteFileIfExists(file: File): Unit = java.nio.file.Files.deleteIfExists(file.toPath)
}
