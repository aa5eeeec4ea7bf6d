package app.identity

internal interface LookupRequester {
    /**
     * Only the MRZ image is required; face and signature may be null. The whole result may also be
     * null.
     */
    suspend fun request(
        url: String,
        mrzImage: MultipartFile,
        faceImage: MultipartFile?,
        signatureImage: MultipartFile?,
    ): NetworkResponse<LookupResponse, ServiceErrorBody>?
}
