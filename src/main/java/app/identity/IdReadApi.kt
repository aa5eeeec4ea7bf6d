package app.identity

class IdReadApi(private val requestManager: NetworkRequestManager) {
    suspend fun submit(
        token: String,
        dg1: MultipartFile,
        dg2: MultipartFile,
        dg11: MultipartFile,
        dg12: MultipartFile,
        dg15: MultipartFile,
        sod: MultipartFile
    ): Any? {
        // Sends all six files in one multipart request with the token as the Authorization
        // header. The response type is Unit.
        return requestManager.makeMultipartRequest(
            "api/v2/read/tur/id",
            mapOf(Pair("Authorization", token)),
            null,
            listOf(dg1, dg2, dg11, dg12, dg15, sod),
            Unit::class.java
        )
    }
}
