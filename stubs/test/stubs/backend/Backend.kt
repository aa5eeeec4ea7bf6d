// Stand-in for the SDK's backend (which can't be had): a small HTTP server on loopback that does the
// work the SDK's calls need from their inputs, keeps each session's record, and lets a run read back
// every request it received.
package stubs.backend

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class Backend private constructor() {

    /** One request as the server received it; multipart bodies are split into their parts by name. */
    class Request(
        val method: String,
        val path: String,
        val query: Map<String, List<String>>,
        val headers: Map<String, String>,
        val body: ByteArray,
        val parts: Map<String, ByteArray>
    ) {
        val text get() = String(body, Charsets.UTF_8)
        val token get() = headers["Authorization"]
        fun json(): Map<String, Any?> = Gson().fromJson<Map<String, Any?>>(text, Map::class.java)
    }

    class Response(val status: Int, val body: String = "") {
        companion object {
            fun json(value: Any) = Response(200, Gson().toJson(value))
            fun error(status: Int, code: String, message: String = code) =
                Response(status, Gson().toJson(mapOf("error" to code, "message" to message)))
        }
    }

    /** What the server knows of one session, keyed by its token. */
    class Session(val nonce: String? = null, val sessionId: String? = null, val userId: String? = null) {
        val steps = CopyOnWriteArrayList<String>()
        @Volatile var expired = false
        val data = HashMap<String, Any?>()
    }

    private class Route(val method: String, val path: Regex, val handle: (Request, MatchResult) -> Response)

    val requests = CopyOnWriteArrayList<Request>()
    val sessions = HashMap<String, Session>()
    private val routes = ArrayList<Route>()
    private val faults = HashMap<String, ArrayDeque<Response>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String

    init {
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        CoreRoutes.install(this)
        LookupRoutes.install(this)
        FaceRoutes.install(this)
        ReadRoutes.install(this)
        ScanRoutes.install(this)
    }

    fun route(method: String, path: String, handle: (Request, MatchResult) -> Response) {
        routes += Route(method, Regex(path), handle)
    }

    /** A session the host's backend opened: the SDK's calls must carry its token and ids. */
    fun createSession(token: String, nonce: String, sessionId: String, userId: String) =
        Session(nonce, sessionId, userId).also { synchronized(sessions) { sessions[token] = it } }

    fun session(token: String?): Session = synchronized(sessions) { sessions.getOrPut(token ?: "") { Session() } }

    /** The next answers to requests on this path (no query), given by a run to drive an error path. */
    fun failNext(path: String, vararg responses: Response) = synchronized(faults) {
        faults.getOrPut(path) { ArrayDeque() }.addAll(responses)
    }

    fun requests(path: String) = requests.filter { it.path == path }

    fun reset() {
        requests.clear()
        synchronized(sessions) { sessions.clear() }
        synchronized(faults) { faults.clear() }
    }

    private fun serve(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> canonical(k) to v.first() }
        val path = exchange.requestURI.rawPath.removePrefix("/")
        val request = Request(
            exchange.requestMethod, path, parseQuery(exchange.requestURI.rawQuery), headers, body,
            Multipart.parse(headers["Content-Type"], body)
        )
        requests += request
        val response = synchronized(faults) { faults[path]?.removeFirstOrNull() } ?: answer(request)
        val bytes = response.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        if (response.status == 204) {
            exchange.sendResponseHeaders(204, -1)
        } else {
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    private fun answer(request: Request): Response {
        val session = synchronized(sessions) { sessions[request.token] } ?: return Response.error(401, "UNAUTHORIZED")
        if (session.expired || listOf("UQ-Session-ID" to session.sessionId, "UQ-Nonce" to session.nonce, "UQ-User-ID" to session.userId)
                .any { (header, value) -> value != null && request.headers[header] != value }) {
            return Response.error(400, "SESSION_EXPIRED_OR_NOT_FOUND")
        }
        for (route in routes) {
            if (route.method != request.method) continue
            val match = route.path.matchEntire(request.path) ?: continue
            return try {
                route.handle(request, match)
            } catch (e: Exception) {
                Response.error(400, "INVALID_INPUT", e.message ?: "invalid input")
            }
        }
        return Response.error(404, "NOT_FOUND")
    }

    private fun parseQuery(query: String?): Map<String, List<String>> =
        (query ?: "").split('&').filter { it.isNotEmpty() }.map {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }.groupBy({ it.first }, { it.second })

    private fun canonical(name: String) = name.split('-').joinToString("-") {
        if (it.equals("UQ", true) || it.equals("ID", true)) it.uppercase() else it.lowercase().replaceFirstChar(Char::uppercase)
    }

    companion object {
        val shared: Backend by lazy { Backend() }

        /** Gives the app the base URL the way a host app does: its application meta-data. */
        fun pointAppAt(context: Context, backend: Backend = shared) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo
            info.metaData = (info.metaData ?: Bundle()).apply { putString("io.talbevo.sdk.API_BASE_URL", backend.baseUrl) }
        }
    }
}
