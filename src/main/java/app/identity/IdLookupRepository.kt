/*
 * Sends an ID lookup as a PUT, with the token and session ID as headers.
 */
package app.identity

class IdLookupRepository(
    val networkRequestManager: NetworkRequestManager
) : DataSubmitter {


    override suspend fun submit(
        token: String,
        sessionId: String,
        data: String
    ) {
        // data is appended straight to the path, so "/ind/pan" yields "api/v2/id/lookup/ind/pan".
        // The body is passed as null, and the response is read as Unit.
        networkRequestManager.makeRequest(
            "api/v2/id/lookup${data}",
            NetworkRequestManager.HttpMethod.PUT,
            hashMapOf(
                "Authorization" to token,
                "UQ-Session-ID" to sessionId,
            ),
            null,
            Unit::class.java
        )
    }



}
