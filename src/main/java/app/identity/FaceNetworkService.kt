package app.identity

/** Face comparison and liveness HTTP calls. */
class FaceNetworkService(val requestManager: NetworkRequestManager) : FaceRemoteDataSource {

    /**
     * Uses the same path as checkLiveness, but as a GET with no body.
     */
    override suspend fun fetchChallenge(authorization: String): String {
        return requestManager.makeRequest(
            route = "api/v3/face/t/match",
            httpMethod = NetworkRequestManager.HttpMethod.GET,
            headers = mapOf(
                "Authorization" to authorization,
                "Accept" to "*/*"
            ),
            data = null,
            responseClass = String::class.java
        )!!
    }

    override suspend fun submitChallenge(authorization: String, challengeId: String): String {
        return requestManager.makeRequest(
            route = "api/v3/face/t/verify/$challengeId",
            httpMethod = NetworkRequestManager.HttpMethod.GET,
            headers = mapOf(
                "Authorization" to authorization,
                "Accept" to "*/*"
            ),
            data = null,
            responseClass = String::class.java
        )!!
    }

    override suspend fun verifyFace(
        authorization: String,
        minimumMatchLevel: Int,
        body: FaceVerifyInput
    ): String {
        // A level of 0 leaves out the query parameter. For example, 3 gives
        // "verify?minimumMatchLevel=3".
        val path = if (minimumMatchLevel == 0) {
            "api/v3/face/t/verify"
        } else {
            "api/v3/face/t/verify?minimumMatchLevel=$minimumMatchLevel"
        }
        return requestManager.makeRequest(
            route = path,
            httpMethod = NetworkRequestManager.HttpMethod.POST,
            headers = mapOf(
                "Authorization" to authorization,
                "Accept" to "*/*"
            ),
            data = body,
            responseClass = String::class.java
        )!!
    }

    override suspend fun checkLiveness(
        authorization: String,
        minimumMatchLevel: Int,
        body: FaceValidateRequest
    ): String {
        // As in verifyFace, 0 means no minimumMatchLevel parameter is sent.
        val path = if (minimumMatchLevel == 0) {
            "api/v3/face/t/match"
        } else {
            "api/v3/face/t/match?minimumMatchLevel=$minimumMatchLevel"
        }
        return requestManager.makeRequest(
            route = path,
            httpMethod = NetworkRequestManager.HttpMethod.POST,
            headers = mapOf(
                "Authorization" to authorization,
                "Accept" to "*/*"
            ),
            data = body,
            responseClass = String::class.java
        )!!
    }

    override suspend fun postResult(
        authorization: String,
        enrollFace: Boolean,
        query: String,
        body: FaceValidateRequest
    ) {
        // query is appended raw after "&", so it must already be encoded and have no leading
        // separator. For example, enrollFace=true with query "a=1" gives
        // "validate?enrollFace=true&a=1".
        val url = if (query.isEmpty()) {
            "api/v3/face/t/validate?enrollFace=$enrollFace"
        } else {
            "api/v3/face/t/validate?enrollFace=$enrollFace&$query"
        }
        // Unlike the other calls, no Accept header is sent and no result is returned.
        requestManager.makeRequest(
            route = url,
            httpMethod = NetworkRequestManager.HttpMethod.POST,
            headers = mapOf(
                "Authorization" to authorization
            ),
            data = body,
            responseClass = Unit::class.java
        )
    }
}
