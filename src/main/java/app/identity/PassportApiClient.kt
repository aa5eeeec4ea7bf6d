package app.identity

class PassportApiClient(
    private val networkRequestManager: NetworkRequestManager
) {

    /**
     * Sends the three files as one multipart request with the API key as the Authorization header;
     * the response body is not used.
     */
    suspend fun request(
        apiKey: String,
        signature: MultipartFile,
        dataGroupOne: MultipartFile,
        dataGroupTwo: MultipartFile
    ): Unit? =
        networkRequestManager.makeMultipartRequest(
            "api/v2/read/passport",
            mapOf("Authorization" to apiKey),
            null,
            listOf(
                signature,
                dataGroupOne,
                dataGroupTwo
            ),
            Unit::class.java
        )

}
