package app.identity

import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import io.talbevo.sdk.face.tech5.ui.FaceOvalOverlayView

/**
 * Holds the views of the face screen, already resolved by the fragment.
 */
class FaceScanBinding(
    val rootView: RelativeLayout,
    val btnBack: ImageButton,
    val btnStart: ImageButton,
    val faceMessageFailure: TextView,
    val faceMessageIdle: TextView,
    val faceMessageProcessing: TextView,
    val faceOvalOverlayView: FaceOvalOverlayView,
    val message: TextView,
    val previewView: PreviewView
)
