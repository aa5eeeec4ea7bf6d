package app.identity

import app.identity.MultipartFile

/** Multipart read of a UAE ID card. */
class IdCardReadService(val requestManager: NetworkRequestManager) {

    suspend fun readIdCard(
        authorization: String,
        frontFullJpeg: MultipartFile,
        backEncryptedJpeg: MultipartFile,
        documentType: MultipartFile,
        countryCode: MultipartFile,
        frontCropped: MultipartFile,
        backCropped: MultipartFile,
        frontWatermark: MultipartFile,
        backWatermark: MultipartFile
    ) {
        // The eight parts are passed in the same order as the parameters. No entity is sent and
        // the call returns nothing.
        requestManager.makeMultipartRequest(
            route = "api/v2/read/uae/id",
            headers = mapOf(
                "Authorization" to authorization
            ),
            formFields = null,
            parts = listOf(
                frontFullJpeg,
                backEncryptedJpeg,
                documentType,
                countryCode,
                frontCropped,
                backCropped,
                frontWatermark,
                backWatermark
            ),
            responseClass = Unit::class.java
        )
    }
}
