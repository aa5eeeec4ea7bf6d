package app.identity

interface ScanSubmitter {
    /**
     * Every argument except token is passed as a MultipartFile.
     */
    suspend fun submit(token: String, auth: MultipartFile, ageVerification: MultipartFile, disableExpiryValidation: MultipartFile, frame: MultipartFile, side: MultipartFile, isMrzScanned: MultipartFile, verificationType: MultipartFile, verificationTime: MultipartFile): Any
}
