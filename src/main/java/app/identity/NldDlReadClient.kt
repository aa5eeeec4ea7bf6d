package app.identity

class NldDlReadClient(private val requestManager: NetworkRequestManager) {

    suspend fun submit(
        token: String, com: MultipartFile, dg1: MultipartFile,
        dg5: MultipartFile, dg6: MultipartFile,
        dg12: MultipartFile, dg13: MultipartFile, dg14: MultipartFile?,
        sod: MultipartFile
    ): Unit? {
        // The parts go in this order; the seventh (DG14) is left out when it is null. There is no
        // body.
        return requestManager.makeMultipartRequest(
            route = "api/v2/read/nld/dl",
            headers = mapOf("Authorization" to token),
            formFields = null,
            parts = listOfNotNull(com, dg1, dg5, dg6, dg12,
                dg13, dg14, sod),
            responseClass = Unit::class.java
        )
    }
}
