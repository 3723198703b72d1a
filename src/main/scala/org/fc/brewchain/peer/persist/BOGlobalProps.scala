/*
 * Holds a property record with key, value, type, hash and block-height fields, parses one from a
 * delimited string, and builds a block with default fields.
 */
package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator

case class BOGlobalProps(
    PROP_KEY: String = null,
    PROP_VALUE: String = null,
    MPT_TYPE: String = null,
    HASH_VALUE: String = null,
    TXID: String = null,
    PRE_HASH_VALUE: String = null,
    BLOCK_HEIGHT: java.lang.Long = 0L,
    PREV_BLOCK_HEIGHT: java.lang.Long = 0L,
    CREATE_TIME: String = null,
    UPDATE_TIME: String = null,
    LOG_UUID: String = UUIDGenerator.generate(),
    BVERSION: String = "CEBPOC") {
}
 
object BOGlobalProps { 
  def fromLString(str: String):BOGlobalProps = {
    var arr = str.split(SP.CH)
    // Fewer than four fields returns null, not a record; a non-numeric fourth field makes
    // parseLong throw NumberFormatException.
    if(arr.length < 4) {
      null
    }else {
        // Fields past the fourth are ignored; every other field keeps its default, including a
        // newly generated LOG_UUID.
        BOGlobalProps(
          PROP_KEY = arr(0),
          PROP_VALUE = arr(1),
          MPT_TYPE = arr(2),
          BLOCK_HEIGHT = java.lang.Long.parseLong(arr(3))
        )
    }
  }

  def genisBlock():BOBlock = BOBlock(
    
   
  )
  
}
