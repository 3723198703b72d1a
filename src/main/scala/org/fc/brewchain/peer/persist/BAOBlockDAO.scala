/*
 * Binds BOBlock records to table T_BC_BLOCK, keyed by LOG_UUID, through SimpleDAO.
 */
package org.fc.brewchain.peer.persist

import org.fc.brewchain.peer.mysql.commons.SimpleDAO

object BAOBlockDAO extends SimpleDAO[BOBlock] {
  val ttag = scala.reflect.classTag[BOBlock]

  val tablename = "T_BC_BLOCK";
  val keyname = "LOG_UUID";

}
