package app.identity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BackgroundCheckViewModel(
    private val putBackgroundCheckStatus: RepositoryUseCase,
) : ViewModel() {
    /**
     * Starts with no value until a status is posted.
     */
    val signatureStatusLiveData = MutableLiveData<Status>()
}
