package app.identity

import io.talbevo.sdk.core.domain.model.BackgroundCheckType

private suspend fun BackgroundCheckViewModel.putBackgroundCheckStatus(
    token: String,
    backgroundCheckType: BackgroundCheckType,
    sendMobileRetriesLimitReachedMessage: Boolean
) {
    // DONE is posted only after the request returns. Any exception posts ERROR with its cause
    // instead and is not rethrown.
    try {
        useCase.repository.postBackgroundCheckType(
            token,
            backgroundCheckType,
            sendMobileRetriesLimitReachedMessage
        )
        statusLiveData.postValue(Status(OcrStatus.DONE, null))
    } catch (ex: Exception) {
        statusLiveData.postValue(Status(OcrStatus.ERROR, ex))
    }
}
