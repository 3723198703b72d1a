// Stand-in for the packet framework's logging trait: an slf4j logger named after the class.
package onight.oapi.scala.traits

import org.slf4j.{ Logger, LoggerFactory }

trait OLog {
  val log: Logger = LoggerFactory.getLogger(getClass)
}
