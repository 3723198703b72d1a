/*
 * Serializes an address record to one separator-joined line and parses it back: toLString writes
 * seven fields in a fixed order, and fromLString reads them by position, returning null for input
 * that is short or fails to parse.
 */
package org.fc.brewchain.peer.persist
import org.apache.commons.codec.binary.Base64
import onight.tfw.outils.serialize.UUIDGenerator

case class BOAddress(
	ADDRESS:String=null,
	TXID:String=null,
	INDEX_IN_TX:java.lang.Long=0L,
	PREV_TXID:String="SYS",
	ADDR_TYPE:String="I",
	NEXT_SCRIPT_ID:String=null,
	
	EXT_COMMENTS:String=null,
	EXT_PKI:String=null,
	EXT_PWD:String=null,
	
	//附加字段
	CREATE_TIME:String=null,
	UPDATE_TIME:String=null,
	
	 LOG_UUID:String=UUIDGenerator.generate()
	,BVERSION:String="CEBPOC"

	) {

	def toLString(): String = {
		// Field order here fixes the indexes fromLString reads; comments are Base64-encoded so
		// their text cannot contain the separator.
		Array(ADDRESS, ADDR_TYPE,
			Base64.encodeBase64String(Option(EXT_COMMENTS).getOrElse("").getBytes("UTF-8")),
			TXID,
			PREV_TXID,
			EXT_PKI,
			EXT_PWD).mkString(SP.CH)
	}
}

object BOAddress {
	def fromLString(str: String): BOAddress = {
		// A limit of -1 keeps trailing empty fields, so a record whose last fields are empty still
		// yields seven entries.
		val arr = str.split(SP.CH, -1)
		if (arr.length < 7) null
		else try {
			// Fields not read here take their constructor defaults, so each parse gets a newly
			// generated LOG_UUID.
			BOAddress(
				ADDRESS = arr(0),
				TXID = arr(3),
				PREV_TXID = arr(4),
				ADDR_TYPE = arr(1),

				EXT_COMMENTS = new String(Base64.decodeBase64(arr(2)), "UTF-8"),
				EXT_PKI = arr(5)
			)
		} catch {
			case _: Throwable => null
		}
	}
}
