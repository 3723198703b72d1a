/*
 * Checks that each of the twelve registered commands answers an empty request with an errCode, and
 * that unregistered commands give null.
 */
package org.fc.brewchain.peer

import org.junit.Assert._
import org.junit.Test

class StartTest {
  @Test def startServesBothModules(): Unit = {
    val peer = PeerMain.start()
    for (cmd <- Seq("REG", "NEW", "GET", "MOD", "ADD", "LST")) assertTrue(cmd, peer.call("poc", cmd, "{}").contains("errCode"))
    for (cmd <- Seq("REG", "NEW", "GET", "MOD", "TXS", "LST")) assertTrue(cmd, peer.call("baas", cmd, "{}").contains("errCode"))
    // Baas has no ADD command.
    assertNull(peer.call("baas", "ADD", "{}"))
    assertNull(peer.call("other", "REG", "{}"))
  }
}
