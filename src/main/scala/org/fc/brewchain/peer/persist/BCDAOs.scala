/*
 * Shares one implicit execution context backed by ten fixed threads.
 */
package org.fc.brewchain.peer.persist

import java.util.concurrent.Executors
import scala.concurrent.ExecutionContext

object BCDAOs {
  implicit val ec = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(10));

}
