/*
 * Builds the peer: start puts a fresh in-memory store into Daos.oparam and registers six services
 * each under "poc" and "baas"; main then serves them over HTTP.
 */
package org.fc.brewchain.peer

import onight.tfw.oparam.api.MemTreeStore
import onight.tfw.otransio.api.PacketServer
import org.fc.brewchain.peer.baas._
import org.fc.brewchain.peer.poc._

/**
 * Starts the peer: the store, and both modules' services, each under its own cmd.
 */
object PeerMain {
  def start(): PacketServer = {
    Daos.oparam = new MemTreeStore()
    val server = new PacketServer()
    Seq(POCRegistryService, POCEvenCreateService, POCEvenFindService, POCEvenModifyService,
      POCEvenAddUserService, POCUserFindService).foreach(server.register("poc", _))
    Seq(PBOSRegistryService, PBOSEvenCreateService, PBOSEvenFindService, PBOSEvenModifyService,
      PBOSEvenTransService, PBOSUserFindService).foreach(server.register("baas", _))
    server
  }

  /**
   * Listens on loopback only, on the port from the peer.port system property, or 8000 when it is
   * unset.
   */
  def main(args: Array[String]): Unit = start().serve("127.0.0.1", Integer.getInteger("peer.port", 8000))
}
