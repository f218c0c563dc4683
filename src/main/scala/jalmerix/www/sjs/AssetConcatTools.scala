/*
 * Joins the text of a ConcatAsset's items, separated by a semicolon for scripts or a newline for
 * styles, and writes it to the asset's target file.
 */
package jalmerix.www.sjs

import jalmerix.www.FileTools.deleteFileIfExists
import sbt.IO._

object AssetConcatTools {
  def concat(strings: Seq[String], separator: String = ""): String = strings.mkString(separator)

  /**
   * The separator goes only between items, so 'a()' and 'b()' become 'a();b()'.
   */
  def concatScripts(asset: ConcatAsset): sbt.File = concat(asset, ";")
  def concatStyles(asset: ConcatAsset): sbt.File = concat(asset, "\n")

  def concat(asset: ConcatAsset, separator: String): sbt.File = {
    val assets: Seq[String] = asset.assets.map(_.stringified)
    val concatStr: String = concat(assets, separator)
    val concatFilePath = asset.targetFile
    deleteFileIfExists(concatFilePath) // remove the target file if it exists
    write(concatFilePath, concatStr)   // create new file with concatenated string content
    concatFilePath
  }

}
