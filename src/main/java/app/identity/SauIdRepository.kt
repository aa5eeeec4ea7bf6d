package app.identity

class SauIdRepository(
    private val networkRequestManager: NetworkRequestManager
) : DocumentUploadApi {

    /**
     * Sends the three files in one multipart request with no body; the token is the whole
     * Authorization value.
     */
    override suspend fun uploadDocument(
        token: String,
        dg11: MultipartFile,
        dg13: MultipartFile,
        dg18: MultipartFile
    ) {
        networkRequestManager.makeMultipartRequest(
            "api/v2/read/sau/id",
            mapOf("Authorization" to token),
            null,
            listOf(dg11, dg13, dg18),
            Unit::class.java
        )
    }
}
