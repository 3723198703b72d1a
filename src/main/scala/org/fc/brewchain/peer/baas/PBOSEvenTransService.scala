/*
 * Handles an evidence-transfer request: it loads the evidence's address record and that record's
 * transaction, and checks that every input address appears in the transaction's address list. It
 * then requires each input address record to exist and each output address to be unused, builds
 * new address objects for the outputs, and hands everything to PBOSEvidenceProc.submitTX. Results
 * go back through the handler as code "0" with the block hash, "2" for a mismatch or a null
 * evidence id, "1" for any lookup or validation exception, and "-2" for failures outside that
 * inner block.
 */
package org.fc.brewchain.peer.baas

import onight.oapi.scala.commons.{LService, PBUtils}
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.baas.pbgens.Baas.{PRetEvidenceTrans, PSEvidenceTrans}
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.persist.{BOAddress, BOTransaction}

import collection.JavaConversions._
object PBOSEvenTransService extends OLog with PBUtils with LService[PSEvidenceTrans] {

  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceTrans, handler: CompleteHandler): Unit = {
    log.debug("onPBPacket::", pack)
    var ret = PRetEvidenceTrans.newBuilder();
    try {
      EncHelper.newKeyPair;
      // Evidence ids share the "/zippo/addr/addr/" key prefix with ordinary addresses, and get()
      // waits for the stored value.
      val evaddr = Daos.oparam.get("/zippo/addr/addr/" + pbo.getEvidenceId);
      try {
        val ebo = BOAddress.fromLString(evaddr.get().getValue());
        val evtxaddr = Daos.oparam.get(org.fc.brewchain.peer.BlockProc.GLOBAL_TX_PATH + ebo.TXID);
        val txbo = BOTransaction.fromLString(evtxaddr.get().getValue());

        // check address ;
        val addressMatches = pbo.getInInfosList.map(f =>  {
            txbo.ADDRESS_ALL.contains(f.getAddress)
        })

        // An empty input list folds to true, so it passes this check.
        if (addressMatches.foldLeft(true) { (a, b) => a && b }) {
          // address matched;
          var allAdressExist = true;
          val oldaddrs = pbo.getInInfosList.map(sigaddr => {
            Daos.oparam.get("/zippo/addr/addr/" + sigaddr.getAddress) match {
              // Both the lookup result and its value must be non-null; otherwise the exception
              // thrown below ends up as code "1".
              case v if (null != v && null != v.get) =>
                val boaddr = BOAddress.fromLString(v.get().getValue);
                if (null == boaddr) {
                  log.debug("Cannot Convert Address:" + v.get().getValue);
                  allAdressExist = false;
                }
                boaddr;
              case _ =>
                allAdressExist = false;
                throw new RuntimeException("Cannot Get Address:" + sigaddr.getAddress);

            }
          });

          // Catches input records that exist but fail to parse.
          if (!allAdressExist) {
            throw new RuntimeException("User Address:NotFound:" + allAdressExist);
          }

          val newaddrs = pbo.getOutInfosList.map(sigaddr => {

            val v = Daos.oparam.get("/zippo/addr/addr/" + sigaddr.getAddress)
            // Any existing record for an output address aborts the whole request with code "1".
            if (null != v && null != v.get) {
              throw new RuntimeException("New Address:Already Exist" + sigaddr.getAddress);
            }
            BOAddress(ADDRESS = sigaddr.getAddress);
          });

            // The evidence record supplies the sending address and key, and its stored transaction
            // is passed as the last one.
            val (ev_id, bc_hash) = PBOSEvidenceProc.submitTX(
              ebo.ADDRESS,
              ebo.EXT_PKI,
              ebo,
              newaddrs,
              txbo, // check last tx
              pbo.getMetadata, pbo.getTradeNo);
            if (ev_id != null) {
              ret.setErrCode("0").setMsg("成功")
                .addData(PRetEvidenceTrans.PMData.newBuilder().setBcHash(bc_hash))
            } else {
              ret.setErrCode("2").setMsg("签名失败")
            }
        } else {
          ret.setErrCode("2").setMsg("凭证用户签名错误")
        }
      } catch {
        case t: Throwable =>
          log.debug("error:in EventFind", t);
          ret.setErrCode("1").setMsg("错误：凭证不存在")
      }

      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    } catch {
      case t: Throwable =>
        log.error("error:", t); {
          ret.setErrCode("-2").setMsg("NOT_READY")
          handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
        }
    }
  }

  override def cmd: String = "TXS";
}
