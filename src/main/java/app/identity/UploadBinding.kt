package app.identity

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * The views of the upload screen (uq_scan_fragment_upload).
 */
class UploadBinding(
    val root: View,
    val title: TextView,
    val selectFile: View,
    val selectFileSelected: View,
    val selectFileSelectedText: TextView,
    val selectFileSelectedClose: View,
    val toolbar: ToolbarBinding,
    val btnScan: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): UploadBinding {
            val view = inflater.inflate(R.layout.uq_scan_fragment_upload, null, false)
            return UploadBinding(
                view, view.findViewById(R.id.title), view.findViewById(R.id.selectFile),
                view.findViewById(R.id.selectFileSelected), view.findViewById(R.id.selectFileSelectedText),
                view.findViewById(R.id.selectFileSelectedClose), ToolbarBinding.bind(view.findViewById(R.id.toolbar)),
                view.findViewById(R.id.btnScan)
            )
        }
    }
}
