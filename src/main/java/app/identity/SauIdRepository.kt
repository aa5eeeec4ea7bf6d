package app.identity

class SauIdRepository(
    private val networkRequestManager: NetworkRequestManager
) : DocumentUploadApi {

    /**
     * Sends three images in one multipart request with no body; the API key is the whole
     * Authorization value.
     */
    override suspend fun uploadDocument(
        apiKey: String,
        image1: MultipartFile,
        image2: MultipartFile,
        image3: MultipartFile
    ) {
        networkRequestManager.makeMultipartRequest(
            "api/v2/read/sau/id",
            mapOf("Authorization" to apiKey),
            null,
            listOf(image1, image2, image3),
            Unit::class.java
        )
    }
}
