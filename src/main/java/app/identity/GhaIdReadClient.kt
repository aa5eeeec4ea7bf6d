package app.identity

internal class GhaIdReadClient(private val requestManager: NetworkRequestManager) : ApiRequestor {

    override suspend fun sendRequest(
        token: String,
        faceScan: MultipartFile,
        challengeResponseFile: MultipartFile,
        idFront: MultipartFile,
        idBack: MultipartFile,
        ghaInfo: MultipartFile,
        glareDetectionFile: MultipartFile,
    ) {
        // The parts go in this fixed order with no body. Because the result type is Unit, only
        // success or a thrown error matters.
        return requestManager.makeMultipartRequest(
            endpoint = "api/v2/read/gha/id",
            headers = mapOf("Authorization" to token),
            body = null,
            files = listOf(faceScan, challengeResponseFile, idFront, idBack, ghaInfo, glareDetectionFile),
            returnClass = Unit::class.java
        )
    }
}
