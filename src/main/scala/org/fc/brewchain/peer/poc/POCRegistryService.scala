/*
 * Handles the REG command. It registers a user by generating a fresh key pair, claiming the
 * user-name key, and then storing a new address record under the public key. Either claim can be
 * bypassed with the skip_user_name or skip_addr packet properties. If the address claim fails, the
 * user-name entry is removed by compare-and-delete, so only this registration's own write is
 * undone. Replies use -1 for a taken name or address, 0 for success and -2 when anything throws.
 */
package org.fc.brewchain.peer.poc

import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.apache.commons.lang3.StringUtils
import org.apache.commons.codec.binary.Hex
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.persist.BOAddress
import org.fc.brewchain.poc.pbgens.Cebpoc.PPOCCommand
import org.fc.brewchain.poc.pbgens.Cebpoc.PSRegistry
import org.fc.brewchain.poc.pbgens.Cebpoc.PRetRegistry

object POCRegistryService extends OLog with PBUtils with LService[PSRegistry] {

  override def onPBPacket(pack: FramePacket, pbo: PSRegistry, handler: CompleteHandler) = {
    log.debug("onPBPacket::", Array[Object](pack): _*);
    val ret = PRetRegistry.newBuilder()
    try {
      val kp = EncHelper.newKeyPair();
      // The name is claimed with the whole key-pair string as its value, which is exactly what the
      // later compare-and-delete must match.
      if (!StringUtils.equalsIgnoreCase("true", pack.getExtStrProp("skip_user_name"))
          && !DBHelper.checkAndPut("/zippo/addr/username/" + pbo.getUserName, DBHelper.toLString(kp))
        ) {
        ret.setErrCode("-1").setMsg("用户已被注册")
      } else {
        // the remaining fields take their defaults
        val addr = BOAddress(ADDRESS = kp.pubkey,
          ADDR_TYPE = "A",
          EXT_COMMENTS = pbo.getMetadata,
          TXID = pbo.getTradeNo,
          EXT_PKI = kp.prikey,
          // only a salted hash of the password is stored
          EXT_PWD = Hex.encodeHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
            new PBEKeySpec(pbo.getPassword.toCharArray, kp.pubkey.getBytes("UTF-8"), 600000, 256)).getEncoded));
        if (!StringUtils.equalsIgnoreCase("true", pack.getExtStrProp("skip_addr")) &&
          !DBHelper.checkAndPut("/zippo/addr/addr/" + kp.pubkey, addr.toLString())) {
          log.debug("failed address already used! add user:" + addr.toLString());
          ret.setErrCode("-1").setMsg("地址已经被注册，请重试");
          
          // The delete only happens while the stored value still equals this key pair's string, so
          // a name held by another registration stays untouched.
          Daos.oparam.compareAndDelete("/zippo/addr/username/" + pbo.getUserName, DBHelper.toLString(kp))
          
        } else {
          log.debug("success add user:" + addr.toLString());
          ret.setErrCode("0").setMsg("成功").setData(PRetRegistry.PMData.newBuilder().setAddress(addr.ADDRESS).build());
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

  override def cmd: String = PPOCCommand.REG.name();
}
