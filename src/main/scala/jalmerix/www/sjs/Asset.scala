/*
 * Models page assets: raw values, inline text, and files read from disk or from a downloaded copy
 * cached on disk. Kinds with content implement AssetContent, whose stringified yields the text,
 * while RawAsset carries a value but no content. FileAsset pairs content with a targetPath and is
 * built through the companion's local or download factories. ConcatAsset groups content items with
 * an output file for AssetConcatTools.
 */
package jalmerix.www.sjs

sealed trait Asset {
  def isFile: Boolean = this.isInstanceOf[FileAsset]
  /**
   * The as* casts throw ClassCastException when the matching is* check is false, so test first.
   */
  def asFile: FileAsset = this.asInstanceOf[FileAsset]

  def isRaw: Boolean = this.isInstanceOf[RawAsset]
  def asRaw: RawAsset = this.asInstanceOf[RawAsset]

  def isInline: Boolean = this.isInstanceOf[InlineAsset]
  def asInline: InlineAsset = this.asInstanceOf[InlineAsset]

  def hasContent: Boolean = this.isInstanceOf[AssetContent]
  def asContent: AssetContent = this.asInstanceOf[AssetContent]
}

class RawAsset(val value: String) extends Asset

class InlineAsset(inlineValue: String) extends Asset with AssetContent {
  override def stringified: String = inlineValue
}

trait FileAsset extends Asset with LocalFile {
  def targetPath: java.nio.file.Path
}

object FileAsset {
  def local(f: sbt.File, path: java.nio.file.Path): FileAsset = new FileAsset {
    def file = f
    def targetPath = path
  }
  def download(remoteUrl: String, cache: sbt.File, path: java.nio.file.Path): FileAsset = new FileAsset with DownloadFile {
    def url = remoteUrl
    def cacheFile = cache
    def targetPath = path
  }
}

class ConcatAsset(val assets: Seq[AssetContent], val targetFile: sbt.File)


trait AssetContent {
  def stringified: String
}

trait LocalFile extends AssetContent {
  def file: sbt.File

  private def fileToString(f: sbt.File): String = {
    require(file.exists && file.isFile, s"${file.getCanonicalFile} not found")
    val src = scala.io.Source.fromFile(f)
    try src.mkString finally src.close()
  }
  override def stringified: String = fileToString(file)
}

trait DownloadFile extends LocalFile {
  def url: String
  private def urlToString(urlToDownload: String): String = {
    val src = scala.io.Source.fromURL(urlToDownload)
    try src.mkString finally src.close()
  }

  def cacheFile: sbt.File

  /**
   * Each access downloads the URL afresh and overwrites cacheFile before returning it, so no
   * earlier cached copy is reused.
   */
  override def file: sbt.File = {
    require(!cacheFile.isDirectory, s"Cannot download to $cacheFile: not a file")
    sbt.IO.write(cacheFile, urlToString(url))
    cacheFile
  }
}
