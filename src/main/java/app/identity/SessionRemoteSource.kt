package app.identity

/**
 * Both calls are keyed by the same session id and suspend.
 */
interface SessionRemoteSource {
    suspend fun fetchSession(sessionId: String): String
    suspend fun fetchNonce(sessionId: String): String
}
