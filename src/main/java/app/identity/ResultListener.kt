package app.identity

/**
 * Carries a session id, a flow and a user community together.
 */
interface ResultListener {

    fun onResult(sessionId: String, flow: String, userCommunity: String)
}
