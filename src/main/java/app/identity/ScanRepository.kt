/*
 * Sends scan images and form fields as a multipart request and returns the parsed OcrOutput.
 */
package app.identity

class ScanRepository(private val networkManager: NetworkRequestManager) : OcrService {

    override suspend fun extractOcrDocData(
        token: String,
        formFields: Map<String, String>,
        images: List<MultipartFile>,
        disableExpiryValidation: Boolean,
        minimumAge: Int
    ): OcrOutput {
        // A minimumAge of -1 leaves out age verification. For example, minimumAge 18 with
        // disableExpiryValidation false appends &enableAgeVerification=18 to
        // ...disableExpiryValidation=false.
        val endpoint = if (minimumAge == -1) {
            "api/v2/scan?disableExpiryValidation=$disableExpiryValidation"
        } else "api/v2/scan?disableExpiryValidation=$disableExpiryValidation&enableAgeVerification=$minimumAge"
        val headers = mapOf(Pair("Authorization", token))
        // A null response throws through the !! operator.
        return networkManager.makeMultipartRequest(
            endpoint,
            headers,
            formFields,
            images,
            OcrOutput::class.java
        )!!
    }
}
