// Stand-in for the chain's crypto API: EC key pairs from the JDK, hex-encoded, and SHA-256 hashes.
package org.fc.brewchain.bcapi.crypto

import java.security.KeyPairGenerator
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

class KeyPair(pub: String, pri: String) {
  def pubkey(): String = pub
  def prikey(): String = pri
  // the last 40 hex digits of the public key, so that the address is a part of it
  def address(): String = pub.substring(pub.length - 40)
}

object EncHelper {
  def newKeyPair(): KeyPair = {
    val gen = KeyPairGenerator.getInstance("EC")
    gen.initialize(256)
    val kp = gen.generateKeyPair()
    new KeyPair(Hex.encodeHexString(kp.getPublic.getEncoded), Hex.encodeHexString(kp.getPrivate.getEncoded))
  }
  def MTHash(a: String, b: String): String = DigestUtils.sha256Hex(a + b)
}
