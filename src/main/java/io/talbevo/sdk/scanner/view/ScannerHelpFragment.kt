/*
 * Shows the scan help page for the Document in its navigation arguments. It inflates the layout by
 * hand and binds the nested help content and toolbar. It fills the title, description and
 * animation by document type and wires up the buttons. The scan button makes the hosting
 * ScannerActivity the ScannerExecutorHelper listener and replays the current status to it, so the
 * activity's onStatusChanged decides the next navigation step. The host must therefore be a
 * ScannerActivity.
 */
package io.talbevo.sdk.scanner.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.identity.R
import app.identity.CameraHelpBinding
import app.identity.Logger
import app.identity.ScannerExecutorHelper
import app.identity.ScannerExecutorHelper.ScannerStatus
import app.identity.ScannerHelpBinding
import app.identity.ScannerHelpFragmentArgs
import app.identity.ToolbarBinding
import androidx.viewbinding.ViewBindings
import io.talbevo.sdk.core.domain.model.DocumentType
import androidx.navigation.fragment.navArgs

class ScannerHelpFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the !! uses in onViewCreated rely on
     * that window.
     */
    private var binding: ScannerHelpBinding? = null

    private val args: ScannerHelpFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated with no parent, and its root must be a LinearLayout for the cast
        // when the binding is built.
        val view = layoutInflater.inflate(R.layout.uq_scan_fragment_scanner_help, null, false)
        // Bind the included help content and toolbar, failing on a missing child view
        var id = R.id.layout
        val cameraHelpView: View? = ViewBindings.findChildViewById(view, id)
        if (cameraHelpView != null) {
            val cameraHelp = CameraHelpBinding.bind(cameraHelpView)
            // id is updated before each lookup so the exception names the view that was not found.
            // For example, a missing toolbar gives a message with the toolbar's resource name.
            id = R.id.toolbar
            val toolbarView: View? = ViewBindings.findChildViewById(view, id)
            if (toolbarView != null) {
                val toolbar = ToolbarBinding.bind(toolbarView)
                binding = ScannerHelpBinding(view as LinearLayout, cameraHelp, toolbar)
                return binding!!.root
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title and description are format strings, each filled with the string resource named
        // by the document type's description.
        binding!!.cameraHelp.title.text = String.format(
            getString(R.string.uq_scan_help_page_title),
            getString(args.document.documentType?.description ?: 0)

        )

        binding!!.cameraHelp.description.apply {
            text = String.format(
                getString(R.string.uq_scan_help_page_description),
                getString(args.document.documentType?.description ?: 0)

            )
            gravity = Gravity.CENTER_HORIZONTAL
        }

        binding!!.cameraHelp.image.apply {
            // PASSPORT and UAE_VISA share the passport animation; every other type, null included,
            // gets the ID animation.
            when (args.document.documentType) {
                DocumentType.PASSPORT,
                DocumentType.UAE_VISA ->
                    setImageResource(R.drawable.uq_animation_scan_passport)
                else ->
                    setImageResource(R.drawable.uq_animation_scan_id)
            }
        }

        binding!!.toolbar.backButton.setOnClickListener {
            // Back goes through the activity's onBackPressed, so it gets the same confirmation
            // rules as the system back key.
            requireActivity().onBackPressed()
        }

        binding!!.cameraHelp.btnScan.apply {
            visibility = View.VISIBLE

            setOnClickListener {

                // The cast throws if the fragment is hosted by any other activity.
                val scannerActivity = requireActivity() as ScannerActivity

                Logger.logInfo("scanner ml listener set and status is ${ScannerExecutorHelper.status}")
                ScannerExecutorHelper.scannerListener = scannerActivity

                val status = ScannerExecutorHelper.status

                // This is the same replay as in ScannerActivity.onCreate: ERROR carries initError,
                // and any other status is passed on with a null throwable.
                if (status == ScannerStatus.ERROR) {
                    scannerActivity.onStatusChanged(
                        ScannerStatus.ERROR,
                        ScannerExecutorHelper.initError
                    )
                } else {
                    scannerActivity.onStatusChanged(status, null)
                }
            }
        }

    }


}
