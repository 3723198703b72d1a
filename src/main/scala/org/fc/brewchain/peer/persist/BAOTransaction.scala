/*
 * Supplies the BOTransaction class tag, table name and TXID key to SimpleDAO.
 */
package org.fc.brewchain.peer.persist

import org.fc.brewchain.peer.mysql.commons.SimpleDAO

object BAOTransaction extends SimpleDAO[BOTransaction] {
  /**
   * Keeps BOTransaction's runtime class, since the generic type parameter is erased.
   */
  val ttag = scala.reflect.classTag[BOTransaction]
  val tablename = "T_BC_TRANSACTON";
  val keyname = "TXID";

}
