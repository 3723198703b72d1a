/*
 * Reads and writes evidence records in the key-value store behind Daos.oparam. getAddr serves
 * address records through a Guava cache that is bounded in size and time. submitTX derives a
 * transaction and an evidence address from the signers and writes the address with a conditional
 * put. It then stores the transaction and queues it, undoing earlier writes when a later one
 * fails. addE2User indexes evidence under a user address.
 */
package org.fc.brewchain.peer.baas

import onight.oapi.scala.traits.OLog
import org.fc.brewchain.bcapi.crypto.EncHelper._
import onight.oapi.scala.commons.PBUtils
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import onight.tfw.mservice.NodeHelper
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.peer.persist.BOAddress
import org.fc.brewchain.peer.persist.BOTransaction
import scala.collection.mutable.Buffer
import org.fc.brewchain.peer.persist.SP
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.peer.BlockProc

object PBOSEvidenceProc extends OLog with PBUtils {

  // local cache of addresses read from the store, keyed by address
  val addrLocalCache = CacheBuilder.newBuilder()
    .maximumSize(NodeHelper.getPropInstance().get("ssm.vmcache.redismax", 100000))
    .expireAfterWrite(NodeHelper.getPropInstance().get("sm.localcache.timeoutsec", 6000), TimeUnit.SECONDS)
    .build[String, BOAddress]();

  /**
   * Returns null when neither the cache nor the store yields a parsable record. Misses are not
   * cached, so every miss reads the store again.
   */
  def getAddr(addr: String): BOAddress = {
    var boaddr = addrLocalCache.getIfPresent(addr);
    if (boaddr == null) {
      //read in db;
      val v = Daos.oparam.get("/zippo/addr/addr/" + addr);
      if (v != null && v.get() != null && v.get().getValue() != null) {
        val vstr = v.get().getValue();
        boaddr = BOAddress.fromLString(vstr);
        if (boaddr != null) addrLocalCache.put(addr, boaddr);
      }
    }
    boaddr
  }

  def submitTX(ebopub: String, ebopri: String, oldEbo: BOAddress, addrs: Buffer[BOAddress], prevtx: BOTransaction, metadata: String, tradeNo: String): (String, String) = {
    //create the transaction key pair
    val kptx = newKeyPair
    // Joins signer addresses in list order with SP.CC, e.g. A, B, C gives A+CC+B+CC+C. An empty
    // list gives "".
    val all_addrs = addrs.foldLeft("")((a, b) => {
      if (a.length() > 0) { a + SP.CC + b.ADDRESS } else { b.ADDRESS }
    })
    // Both chains start from "" and fold MTHash over the signers, so the results depend on signer
    // order. One chain uses EXT_PKI, the other ADDRESS.
    var (primptv, addrmptv) = addrs.foldLeft(("", ""))((b, a) => {
      (MTHash(b._1, a.EXT_PKI), MTHash(b._2, a.ADDRESS))
    });
    // The address chain, tied to the evidence public key and the metadata, feeds TXID. The
    // private-key chain becomes HASH_MERKLE_ROOT.
    val mptv_addr = EncHelper.MTHash(ebopub, MTHash(addrmptv, metadata));
    val mptv_pri = EncHelper.MTHash(ebopri, MTHash(primptv, metadata));

    val tx = new BOTransaction(
      TXID = MTHash(kptx.pubkey, mptv_addr),
      HASH_MERKLE_ROOT = mptv_pri,
      ADDRESS_IN_COUNT = addrs.size,
      EXT_COMMENTS = metadata,
      ADDRESS_ALL = all_addrs, CREATE_TIME = System.currentTimeMillis(), TRADE_NO = tradeNo)
    ////create new addr;
    val e_addr = new BOAddress(ebopub, tx.TXID, PREV_TXID = if (prevtx == null) null else prevtx.TXID,
      ADDR_TYPE = "C", EXT_COMMENTS = metadata, EXT_PKI = ebopri);

    log.info("success create Contact:" + e_addr.toLString());

    //update ebo.
    if (PBOSDBHelper.checkAndPut("/zippo/addr/addr/" + ebopub, e_addr.toLString(), oldEbo)) {
      log.debug("success update Contact:" + e_addr.toLString());
      //store tx and queue it as pending;
      val pv1 = Daos.oparam.put(BlockProc.GLOBAL_TX_PATH + tx.TXID, tx.toLString());
      if (pv1 != null && pv1.get() != null) {
        // Only when both the put and this post return a non-null result is (evidence address,
        // TXID) returned.
        val pv2 = Daos.oparam.post(BlockProc.GLOBAL_TX_PENDING_PATH, tx.toLString());
        if (pv2 != null && pv2.get() != null) {
          return (e_addr.ADDRESS, tx.TXID);
        }
        // Removes the stored transaction only if it still holds the string just written.
        Daos.oparam.compareAndDelete(BlockProc.GLOBAL_TX_PATH + tx.TXID, tx.toLString());
      }
      //the transaction is not stored or queued: the evidence goes back as it was.
      if (oldEbo == null) Daos.oparam.compareAndDelete("/zippo/addr/addr/" + ebopub, e_addr.toLString())
      else PBOSDBHelper.checkAndPut("/zippo/addr/addr/" + ebopub, oldEbo.toLString(), e_addr);
    }
    (null, null)
  }

  /**
   * The key is the user address followed by the evidence address, and the value repeats the
   * evidence address.
   */
  def addE2User(useraddr: String, e_adr: String) = {
    Daos.oparam.put(BlockProc.GLOBAL_USER_EVIDENCE_PATH + useraddr + "/" + e_adr, e_adr);
  }

}
