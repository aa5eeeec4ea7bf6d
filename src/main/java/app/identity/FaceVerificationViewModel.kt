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
     * Each holder carries the outcome of one face operation; verifyResult carries a Status, not
     * text.
     */
    val validateMessage = MutableLiveData<String>()
    val verifyMessage = MutableLiveData<String>()
    val matchMessage = MutableLiveData<String>()
    val incompleteMatchMessage = MutableLiveData<String>()
    internal val verifyResult = MutableLiveData<Status>()

    // POST verify: the answer goes to validateMessage.
    fun postFaceVerify(token: String, minimumMatchLevel: Int, input: FaceVerifyInput) {
        viewModelScope.launch { FaceVerifyPostJob(this@FaceVerificationViewModel, token, minimumMatchLevel, input).run() }
    }

    // POST match: the answer goes to verifyMessage.
    fun postFaceValidate(token: String, minimumMatchLevel: Int, request: FaceValidateRequest) {
        viewModelScope.launch { postMatch(token, minimumMatchLevel, request) }
    }

    // POST validate: no answer, success is a DONE status.
    fun postFaceMatch(token: String, enrollFace: Boolean, matchLevels: String, request: FaceValidateRequest) {
        viewModelScope.launch {
            try {
                postFaceValidate.faceRepository.validateFace(token, enrollFace, matchLevels, request)
                verifyResult.postValue(Status(OcrStatus.DONE))
            } catch (e: Exception) {
                verifyResult.postValue(Status(OcrStatus.ERROR, e))
            }
        }
    }

    // GET verify/{id}: the answer goes to matchMessage.
    fun runFaceMatch(token: String, enrollmentIdentifier: String) {
        viewModelScope.launch {
            try {
                matchMessage.postValue(postIncompleteFaceVerify.repository.getIncompleteFaceVerify(token, enrollmentIdentifier))
            } catch (e: Exception) {
                verifyResult.postValue(Status(OcrStatus.ERROR, e))
            }
        }
    }

    // GET match: the answer goes to incompleteMatchMessage.
    fun runPostIncompleteMatch(token: String) {
        viewModelScope.launch { postIncompleteMatch(token) }
    }
}
