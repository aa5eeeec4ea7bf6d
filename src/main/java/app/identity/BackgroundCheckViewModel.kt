/*
 * Sends a background-check request through the use case's repository and reports the outcome on
 * statusLiveData: DONE with no error on success, or ERROR carrying the caught exception.
 */
package app.identity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.talbevo.sdk.core.domain.model.BackgroundCheckType

class BackgroundCheckViewModel(
    private val useCase: RepositoryUseCase,
) : ViewModel() {
    val statusLiveData = MutableLiveData<Status>()

    suspend fun putBackgroundCheckStatus(
        token: String,
        backgroundCheckType: BackgroundCheckType,
        monitoringEnabled: Boolean
    ) {
        try {
            useCase.repository.submitBackgroundCheck(
                token,
                backgroundCheckType,
                monitoringEnabled
            )
            // postValue lets this suspend function run off the main thread; observers get the
            // status later, on the main thread.
            statusLiveData.postValue(Status(OcrStatus.DONE, null))
        } catch (ex: Exception) {
            statusLiveData.postValue(Status(OcrStatus.ERROR, ex))
        }
    }
}
