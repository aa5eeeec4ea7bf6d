/*
 * Sends six read files as one authorized multipart request to the GHA ID read route, with no form
 * fields, and returns the nullable Unit result.
 */
package app.identity

class GhaIdReadClient(private val requestManager: NetworkRequestManager) {

    suspend fun sendRequest(
        token: String,
        dg1: MultipartFile,
        dg2: MultipartFile,
        dg11: MultipartFile,
        dg12: MultipartFile,
        dg14: MultipartFile,
        sod: MultipartFile,
    ): Unit? {
        // The parts are sent in the listed order, ending with sod.
        return requestManager.makeMultipartRequest(
            route = "api/v2/read/gha/id",
            headers = mapOf("Authorization" to token),
            formFields = null,
            parts = listOf(dg1, dg2, dg11, dg12, dg14, sod),
            responseClass = Unit::class.java
        )
    }
}
