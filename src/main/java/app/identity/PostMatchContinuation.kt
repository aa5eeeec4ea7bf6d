package app.identity

// Sends the face match request and posts the result, or posts an error status
internal suspend fun FaceVerificationViewModel.postMatch(token: String, minimumMatchLevel: Int, faceValidateRequest: FaceValidateRequest) {
    // Success posts to verifyMessage. Any exception posts an ERROR status on verifyResult instead
    // of being rethrown.
    try {
        val res = postFaceMatch.faceSource.matchFace(token, minimumMatchLevel, faceValidateRequest)
        verifyMessage.postValue(res)
    } catch (ex: Exception) {
        verifyResult.postValue(Status(OcrStatus.ERROR, ex))
    }
}
