package app.identity

internal class NldDlReadClient(private val requestManager: NetworkRequestManager) : OcrApi {

    override suspend fun recognize(
        token: String, faceScan: MultipartFile, driverLicenseFront: MultipartFile,
        driverLicenseCamera: MultipartFile, driverLicenseStill: MultipartFile,
        nldDlFrameInfo: MultipartFile, nldDlGuidelineBounds: MultipartFile, glareDetectionFile: MultipartFile,
        consensusFrameHashes: MultipartFile
    ) {
        // Eight parts go in this order: images first, then frame info, guideline bounds, glare
        // data and consensus hashes. There is no body.
        return requestManager.makeMultipartRequest(
            endpoint = "api/v2/read/nld/dl",
            headers = mapOf("Authorization" to token),
            body = null,
            files = listOf(faceScan, driverLicenseFront, driverLicenseCamera, driverLicenseStill, nldDlFrameInfo,
                nldDlGuidelineBounds, glareDetectionFile, consensusFrameHashes),
            returnClass = Unit::class.java
        )
    }
}
