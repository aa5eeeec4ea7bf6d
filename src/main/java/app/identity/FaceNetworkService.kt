/*
 * Wraps NetworkRequestManager calls for the face endpoints, sending the token as the Authorization
 * header on each request. The token is passed through unchanged, so any scheme prefix must already
 * be part of it. Match and verify calls return the response body as a String, while validateFace
 * returns nothing.
 */
package app.identity

/** Face comparison and liveness HTTP calls. */
class FaceNetworkService(val requestManager: NetworkRequestManager) : FaceRemoteDataSource {

    /**
     * Uses the same path as matchFace, but as a GET with no body.
     */
    override suspend fun getIncompleteFaceMatch(token: String): String {
        // The !! turns a null result from makeRequest into a NullPointerException rather than an
        // empty string.
        return requestManager.makeRequest(
            route = "api/v3/face/t/match",
            httpMethod = NetworkRequestManager.HttpMethod.GET,
            headers = mapOf(
                "Authorization" to token,
                "Accept" to "*/*"
            ),
            data = null,
            responseClass = String::class.java
        )!!
    }

    /**
     * enrollmentIdentifier is inserted into the path as it is, with no encoding applied here.
     */
    override suspend fun getIncompleteFaceVerify(token: String, enrollmentIdentifier: String): String {
        return requestManager.makeRequest(
            route = "api/v3/face/t/verify/$enrollmentIdentifier",
            httpMethod = NetworkRequestManager.HttpMethod.GET,
            headers = mapOf(
                "Authorization" to token,
                "Accept" to "*/*"
            ),
            data = null,
            responseClass = String::class.java
        )!!
    }

    override suspend fun verifyFace(
        token: String,
        minimumMatchLevel: Int,
        body: FaceVerifyInput
    ): String {
        // A level of 0 omits the query parameter, and 3 gives verify?minimumMatchLevel=3. Any
        // other value, negatives included, is sent as it is.
        val path = if (minimumMatchLevel == 0) {
            "api/v3/face/t/verify"
        } else {
            "api/v3/face/t/verify?minimumMatchLevel=$minimumMatchLevel"
        }
        // The body object is handed to makeRequest as data, and the manager decides how it is
        // serialized.
        return requestManager.makeRequest(
            route = path,
            httpMethod = NetworkRequestManager.HttpMethod.POST,
            headers = mapOf(
                "Authorization" to token,
                "Accept" to "*/*"
            ),
            data = body,
            responseClass = String::class.java
        )!!
    }

    override suspend fun matchFace(
        token: String,
        minimumMatchLevel: Int,
        body: FaceValidateRequest
    ): String {
        // Same rule as verifyFace: 0 posts to plain match, and any other level is appended as
        // minimumMatchLevel.
        val path = if (minimumMatchLevel == 0) {
            "api/v3/face/t/match"
        } else {
            "api/v3/face/t/match?minimumMatchLevel=$minimumMatchLevel"
        }
        return requestManager.makeRequest(
            route = path,
            httpMethod = NetworkRequestManager.HttpMethod.POST,
            headers = mapOf(
                "Authorization" to token,
                "Accept" to "*/*"
            ),
            data = body,
            responseClass = String::class.java
        )!!
    }

    override suspend fun validateFace(
        token: String,
        enrollFace: Boolean,
        matchLevels: String,
        body: FaceValidateRequest
    ) {
        // matchLevels is appended raw after "&", so it must already be encoded and have no leading
        // separator. For example, enrollFace=true with matchLevels "a=1" gives
        // "validate?enrollFace=true&a=1".
        val url = if (matchLevels.isEmpty()) {
            "api/v3/face/t/validate?enrollFace=$enrollFace"
        } else {
            "api/v3/face/t/validate?enrollFace=$enrollFace&$matchLevels"
        }
        // Unlike the other calls, no Accept header is sent and the result is not returned.
        requestManager.makeRequest(
            route = url,
            httpMethod = NetworkRequestManager.HttpMethod.POST,
            headers = mapOf(
                "Authorization" to token
            ),
            data = body,
            responseClass = Unit::class.java
        )
    }
}
