/*
 * Sends eight card data parts as one multipart request through NetworkRequestManager and ignores
 * the response body.
 */
package app.identity

import app.identity.MultipartFile

/** Multipart read of a UAE ID card. */
class IdCardReadService(val requestManager: NetworkRequestManager) {

    suspend fun readIdCard(
        authorization: String,
        idnCn: MultipartFile,
        modifiableData: MultipartFile,
        nonModifiableData: MultipartFile,
        homeAddress: MultipartFile,
        workAddress: MultipartFile,
        photography: MultipartFile,
        rootCertificate: MultipartFile,
        signatureImage: MultipartFile
    ) {
        // The parts go in this fixed order, with no extra form fields. The Authorization value is
        // passed through unchanged, and the call suspends until makeMultipartRequest returns.
        requestManager.makeMultipartRequest(
            route = "api/v2/read/uae/id",
            headers = mapOf(
                "Authorization" to authorization
            ),
            formFields = null,
            parts = listOf(
                idnCn,
                modifiableData,
                nonModifiableData,
                homeAddress,
                workAddress,
                photography,
                rootCertificate,
                signatureImage
            ),
            responseClass = Unit::class.java
        )
    }
}
