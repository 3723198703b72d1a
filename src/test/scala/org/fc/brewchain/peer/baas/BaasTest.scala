/*
 * Drives the baas module's commands with JSON requests through PacketServer.call and checks the
 * replies. Registration hands out a key pair per address. Create, modify and transfer of evidences
 * succeed only for their signers, and each evidence is listed under every address that signed it.
 */
package org.fc.brewchain.peer.baas

import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import org.fc.brewchain.baas.pbgens.Baas._
import org.fc.brewchain.peer.PeerMain
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class BaasTest {
  /**
   * JUnit makes a new instance for each test, so each test starts a new peer with an empty store;
   * that is why tests can reuse the user id u.
   */
  val peer = PeerMain.start()

  /**
   * Sends the JSON to the baas command, with props as the packet's ext props, and merges the JSON
   * reply into the given builder, which it returns.
   */
  def call[B <: Message.Builder](cmd: String, json: String, reply: B, props: Map[String, String] = Map()): B = {
    JsonFormat.parser().merge(peer.call("baas", cmd, json, props), reply)
    reply
  }
  def signers(addrs: Seq[String]) = addrs.map(a => s"""{"address":"$a"}""").mkString("[", ",", "]")
  // a user's addresses with their public keys
  def reg(user: String, count: Int): Seq[(String, String)] =
    // Keeps reply order, which findShowsMetadataAndSignerKeys relies on when it compares these
    // keys with GET's list.
    call("REG", s"""{"userId":"$user","addressCount":$count}""", PRetRegistry.newBuilder()).getDataList.asScala.map(d => d.getAddress -> d.getPub)
  def create(meta: String, addrs: String*) =
    call("NEW", s"""{"signers":${signers(addrs)},"metadata":"$meta","tradeNo":"t1"}""", PRetEvidenceCreate.newBuilder())
  def find(id: String) = call("GET", s"""{"evidenceId":"$id"}""", PRetEvidenceFind.newBuilder())
  def list(addr: String) = call("LST", s"""{"address":"$addr"}""", PRetEvidenceFindAll.newBuilder())

  @Test def registerGivesEachAddressItsKeys(): Unit = {
    val ret = call("REG", """{"userId":"u1","metadata":"m","addressCount":2}""", PRetRegistry.newBuilder())
    assertEquals(("0", 2), (ret.getErrCode, ret.getDataCount))
    // With addressCount 2 there are two entries, and each must carry a private key and a public
    // key that ends with its address.
    for (d <- ret.getDataList.asScala) assertTrue(!d.getPki.isEmpty && d.getPub.endsWith(d.getAddress))
    // A second REG of u1 is refused with -1. With the skip_user_id ext prop, u2 registers without
    // reserving the id, so a plain REG of u2 still succeeds.
    assertEquals("-1", call("REG", """{"userId":"u1","addressCount":1}""", PRetRegistry.newBuilder()).getErrCode)
    assertEquals("0", call("REG", """{"userId":"u2","addressCount":1}""", PRetRegistry.newBuilder(), Map("skip_user_id" -> "true")).getErrCode)
    assertEquals("0", call("REG", """{"userId":"u2","addressCount":1}""", PRetRegistry.newBuilder()).getErrCode)
  }

  @Test def createSignsForEachAddress(): Unit = {
    val Seq(a, b) = reg("u", 2).map(_._1)
    val ev = create("doc", a, b)
    assertEquals("0", ev.getErrCode)
    assertFalse(ev.getBcHash.isEmpty)
    // Create records the evidence under every signing address.
    for (addr <- Seq(a, b)) assertEquals(Seq(ev.getEvidenceId), list(addr).getDataList.asScala.map(_.getEvidenceId))
    // One unregistered signer fails the whole create with errCode 1 and its fixed message.
    assertEquals(("1", "用户地址未找到"), { val r = create("doc", a, "nobody"); (r.getErrCode, r.getMsg) })
  }

  @Test def findShowsMetadataAndSignerKeys(): Unit = {
    val keys = reg("u", 2)
    val id = create("doc", keys.map(_._1): _*).getEvidenceId
    val found = find(id)
    assertEquals(("0", 1), (found.getErrCode, found.getDataCount))
    // GET lists the signers' public keys in signer order, not their addresses.
    assertEquals((id, "doc", keys.map(_._2)), (found.getData(0).getEvidenceId, found.getData(0).getMetadata, found.getData(0).getAddressList.asScala))
    assertEquals("1", find("unknown").getErrCode)
  }

  @Test def modifyBySignersOnTheEvidence(): Unit = {
    val Seq(a, b, c) = reg("u", 3).map(_._1)
    val ev = create("v1", a, b)
    val mod = call("MOD", s"""{"evidenceId":"${ev.getEvidenceId}","signers":${signers(Seq(a, b))},"metadata":"v2"}""", PRetEvidenceModify.newBuilder())
    assertEquals("0", mod.getErrCode)
    // A modify signed by both signers yields a new chain hash; a registered address that is not a
    // signer gets errCode 2.
    assertNotEquals(ev.getBcHash, mod.getBcHash)
    assertEquals("v2", find(ev.getEvidenceId).getData(0).getMetadata)
    assertEquals("2", call("MOD", s"""{"evidenceId":"${ev.getEvidenceId}","signers":${signers(Seq(c))},"metadata":"v3"}""",
      PRetEvidenceModify.newBuilder()).getErrCode)
  }

  @Test def transferToUnregisteredAddresses(): Unit = {
    val Seq(a, b, c) = reg("u", 3).map(_._1)
    val id = create("v1", a, b).getEvidenceId
    def trans(in: Seq[String], out: Seq[String]) = call("TXS",
      s"""{"evidenceId":"$id","inInfos":${signers(in)},"outInfos":${signers(out)},"metadata":"moved","tradeNo":"t2"}""",
      PRetEvidenceTrans.newBuilder())
    // Signed by only one of the two signers, the transfer fails with errCode 1.
    assertEquals("1", trans(Seq(a), Seq(c)).getErrCode)
    val moved = trans(Seq(a, b), Seq("new1", "new2"))
    assertEquals("0", moved.getErrCode)
    assertFalse(moved.getData(0).getBcHash.isEmpty)
    // The evidence now lists the out addresses as given, though they were never registered.
    assertEquals(("moved", Seq("new1", "new2")), (find(id).getData(0).getMetadata, find(id).getData(0).getAddressList.asScala))
    assertEquals("2", trans(Seq(c), Seq("new3")).getErrCode)
  }

  @Test def listEveryEvidenceOfAnAddress(): Unit = {
    val Seq(a, b) = reg("u", 2).map(_._1)
    val ids = Seq(create("one", a).getEvidenceId, create("two", a, b).getEvidenceId)
    val all = list(a)
    assertEquals("0", all.getErrCode)
    // Compared as sets, since the order of LST's entries is not asserted.
    assertEquals(Set(ids(0) -> "one", ids(1) -> "two"), all.getDataList.asScala.map(d => d.getEvidenceId -> d.getMetadata).toSet)
    assertEquals("1", list("nobody").getErrCode)
  }
}
