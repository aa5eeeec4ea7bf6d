/*
 * Sends an OTP lookup POST with the Authorization and UQ-Session-ID headers plus the form fields,
 * and publishes the outcome to the view model. The resend flag picks the LiveData that carries the
 * LOADING, DONE or ERROR status: eventData for resends, stateData otherwise. The response text
 * always goes to messageData and is posted before the DONE status.
 */
package app.identity

/**
 * Validates an OTP against the lookup endpoint, posting progress to the view model.
 */
@Suppress("TooGenericExceptionCaught")
class LookupOtpValidationCoroutine(
    private val resend: Boolean,
    private val viewModel: VerificationViewModel,
    private val token: String,
    private val sessionId: String,
    private val endpoint: String,
    private val formFields: Map<String, String>
) {
    suspend fun run() {
        if (resend) {
            viewModel.eventData.postValue(Status(OcrStatus.LOADING, null))
            try {
                val response = viewModel.repository.lookupRepository.networkRequestManager.makeRequest(
                    endpoint,
                    NetworkRequestManager.HttpMethod.POST,
                    mapOf("Authorization" to token, "UQ-Session-ID" to sessionId),
                    formFields,
                    String::class.java
                )

                // The cast throws if the response is null or not a String, and the catch below
                // turns that into an ERROR status.
                viewModel.messageData.postValue(response as String)
                viewModel.eventData.postValue(Status(OcrStatus.DONE, null))
            } catch (e: Exception) {
                // Every exception ends here as an ERROR status that carries the exception, and
                // nothing is rethrown.
                viewModel.eventData.postValue(Status(OcrStatus.ERROR, e))
            }
        } else {
            // This is the same request as in the resend branch; only the status LiveData differs.
            viewModel.stateData.postValue(Status(OcrStatus.LOADING, null))
            try {
                val response = viewModel.repository.lookupRepository.networkRequestManager.makeRequest(
                    endpoint,
                    NetworkRequestManager.HttpMethod.POST,
                    mapOf("Authorization" to token, "UQ-Session-ID" to sessionId),
                    formFields,
                    String::class.java
                )

                viewModel.messageData.postValue(response as String)
                viewModel.stateData.postValue(Status(OcrStatus.DONE, null))
            } catch (e: Exception) {
                viewModel.stateData.postValue(Status(OcrStatus.ERROR, e))
            }
        }
    }
}
