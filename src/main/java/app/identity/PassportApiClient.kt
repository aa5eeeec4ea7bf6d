package app.identity

class PassportApiClient(
    private val networkRequestManager: NetworkRequestManager
) {

    /**
     * Sends the three files as one multipart request with the token as the Authorization header;
     * the response body is not used.
     */
    suspend fun request(
        token: String,
        dg1: MultipartFile,
        dg2: MultipartFile,
        sod: MultipartFile
    ): Unit? =
        networkRequestManager.makeMultipartRequest(
            "api/v2/read/passport",
            mapOf("Authorization" to token),
            null,
            listOf(
                dg1,
                dg2,
                sod
            ),
            Unit::class.java
        )

}
