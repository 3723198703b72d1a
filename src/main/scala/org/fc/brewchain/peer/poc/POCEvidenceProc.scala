/*
 * Stores evidence on the shared Daos.oparam tree. getAddr reads address records through a Guava
 * local cache in front of that store. submitTX hashes the signers and metadata into a transaction
 * and an evidence address record. It writes them in order: the evidence address (conditional on
 * oldEbo), then the transaction under the global path, then a pending entry. When a later write
 * fails it undoes the earlier ones and returns (null, null). addE2User adds a per-user index entry
 * for an evidence address.
 */
package org.fc.brewchain.peer.poc

import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import scala.collection.mutable.Buffer
import scala.collection.JavaConversions._
import org.fc.brewchain.peer.persist.SP;
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.peer.BlockProc
import org.fc.brewchain.peer.persist.BOTransaction
import org.fc.brewchain.peer.persist.BOAddress
import org.fc.brewchain.peer.Daos
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import onight.tfw.mservice.NodeHelper
import java.util.concurrent.TimeUnit
import java.util.concurrent.Future
import onight.tfw.oparam.api.OTreeValue

object POCEvidenceProc extends OLog with PBUtils {
  /**
   * Size and write-expiry come from node properties, defaulting to 100000 entries and 6000
   * seconds.
   */
  val addrLocalCache: Cache[String, BOAddress] = CacheBuilder.newBuilder()
    .maximumSize(NodeHelper.getPropInstance().get("ssm.vmcache.redismax", 100000))
    .expireAfterWrite(NodeHelper.getPropInstance().get("sm.localcache.timeoutsec", 6000), TimeUnit.SECONDS)
    .build();

  def getAddr(addr: String): BOAddress = {
    var boaddr: BOAddress = addrLocalCache.getIfPresent(addr)
    if (boaddr == null) {
      val v = Daos.oparam.get("/zippo/addr/addr/" + addr);
      if (v != null && v.get() != null && v.get().getValue != null) {
        val vstr = v.get().getValue()
        boaddr = BOAddress.fromLString(vstr)
        // Only parsed, non-null records are cached, so an unknown address reaches the store on
        // every call.
        if (boaddr != null) addrLocalCache.put(addr, boaddr)
      }
    }
    boaddr
  }
  def submitTX(ebopub: String, ebopri: String, oldEbo: BOAddress, addrs: Buffer[BOAddress], prevtx: BOTransaction, metadata: String, tradeNo: String): (String, String) = {
    val kptx = EncHelper.newKeyPair();
    // Joins signer addresses with SP.CC in list order, e.g. A and B give A, then SP.CC, then B.
    val all_addrs = addrs.foldLeft[String]("")((a, b) => if (a.length() > 0) a + SP.CC + b.ADDRESS else b.ADDRESS);

    val (primptv, addrmptv) =
      // Both hashes chain MTHash across the signers in order, seeded with an empty string, so
      // reordering the signers changes the result: for s1, s2 the address chain is
      // MTHash(MTHash(seed, s1.ADDRESS), s2.ADDRESS).
      addrs.foldLeft[(String, String)](("", ""))((b, a) => (EncHelper.MTHash(b._1, a.EXT_PKI), EncHelper.MTHash(b._2, a.ADDRESS)))

    val mptv_addr = EncHelper.MTHash(ebopub, EncHelper.MTHash(addrmptv, metadata));
    // The public-side digest feeds the transaction id; the private-side one, built from the
    // private key and the signers' EXT_PKI, becomes HASH_MERKLE_ROOT.
    val mptv_pri = EncHelper.MTHash(ebopri, EncHelper.MTHash(primptv, metadata));

    // kptx is used only here; its public key is folded into the TXID.
    val txHash = EncHelper.MTHash(kptx.pubkey, mptv_addr);
    val createTime = System.currentTimeMillis();
    val tx = new BOTransaction(
      TXID = txHash,
      HASH_MERKLE_ROOT = mptv_pri,
      ADDRESS_IN_COUNT = addrs.size,
      EXT_COMMENTS = metadata,
      ADDRESS_ALL = all_addrs,
      CREATE_TIME = createTime,
      TRADE_NO = tradeNo);

    // The evidence address keeps its private key in EXT_PKI and points TXID at the new
    // transaction.
    val e_addr = new BOAddress(
      ADDRESS = ebopub,
      TXID = tx.TXID,
      PREV_TXID = (if (prevtx == null) null else prevtx.TXID),
      ADDR_TYPE = "C",
      EXT_COMMENTS = metadata,
      EXT_PKI = ebopri);

    log.info("success create Contact:" + e_addr.toLString());
    // oldEbo is the expected current value; if that check fails, nothing has been written and
    // (null, null) is returned.
    if (DBHelper.checkAndPut("/zippo/addr/addr/" + ebopub, e_addr.toLString(), oldEbo)) {
      log.debug("success update Contact:" + e_addr.toLString());
      val pv1 = Daos.oparam.put(BlockProc.GLOBAL_TX_PATH + tx.TXID, tx.toLString());
      if (pv1 != null && pv1.get() != null) {
        val pv2 = Daos.oparam.post(BlockProc.GLOBAL_TX_PENDING_PATH, tx.toLString());
        if (pv2 != null && pv2.get() != null) {
          (e_addr.ADDRESS, tx.TXID)
        } else {
          // Rollback runs in reverse: drop the transaction, then delete the new address or put
          // oldEbo back.
          Daos.oparam.compareAndDelete(BlockProc.GLOBAL_TX_PATH + tx.TXID, tx.toLString());
          if (oldEbo == null) Daos.oparam.compareAndDelete("/zippo/addr/addr/" + ebopub, e_addr.toLString())
          else DBHelper.checkAndPut("/zippo/addr/addr/" + ebopub, oldEbo.toLString(), e_addr);
          (null, null);
        }
      } else {
        if (oldEbo == null) Daos.oparam.compareAndDelete("/zippo/addr/addr/" + ebopub, e_addr.toLString())
        else DBHelper.checkAndPut("/zippo/addr/addr/" + ebopub, oldEbo.toLString(), e_addr);
        (null, null);
      }
    } else {
      (null, null)
    }
  }

  /**
   * The key nests the evidence address under the user address; the caller does not wait on the
   * returned future.
   */
  def addE2User(useraddr: String, e_adr: String): Future[OTreeValue] = {
    Daos.oparam.put(BlockProc.GLOBAL_USER_EVIDENCE_PATH + useraddr + "/" + e_adr, e_adr);
  }
}
