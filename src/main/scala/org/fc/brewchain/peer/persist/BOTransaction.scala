/*
 * Holds one transaction record and turns it into a delimited string and back. toLString joins ten
 * fields with SP.CH, Base64-encoding the comments, and fromLString reads them back by fixed
 * position, so the two field orders must stay in step. mapComments decodes ADDRESS_ALL and turns
 * each SP.CC-separated entry into an address, a props object or plain text.
 */
package org.fc.brewchain.peer.persist

import org.apache.commons.codec.binary.Base64

case class BOTransaction(
    TXID: String = null,
    HASH_MERKLE_ROOT: String = null,
    BLOCK_HEIGHT: java.lang.Long = 0L,// 区块高度
    ADDRESS_IN_COUNT: Int = 0,
    ADDRESS_OUT_COUNT: Int = 0,
    PROP_COUNT: Int = 0,
    TX_STATUS: String = "0",
    INDEX_IN_BLOCK: Int = 0,
    EXT_COMMENTS: String = null,
    ADDRESS_ALL: String = "",
    CREATE_TIME: java.lang.Long = System.currentTimeMillis(),
    UPDATE_TIME: java.lang.Long = System.currentTimeMillis(),
    CONFIRM_TIME: java.lang.Long = 0L,
    TRADE_NO: String = null,
    BVERSION: String = "CEBPOC") {

  // Entries are told apart by their first letter: I/O/C addresses, P global props, M plain text
  def mapComments(): Array[Option[Any]] = {
    if (ADDRESS_ALL != null && ADDRESS_ALL.length() > 0) {
      // ADDRESS_ALL is decoded here with the platform default charset, but toLString writes it as
      // it is, so it stays Base64 in the stored string.
      new String(Base64.decodeBase64(ADDRESS_ALL)).split(SP.CC).map { p =>
        if (p.startsWith("I") || p.startsWith("O") || p.startsWith("C")) {
          Some(BOAddress.fromLString(p))
        } else if (p.startsWith("P")) {
          Some(BOGlobalProps.fromLString(p))
        } else if (p.startsWith("M")) {
          Some(p)
        } else {
          None
        }

      }
    } else {
      Array[Option[Any]]()
    }
  }
  def toLString(): String =
    Array(
      TXID,
      BLOCK_HEIGHT,
      TX_STATUS,
      HASH_MERKLE_ROOT,
      Base64.encodeBase64String(Option(EXT_COMMENTS).getOrElse("").getBytes("UTF-8")),
      ADDRESS_ALL,
      TRADE_NO,
      CREATE_TIME,
      UPDATE_TIME,
      CONFIRM_TIME
      ).mkString(SP.CH);
}

object BOTransaction {
  def fromLString(str: String): BOTransaction = {
    val arr = str.split(SP.CH);
    // With fewer than ten fields this returns null rather than throwing. The counts,
    // INDEX_IN_BLOCK and BVERSION are never stored, so they come back as their defaults.
    if (arr.length < 10) {
      null;
    } else {
      BOTransaction(
        TXID = arr(0),
        HASH_MERKLE_ROOT = arr(3),
        BLOCK_HEIGHT = java.lang.Long.parseLong(arr(1)),
        TX_STATUS = arr(2),
        EXT_COMMENTS = new String(Base64.decodeBase64(arr(4)), "UTF-8"),
        ADDRESS_ALL = arr(5),
        TRADE_NO = arr(6),
        CREATE_TIME = java.lang.Long.parseLong(arr(7)),
        UPDATE_TIME = java.lang.Long.parseLong(arr(8)),
        CONFIRM_TIME = java.lang.Long.parseLong(arr(9)))
    }
  }
}
