package app.identity

internal interface DataSubmitter {

    /**
     * The token and session id are sent as headers; data is appended to the route as given.
     */
    suspend fun submit(token: String, sessionId: String, data: String)
}
