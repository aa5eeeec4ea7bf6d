/*
 * Declares a suspending submit call that sends an authorization value with six multipart parts.
 */
package app.identity

interface FaceRequestApi {
    suspend fun submit(
        authorization: String,
        body: MultipartFile,
        digiLockerToken: MultipartFile,
        sessionId: MultipartFile,
        userId: MultipartFile,
        extraPart: MultipartFile,
        lastPart: MultipartFile
    )
}
