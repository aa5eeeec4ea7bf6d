/*
 * Lets the user pick a PDF of the document named in the navigation arguments, copies it into the
 * cache directory and passes a Scan holding that copy's path on to the output screen.
 * onViewCreated must run first: it registers the picker launcher, builds the Scan and wires the
 * buttons. When the arguments carry an error, it also shows a blocking dialog and records a
 * failure trace. A picker result is checked for size, read either as a plain or a virtual
 * document, and then copied; its path goes into scan.frontImage and the selected-file row replaces
 * the picker button. Continue checks that path, records a start trace and navigates.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.scanner.domain.model.Scan
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import app.identity.ApiErrorHandler
import app.identity.R
import app.identity.ToastHelper
import app.identity.TraceExecutor
import app.identity.UploadBinding
import app.identity.UploadFragmentArgs
import app.identity.UploadToOutputDirections
import app.identity.TalbevoBaseActivity

class UploadFragment : Fragment() {

    /**
     * Built in onViewCreated, so every click handler and the picker callback depend on that having
     * run. frontImage holds the cached copy's path, or null when nothing usable is picked.
     */
    private lateinit var scan: Scan

    /**
     * Only set between onCreateView and onDestroyView; every binding!! use below assumes a live
     * view.
     */
    private var binding: UploadBinding? = null
    /**
     * Kept so onDestroyView can close the dialog shown for an incoming error.
     */
    private var errorDialog: Dialog? = null
    private lateinit var pdfLauncher: ActivityResultLauncher<Intent>
    private val args: UploadFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with the fragment's own inflater and no parent; the container argument is not
        // used.
        binding = UploadBinding.inflate(layoutInflater)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The error dialog goes with the view; a view made again shows it again.
        errorDialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Register PDF file picker launcher
        pdfLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFileSelected(result)
        }

        // Set initial scan data
        scan = Scan(args.document, null, null)

        binding!!.apply {

            title.text = String.format(
                getString(R.string.uq_scan_upload_page_title),
                getString(args.document.documentType?.description ?: 0)
            )

            selectFile.setOnClickListener { openFilePicker(it) }
            selectFileSelectedClose.setOnClickListener { clearSelectedFile(it) }
            toolbar.backButton.setOnClickListener { onBackClick(it) }
            btnScan.setOnClickListener { onContinueClick(it) }

            // A non-null error means this screen was reached after a failed scan. The cast
            // requires an ApiException and throws ClassCastException for any other type.
            args.error?.let {
                val exception = it as ApiException

                // Generate Error Title
                val errTitle = if (exception.errorMessage == "SCAN_DOCUMENT_EXPIRED")
                    // Only the expired case gets a specific title from ApiErrorHandler; every
                    // other code gets the generic failed title. Messages differ more: for example,
                    // SCAN_DOCUMENT_NOT_RECOGNIZED and INVALID_INPUT share one text, and unknown
                    // codes fall back to the handler's string.
                    ApiErrorHandler.toErrorStringRes(exception)
                else
                    R.string.uq_scan_error_failed

                // Generate Error Message
                val errMessage = when (exception.errorMessage) {
                    "SCAN_DOCUMENT_EXPIRED" -> getString(R.string.uq_scan_error_expired)
                    "SCAN_DOCUMENT_AGE_VERIFICATION_FAILED" -> getString(
                        R.string.uq_scan_error_age_verification, args.document.minimumAge
                    )
                    "SCAN_DOCUMENT_NOT_RECOGNIZED",
                    "INVALID_INPUT" -> getString(R.string.uq_scan_error_upload_document_identify)
                    else -> getString(ApiErrorHandler.toErrorStringRes(exception))
                }

                // Inflated with no parent because the dialog becomes its container through
                // setContentView.
                val dialogView = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
                dialogView.findViewById<TextView>(R.id.title).text = getString(errTitle)
                dialogView.findViewById<TextView>(R.id.description).text = errMessage

                val dialog =
                    Dialog(requireActivity(), R.style.uq_dialog_theme).apply {  setContentView(dialogView) }
                // Back and outside taps cannot close it, so btnContinue is the only way out.
                dialog.setCancelable(false)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogView.findViewById<Button>(R.id.btnContinue).apply {
                    setOnClickListener { dismissDialog(dialog, it) }
                    text = getString(R.string.uq_scan_event_alert_btn)
                }
                dialog.show()
                errorDialog = dialog

                // The status code mapping differs from the message mapping: FRONT_BACK_MISMATCH
                // gets its own code here, while INVALID_INPUT becomes UNEXPECTED_ERROR. The
                // session id requires the host activity to be a ScannerActivity.
                val enrollmentTrace = Trace(
                    (requireActivity() as ScannerActivity).getStoredSessionId(),
                    TraceCategory.ENROLLMENT,
                    TraceEvent.COMPLETE,
                    TraceStatus.FAILURE,
                    TracePage.SCAN,
                    when (exception.errorMessage) {
                        "SCAN_DOCUMENT_EXPIRED" -> TraceStatusCode.SCAN_DOCUMENT_EXPIRED
                        "SCAN_DOCUMENT_NOT_RECOGNIZED" -> TraceStatusCode.SCAN_DOCUMENT_NOT_RECOGNIZED
                        "SCAN_DOCUMENT_AGE_VERIFICATION_FAILED" -> TraceStatusCode.SCAN_DOCUMENT_AGE_VERIFICATION_FAILED
                        "SCAN_DOCUMENT_FRONT_BACK_MISMATCH" -> TraceStatusCode.SCAN_DOCUMENT_FRONT_BACK_MISMATCH
                        else -> TraceStatusCode.UNEXPECTED_ERROR
                    },
                    documentType = args.document.documentType
                )

                // The same trace goes both to the executor and to the recorder; the recorder call
                // also needs the activity to be a TalbevoBaseActivity for its token.
                TraceExecutor.getInstance().submit(enrollmentTrace)

                TalbevoSDK.appContainer.traceRecorder.record(
                    (activity as TalbevoBaseActivity).token,
                    enrollmentTrace
                )

            }
        }
    }

    private fun onBackClick(view: View) = requireActivity().onBackPressed()

    /**
     * Only a missing path blocks navigation; the file itself is not read again here.
     */
    private fun onContinueClick(view: View) {

        // Validate Image Non-null
        if (scan.frontImage == null) {
            showError(getString(R.string.uq_scan_upload_no_file_selected))
            return
        }

        val enrollmentTrace = Trace(
            (requireActivity() as ScannerActivity).getStoredSessionId(),
            TraceCategory.ENROLLMENT,
            TraceEvent.START,
            TraceStatus.SUCCESS,
            TracePage.SCAN,
            documentType = args.document.documentType
        )

        TraceExecutor.getInstance().submit(enrollmentTrace)

        TalbevoSDK.appContainer.traceRecorder.record(
            (activity as TalbevoBaseActivity).token,
            enrollmentTrace
        )

        // The Scan travels to the output screen through the generated directions, with frontImage
        // set to the cached path.
        Navigation.findNavController(requireActivity(), R.id.container)
            .navigate(UploadToOutputDirections(scan))
    }

    private fun dismissDialog(dialog: Dialog, view: View) = dialog.dismiss()

    private fun openFilePicker(view: View) {
        // The picker is limited to application/pdf, and its result comes back through pdfLauncher
        // to onFileSelected.
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "application/pdf"
            pdfLauncher.launch(this)
        }
    }

    /**
     * A cancelled picker or a missing URI leaves the scan and the views unchanged.
     */
    private fun onFileSelected(result: ActivityResult) {
        val resultCode = result.resultCode
        val resultData = result.data

        if (resultCode == Activity.RESULT_OK && resultData != null) {
            resultData.data?.let { uri ->
                val fileSize = context?.contentResolver?.query(uri, null, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                            return@use cursor.getInt(sizeIndex)
                        }
                    }
                    return@use 0
                } ?: 0

                // Files larger than 5 MB are rejected
                if (fileSize > 5242880) {
                    // 5242880 is 5 × 1024 × 1024 bytes. A 6,000,000-byte file stops here with a
                    // toast, and any earlier selection is kept.
                    showError(getString(R.string.uq_scan_upload_max_file_size))
                    return
                }

                // Virtual documents, checked from API 24 on, have no direct byte stream, so
                // openInputStream cannot read them. Their flags are read from COLUMN_FLAGS, with 0
                // if no row comes back.
                val isVirtual = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DocumentsContract.isDocumentUri(context, uri) && run {
                        val flags = context?.contentResolver?.query(
                            uri,
                            arrayOf(DocumentsContract.Document.COLUMN_FLAGS),
                            null, null, null
                        ).use { cursor ->
                            if (cursor != null && cursor.moveToFirst()) {
                                return@use cursor.getInt(0)
                            }
                            return@use 0
                        }
                        // Infix and binds tighter than !=, so this tests the virtual-document bit
                        // of the flags.
                        flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0
                    }
                } else false

                // For a virtual document, the first stream type the provider offers matching
                // application/pdf is opened. If none matches, the stream is null and nothing is
                // copied.
                val inputStream: InputStream? = if (isVirtual) context?.contentResolver?.run {
                    getStreamTypes(uri, "application/pdf")?.let {
                        if (it.isNotEmpty()) {
                            openTypedAssetFileDescriptor(uri, it[0], null)?.createInputStream()
                        } else null
                    }
                } else context?.contentResolver?.openInputStream(uri)

                // Copy the picked document into the cache directory and keep its path
                val filePath = inputStream?.let { stream ->
                    val dir = File(requireContext().cacheDir, "io.talbevo.sdk")
                    dir.mkdirs()
                    // A random UUID name means each pick writes a new file, even when the same
                    // document is picked twice.
                    val path = "${dir.absolutePath}${File.separator}${UUID.randomUUID()}.pdf"
                    // The nested use blocks close both the output file and the source stream, also
                    // when copyTo throws.
                    FileOutputStream(path).use { outputStream ->
                        stream.use { stream.copyTo(outputStream) }
                    }
                    path
                }


                // If no stream could be opened, the path is null, so Continue still reports that
                // no file is selected even though the row below shows a name.
                scan.frontImage = filePath
                // Shows the provider's display name, or File.pdf when no name column or value is
                // found.
                binding!!.selectFileSelectedText.text = context?.contentResolver?.query(uri, null, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex != -1 && !cursor.isNull(nameIndex)) {
                            return@use cursor.getString(nameIndex)
                        }
                    }
                    return@use "File.pdf"
                } ?: "File.pdf"
                // The picker button and the selected-file row are swapped, so only one is visible
                // at a time.
                binding!!.selectFile.visibility = View.GONE
                binding!!.selectFileSelected.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only the stored path is cleared; the copy in the cache directory stays on disk.
     */
    private fun clearSelectedFile(view: View) {
        scan.frontImage = null
        binding!!.selectFileSelected.visibility = View.GONE
        binding!!.selectFile.visibility = View.VISIBLE
    }

    private fun showToast(message: String) {
        ToastHelper.showToast(requireContext(), message, Toast.LENGTH_LONG)
    }

    private fun showError(message: String) {
        // Posted to the UI thread. When the fragment has no activity, activity is null and no
        // toast appears.
        activity?.runOnUiThread { showToast(message) }
    }

}
