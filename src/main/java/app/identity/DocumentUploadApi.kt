package app.identity

interface DocumentUploadApi {
    /**
     * Sends the card's DG11, DG13 and DG18 files under one token.
     */
    suspend fun uploadDocument(
        token: String,
        dg11: MultipartFile,
        dg13: MultipartFile,
        dg18: MultipartFile,
    ): Unit
}
