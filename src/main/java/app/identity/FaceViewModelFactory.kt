package app.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class FaceViewModelFactory constructor(
    private val postFaceValidate: FaceDetectionUseCase,
    private val postFaceVerify: FaceViewModel,
    private val postFaceMatch: FaceScanViewModel,
    private val postIncompleteFaceMatch: FaceIncompleteMatchRepository,
    private val postIncompleteFaceVerify: FaceDataSource
) : ViewModelProvider.Factory {

    /**
     * modelClass is ignored, so every request gets a FaceVerificationViewModel cast unchecked to
     * T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FaceVerificationViewModel(
            postFaceValidate,
            postFaceVerify,
            postFaceMatch,
            postIncompleteFaceMatch,
            postIncompleteFaceVerify
        ) as T
    }
}
