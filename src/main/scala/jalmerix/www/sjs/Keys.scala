/*
 * Makes the members of WwwSjsKeys reachable through one singleton object, Keys.
 */
package jalmerix.www.sjs

object Keys extends WwwSjsKeys
