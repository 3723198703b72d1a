// Stand-in for the shared key-value tree store: the whole tree in memory, one lock for every call.
package onight.tfw.oparam.api

import java.util.concurrent.{ CompletableFuture, Future }

class MemTreeStore extends OTreeStore {
  private val values = new java.util.TreeMap[String, String]()
  private var posted = 0L

  private def answer(node: OTreeValue): Future[OTreeValue] = CompletableFuture.completedFuture(node)

  def get(path: String): Future[OTreeValue] = synchronized {
    // '0' follows '/', so this is every path below path + "/"
    val below = values.subMap(path + "/", path + "0").values()
    if (values.containsKey(path)) answer(new OTreeValue(values.get(path)))
    else if (!below.isEmpty) {
      val nodes = new java.util.ArrayList[OTreeValue]()
      below.forEach(v => nodes.add(new OTreeValue(v)))
      answer(new OTreeValue(null, nodes))
    } else answer(null)
  }

  def put(path: String, value: String): Future[OTreeValue] = synchronized {
    values.put(path, value)
    answer(new OTreeValue(value))
  }

  def post(folder: String, value: String): Future[OTreeValue] = synchronized {
    posted += 1
    put(folder + "/" + "%019d".format(posted), value)
  }

  def compareAndSwap(path: String, newValue: String, expectedOld: String): Future[OTreeValue] = synchronized {
    if (values.get(path) == expectedOld && (expectedOld != null || !values.containsKey(path))) put(path, newValue)
    else answer(null)
  }

  def compareAndDelete(path: String, value: String): Future[OTreeValue] = synchronized {
    if (values.containsKey(path) && values.get(path) == value) answer(new OTreeValue(values.remove(path)))
    else answer(null)
  }
}
