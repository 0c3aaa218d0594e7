// Stand-in for the app's own web site and backend (pages, rpc logging, device registration, autocomplete,
// geocoding, GraphQL, init service, token services), which can't be had here. Tests and the start runner
// run it on loopback; the app's host settings point the app at it.
package com.obmebex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer private constructor(private val http: HttpServer) {

    /** One request as the server received it. */
    class Received(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    /** An answer: status, content type, body and extra headers. */
    class Answer(val status: Int, val body: String, val contentType: String = "application/json", val headers: Map<String, String> = emptyMap())

    val received = CopyOnWriteArrayList<Received>()
    val host: String get() = "127.0.0.1:${http.address.port}"
    val baseUrl: String get() = "http://$host"

    private val routes = CopyOnWriteArrayList<Pair<String, (Received) -> Answer>>()

    /** Answers every request whose path starts with [pathPrefix]; later routes win over earlier ones. */
    fun route(pathPrefix: String, handler: (Received) -> Answer): StandInServer {
        routes.add(0, pathPrefix to handler)
        return this
    }

    fun requests(pathPrefix: String): List<Received> = received.filter { it.path.startsWith(pathPrefix) }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val request = Received(
            exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery,
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
            exchange.requestBody.readBytes().decodeToString()
        )
        received.add(request)
        val answer = routes.firstOrNull { request.path.startsWith(it.first) }?.second?.invoke(request)
            ?: Answer(404, "{\"error\":\"not found\"}")
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", answer.contentType)
        answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts the server on a free loopback port with the app's endpoints. */
        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = StandInServer(http)
            http.createContext("/") { server.handle(it) }
            server.initServiceRoutes()
            server.applyEverywhereRoutes()
            server.referralRoutes()
            server.webSiteRoutes()
            server.pushRoutes()
            server.vipRoutes()
            server.nativeScreensRoutes()
            server.callsSearchRoutes()
            server.resumeRoutes()
            http.start()
            return server
        }
    }
}
