/*
 * Answers a request for all evidence held by a user address. It reads the user's address record
 * from the parameter store, then the list of evidence addresses kept under that user's path. For
 * each one it loads the evidence record and its transaction, and adds a reply entry with the
 * transaction's addresses, the evidence id and its comments. The built reply is passed to the
 * completion handler.
 */
package org.fc.brewchain.peer.poc

import onight.oapi.scala.commons.{ LService, PBUtils }

import scala.collection.JavaConversions._
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.poc.pbgens.Cebpoc.{ PPOCCommand, PRetEvidenceFindAll, PSEvidenceFindAll }
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.BlockProc
import org.fc.brewchain.peer.persist.BOAddress
import org.fc.brewchain.peer.persist.BOTransaction
import org.fc.brewchain.peer.persist.SP

object POCUserFindService extends OLog with PBUtils with LService[PSEvidenceFindAll] {

  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceFindAll,
    handler: CompleteHandler) = {
    log.debug("onPBPacket::", Array[AnyRef](pack): _*)

    var ret = PRetEvidenceFindAll.newBuilder();

    try {
      EncHelper.newKeyPair();

      val addrv = Daos.oparam.get("/zippo/addr/addr/" + pbo.getAddress);
      // If no record exists for the address, `.get` throws and the outer catch replies with code
      // "1".
      val bo_addr = BOAddress.fromLString(addrv.get.getValue);

      log.debug("get UserAddress:" + bo_addr);

      // Each child node under this path holds one evidence address.
      val allev = Daos.oparam.get(BlockProc.GLOBAL_USER_EVIDENCE_PATH + bo_addr.ADDRESS);

      // each node holds the address of one evidence; resolve it and its transaction
      allev.get.getNodes.map(node => {
        val stre_addr = node.getValue;
        val evaddr = Daos.oparam.get("/zippo/addr/addr/" + stre_addr);;
        // With this inner try, a broken evidence adds no entry, but the loop goes on with the
        // remaining evidence.
        try {
          val ebo = BOAddress.fromLString(evaddr.get.getValue());
          val evtxaddr = Daos.oparam.get(BlockProc.GLOBAL_TX_PATH + ebo.TXID);
          val txbo = BOTransaction.fromLString(evtxaddr.get.getValue());
          val databuilder = PRetEvidenceFindAll.PMData.newBuilder();
          // `ADDRESS_ALL` holds several addresses joined by `SP.CC`; two joined parts become two
          // address entries.
          txbo.ADDRESS_ALL.split(SP.CC).map { x =>
            databuilder.addAddress(x)
          }
          databuilder.setEvidenceId(ebo.ADDRESS).setMetadata(ebo.EXT_COMMENTS);
          ret.addData(databuilder)
        } catch {
          case e: Throwable => {
            log.debug("error:in EventFind", e);
            ret.setErrCode("1").setMsg("错误：凭证不存在");
          }
        }
      })
      // This runs after the loop, so it replaces any code and message set by the inner catch.
      ret.setErrCode("0").setMsg("成功:");

      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    } catch {
      case e: Throwable =>
        log.error("error:", e);
        ret.setErrCode("1").setMsg("用户未找到");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }
  }

  /**
   * Binds this service to the LST command name.
   */
  override def cmd: String = PPOCCommand.LST.name();
}
