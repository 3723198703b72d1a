/*
 * Registers a user id and issues new key pairs for it. PBOSRegistryService first claims a per-user
 * key in Daos.oparam through PBOSDBHelper.checkAndPut. It then generates one key pair per
 * requested address, stores each under its address key, and returns the stored ones. Both the
 * normal and the error path reply through handler.onFinished.
 */
package org.fc.brewchain.peer.baas;

import onight.tfw.otransio.api.beans.FramePacket
import onight.tfw.otransio.api.PacketHelper
import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import org.fc.brewchain.baas.pbgens.Baas.PBCommand;
import org.fc.brewchain.baas.pbgens.Baas.PRetRegistry;
import org.fc.brewchain.baas.pbgens.Baas.PSRegistry;
import org.fc.brewchain.peer.Daos
import onight.tfw.async.CompleteHandler
import org.fc.brewchain.peer.persist.BOAddress
import org.apache.commons.lang3.StringUtils
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.bcapi.crypto.KeyPair

object PBOSDBHelper {
  /**
   * Passes null as the expected old value, so the write is meant only for an empty path; true only
   * when the result and its get() are both non-null.
   */
  def checkAndPut(path: String, objput: String): Boolean = {
    val vtrade = Daos.oparam.compareAndSwap(path, objput, null)
    if (vtrade != null && vtrade.get() != null) {
      true
    } else {
      false
    }
  }

  def checkAndPut(path: String, objput: String, oldv: BOAddress): Boolean = {
    // With no prior record a plain put is used; otherwise the swap expects the old record in its
    // toLString() form.
    val vtrade = if (oldv == null) {
      Daos.oparam.put(path, objput)
    } else {
      Daos.oparam.compareAndSwap(path, objput, oldv.toLString())
    }
    if (vtrade != null && vtrade.get() != null) {
      true
    } else {
      false
    }
  }

  /**
   * Public key "P" and private key "K" give "P|K".
   */
  def toLString(kp: KeyPair): String = {
    kp.pubkey + "|" + kp.prikey
  }
}

object PBOSRegistryService extends OLog with PBUtils with LService[PSRegistry] {
  override def onPBPacket(pack: FramePacket, pbo: PSRegistry, handler: CompleteHandler) = {
    log.debug("onPBPacket::", pack);
    var ret = PRetRegistry.newBuilder();
    try {
      // the user id is reserved first unless the packet asks to skip that step
      if (!StringUtils.equalsIgnoreCase("true", pack.getExtStrProp("skip_user_id"))
        && !PBOSDBHelper.checkAndPut("/zippo/addr/userid/" + pbo.getUserId(), pbo.getUserId() + "," + pbo.getMetadata())) {
        // Code -1 when the user-id key could not be claimed; no addresses are made.
        ret.setErrCode("-1").setMsg("用户已被注册")
      } else {
        ret.setErrCode("0").setMsg("成功")

        var count = pbo.getAddressCount();
        for (i <- 1 to count) {
          var kp = EncHelper.newKeyPair();
          // The private key goes into EXT_PKI and the user id into TXID, and toLString serializes
          // the record for storage.
          var addr = BOAddress(ADDRESS = kp.pubkey, ADDR_TYPE = "A", EXT_COMMENTS = pbo.getMetadata,
            TXID = pbo.getUserId, EXT_PKI = kp.prikey)

          // Only stored addresses are returned: asking for 3 with one failed write yields 2
          // entries.
          if (PBOSDBHelper.checkAndPut("/zippo/addr/addr/" + kp.address, addr.toLString())) {
            log.debug("success add user:" + addr.toLString())
            var data = PRetRegistry.PMData.newBuilder()
              .setAddress(kp.address).setPki(kp.prikey).setPub(kp.pubkey);
            ret.addData(data);
          } else {
            count = count + 1;
          }
        }
      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    } catch {
      // Any error turns the code into -2, while entries already added stay in the reply.
      case t: Throwable => {
        log.error("error:", t);
        ret.setErrCode("-2").setMsg("NOT_READY");
        handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
      }
    }
  }

  /**
   * Binds this service to the REG command.
   */
  override def cmd: String = PBCommand.REG.name();
}
