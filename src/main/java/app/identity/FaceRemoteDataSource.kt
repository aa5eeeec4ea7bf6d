package app.identity

interface FaceRemoteDataSource {
    suspend fun fetchChallenge(token: String): String
    suspend fun submitChallenge(token: String, request: String): String
    /**
     * Every call takes the token explicitly. postResult returns nothing; the others return the raw
     * response String.
     */
    suspend fun verifyFace(
        token: String,
        attempt: Int,
        input: FaceVerifyInput
    ): String

    suspend fun checkLiveness(
        token: String,
        attempt: Int,
        input: FaceValidateRequest,
    ): String
    suspend fun postResult(token: String, success: Boolean, request: String, input: FaceValidateRequest)
}
