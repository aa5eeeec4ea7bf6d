package app.identity

/** Multipart read of a UAE ID card. */
class IdCardReadService(val requestManager: NetworkRequestManager) : IdCardApi {

    override suspend fun readIdCard(
        authorization: String,
        frontFullJpeg: MultipartPart,
        backEncryptedJpeg: MultipartPart,
        documentType: MultipartPart,
        countryCode: MultipartPart,
        frontCropped: MultipartPart,
        backCropped: MultipartPart,
        frontWatermark: MultipartPart,
        backWatermark: MultipartPart
    ) {
        // The eight parts are passed in the same order as the parameters. No entity is sent and
        // the call returns nothing.
        requestManager.makeMultipartRequest(
            path = "api/v2/read/uae/id",
            headers = mapOf(
                "Authorization" to authorization
            ),
            entity = null,
            files = listOf(
                frontFullJpeg,
                backEncryptedJpeg,
                documentType,
                countryCode,
                frontCropped,
                backCropped,
                frontWatermark,
                backWatermark
            ),
            modelType = Unit::class.java
        )
    }
}
