// Part of the backend stand-in: the session calls (nonce, session data, background check, lookup
// report) and the trace sink.
package stubs.backend

import stubs.backend.Backend.Response

object CoreRoutes {

    fun install(backend: Backend) {
        // The nonce the host gave for the session comes back once the session is complete.
        backend.route("GET", "api/v2/info") { request, _ ->
            backend.session(request.token).steps += "info"
            Response(200, request.headers["UQ-Nonce"] ?: "")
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
