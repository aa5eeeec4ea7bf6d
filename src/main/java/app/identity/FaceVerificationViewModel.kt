package app.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.v_2

class FaceVerificationViewModel(
    val postFaceValidate: FaceDetectionUseCase,
    val postFaceVerify: FaceViewModel,
    val postFaceMatch: FaceScanViewModel,
    val postIncompleteFaceMatch: FaceIncompleteMatchRepository,
    val postIncompleteFaceVerify: FaceDataSource
) : ViewModel() {

    /**
     * Each holder carries the outcome of one face operation; verifyResult carries a Status, not
     * text.
     */
    val validateMessage = v_2<String>()
    val verifyMessage = v_2<String>()
    val matchMessage = v_2<String>()
    val incompleteMatchMessage = v_2<String>()
    val verifyResult = v_2<Status>()

}
