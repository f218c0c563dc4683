package jalmerix.www

import java.nio.file.Path

import sbt.File

/**
 * A file of the site, served at targetPath relative to the site's root.
 */
case class WwwFile(file: File, targetPath: Path)
