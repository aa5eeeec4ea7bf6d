package app.identity

interface ExtendedApiRequestor {
    /**
     * Eight multipart parts in fixed order; any part may be null.
     */
    suspend fun sendRequest(
        url: String?,
        authToken: MultipartFile?,
        sessionId: MultipartFile?,
        base64Frontside: MultipartFile?,
        base64FaceImage: MultipartFile?,
        chipData: MultipartFile?,
        sodBlob: MultipartFile?,
        livenessFrames: MultipartFile?,
        ocrDeviceFields: MultipartFile?
    ): Any?
}
