package app.identity

internal interface DataSubmitter {

    /**
     * Each reader implements this. The token, serialized data and userId are passed as given.
     */
    suspend fun submit(token: String, data: String, userId: String)
}
