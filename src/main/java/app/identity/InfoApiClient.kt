/*
 * Implements SessionRemoteSource with two authorized GET requests that differ only in their route:
 * infop for the session and info for the nonce. Each returns the response body as a String.
 */
package app.identity

internal class InfoApiClient(private val requestManager: NetworkRequestManager) : SessionRemoteSource {

    override suspend fun fetchSession(token: String): String {
        // The !! turns a null result from makeRequest into a NullPointerException, so callers
        // never receive null.
        return requestManager.makeRequest<String>(
            route = "api/v2/infop",
            httpMethod = NetworkRequestManager.HttpMethod.GET,
            headers = mapOf(
                "Authorization" to token,
                "Accept" to "*/*"
            ),
            data = null,
            responseClass = String::class.java
        )!!
    }

    override suspend fun fetchNonce(token: String): String {
        return requestManager.makeRequest<String>(
            route = "api/v2/info",
            httpMethod = NetworkRequestManager.HttpMethod.GET,
            headers = mapOf(
                "Authorization" to token,
                "Accept" to "*/*"
            ),
            data = null,
            responseClass = String::class.java
        )!!
    }

}
