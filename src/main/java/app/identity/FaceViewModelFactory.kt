/*
 * ViewModelProvider factory that builds a FaceVerificationViewModel from five face use cases. The
 * requested modelClass is never inspected: the same view model is always built and cast to T.
 */
package app.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class FaceViewModelFactory constructor(
    private val postFaceValidate: FaceValidateUseCase,
    private val postFaceVerify: FaceVerifyUseCase,
    private val postFaceMatch: FaceMatchUseCase,
    private val postIncompleteFaceMatch: IncompleteFaceMatchUseCase,
    private val postIncompleteFaceVerify: IncompleteFaceVerifyUseCase
) : ViewModelProvider.Factory {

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
