/*
 * Drives the poc module's commands with JSON requests through PacketServer.call and checks the
 * replies. Registration reserves names. Create, modify and ADD fail for unregistered or
 * non-signing addresses, and LST returns every evidence of an address with its signers. Unlike
 * baas, a user has a single address, and replies carry their payload under data.
 */
package org.fc.brewchain.peer.poc

import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import org.fc.brewchain.peer.{Daos, PeerMain}
import org.fc.brewchain.peer.persist.SP
import org.fc.brewchain.poc.pbgens.Cebpoc._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class PocTest {
  /**
   * JUnit makes a new instance per test, so each test gets a fresh, empty store and can reuse
   * names such as a and b.
   */
  val peer = PeerMain.start()

  /**
   * Sends the JSON to the poc command, with props as ext props, and merges the JSON reply into the
   * given builder, which it returns.
   */
  def call[B <: Message.Builder](cmd: String, json: String, reply: B, props: Map[String, String] = Map()): B = {
    JsonFormat.parser().merge(peer.call("poc", cmd, json, props), reply)
    reply
  }
  // users registered without a password
  def reg(name: String): String = call("REG", s"""{"userName":"$name"}""", PRetRegistry.newBuilder()).getData.getAddress
  def create(meta: String, signers: String*): PRetEvidenceCreate.Builder =
    call("NEW", s"""{"signers":[${signers.map(a => s"""{"address":"$a"}""").mkString(",")}],"metadata":"$meta","tradeNo":"t1"}""",
      PRetEvidenceCreate.newBuilder())
  def find(id: String) = call("GET", s"""{"evidenceId":"$id"}""", PRetEvidenceFind.newBuilder())
  def list(addr: String) = call("LST", s"""{"address":"$addr"}""", PRetEvidenceFindAll.newBuilder())

  @Test def registerReservesTheName(): Unit = {
    val first = call("REG", """{"userName":"alice","password":"pw","metadata":"m","tradeNo":"t"}""", PRetRegistry.newBuilder())
    assertEquals("0", first.getErrCode)
    assertFalse(first.getData.getAddress.isEmpty)
    // Reads the stored address record straight from Daos.oparam, which PeerMain.start set, and
    // checks that the password is none of its SP.CH-separated fields.
    assertFalse(Daos.oparam.get("/zippo/addr/addr/" + first.getData.getAddress).get.getValue.split(SP.CH).contains("pw"))
    assertEquals("-1", call("REG", """{"userName":"alice"}""", PRetRegistry.newBuilder()).getErrCode)
    // With skip_user_name, bob registers without reserving the name, so the plain REG that follows
    // still succeeds.
    assertEquals("0", call("REG", """{"userName":"bob"}""", PRetRegistry.newBuilder(), Map("skip_user_name" -> "true")).getErrCode)
    assertEquals("0", call("REG", """{"userName":"bob"}""", PRetRegistry.newBuilder()).getErrCode)
  }

  @Test def createSignsForEachSigner(): Unit = {
    val (a, b) = (reg("a"), reg("b"))
    val ev = create("doc", a, b)
    assertEquals("0", ev.getErrCode)
    // Each signer's LST then returns exactly this evidence.
    assertFalse(ev.getData.getBcHash.isEmpty)
    for (user <- Seq(a, b)) assertEquals(Seq(ev.getData.getEvidenceId), list(user).getDataList.asScala.map(_.getEvidenceId))
    // One unregistered signer fails the whole create with errCode 1 and its fixed message.
    assertEquals(("1", "用户地址未找到"), { val r = create("doc", a, "nobody"); (r.getErrCode, r.getMsg) })
  }

  @Test def findShowsMetadataAndSigners(): Unit = {
    val (a, b) = (reg("a"), reg("b"))
    val id = create("doc", a, b).getData.getEvidenceId
    val found = find(id)
    // GET lists the signers' addresses in signer order, where baas lists public keys.
    assertEquals(("0", id, "doc", Seq(a, b)), (found.getErrCode, found.getData.getEvidenceId, found.getData.getMetadata, found.getData.getAddressList.asScala))
    assertEquals("1", find("unknown").getErrCode)
  }

  @Test def modifyBySignersOnTheEvidence(): Unit = {
    val (a, b, c) = (reg("a"), reg("b"), reg("c"))
    val ev = create("v1", a, b).getData
    // One of the two signers is enough to modify here, and the new chain hash differs from the old
    // one.
    val mod = call("MOD", s"""{"evidenceId":"${ev.getEvidenceId}","signers":[{"address":"$a"}],"metadata":"v2"}""", PRetEvidenceModify.newBuilder())
    assertEquals("0", mod.getErrCode)
    assertNotEquals(ev.getBcHash, mod.getData.getBcHash)
    assertEquals("v2", find(ev.getEvidenceId).getData.getMetadata)
    // A registered user who is not a signer gets errCode 2.
    assertEquals("2", call("MOD", s"""{"evidenceId":"${ev.getEvidenceId}","signers":[{"address":"$c"}],"metadata":"v3"}""",
      PRetEvidenceModify.newBuilder()).getErrCode)
  }

  @Test def addUserOnce(): Unit = {
    val (a, c) = (reg("a"), reg("c"))
    val id = create("doc", a).getData.getEvidenceId
    def add(addr: String) = call("ADD", s"""{"evidenceId":"$id","address":"$addr","metadata":"added"}""", PRetEvidenceAddUser.newBuilder())
    val added = add(c)
    assertEquals(("0", id), (added.getErrCode, added.getData.getEvidenceId))
    assertFalse(added.getData.getBcHash.isEmpty)
    // ADD appends the address after the existing signer and lists the evidence under it.
    assertEquals(Seq(a, c), find(id).getData.getAddressList.asScala)
    assertEquals(Seq(id), list(c).getDataList.asScala.map(_.getEvidenceId))
    // A repeated ADD is refused with its fixed message; only the message is asserted.
    assertEquals("错误：用户已经存在不能添加", add(c).getMsg)
    // An unregistered address gets errCode 1 and a different message.
    assertEquals(("1", "错误：用户不存在"), { val r = add("nobody"); (r.getErrCode, r.getMsg) })
  }

  @Test def listEveryEvidenceOfAUser(): Unit = {
    val (a, b) = (reg("a"), reg("b"))
    val ids = Seq(create("one", a).getData.getEvidenceId, create("two", a, b).getData.getEvidenceId)
    val all = list(a)
    assertEquals("0", all.getErrCode)
    assertEquals(Set(ids(0) -> "one", ids(1) -> "two"), all.getDataList.asScala.map(d => d.getEvidenceId -> d.getMetadata).toSet)
    // Each listed evidence carries its signers in the order they were given at create.
    assertEquals(Seq(a, b), all.getDataList.asScala.find(_.getEvidenceId == ids(1)).get.getAddressList.asScala)
    assertEquals("1", list("nobody").getErrCode)
  }
}
