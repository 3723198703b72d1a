/*
 * Checks the '#'-separated string form of the persisted records. Every field except the address
 * password survives a round trip, and lines with too few fields read as null. It also checks how
 * mapComments sorts Base64-packed entries and how nextBabyBase derives the next block.
 */
package org.fc.brewchain.peer.persist

import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.Test

class RecordsTest {

  @Test def recordsSurviveTheirStringForm(): Unit = {
    // The decoded address takes the original's LOG_UUID before the comparison. Comments holding
    // '#', '~' and Chinese text must come back unchanged.
    val addr = BOAddress(ADDRESS = "a1", TXID = "t1", PREV_TXID = "t0", ADDR_TYPE = "C",
      EXT_COMMENTS = "note # ~ 中文", EXT_PKI = "k1", EXT_PWD = "pw")
    // the password is written but not read back
    assertEquals(addr.copy(EXT_PWD = null), BOAddress.fromLString(addr.toLString()).copy(LOG_UUID = addr.LOG_UUID))

    val tx = BOTransaction(TXID = "t1", HASH_MERKLE_ROOT = "m", BLOCK_HEIGHT = 3L, TX_STATUS = "1",
      EXT_COMMENTS = "meta # 中文", ADDRESS_ALL = "a1~a2", TRADE_NO = "n1", CONFIRM_TIME = 9L)
    assertEquals(tx, BOTransaction.fromLString(tx.toLString()))
    // A transaction with only TXID set reads back with EXT_COMMENTS as an empty string.
    assertEquals("", BOTransaction.fromLString(BOTransaction(TXID = "t2").toLString()).EXT_COMMENTS)

    val block = BOBlock(BLOCK_HEIGHT = 5L, TXN_COUNT = 2, HASH_BLOCK = "h", HASH_MERKLE_ROOT = "m",
      HASH_PREV_BLOCK = "ph", HASH_PREV_MERKLE_ROOT = "pm", BLOCK_STATUS = "1", IDX_COUNT_START = 7L, IDX_COUNT_END = 8L)
    assertEquals(block, BOBlock.fromLString(block.toLString()).copy(LOG_UUID = block.LOG_UUID))

    // Props fields are key, value, MPT_TYPE, then height.
    val props = BOGlobalProps.fromLString("k#v#PZ#12")
    assertEquals(("k", "v", "PZ", 12L), (props.PROP_KEY, props.PROP_VALUE, props.MPT_TYPE, props.BLOCK_HEIGHT))
  }

  @Test def tooFewFieldsReadAsNull(): Unit = {
    // Six address fields, nine transaction or block fields, or three props fields are too few, and
    // fromLString answers null rather than throwing.
    assertNull(BOAddress.fromLString("a#b#c#d#e#f"))
    assertNull(BOTransaction.fromLString("a#1#0#m#e#x#n#1#2"))
    assertNull(BOBlock.fromLString("V#1#0#2#h#m#ph#pm#7"))
    assertNull(BOGlobalProps.fromLString("k#v#PZ"))
  }

  @Test def mapCommentsTellsEntriesByFirstLetter(): Unit = {
    val entries = Array("I1#A##t#SYS#k#pw", "PK#v#PZ#4", "Mplain", "Xother").mkString(SP.CC)
    // ADDRESS_ALL holds the SP.CC-joined entries as Base64 of their UTF-8 bytes, the form
    // mapComments decodes.
    val mapped = BOTransaction(ADDRESS_ALL = Base64.encodeBase64String(entries.getBytes("UTF-8"))).mapComments()
    // An 'I' entry becomes a BOAddress whose ADDRESS keeps the letter, 'P' a BOGlobalProps, 'M'
    // stays the raw string, and 'X' gives None.
    assertEquals("I1", mapped(0).get.asInstanceOf[BOAddress].ADDRESS)
    assertEquals(4L, mapped(1).get.asInstanceOf[BOGlobalProps].BLOCK_HEIGHT)
    assertEquals(Some("Mplain"), mapped(2))
    assertEquals(None, mapped(3))
    assertEquals(0, BOTransaction(ADDRESS_ALL = "").mapComments().length)
  }

  @Test def nextBabyBaseFollowsItsParent(): Unit = {
    val next = BOBlock(BLOCK_HEIGHT = 5L, HASH_BLOCK = "h", HASH_MERKLE_ROOT = "m", TXN_COUNT = 3).nextBabyBase()
    // Worked example: parent height 5 gives 6. The parent's hashes become the prev hashes,
    // TXN_COUNT restarts at 0, HASH_BLOCK is null, and the paths come from the new height.
    assertEquals((6L, "h", "m", 0, null), (next.BLOCK_HEIGHT, next.HASH_PREV_BLOCK, next.HASH_PREV_MERKLE_ROOT, next.TXN_COUNT, next.HASH_BLOCK))
    assertEquals(List("/zippo/bc/block/6/base", "/zippo/bc/block/6/txs", "/zippo/bc/block/6"),
      List(next.blkPath(), next.blkTxDir(), next.parentPath()))
  }
}
