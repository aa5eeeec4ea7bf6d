package app.identity

class ScanRepository(private val networkManager: NetworkRequestManager) : OcrService {

    override suspend fun extractOcrDocData(
        auth: String,
        header: Map<String, String>,
        body: List<MultipartFile>,
        disableExpiryValidation: Boolean,
        ageVerification: Int
    ): OcrOutput {
        // Only -1 leaves out enableAgeVerification; any other value, including 0, is sent as a
        // parameter.
        val endpoint = if (ageVerification == -1) {
            "api/v2/scan?disableExpiryValidation=$disableExpiryValidation"
        } else "api/v2/scan?disableExpiryValidation=$disableExpiryValidation&enableAgeVerification=$ageVerification"
        val headers = mapOf(Pair("Authorization", auth))
        return networkManager.makeMultipartRequest(
            endpoint,
            headers,
            header,
            body,
            OcrOutput::class.java
        )!!
    }
}
