package app.identity

/**
 * Both calls are keyed by the same session token and suspend.
 */
interface SessionRemoteSource {
    suspend fun fetchSession(token: String): String
    suspend fun fetchNonce(token: String): String
}
