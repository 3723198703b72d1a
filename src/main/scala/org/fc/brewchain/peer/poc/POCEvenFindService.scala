/*
 * Answers an evidence lookup by id. It reads the stored address record for that id, follows its
 * TXID to the transaction record, and replies with the evidence address, its EXT_COMMENTS as
 * metadata, and each address listed in the transaction. A failure anywhere in that chain is
 * answered with code "1". A failure before the chain starts is answered with "-2" and NOT_READY.
 */
package org.fc.brewchain.peer.poc

import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.poc.pbgens.Cebpoc.PPOCCommand
import org.fc.brewchain.poc.pbgens.Cebpoc.PSEvidenceFind
import org.fc.brewchain.poc.pbgens.Cebpoc.PRetEvidenceFind

import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.peer.Daos

object POCEvenFindService extends LService[PSEvidenceFind] with PBUtils with OLog {
  /**
   * Binds this service to the GET value of PPOCCommand.
   */
  override def cmd: String = PPOCCommand.GET.name();
  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceFind, handler: CompleteHandler) = {
    log.debug("onPBPacket::", Array[AnyRef](pack): _*);
    val ret = PRetEvidenceFind.newBuilder();
    try {
      
      // This runs outside the inner try, so a failure here is reported as -2 NOT_READY rather than
      // as a missing evidence.
      EncHelper.newKeyPair();
      // The lookup key is a fixed address path plus the evidence id. The value is only resolved
      // with get() inside the inner try, so an absent record ends in code "1".
      val evaddr = Daos.oparam.get("/zippo/addr/addr/" + pbo.getEvidenceId);
      try {
        val ebo = org.fc.brewchain.peer.persist.BOAddress.fromLString(evaddr.get().getValue);
        val evtxaddr = Daos.oparam.get(org.fc.brewchain.peer.BlockProc.GLOBAL_TX_PATH + ebo.TXID);
        val txbo = org.fc.brewchain.peer.persist.BOTransaction.fromLString(evtxaddr.get().getValue);
        val db = PRetEvidenceFind.PMData.newBuilder().setEvidenceId(ebo.ADDRESS).setMetadata(ebo.EXT_COMMENTS);
        // ADDRESS_ALL holds addresses joined by SP.CC, so "a" + CC + "b" adds two address entries
        // in that order. map is used only for the side effect of addAddress.
        txbo.ADDRESS_ALL.split(org.fc.brewchain.peer.persist.SP.CC).map { x => db.addAddress(x) }
        ret.setErrCode("0").setMsg("成功").setData(db.build());
      } catch {
        // Catches any failure in the lookup chain, such as an absent record, an unparsable string
        // or a missing transaction.
        case e: Throwable =>
          log.debug("error:in EventFind", e);
          ret.setErrCode("1").setMsg("错误：凭证不存在");
      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    } catch {
      case t: Throwable =>
        log.error("error:", t);
        ret.setErrCode("-2").setMsg("NOT_READY");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    }
  }
}
