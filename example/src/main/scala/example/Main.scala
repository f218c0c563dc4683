/*
 * Prints the rawLoaded, inlineLoaded and libLoaded globals that the page's other scripts set.
 * Where a document exists, it also adds that line to the body.
 */
package example

import scala.scalajs.js

object Main extends js.JSApp {
  def main(): Unit = {
    val g = js.Dynamic.global
    val line = s"Hello from example: raw=${g.rawLoaded} inline=${g.inlineLoaded} lib=${g.libLoaded}"
    println(line)
    if (!js.isUndefined(g.document)) g.document.addEventListener("DOMContentLoaded", { () =>
      val p = g.document.createElement("p")
      p.id = "main"
      p.textContent = line
      g.document.body.appendChild(p)
    }: js.Function0[Unit])
  }
}
