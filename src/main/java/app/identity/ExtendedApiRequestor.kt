package app.identity

interface ExtendedApiRequestor {
    /**
     * Eight multipart parts in fixed order; any part and the callback may be null.
     */
    fun sendRequest(
        url: String?,
        authToken: MultipartFile?,
        sessionId: MultipartFile?,
        base64Frontside: MultipartFile?,
        base64FaceImage: MultipartFile?,
        chipData: MultipartFile?,
        sodBlob: MultipartFile?,
        livenessFrames: MultipartFile?,
        ocrDeviceFields: MultipartFile?,
        callback: ApiCallbackExtended?
    ): Any?
}
