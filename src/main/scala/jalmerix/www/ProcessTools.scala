package jalmerix.www

import scala.sys.process.{Process, ProcessLogger}

import sbt.File

/**
 * Runs the node tools found on PATH. Each writes out and returns it; a non-zero exit fails with the
 * tool's own message.
 */
object ProcessTools {
  def htmlMinifier(in: File, out: File): File =
    run(out, Seq("html-minifier", "--collapse-whitespace", "--remove-comments", "-o", out.getPath, in.getPath))

  def uglifyjs(in: File, out: File): File =
    run(out, Seq("uglifyjs", in.getPath, "--compress", "--mangle", "-o", out.getPath))

  def cleancss(ins: Seq[File], out: File): File =
    run(out, Seq("cleancss", "-o", out.getPath) ++ ins.map(_.getPath))

  def nodeSass(main: File, out: File, includeDirs: Seq[File]): File =
    run(out, Seq("node-sass") ++ includeDirs.flatMap(dir => Seq("--include-path", dir.getPath)) ++ Seq(main.getPath, out.getPath))

  private def run(out: File, command: Seq[String]): File = {
    val output = new StringBuilder
    val exitCode = Process(command).!(ProcessLogger(line => output.append(line).append('\n')))
    if (exitCode != 0) sys.error(s"${command.head} failed with exit code $exitCode:\n$output")
    out
  }
}
