package jalmerix.www

import sbt.Def

/**
 * The base of the `override def defaults = super.defaults ++ ...` chain.
 */
trait DefaultsTrait {
  def defaults: Seq[Def.Setting[_]] = Seq.empty
}
