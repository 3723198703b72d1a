/*
 * Handles the evidence-creation command: it resolves every signer address of an incoming
 * PSEvidenceCreate and, only if all resolve, makes a fresh key pair and passes it to
 * POCEvidenceProc.submitTX, then links the new evidence address to each signer. The reply carries
 * error code 0 with the evidence id and chain hash, 2 when submission yields no id, or 1 when a
 * signer is unknown or anything throws. Both the normal and the exception path end by calling
 * handler.onFinished.
 */
package org.fc.brewchain.peer.poc

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.poc.pbgens.Cebpoc.PPOCCommand
import org.fc.brewchain.poc.pbgens.Cebpoc.PRetEvidenceCreate.PMData
import org.fc.brewchain.poc.pbgens.Cebpoc.PRetEvidenceCreate
import org.fc.brewchain.poc.pbgens.Cebpoc.PSEvidenceCreate

import scala.collection.JavaConversions.asScalaBuffer

object POCEvenCreateService extends OLog with PBUtils with LService[PSEvidenceCreate] {
  val exec = new ThreadPoolExecutor(10, 30,
    60, TimeUnit.SECONDS, new LinkedBlockingQueue[Runnable]());
  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceCreate, handler: CompleteHandler) = {
    log.debug("onPBPacket::" + pbo);
    var ret = PRetEvidenceCreate.newBuilder();
    try {
      var kp = EncHelper.newKeyPair();
      // 检查地址是否真的存在
      var allAdressExist = true;
      // The map visits every signer even after one is missing; the flag only records that some
      // lookup returned null.
      val addrs = asScalaBuffer(pbo.getSignersList()).map(si => {
        val boaddr = POCEvidenceProc.getAddr(si.getAddress());
        if (boaddr == null) {
          allAdressExist = false;
        }
        boaddr;
      })

      if (allAdressExist && addrs != null) {
        // No previous address or transaction is passed, so submitTX always writes a brand-new
        // evidence record keyed by kp.pubkey.
        val (ev_id, bc_hash) = POCEvidenceProc.submitTX(kp.pubkey, kp.prikey,
          null,
          addrs,
          null, pbo.getMetadata(), pbo.getTradeNo);
        if (ev_id == null) {
          ret.setErrCode("2").setMsg("签名失败");
        } else {
          ret.setErrCode("0").setMsg("成功").setData(PMData.newBuilder().setBcHash(bc_hash).setEvidenceId(ev_id));
          // Each link write returns a future that is not awaited, so the reply can go out before
          // the links are stored.
          addrs.map { x => POCEvidenceProc.addE2User(x.ADDRESS, kp.pubkey()) };
        }

      } else {
        ret.setErrCode("1").setMsg("用户地址未找到");
      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    } catch {
      // Any failure, including store errors inside getAddr or submitTX, is reported with code 1.
      case t: Throwable =>
        log.error("error:", t);
        ret.setErrCode("1").setMsg("用户错误：用户不存在");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }
  }
  override def cmd: String = PPOCCommand.NEW.name();
}
