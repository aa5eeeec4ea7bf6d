/*
 * Extends LookupViewModel with a POST lookup that sends the API key and session id as headers,
 * then posts the text result and a DONE status.
 */
package app.identity

suspend fun LookupViewModel.requestLookUp(
    apiKey: String,
    sessionId: String,
    path: String,
    body: Map<String, String>,
) {

    try {
        val result = lookupUseCase.lookupRepository.networkRequestManager.makeRequest(
            path,
            NetworkRequestManager.HttpMethod.POST,
            mapOf("Authorization" to apiKey, "UQ-Session-ID" to sessionId),
            body,
            String::class.java
        )
        lookupResult.postValue(result)

        lookupStatus.postValue(Status(OcrStatus.DONE, null))
    } catch (ex: Exception) {
        // On any exception lookupResult keeps its previous value and only the ERROR status,
        // carrying the exception, is posted.
        lookupStatus.postValue(Status(OcrStatus.ERROR, ex))
    }
}
