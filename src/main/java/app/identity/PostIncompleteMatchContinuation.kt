package app.identity

// Fetches the incomplete face match result and posts it, or posts an error status
internal suspend fun FaceVerificationViewModel.postIncompleteMatch(token: String) {
    // Failures go to requestStatus as ERROR, not to incompleteMatchMessage, and are never rethrown.
    try {
        val res = postIncompleteFaceMatch.faceRepository.getIncompleteFaceMatch(token)
        incompleteMatchMessage.postValue(res)
    } catch (ex: Exception) {
        requestStatus.postValue(Status(OcrStatus.ERROR, ex))
    }
}
