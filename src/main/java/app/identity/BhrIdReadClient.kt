package app.identity

class BhrIdReadClient(private val requestManager: NetworkRequestManager) {

    suspend fun submit(
        token: String,
        dg1: MultipartFile,
        dg2: MultipartFile,
        dg3: MultipartFile,
        dg5: MultipartFile,
        dg6: MultipartFile,
        dg8: MultipartFile,
        app2DG1: MultipartFile,
        app2DG2: MultipartFile
    ): Unit? {
        // Eight parts go in this order, with app2DG2 last. There is no body, and the
        // result type is Unit.
        return requestManager.makeMultipartRequest(
            route = "api/v2/read/bhr/id",
            headers = mapOf("Authorization" to token),
            formFields = null,
            parts = listOf(dg1, dg2, dg3, dg5, dg6,
                dg8, app2DG1, app2DG2),
            responseClass = Unit::class.java
        )
    }
}
