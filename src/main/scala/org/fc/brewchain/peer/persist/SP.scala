/*
 * Holds separator strings; CC splits stored transaction address lists.
 */
package org.fc.brewchain.peer.persist

object SP {
  val CH: String = "#";
  val CC: String = "~";

}
