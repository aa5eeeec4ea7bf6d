package app.identity

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import pl.droidsonroids.gif.GifImageView

/**
 * Binds the driving licence reading screen (uq_read_nld_dl_activity_reader): the help block, the
 * percent progress bar, the reading, done and error views and the toolbar.
 */
class NldDlActivityBinding private constructor(val root: FrameLayout) {
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val progressView: View = root.findViewById(R.id.progressView)
    val successView: View = root.findViewById(R.id.successView)
    val doneImageView: GifImageView = root.findViewById(R.id.doneImageView)
    val errorView: View = root.findViewById(R.id.errorView)
    val helpLayout: CameraHelpBinding = CameraHelpBinding.bind(root.findViewById(R.id.helpLayout))
    val toolbar: ToolbarBinding = ToolbarBinding.bind(root.findViewById(R.id.toolbar))

    companion object {
        fun inflate(inflater: LayoutInflater) =
            NldDlActivityBinding(inflater.inflate(R.layout.uq_read_nld_dl_activity_reader, null, false) as FrameLayout)
    }
}
