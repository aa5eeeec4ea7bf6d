package app.identity

interface ScanSubmitter {
    /**
     * Every argument except token is passed as a ParamType.
     */
    suspend fun submit(token: String, auth: ParamType, ageVerification: ParamType, disableExpiryValidation: ParamType, frame: ParamType, side: ParamType, isMrzScanned: ParamType, verificationType: ParamType, verificationTime: ParamType): Any
}
