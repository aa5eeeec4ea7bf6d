// Part of the backend stand-in: the session calls (nonce, session data, background check, lookup
// report) and the trace sink.
package stubs.backend

import stubs.backend.Backend.Response

object CoreRoutes {

    fun install(backend: Backend) {
        backend.route("GET", "api/v2/info") { request, _ ->
            val session = backend.session(request.token)
            session.steps += "info"
            Response(200, session.nonce ?: throw IllegalStateException("no nonce for this session"))
        }
        backend.route("GET", "api/v2/infop") { request, _ ->
            val session = backend.session(request.token)
            Response.json(mapOf("sessionId" to request.headers["UQ-Session-ID"], "steps" to session.steps.toList()) + session.data)
        }
        backend.route("PUT", "api/v2/bc/(rdc|dowjones)") { request, match ->
            val monitoring = request.query["enableMonitoring"]?.single()?.toBooleanStrict()
                ?: throw IllegalArgumentException("enableMonitoring missing")
            backend.session(request.token).steps += "bc/${match.groupValues[1]}"
            backend.session(request.token).data["monitoring"] = monitoring
            Response(204)
        }
        backend.route("PUT", "api/v2/id/lookup") { request, _ ->
            val types = request.query["documentType"].orEmpty()
            backend.session(request.token).steps += "lookup" + types.joinToString(",", "[", "]")
            Response(204)
        }
        backend.route("POST", "api/v2/trace(/error)?") { request, _ ->
            request.json()
            Response(204)
        }
    }
}
