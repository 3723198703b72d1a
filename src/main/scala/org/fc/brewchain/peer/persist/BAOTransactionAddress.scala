package org.fc.brewchain.peer.persist

/**
 * Stores BOAddress rows in T_BC_ADDRESS, keyed by LOG_UUID.
 */
object BAOTransactionAddress extends org.fc.brewchain.peer.mysql.commons.SimpleDAO[BOAddress] {
  /**
   * Keeps BOAddress's runtime class, which generics erase.
   */
  val ttag = scala.reflect.classTag[BOAddress]
  override val tablename: String = "T_BC_ADDRESS"
  override val keyname: String = "LOG_UUID"
}
