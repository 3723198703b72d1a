// Stand-in for the packet framework's node settings, read from system properties.
package onight.tfw.mservice

object NodeHelper {
  object props {
    def get(name: String, default: Int): Int = Integer.getInteger(name, default)
  }
  def getPropInstance() = props
}
