/*
 * Handles an evidence modify request by resolving the evidence address record and its transaction
 * the same way the lookup service does. It then checks that every requested signer appears in that
 * transaction's address string and that every signer has its own parsable address record. Only
 * after both checks pass does it submit a new transaction through PBOSEvidenceProc.submitTX with
 * the new metadata and trade number. Replies use code "0" on success, "2" on signer mismatch or
 * failed submission, "1" on any lookup or parse error, and "-2" if the outer steps fail.
 */
package org.fc.brewchain.peer.baas

import org.fc.brewchain.bcapi.crypto.EncHelper
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import org.fc.brewchain.baas.pbgens.Baas.PBCommand
import org.fc.brewchain.baas.pbgens.Baas.PSEvidenceModify
import org.fc.brewchain.baas.pbgens.Baas.PRetEvidenceModify
import org.fc.brewchain.peer.BlockProc
import org.fc.brewchain.peer.persist.BOTransaction
import org.fc.brewchain.peer.persist.BOAddress
import org.fc.brewchain.peer.Daos
import collection.JavaConversions._

object PBOSEvenModifyService extends OLog with PBUtils with LService[PSEvidenceModify] {

  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceModify, handler: CompleteHandler) = {
    log.debug("onPBPacket::", Array[Object](pack): _*)
    val ret = PRetEvidenceModify.newBuilder();
    try {
      EncHelper.newKeyPair();
      val evaddr = Daos.oparam.get("/zippo/addr/addr/" + pbo.getEvidenceId)
      try {
        val ebo = BOAddress.fromLString(evaddr.get().getValue())

        val evtxaddr = Daos.oparam.get(BlockProc.GLOBAL_TX_PATH + ebo.TXID);

        val txbo = BOTransaction.fromLString(evtxaddr.get().getValue())
        // The test is a substring match against the joined address string, not a comparison with
        // its split entries.
        val addressMatches = pbo.getSignersList().map { si => txbo.ADDRESS_ALL.contains(si.getAddress()) }
        // foldLeft starting from true makes an empty signer list pass this check.
        if (addressMatches.foldLeft(true)(_ && _)) {
          var allAdressExist: Boolean = true
          // The signers' address records are passed on to submitTX; a missing record throws at
          // once, and the inner catch turns that into code "1".
          val addrs = pbo.getSignersList().map { sigaddr =>
            val v = Daos.oparam.get("/zippo/addr/addr/" + sigaddr.getAddress())
            if (v == null || v.get() == null) {
              allAdressExist = false
              throw new RuntimeException("Cannot Get Address:" + sigaddr.getAddress)
            } else {
              val boaddr = BOAddress.fromLString(v.get.getValue())
              if (boaddr == null) {
                log.debug("Cannot Convert Address:" + v.get.getValue())
                allAdressExist = false
              }
              boaddr
            }
          }
          // Reached when a record exists but parsing returns null; the throw also ends in code
          // "1".
          if (!allAdressExist) {
            throw new RuntimeException("User Address:NotFound:" + allAdressExist)
          }
          // A null evidence id is treated as a signing failure, and the chain hash is returned
          // only on success.
          val (ev_id, bc_hash) = PBOSEvidenceProc.submitTX(ebo.ADDRESS, ebo.EXT_PKI, ebo, addrs, txbo, pbo.getMetadata(), pbo.getTradeNo())
          if (ev_id != null) {
            ret.setErrCode("0").setMsg("成功").setBcHash(bc_hash);
          } else {
            ret.setErrCode("2").setMsg("签名失败");
          }
        } else {
          ret.setErrCode("2").setMsg("凭证用户签名错误");
        }
      } catch {
        // As in the lookup service, every inner failure, including both signer-record failures
        // above, is reported as a missing evidence record.
        case e: Throwable =>
          log.debug("error:in EventFind", e)
          ret.setErrCode("1").setMsg("错误：凭证不存在")
      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    } catch {
      case t: Throwable =>
        log.error("error:", t)
        ret.setErrCode("-2").setMsg("NOT_READY");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    }
  }
  override def cmd: String = PBCommand.MOD.name();
}
