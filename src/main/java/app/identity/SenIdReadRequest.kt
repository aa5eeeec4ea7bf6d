/*
 * Uploads six files, the data groups and the SOD, as one multipart request to the read endpoint.
 * The access token is sent unchanged as the Authorization header, and the files go in the listed
 * order.
 */
package app.identity

class SenIdReadRequest(private val networkRequestManager: NetworkRequestManager) {

    suspend fun readDataGroups(
        accessToken: String,
        dg1: MultipartFile,
        dg2: MultipartFile,
        dg11: MultipartFile,
        dg12: MultipartFile,
        dg15: MultipartFile,
        sod: MultipartFile
    ) : Unit? {

        return networkRequestManager.makeMultipartRequest(
            "api/v2/read/sen/id",
            mapOf("Authorization" to accessToken),
            null,
            listOf(dg1, dg2, dg11, dg12, dg15, sod),
            Unit::class.java
        )
    }
}
