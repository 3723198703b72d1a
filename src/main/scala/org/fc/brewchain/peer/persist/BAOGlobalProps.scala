/*
 * Binds SimpleDAO to BOGlobalProps records in table T_BC_GLOBAL_PROPS, keyed by column LOG_UUID.
 */
package org.fc.brewchain.peer.persist

import org.fc.brewchain.peer.mysql.commons.SimpleDAO

object BAOGlobalProps extends SimpleDAO[BOGlobalProps] {
  val ttag = scala.reflect.classTag[BOGlobalProps]
  override val tablename = "T_BC_GLOBAL_PROPS"
  override val keyname = "LOG_UUID"
}
