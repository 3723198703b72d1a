/*
 * Models a chain block as a record that converts to and from a ten-field delimited string, derives
 * the next block's starting record, and builds per-height storage paths. fromLString returns null
 * for bad input, and fields absent from the string take defaults, including a fresh LOG_UUID.
 */
package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator

case class BOBlock(
	BVERSION:String = "CEBPOC",
	BLOCK_HEIGHT:java.lang.Long =0L,
	TXN_COUNT :Int= 0,
	HASH_BLOCK:String=null,
	HASH_MERKLE_ROOT:String=null,
	HASH_PREV_BLOCK:String=null,
	HASH_PREV_MERKLE_ROOT:String=null,
	EXT_COMMENTS:String=null,
	BLOCK_STATUS:String="0",
	CREATE_TIME:String=null,
	UPDATE_TIME:String=null,
	
	IDX_COUNT_START:java.lang.Long=0L,
	IDX_COUNT_END:java.lang.Long=0L,
	
	LOG_UUID:String=	UUIDGenerator.generate()) {
	def toLString():String={
		// Status sits at index 2, before TXN_COUNT, matching what fromLString reads. Times,
		// comments and LOG_UUID are not written.
		Array(BVERSION,BLOCK_HEIGHT,BLOCK_STATUS,TXN_COUNT,HASH_BLOCK,HASH_MERKLE_ROOT,HASH_PREV_BLOCK,HASH_PREV_MERKLE_ROOT,IDX_COUNT_START,IDX_COUNT_END).mkString(SP.CH);
	}
	def nextBabyBase() :BOBlock= {
		// Height 5 with HASH_BLOCK h gives height 6 with HASH_PREV_BLOCK h. All other fields reset
		// to defaults.
		BOBlock(
				BLOCK_HEIGHT=BLOCK_HEIGHT+1,
				HASH_PREV_BLOCK=HASH_BLOCK,
				HASH_PREV_MERKLE_ROOT=HASH_MERKLE_ROOT				
		);
	}
	/**
	 * The base and txs paths both sit under parentPath for the same height.
	 */
	def blkPath():String={
		"/zippo/bc/block/"+BLOCK_HEIGHT+"/base";
	}
	def blkTxDir():String={
		"/zippo/bc/block/"+BLOCK_HEIGHT+"/txs";
	}
	def parentPath():String={
		"/zippo/bc/block/"+BLOCK_HEIGHT+"";
	}
}
object BOBlock {
	def fromLString( str: String ):BOBlock={
		val arr =str.split(SP.CH); 
		// Fewer than ten tokens returns null rather than throwing.
		if(arr.length<10){
			null;
		}else{
			try{
				BOBlock(BVERSION = arr(0),
				BLOCK_HEIGHT = arr(1).toLong,
				TXN_COUNT = arr(3).toInt,
				HASH_BLOCK= arr(4),
				HASH_MERKLE_ROOT= arr(5),
				HASH_PREV_BLOCK= arr(6),
				HASH_PREV_MERKLE_ROOT = arr(7),
				BLOCK_STATUS = arr(2),
				IDX_COUNT_START = arr(8).toLong,
				IDX_COUNT_END = arr(9).toLong );
			}catch{
				// A non-numeric height, count or index also yields null.
				case t:Throwable =>{
					null;
				}
			}
		}
	} 
	/**
	 * Every field is default: height 0 and no previous hashes.
	 */
	def genisBlock():BOBlock={
		BOBlock();
	}
}
