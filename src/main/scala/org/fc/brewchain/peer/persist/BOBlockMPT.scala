/*
 * A plain record for one block's hash state, holding its hash and previous hash, type, counts,
 * height, status, times, log id and version.
 */
package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator

/**
 * LOG_UUID's default runs again on each construction that omits it, while copy keeps the existing
 * value; BLOCK_HEIGHT is boxed, so it may be null.
 */
case class BOBlockMPT(
	HASH_MPT:String = null,
	HASH_PREV_MPT:String = null,
    MPT_TYPE:String = "PZ",
    V_COUNTS:Int = 0,
    BLOCK_HEIGHT:java.lang.Long = 0L,
    BLOCK_STATUS:String = null,
    CREATE_TIME:String = null,
    UPDATE_TIME:String = null,
    LOG_UUID :String = UUIDGenerator.generate(),
    BVERSION:String = "CEBPOC"
) {
}
