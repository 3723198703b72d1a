// Stand-in for the packet framework's packet: its ext props (the request's query parameters) and,
// on a reply, the message it carries.
package onight.tfw.otransio.api.beans

import com.google.protobuf.Message

class FramePacket(val extProps: Map[String, String], val body: Message = null) {
  def getExtStrProp(name: String): String = extProps.getOrElse(name, null)
}
