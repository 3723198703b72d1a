// Stand-in for the packet framework's id generator.
package onight.tfw.outils.serialize

object UUIDGenerator {
  def generate(): String = java.util.UUID.randomUUID().toString
}
