/*
 * Handles the ADD command, which adds an existing user address to the transaction behind an
 * evidence record. It loads the evidence address, that address's transaction by TXID and the new
 * user's address. It then re-reads every address already listed in the transaction's ADDRESS_ALL.
 * Finally it resubmits the transaction through POCEvidenceProc.submitTX with the new address
 * appended, and on success links the user to the evidence with addE2User. The outcome is reported
 * through handler.onFinished, using the error code and message set in ret.
 */
package org.fc.brewchain.peer.poc

import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.persist.BOAddress
import org.fc.brewchain.peer.persist.SP
import org.fc.brewchain.poc.pbgens.Cebpoc.PPOCCommand
import org.fc.brewchain.poc.pbgens.Cebpoc.PSEvidenceAddUser
import org.fc.brewchain.poc.pbgens.Cebpoc.PRetEvidenceAddUser
import org.fc.brewchain.peer.BlockProc
import org.fc.brewchain.peer.persist.BOTransaction

object POCEvenAddUserService extends OLog with PBUtils with LService[PSEvidenceAddUser] {
  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceAddUser, handler: CompleteHandler) = {
    log.debug("onPBPacket::", Array[Object](pack): _*);
    val ret = PRetEvidenceAddUser.newBuilder()
    try {
      EncHelper.newKeyPair();
      val evaddr = Daos.oparam.get("/zippo/addr/addr/" + pbo.getEvidenceId);
      try {
        // A missing evidence record makes this line throw, and the Throwable case below turns that
        // into error code 1 with the evidence-not-found message.
        var ebo = BOAddress.fromLString(evaddr.get().getValue());

        val evtxaddr = Daos.oparam.get(BlockProc.GLOBAL_TX_PATH + ebo.TXID);

        val newaddrv = Daos.oparam.get("/zippo/addr/addr/" + pbo.getAddress);
        if (newaddrv == null || newaddrv.get() == null) {
          ret.setErrCode("1").setMsg("错误：用户不存在");
          throw new IllegalArgumentException("Cannot Get User Address:" + newaddrv);
        }

        val new_bo_addr = BOAddress.fromLString(newaddrv.get().getValue());
        if (new_bo_addr == null) {
          ret.setErrCode("1").setMsg("错误：用户不存在1");
          throw new IllegalArgumentException("Cannot Serializer User Address:" + newaddrv);
        }
        log.debug("get UserAddress:" + newaddrv);
        var txbo = BOTransaction.fromLString(evtxaddr.get().getValue());
        // contains tests for a substring of the whole joined string, so an address contained
        // within one already listed also counts as present.
        if (!txbo.ADDRESS_ALL.contains(pbo.getAddress)) {
          //not exist, to add.
          var allAdressExist = true
          // Each listed address is reloaded so full BOAddress objects can be passed on; a missing
          // entry throws at once, while an unparsable one only clears the flag.
          val addrs = txbo.ADDRESS_ALL.split(SP.CC).map(f => {
            var vt = Daos.oparam.get("/zippo/addr/addr/" + f);
            if (vt != null && vt.get() != null) {
              var boaddr = BOAddress.fromLString(vt.get().getValue());
              if (boaddr == null) {
                log.debug("Cannot Convert Address:" + vt.get().getValue());
                allAdressExist = false;
              }
              boaddr;
            } else {
              allAdressExist = false;
              throw new RuntimeException("Cannot Get Address:" + f);
            }
          });

          if (!allAdressExist) {
            throw new RuntimeException("User Address:NotFound:" + allAdressExist);
          }
          // A null first element of the result is treated as failure; the second element is
          // returned to the caller as the chain hash.
          val ev_id_bc = POCEvidenceProc.submitTX(ebo.ADDRESS, ebo.EXT_PKI, ebo, addrs.:+(new_bo_addr).toBuffer,
            txbo, pbo.getMetadata(), pbo.getTradeNo);
          if (ev_id_bc._1 == null) {
            ret.setErrCode("1").setMsg("凭证添加用户失败")
          } else {
            ret.setErrCode("0").setMsg("成功").setData(PRetEvidenceAddUser.PMData.newBuilder().setBcHash(ev_id_bc._2).setEvidenceId(pbo.getEvidenceId))
            POCEvidenceProc.addE2User(new_bo_addr.ADDRESS, ebo.ADDRESS);
          }
        } else {
          ret.setErrCode("1").setMsg("错误：用户已经存在不能添加")
          throw new IllegalArgumentException("Cannot Serializer User Address:" + newaddrv);
        }
      } catch {
        // The exceptions thrown above of this type are each raised after ret already holds a
        // specific message, so only logging is done and that message is kept.
        case e: IllegalArgumentException => {
          log.debug("e:", e)
        }
        case t: Throwable => {
          log.debug("error:in EventFind", t)
          ret.setErrCode("1").setMsg("错误：凭证不存在");
        }
      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    } catch {
      case t: Throwable =>
        log.error("error:", t);
        ret.setErrCode("-2").setMsg("NOT_READY");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }
  }

  override def cmd: String = PPOCCommand.ADD.name();
}
