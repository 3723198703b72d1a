// Stand-in for the packet framework's reply builder.
package onight.tfw.otransio.api

import com.google.protobuf.Message
import onight.tfw.otransio.api.beans.FramePacket

object PacketHelper {
  def toPBReturn(pack: FramePacket, message: Message): FramePacket = new FramePacket(pack.extProps, message)
}
