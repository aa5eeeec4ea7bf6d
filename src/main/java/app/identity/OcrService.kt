package app.identity

interface OcrService {
    /**
     * The result carries the front and back field maps and the manual review flag.
     */
    suspend fun extractOcrDocData(
        token: String,
        formFields: Map<String, String>,
        images: List<MultipartFile>,
        disableExpiryValidation: Boolean,
        minimumAge: Int
    ): OcrOutput
}
