package app.identity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FaceVerificationViewModel(
    val postFaceValidate: FaceValidateUseCase,
    val postFaceVerify: FaceVerifyUseCase,
    val postFaceMatch: FaceMatchUseCase,
    val postIncompleteFaceMatch: IncompleteFaceMatchUseCase,
    val postIncompleteFaceVerify: IncompleteFaceVerifyUseCase
) : ViewModel() {

    /**
     * Each holder carries the outcome of one face operation; requestStatus carries a Status, not
     * text.
     */
    val verifyMessage = MutableLiveData<String>()
    val matchMessage = MutableLiveData<String>()
    val incompleteVerifyMessage = MutableLiveData<String>()
    val incompleteMatchMessage = MutableLiveData<String>()
    internal val requestStatus = MutableLiveData<Status>()

    // POST verify: the answer goes to verifyMessage.
    fun postFaceVerify(token: String, minimumMatchLevel: Int, input: FaceVerifyInput) {
        viewModelScope.launch { FaceVerifyPostJob(this@FaceVerificationViewModel, token, minimumMatchLevel, input).run() }
    }

    // POST match: the answer goes to matchMessage.
    fun postFaceMatch(token: String, minimumMatchLevel: Int, request: FaceValidateRequest) {
        viewModelScope.launch { postMatch(token, minimumMatchLevel, request) }
    }

    // POST validate: no answer, success is a DONE status.
    fun postFaceValidate(token: String, enrollFace: Boolean, matchLevels: String, request: FaceValidateRequest) {
        viewModelScope.launch {
            try {
                postFaceValidate.faceRepository.validateFace(token, enrollFace, matchLevels, request)
                requestStatus.postValue(Status(OcrStatus.DONE))
            } catch (e: Exception) {
                requestStatus.postValue(Status(OcrStatus.ERROR, e))
            }
        }
    }

    // GET verify/{id}: the answer goes to incompleteVerifyMessage.
    fun runPostIncompleteVerify(token: String, enrollmentIdentifier: String) {
        viewModelScope.launch {
            try {
                incompleteVerifyMessage.postValue(postIncompleteFaceVerify.repository.getIncompleteFaceVerify(token, enrollmentIdentifier))
            } catch (e: Exception) {
                requestStatus.postValue(Status(OcrStatus.ERROR, e))
            }
        }
    }

    // GET match: the answer goes to incompleteMatchMessage.
    fun runPostIncompleteMatch(token: String) {
        viewModelScope.launch { postIncompleteMatch(token) }
    }
}
