// Stand-in for the shared key-value tree store's API: a node carries a value, or the nodes stored
// under its path; each call answers a Future whose get() is null where it found or changed nothing.
package onight.tfw.oparam.api

import java.util.concurrent.Future

class OTreeValue(value: String, nodes: java.util.List[OTreeValue] = null) {
  def getValue(): String = value
  def getNodes(): java.util.List[OTreeValue] = nodes
}

trait OTreeStore {
  def get(path: String): Future[OTreeValue]
  def put(path: String, value: String): Future[OTreeValue]
  def post(folder: String, value: String): Future[OTreeValue]
  def compareAndSwap(path: String, newValue: String, expectedOld: String): Future[OTreeValue]
  def compareAndDelete(path: String, value: String): Future[OTreeValue]
}
