/*
 * Holds the camera screen's views, each found once by id after inflating the layout, so callers
 * reach them as typed fields. The scan frame's four inner views sit in their own holder and are
 * looked up inside the frame, not the whole screen.
 */
package app.identity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import pl.droidsonroids.gif.GifImageView

/**
 * The views of the camera screen (uq_scan_fragment_camera): the preview, the scan frame with its
 * flip animation, the side message, the review of a captured side and the success state.
 */
class CameraBinding(
    val root: View,
    val previewView: PreviewView,
    val scanLayout: ScanLayoutBinding,
    val flipOverlay: View,
    val scanMessage: TextView,
    val successView: View,
    val reviewLayout: View,
    val capturedImage: ImageView,
    val btnRetake: Button,
    val btnAccept: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?): CameraBinding {
            // attachToRoot is false, so the container only supplies layout parameters and the
            // caller adds root to it.
            val view = inflater.inflate(R.layout.uq_scan_fragment_camera, container, false)
            // The frame is found first because its children are searched within it.
            val scanLayout = view.findViewById<View>(R.id.scanLayout)
            // Each lookup's type comes from the parameter it fills. Every parameter is non-null,
            // so a layout lacking any of these ids throws NullPointerException here.
            return CameraBinding(
                view, view.findViewById(R.id.previewView),
                ScanLayoutBinding(
                    scanLayout.findViewById(R.id.scanGuide), scanLayout.findViewById(R.id.scanHint),
                    scanLayout.findViewById(R.id.flipContainer), scanLayout.findViewById(R.id.flipAnimationView)
                ),
                view.findViewById(R.id.flipOverlay), view.findViewById(R.id.scanMessage), view.findViewById(R.id.successView),
                view.findViewById(R.id.reviewLayout), view.findViewById(R.id.capturedImage),
                view.findViewById(R.id.btnRetake), view.findViewById(R.id.btnAccept)
            )
        }
    }
}

class ScanLayoutBinding(
    val scanGuide: View,
    val scanHint: View,
    val flipContainer: View,
    val flipAnimationView: GifImageView
)
