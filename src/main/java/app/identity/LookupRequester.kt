package app.identity

internal interface LookupRequester {
    /**
     * Only the MRZ image is required; face and signature may be null.
     */
    suspend fun request(
        url: String,
        mrzImage: MultipartFile,
        faceImage: MultipartFile?,
        signatureImage: MultipartFile?,
    )
}
