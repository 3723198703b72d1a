package org.fc.brewchain.peer

object BlockProc {
  // prefixes: a transaction under its TXID, a user's evidences under the user's address
  val GLOBAL_TX_PATH = "/zippo/bc/tx/"
  val GLOBAL_USER_EVIDENCE_PATH = "/zippo/user/evidence/"
  // the folder that submitTX posts each new transaction into
  val GLOBAL_TX_PENDING_PATH = "/zippo/bc/pendingtx"
}
