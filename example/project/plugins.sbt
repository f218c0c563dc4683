addSbtPlugin("jalmerix" % "sbt-www-sjs" % "0.1.0")
