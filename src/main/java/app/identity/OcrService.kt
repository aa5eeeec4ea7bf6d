package app.identity

interface OcrService {
    /**
     * The result carries the front and back field maps and the manual review flag.
     */
    suspend fun extractOcrDocData(
        docType: String,
        ocrFields: Map<String, String>,
        images: List<MultipartFile>,
        multiPage: Boolean,
        maxRetryCount: Int
    ): OcrOutput
}
