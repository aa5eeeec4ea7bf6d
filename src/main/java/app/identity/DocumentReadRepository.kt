/*
 * Uploads six chip data files in one authorized multipart request and expects no response body.
 */
package app.identity

class DocumentReadRepository(
    private val networkRequestManager: NetworkRequestManager,
) {
    suspend fun submit(
        token: String,
        dg1: MultipartFile,
        dg2: MultipartFile,
        dg11: MultipartFile,
        dg12: MultipartFile,
        dg15: MultipartFile,
        sod: MultipartFile,
    ) = networkRequestManager.makeMultipartRequest(
        "api/v2/read/dza/id",
        mapOf("Authorization" to token),
        null,
        listOf(dg1, dg2, dg11, dg12, dg15, sod),
        Unit::class.java,
    )
}
