/*
 * Handles the MOD command, which re-signs an existing evidence with new metadata. It loads the
 * evidence address and its transaction the same way the lookup service does. It then checks that
 * every requested signer appears among the transaction's addresses and loads each signer's own
 * address record. Finally it passes the evidence, the signers, the new metadata and the trade
 * number to POCEvidenceProc.submitTX. The reply code is "0" with the chain hash when submitTX
 * returns an id, "2" for a rejected signer list or a null id, "1" for any exception in the inner
 * block, and "-2" for earlier failures.
 */
package org.fc.brewchain.peer.poc

import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.poc.pbgens.Cebpoc.PPOCCommand
import org.fc.brewchain.poc.pbgens.Cebpoc.PSEvidenceModify
import org.fc.brewchain.poc.pbgens.Cebpoc.PRetEvidenceModify

import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.peer.Daos
import scala.collection.JavaConversions._

object POCEvenModifyService extends LService[PSEvidenceModify] with PBUtils with OLog {
  /**
   * Binds this service to the MOD value of PPOCCommand.
   */
  override def cmd: String = PPOCCommand.MOD.name();
  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceModify, handler: CompleteHandler) = {
    log.debug("onPBPacket::", Array[AnyRef](pack): _*);
    val ret = PRetEvidenceModify.newBuilder();
    try {
      EncHelper.newKeyPair();

      val evaddr = Daos.oparam.get("/zippo/addr/addr/" + pbo.getEvidenceId);
      try {
        val ebo = org.fc.brewchain.peer.persist.BOAddress.fromLString(evaddr.get().getValue);
        val evtxaddr = Daos.oparam.get(org.fc.brewchain.peer.BlockProc.GLOBAL_TX_PATH + ebo.TXID);
        val txbo = org.fc.brewchain.peer.persist.BOTransaction.fromLString(evtxaddr.get().getValue);
        // The addresses go into a Set, so each signer check is a membership test and duplicate
        // addresses collapse.
        val txAddrs = txbo.ADDRESS_ALL.split(org.fc.brewchain.peer.persist.SP.CC).toSet;
        // This holds only if every signer address is in the transaction. An empty signer list
        // folds to true and passes.
        if (pbo.getSignersList.map { x => txAddrs.contains(x.getAddress) }.foldLeft(true)(_ && _)) {
          // 验证这个地址是否存在并可用。

          var allAdressExist = true;
          // Builds the signers' BOAddress list in request order. A missing record throws at once,
          // so the remaining signers are not fetched.
          val addrs = pbo.getSignersList.map { sigaddr =>
            {
              val v = Daos.oparam.get("/zippo/addr/addr/" + sigaddr.getAddress);
              if (v == null || v.get() == null) {
                allAdressExist = false;
                throw new RuntimeException("Cannot Get Address:" + sigaddr.getAddress);
              }
              val boaddr = org.fc.brewchain.peer.persist.BOAddress.fromLString(v.get().getValue);
              // A null parse result only clears the flag, so the loop continues and the check
              // after the map rejects the request.
              if (boaddr == null) {
                log.debug("Cannot Convert Address:" + v.get().getValue);
                allAdressExist = false;
              };
              boaddr
            }
          }
          // This exception is caught by the inner catch below and answered as code "1" like a
          // missing evidence, not with a code of its own.
          if (!allAdressExist)
            throw new RuntimeException("User Address:NotFound:" + allAdressExist)

          // submitTX returns a pair. A null evidence id means signing failed; otherwise bc_hash is
          // sent back to the caller.
          val (ev_id, bc_hash) = POCEvidenceProc.submitTX(ebo.ADDRESS, ebo.EXT_PKI, ebo, addrs, txbo, pbo.getMetadata, pbo.getTradeNo);
          if (ev_id != null) {
            ret.setErrCode("0").setMsg("成功").setData(PRetEvidenceModify.PMData.newBuilder().setBcHash(bc_hash));
          } else {
            ret.setErrCode("2").setMsg("签名失败");
          }
        } else {
          ret.setErrCode("2").setMsg("凭证用户签名错误");
        }

      } catch {
        // Also catches exceptions thrown by submitTX, so those surface as code "1".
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
