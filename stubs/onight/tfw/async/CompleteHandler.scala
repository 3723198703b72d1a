// Stand-in for the packet framework's reply callback.
package onight.tfw.async

import onight.tfw.otransio.api.beans.FramePacket

trait CompleteHandler {
  def onFinished(packet: FramePacket): Unit
}
