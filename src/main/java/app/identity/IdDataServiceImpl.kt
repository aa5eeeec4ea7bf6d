package app.identity

class IdDataServiceImpl (
    private val networkRequestManager: NetworkRequestManager,
) {
       suspend fun submit(
        authorization: String,
        part1: MultipartFile,
        part2: MultipartFile,
        part3: MultipartFile,
        part4: MultipartFile
    ): Unit? {
        // Parts are sent in the order given, and the authorization value is passed through
        // unchanged as the header.
        return networkRequestManager.makeMultipartRequest(
            route = "api/v2/read/qat/id",
            headers = mapOf("Authorization" to authorization),
            formFields = null,
            parts = listOf(part1, part2, part3, part4),
            responseClass = Unit::class.java
        )
    }
}
