// Stand-in for the packet framework's server: POST /<module>/<cmd> with the request message as JSON
// reaches the service registered for that module and command, and its reply comes back as JSON.
package onight.tfw.otransio.api

import java.lang.reflect.ParameterizedType
import java.net.InetSocketAddress
import java.util.concurrent.{ CompletableFuture, ConcurrentHashMap, TimeUnit }

import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import com.sun.net.httpserver.{ HttpExchange, HttpServer }
import onight.oapi.scala.commons.LService
import onight.tfw.otransio.api.beans.FramePacket

class PacketServer {
  private val services = new ConcurrentHashMap[String, LService[Message]]()

  def register(module: String, service: LService[_]): Unit =
    services.put(module + "/" + service.cmd, service.asInstanceOf[LService[Message]])

  /** The reply as JSON, or null where no service is registered for module and cmd. */
  def call(module: String, cmd: String, json: String, extProps: Map[String, String] = Map()): String = {
    val service = services.get(module + "/" + cmd)
    if (service == null) return null
    // the request message's type is the service's LService type argument
    val requestType = service.getClass.getGenericInterfaces.collectFirst {
      case t: ParameterizedType if t.getRawType == classOf[LService[_]] => t.getActualTypeArguments()(0).asInstanceOf[Class[_]]
    }.get
    val request = requestType.getMethod("newBuilder").invoke(null).asInstanceOf[Message.Builder]
    JsonFormat.parser().merge(json, request)
    val reply = new CompletableFuture[Message]()
    service.onPBPacket(new FramePacket(extProps), request.build(), packet => reply.complete(packet.body))
    JsonFormat.printer().print(reply.get(60, TimeUnit.SECONDS))
  }

  def serve(host: String, port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(host, port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      val path = ex.getRequestURI.getPath.split("/")
      val query = Option(ex.getRequestURI.getQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
        .collect { case Array(k, v) => k -> v }.toMap
      val body = scala.io.Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString
      val (status, reply) =
        try Option(if (path.length == 3) call(path(1), path(2), body, query) else null).map(200 -> _).getOrElse(404 -> "not found")
        catch { case e: Exception => 400 -> e.toString }
      val bytes = reply.getBytes("UTF-8")
      ex.getResponseHeaders.set("Content-Type", "application/json; charset=utf-8")
      ex.sendResponseHeaders(status, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    server
  }
}
