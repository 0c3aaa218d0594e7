// Stand-in for the app's own web site and backend (pages, rpc logging, device registration, autocomplete,
// geocoding, GraphQL, init service, token services), which can't be had here. Tests and the start runner
// run it on loopback; the app's host settings point the app at it.
package com.obmebex.standin

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandInServer private constructor(private val http: HttpServer) {

    /** One request as the server received it. */
    class Received(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    /** An answer: status, content type, body and extra headers. */
    class Answer(val status: Int, val body: String, val contentType: String = "application/json", val headers: Map<String, String> = emptyMap()) {
        companion object {
            /** A JSON answer `{"error": message}` with [status]. */
            fun error(status: Int, message: String) = Answer(status, JSONObject().put("error", message).toString())
        }
    }

    val received = CopyOnWriteArrayList<Received>()
    val host: String get() = "127.0.0.1:${http.address.port}"
    val baseUrl: String get() = "http://$host"

    private val routes = CopyOnWriteArrayList<Pair<String, (Received) -> Answer>>()

    /** The state the route files keep for this server, one object per class. */
    private val states = ConcurrentHashMap<Class<*>, Any>()

    /** This server's [T], made by [init] on first use. */
    inline fun <reified T : Any> state(noinline init: () -> T): T = stateOf(T::class.java, init)

    @PublishedApi
    internal fun <T : Any> stateOf(type: Class<T>, init: () -> T): T = type.cast(states.getOrPut(type, init))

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
            ?: Answer.error(404, "not found")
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

/** The `a=b&c=d` pairs of a query string or form body, URL-decoded (a pair without '=' has an empty value). */
fun formOf(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

/** The request's cookies (the Cookie header's `name=value` pairs, not decoded); of a name sent twice, the first. */
val StandInServer.Received.cookies: Map<String, String>
    get() = headers["cookie"].orEmpty().split(';').mapNotNull {
        it.trim().split('=', limit = 2).takeIf { kv -> kv.size == 2 }?.let { kv -> kv[0] to kv[1] }
    }.reversed().toMap()

/** The request's body as a JSON object, or null if it is not one. */
fun StandInServer.Received.json(): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

/** An unsigned JWT (header `{"alg":"none","typ":"JWT"}`, [payload], empty signature), each part base64url without padding. */
fun unsignedJwt(payload: JSONObject): String {
    fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + "."
}

/** The payload of a JWT such as [unsignedJwt] makes (no signature is checked); null when [token] has none. */
fun jwtPayload(token: String): JSONObject? = runCatching {
    JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
}.getOrNull()
