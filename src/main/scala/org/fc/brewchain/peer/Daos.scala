package org.fc.brewchain.peer

import onight.tfw.oparam.api.OTreeStore

object Daos {
  /**
   * The key-value tree store that every service reads and writes; the start sets it.
   */
  var oparam: OTreeStore = null
}
