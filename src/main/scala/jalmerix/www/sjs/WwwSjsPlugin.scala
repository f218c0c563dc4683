/*
 * An sbt plugin that adds IndexHtmlTrait's defaults to projects already using Scala.js and
 * WwwPlugin.
 */
package jalmerix.www.sjs

import org.scalajs.sbtplugin.ScalaJSPlugin
import sbt._

import jalmerix.www.WwwPlugin

object WwwSjsPlugin extends AutoPlugin {
  override def requires = ScalaJSPlugin && WwwPlugin

  /**
   * It never turns on by itself; a project must name it in enablePlugins.
   */
  override def trigger = noTrigger

  object autoImport extends IndexHtmlTrait

  override val projectSettings = autoImport.defaults
}
