package app.identity

internal class SauIdRepository(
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
    ) = networkRequestManager.makeRequest(
        url = "api/v2/read/sau/id",
        headers = mapOf("Authorization" to apiKey),
        body = null,
        multipartImages = listOf(image1, image2, image3),
        retClass = Unit::class.java
    )
}
