/*
 * Answers the LST command with the evidence records linked to one user address. The request
 * address resolves to a stored address record, whose ADDRESS keys the user's evidence index. Each
 * indexed evidence address then resolves to its own record and the transaction named by its TXID,
 * and these feed one data entry of the reply. A failure on one evidence entry is logged and skips
 * that entry, while a failure before the loop replies with code "1" and the user-not-found
 * message.
 */
package org.fc.brewchain.peer.baas

import onight.tfw.otransio.api.beans.FramePacket
import onight.oapi.scala.commons.{LService, PBUtils}
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import org.fc.brewchain.baas.pbgens.Baas.PRetEvidenceFindAll
import org.fc.brewchain.baas.pbgens.Baas.PBCommand
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.persist.BOAddress
import scala.collection.JavaConversions._
import org.fc.brewchain.peer.BlockProc
import org.fc.brewchain.peer.persist.SP
import org.fc.brewchain.peer.persist.BOTransaction

object PBOSUserFindService extends OLog with PBUtils with LService[org.fc.brewchain.baas.pbgens.Baas.PSEvidenceFindAll] {
  override def onPBPacket(pack: FramePacket, pbo: org.fc.brewchain.baas.pbgens.Baas.PSEvidenceFindAll, handler: CompleteHandler) = {
    log.debug("onPBPacket::", pack);
    var ret = PRetEvidenceFindAll.newBuilder();
    try {
      EncHelper.newKeyPair();
      // If the request address has no stored value, get().getValue throws and the outer catch
      // replies with code "1".
      val addrv = Daos.oparam.get("/zippo/addr/addr/" + pbo.getAddress);
      val bo_addr = BOAddress.fromLString(addrv.get().getValue);
      log.debug("get UserAddress:" + bo_addr);
      // The index is keyed by the stored record's ADDRESS, not by the raw request string.
      val allev = Daos.oparam.get(BlockProc.GLOBAL_USER_EVIDENCE_PATH + bo_addr.ADDRESS);

      // Each child node's value is an evidence address; JavaConversions lets the Java node list be
      // mapped.
      allev.get().getNodes map { node =>
        val stre_addr = node.getValue();
        val evaddr = Daos.oparam.get("/zippo/addr/addr/" + stre_addr);
        try {
          val ebo: BOAddress = BOAddress.fromLString(evaddr.get().getValue);
          val evtxaddr = Daos.oparam.get(BlockProc.GLOBAL_TX_PATH + ebo.TXID);
          val txbo = BOTransaction.fromLString(evtxaddr.get().getValue);
          val databuilder = PRetEvidenceFindAll.PMData.newBuilder();
          // ADDRESS_ALL joins addresses with "~", so "a~b" adds the two addresses "a" and "b".
          txbo.ADDRESS_ALL.split(SP.CC).map { x => databuilder.addAddress(x) }
          databuilder.setEvidenceId(ebo.ADDRESS).setMetadata(ebo.EXT_COMMENTS);
          ret.addData(databuilder);
        } catch {
          case t: Throwable =>
            log.debug("error:in EventFind", t);
            ret.setErrCode("1").setMsg("错误：凭证不存在");
        }

      }
      // This runs after the loop, so it replaces any code and message set by the inner catch.
      ret.setErrCode("0").setMsg("成功:");
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    } catch {
      case t: Throwable =>
        log.error("error:", t);
        ret.setErrCode("1").setMsg("用户未找到");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }
  }
  override def cmd: String = PBCommand.LST.name();
}
