package app.identity

class FaceVerifyPostJob(
    private val viewModel: FaceVerificationViewModel,
    private val token: String,
    private val minimumMatchLevel: Int,
    private val verifyInput: FaceVerifyInput,
) {
    suspend fun run() {
        // A failed call is reported as an ERROR status on requestStatus instead of being thrown.
        try {
            val message = viewModel.postFaceVerify.faceSource.verifyFace(token, minimumMatchLevel, verifyInput)
            viewModel.verifyMessage.postValue(message)
        } catch (e: Exception) {
            viewModel.requestStatus.postValue(Status(OcrStatus.ERROR, e))
        }
    }
}
