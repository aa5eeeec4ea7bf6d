/*
 * Declares a suspending submit call that sends an authorization value with four multipart parts.
 */
package app.identity

interface ScanRequestApi {
    suspend fun submit(
        authorization: String,
        body: MultipartFile,
        digiLockerToken: MultipartFile,
        sessionId: MultipartFile,
        userId: MultipartFile
    )
}
