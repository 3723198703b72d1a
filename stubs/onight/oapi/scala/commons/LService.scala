// Stand-in for the packet framework's service traits: a service takes a request message of type T
// and answers through the handler; cmd is the command it serves within its module.
package onight.oapi.scala.commons

import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.beans.FramePacket

trait PBUtils

trait LService[T] {
  def onPBPacket(pack: FramePacket, pbo: T, handler: CompleteHandler): Unit
  def cmd: String
}
