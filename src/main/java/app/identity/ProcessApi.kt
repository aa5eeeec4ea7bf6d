package app.identity

interface ProcessApi {
    /**
     * Every field except token is passed as a MultipartFile.
     */
    suspend fun submit(
        token: String,
        redactFace: MultipartFile,
        file: MultipartFile,
        location: MultipartFile,
        metaData: MultipartFile,
        clientIP: MultipartFile,
        country: MultipartFile
    ): Any
}
