/*
 * Sends the info and photo index and data parts as one multipart request to the identity read
 * route, passing the caller's authorization header, and returns whatever the request manager
 * yields.
 */
package app.identity

class IdDataServiceImpl (
    private val networkRequestManager: NetworkRequestManager,
) {
       suspend fun submit(
        authorization: String,
        infoIndexPart: MultipartFile,
        infoDataPart: MultipartFile,
        photoIndexPart: MultipartFile,
        photoDataPart: MultipartFile
    ): Unit? {
        return networkRequestManager.makeMultipartRequest(
            route = "api/v2/read/qat/id",
            headers = mapOf("Authorization" to authorization),
            formFields = null,
            parts = listOf(infoIndexPart, infoDataPart, photoIndexPart, photoDataPart),
            responseClass = Unit::class.java
        )
    }
}
