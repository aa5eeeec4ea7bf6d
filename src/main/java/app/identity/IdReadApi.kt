package app.identity

class IdReadApi(private val requestManager: NetworkRequestManager) {
    suspend fun submit(
        token: String,
        image1: MultipartFile,
        image2: MultipartFile,
        image3: MultipartFile,
        image4: MultipartFile,
        image5: MultipartFile,
        image6: MultipartFile
    ): Any? {
        // Sends all six images in one multipart request with the token as the Authorization
        // header. The response type is Unit.
        return requestManager.makeMultipartRequest(
            "api/v2/read/tur/id",
            mapOf(Pair("Authorization", token)),
            null,
            listOf(image1, image2, image3, image4, image5, image6),
            Unit::class.java
        )
    }
}
