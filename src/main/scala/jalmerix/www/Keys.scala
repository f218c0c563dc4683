package jalmerix.www

import sbt._

object Keys {
  val Prod = config("prod")

  /**
   * Each generator is a task that gives the files it adds to the site.
   */
  val wwwGenerators = SettingKey[Seq[Task[Seq[WwwFile]]]]("wwwGenerators", "Site file generators")
  val wwwStaticGenerator = TaskKey[Seq[WwwFile]]("wwwStaticGenerator", "Static files under www/")
  val www = TaskKey[File]("www", "Runs the generators and lays out the site under target/www/<config>")
}
