/*
 * Handles an evidence-creation request: it makes a fresh key pair, resolves every signer address
 * through PBOSEvidenceProc.getAddr, and submits one transaction under that pair. The error code in
 * the reply tells the caller which stage failed. On success the new evidence id is linked to each
 * signer. Any Throwable is caught and still answered, so the handler is finished on every path.
 */
package org.fc.brewchain.peer.baas

import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.baas.pbgens.Baas.PBCommand
import org.fc.brewchain.baas.pbgens.Baas.PRetEvidenceCreate
import org.fc.brewchain.baas.pbgens.Baas.PSEvidenceCreate
import org.fc.brewchain.bcapi.crypto.EncHelper.newKeyPair

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.LinkedBlockingQueue
import scala.collection.JavaConversions._

object PBOSEvenCreateService extends OLog with PBUtils with LService[PSEvidenceCreate] {

  val exec = new ThreadPoolExecutor(10, 30, 60, TimeUnit.SECONDS, new LinkedBlockingQueue[Runnable]()); // 缓存队列
  override def onPBPacket(pack: FramePacket, pbo: PSEvidenceCreate, handler: CompleteHandler) = {
    log.debug("onPBPacket::" + pbo);

    val ret = PRetEvidenceCreate.newBuilder();
    try {
      //建立本次交易的公私钥对 
      val kp = newKeyPair();
      // The map below sets this flag to false for any signer not found, but it still runs over all
      // signers. For example, with three signers where the second is unknown, the reply carries
      // error code "1" and nothing is submitted.
      var allAdressExist = true;
      val addrs = pbo.getSignersList().map(f => {
        val boaddr = PBOSEvidenceProc.getAddr(f.getAddress());
        if (boaddr == null) {
          allAdressExist = false;
        }
        boaddr
      })
      if (!allAdressExist || addrs == null) {
        ret.setErrCode("1").setMsg("用户地址未找到")
      } else {
        // The two nulls (old evidence and previous transaction) make submitTX write a brand-new
        // evidence record. On success ev_id is kp.pubkey.
        val (ev_id, bc_hash) = PBOSEvidenceProc.submitTX(kp.pubkey, kp.prikey, null, addrs, null, pbo.getMetadata(), pbo.getTradeNo());
        if (ev_id == null) {
          ret.setErrCode("2").setMsg("签名失败")

        } else {
          ret.setErrCode("0").setMsg("成功").setBcHash(bc_hash).setEvidenceId(ev_id);
          // map is used only for its side effect. Each signer gets an index entry for the new
          // evidence before the reply is sent.
          addrs.map { x => PBOSEvidenceProc.addE2User(x.ADDRESS, kp.pubkey) }
        }
      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    } catch {
      // A caught exception is answered with error code "1", the same code used when an address is
      // missing.
      case e: Throwable =>
        log.error("error:", e);
        ret.setErrCode("1").setMsg("用户错误：用户不存在");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }

  }
  def cmd: String = PBCommand.NEW.name();
}
