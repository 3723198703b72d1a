/*
 * Maps BOBlockMPT records onto the T_BC_BLOCK_MPT table, keyed by LOG_UUID, via SimpleDAO.
 */
package org.fc.brewchain.peer.persist

import org.fc.brewchain.peer.mysql.commons.SimpleDAO

object BAOBlockMPTDAO extends SimpleDAO[BOBlockMPT] {
  override val ttag = scala.reflect.classTag[BOBlockMPT];
  override val tablename = "T_BC_BLOCK_MPT"
  override val keyname = "LOG_UUID"

}
