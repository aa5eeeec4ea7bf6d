package app.identity

class BhrIdReadClient(private val requestManager: NetworkRequestManager) {

    suspend fun submit(
        token: String,
        faceScan: MultipartFile,
        bhrIdFront: MultipartFile,
        bhrIdBack: MultipartFile,
        bhrIdFrameInfo: MultipartFile,
        bhrIdGuidelineBounds: MultipartFile,
        frameAutoCapture: MultipartFile,
        glareDetectionFile: MultipartFile,
        challengeResponseFile: MultipartFile
    ): Unit? {
        // Eight parts go in this order, with challengeResponseFile last. There is no body, and the
        // result type is Unit.
        return requestManager.makeMultipartRequest(
            route = "api/v2/read/bhr/id",
            headers = mapOf("Authorization" to token),
            formFields = null,
            parts = listOf(faceScan, bhrIdFront, bhrIdBack, bhrIdFrameInfo, bhrIdGuidelineBounds,
                frameAutoCapture, glareDetectionFile, challengeResponseFile),
            responseClass = Unit::class.java
        )
    }
}
