package app.identity

internal class BhrIdReadClient(private val requestManager: NetworkRequestManager) : ScanSubmitter {

    override suspend fun submit(
        token: String,
        faceScan: MultipartFile,
        bhrIdFront: MultipartFile,
        bhrIdBack: MultipartFile,
        bhrIdFrameInfo: MultipartFile,
        bhrIdGuidelineBounds: MultipartFile,
        frameAutoCapture: MultipartFile,
        glareDetectionFile: MultipartFile,
        challengeResponseFile: MultipartFile
    ) {
        // Eight parts go in this order, with challengeResponseFile last. There is no body, and the
        // result type is Unit.
        return requestManager.makeMultipartRequest(
            endpoint = "api/v2/read/bhr/id",
            headers = mapOf("Authorization" to token),
            body = null,
            files = listOf(faceScan, bhrIdFront, bhrIdBack, bhrIdFrameInfo, bhrIdGuidelineBounds,
                frameAutoCapture, glareDetectionFile, challengeResponseFile),
            returnClass = Unit::class.java
        )
    }
}
