package app.identity

// Sends the face match request and posts the result, or posts an error status
internal suspend fun FaceVerificationViewModel.postMatch(token: String, minimumMatchLevel: Int, faceValidateRequest: FaceValidateRequest) {
    // Success posts to matchMessage. Any exception posts an ERROR status on requestStatus instead
    // of being rethrown.
    try {
        val res = postFaceMatch.faceSource.matchFace(token, minimumMatchLevel, faceValidateRequest)
        matchMessage.postValue(res)
    } catch (ex: Exception) {
        requestStatus.postValue(Status(OcrStatus.ERROR, ex))
    }
}
