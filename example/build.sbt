import java.nio.file.Paths

import jalmerix.www.sjs.{FileAsset, InlineAsset, RawAsset}

enablePlugins(WwwSjsPlugin)

name := "example"

scalaVersion := "2.12.5"

scssEnabled := true
scssIncludedDirs := Seq(baseDirectory.value / "scss-lib")

wwwSourceMapEnabled := true

styles := Seq(
  new RawAsset("/raw.css"),
  FileAsset.local(baseDirectory.value / "css" / "local.css", Paths.get("css/local.css")),
  new InlineAsset("p > b { color: green; }")
)

// The download's URL is a file of this build, so that nothing leaves the machine.
scripts := Seq(
  new RawAsset("/raw.js"),
  new InlineAsset("var inlineLoaded = 1 < 2 && 'yes';"),
  FileAsset.download((baseDirectory.value / "js" / "lib.js").toURI.toString, target.value / "download" / "lib.js", Paths.get("js/lib.js"))
)
