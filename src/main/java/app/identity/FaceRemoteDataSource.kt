package app.identity

interface FaceRemoteDataSource {
    suspend fun getIncompleteFaceMatch(token: String): String
    suspend fun getIncompleteFaceVerify(token: String, enrollmentIdentifier: String): String
    /**
     * Every call takes the token explicitly. validateFace returns nothing; the others return the raw
     * response String.
     */
    suspend fun verifyFace(
        token: String,
        minimumMatchLevel: Int,
        body: FaceVerifyInput
    ): String

    suspend fun matchFace(
        token: String,
        minimumMatchLevel: Int,
        body: FaceValidateRequest,
    ): String
    suspend fun validateFace(token: String, enrollFace: Boolean, matchLevels: String, body: FaceValidateRequest)
}
