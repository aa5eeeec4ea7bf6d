package app.identity

interface DocumentUploadApi {
    /**
     * Sends both document sides and the sod file under one token.
     */
    suspend fun uploadDocument(
        token: String,
        frontSideMultipartFile: MultipartFile,
        backSideMultipartFile: MultipartFile,
        sod: MultipartFile,
    ): Unit
}
