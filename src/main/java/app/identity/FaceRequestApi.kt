package app.identity

interface FaceRequestApi {
    /**
     * Multipart submit. It takes the same parts as ScanRequestApi.submit plus two more.
     */
    suspend fun submit(
        authorization: String,
        body: MultipartPart,
        digiLockerToken: MultipartPart,
        sessionId: MultipartPart,
        userId: MultipartPart,
        extraPart: MultipartPart,
        lastPart: MultipartPart
    )
}
