package app.identity

import app.identity.MultipartFile as MultipartPart

/** Multipart read of a UAE ID card. */
class IdCardReadService(val requestManager: NetworkRequestManager) {

    suspend fun readIdCard(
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
