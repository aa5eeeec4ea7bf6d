package app.identity

class NldDlReadClient(private val requestManager: NetworkRequestManager) {

    suspend fun recognize(
        token: String, faceScan: MultipartFile, driverLicenseFront: MultipartFile,
        driverLicenseCamera: MultipartFile, driverLicenseStill: MultipartFile,
        nldDlFrameInfo: MultipartFile, nldDlGuidelineBounds: MultipartFile, glareDetectionFile: MultipartFile?,
        consensusFrameHashes: MultipartFile
    ): Unit? {
        // The parts go in this order; the seventh (DG14) is left out when it is null. There is no
        // body.
        return requestManager.makeMultipartRequest(
            route = "api/v2/read/nld/dl",
            headers = mapOf("Authorization" to token),
            formFields = null,
            parts = listOfNotNull(faceScan, driverLicenseFront, driverLicenseCamera, driverLicenseStill, nldDlFrameInfo,
                nldDlGuidelineBounds, glareDetectionFile, consensusFrameHashes),
            responseClass = Unit::class.java
        )
    }
}
