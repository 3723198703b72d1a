/*
 * Wraps Daos.oparam writes so callers get success as a Boolean, and joins a key pair into one
 * pipe-separated string.
 */
package org.fc.brewchain.peer.poc

import org.fc.brewchain.bcapi.crypto.KeyPair
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.persist.BOAddress

object DBHelper {
  def checkAndPut(path: String, objput: String): Boolean = {
    val vtrade = Daos.oparam.compareAndSwap(path, objput, null);
    vtrade != null && vtrade.get() != null;
  }
  def checkAndPut(path: String, objput: String,oldv:BOAddress): Boolean = {
    // No old value means a plain put; otherwise the swap expects oldv's string form as the current
    // value.
    val vtrade = if(oldv ==null)Daos.oparam.put(path, objput)
    else Daos.oparam.compareAndSwap(path, objput, oldv.toLString());
    vtrade != null && vtrade.get() != null;
  }
  def toLString(kp: KeyPair): String = {
    s"${kp.pubkey}|${kp.prikey}";
  }
}
