/*
 * Answers an evidence lookup request: the evidence id selects an address record, whose transaction
 * id then selects a transaction record, and the reply carries the evidence address, its stored
 * comments as metadata and every address listed on that transaction. A missing or unparseable
 * record yields error code "1". Any failure outside the inner block, including key-pair creation,
 * yields "-2" with NOT_READY. The handler is completed on each path.
 */
package org.fc.brewchain.peer.baas

import org.fc.brewchain.bcapi.crypto.EncHelper
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import org.fc.brewchain.baas.pbgens.Baas.PSEvidenceFind
import org.fc.brewchain.baas.pbgens.Baas.PRetEvidenceFind
import org.fc.brewchain.baas.pbgens.Baas.PBCommand
import org.fc.brewchain.peer.persist.BOTransaction
import org.fc.brewchain.peer.persist.BOAddress
import org.fc.brewchain.peer.persist.SP
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.BlockProc

object PBOSEvenFindService extends OLog with PBUtils with LService[PSEvidenceFind] {

  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceFind, handler: CompleteHandler) = {
    log.debug("onPBPacket::", Array[Object](pack): _*)
    val ret = PRetEvidenceFind.newBuilder();
    try {
      EncHelper.newKeyPair();
      // Evidence ids share the same key space as ordinary address records, so the id is looked up
      // under the address prefix.
      val evaddr = Daos.oparam.get("/zippo/addr/addr/" + pbo.getEvidenceId)
      try {
        val ebo = BOAddress.fromLString(evaddr.get().getValue())

        val evtxaddr = Daos.oparam.get(BlockProc.GLOBAL_TX_PATH + ebo.TXID);

        val txbo = BOTransaction.fromLString(evtxaddr.get().getValue())
        log.debug("enventValue==" + evtxaddr.get().getValue() + "@" + pbo.getEvidenceId);
        val db = PRetEvidenceFind.PMData.newBuilder().setEvidenceId(ebo.ADDRESS).setMetadata(ebo.EXT_COMMENTS);
        // The transaction stores its addresses as one string joined by SP.CC; each split segment
        // becomes one address entry in the reply.
        txbo.ADDRESS_ALL.split(SP.CC).map { x => db.addAddress(x) }
        ret.setErrCode("0").setMsg("成功").addData(db.build());
      } catch {
        // Catches any throwable from either lookup, from parsing or from building the reply, and
        // reports every such case as a missing evidence record.
        case e: Throwable =>
          log.debug("error:in EventFind", e)
          ret.setErrCode("1").setMsg("错误：凭证不存在")

      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    } catch {
      // Reached only when the outer steps throw; the same builder is reused, so the reply carries
      // only the error code and message.
      case t: Throwable =>
        log.error("error:", t)
        ret.setErrCode("-2").setMsg("NOT_READY");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    }
  }
  override def cmd: String = PBCommand.GET.name();
}
