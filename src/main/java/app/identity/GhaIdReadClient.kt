package app.identity

class GhaIdReadClient(private val requestManager: NetworkRequestManager) {

    suspend fun sendRequest(
        token: String,
        faceScan: MultipartFile,
        challengeResponseFile: MultipartFile,
        idFront: MultipartFile,
        idBack: MultipartFile,
        ghaInfo: MultipartFile,
        glareDetectionFile: MultipartFile,
    ): Unit? {
        // The parts go in this fixed order with no body. Because the result type is Unit, only
        // success or a thrown error matters.
        return requestManager.makeMultipartRequest(
            route = "api/v2/read/gha/id",
            headers = mapOf("Authorization" to token),
            formFields = null,
            parts = listOf(faceScan, challengeResponseFile, idFront, idBack, ghaInfo, glareDetectionFile),
            responseClass = Unit::class.java
        )
    }
}
