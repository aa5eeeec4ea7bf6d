/*
 * Runs the text-recognition request for a finished scan and hands its outcome back to the caller
 * of the activity. When the view is created, the scan from the navigation arguments is turned into
 * request inputs, and the view model fetches on the IO dispatcher unless its status already holds
 * a value. Two LiveData observers drive the screen. A LOADING status shows a progress dialog. An
 * ERROR status closes it and leads to the upload or camera screen, or to the shared API error
 * handler. A result becomes the activity result and the activity finishes. Leaving the screen for
 * good empties the SDK's image cache folder.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.Serializable
import app.identity.ActionOutputFragmentToCameraFragment
import app.identity.ActionOutputFragmentToUpload
import app.identity.ApiErrorHandler
import app.identity.TalbevoBaseActivity
import app.identity.R
import app.identity.ScannerOutputViewModelFactory
import app.identity.OcrStatus
import app.identity.OutputFragmentArgs
import app.identity.ScannerOutputViewModel
import app.identity.Status

class OutputFragment : Fragment() {

    /**
     * Navigation arguments carrying the Scan; read through getScanState.
     */
    private val args: OutputFragmentArgs by navArgs()
    /**
     * Built from the SDK container's network request manager; a view model kept across
     * configuration changes lets a recreated view reuse a running request.
     */
    private val outputViewModel: ScannerOutputViewModel by viewModels {
        ScannerOutputViewModelFactory(TalbevoSDK.appContainer.networkRequestManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (requireActivity() as ScannerActivity).showSystemUi()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.uq_scan_fragment_output, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen recreated for a new configuration keeps the images that its request uses.
        if (requireActivity().isChangingConfigurations) return

        // clear the cached scan images
        val dir = File("${requireContext().cacheDir}/io.talbevo.sdk")
        // Creating the folder first means list sees a directory; when list still returns null, the
        // safe call skips deleting.
        dir.mkdirs()
        dir.list()?.forEach {
            File(dir, it).delete()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
        // The host must be a TalbevoBaseActivity to supply the session token.
        val token = (requireActivity() as TalbevoBaseActivity).token
        val documentType = getScanState().scan.document.documentType.toString()
        // A null path gives a null File, so a scan with no back image sends null as the back
        // image.
        val frontImage = if (getScanState().scan.frontImage != null) File(getScanState().scan.frontImage!!) else null
        val backImage = if (getScanState().scan.backImage != null) File(getScanState().scan.backImage!!) else null
        val expiredDocumentAllowed = getScanState().scan.document.isExpiredDocumentAllowed
        val minimumAge = getScanState().scan.document.minimumAge

        // A view made again for the same view model (a new configuration) waits for the request
        // that the view model already runs.
        if (outputViewModel.statusLiveData.value == null) outputViewModel.apply {
            // Posting LOADING makes the status non-null, which keeps a later view creation from
            // starting a second fetch.
            statusLiveData.postValue(Status(OcrStatus.LOADING, null))
            viewModelScope.launch(Dispatchers.IO) {
                fetchOcrOutput(token, documentType, frontImage, backImage, expiredDocumentAllowed, minimumAge)
            }
        }
    }

    fun getScanState(): OutputFragmentArgs {
        return args
    }

    private fun showErrorScreen(error: Throwable?) {
        val navController = requireActivity().findNavController(R.id.container)
        val document = getScanState().scan.document
        // Documents with upload enabled go to the upload screen, and others go back to the camera;
        // both screens get the document and the error.
        val action = if (getScanState().scan.document.isUploadEnabled) {
            ActionOutputFragmentToUpload(
                document,
                error
            )
        } else {
            ActionOutputFragmentToCameraFragment(
                document,
                error
            )
        }
        navController.navigate(action)
    }

    private fun observeViewModel() {
        outputViewModel.apply {
            resultLiveData.observe(viewLifecycleOwner) { response ->
                val frontPart = response.front
                // An empty back part leaves only the front part; otherwise back entries are
                // appended to the front ones.
                val frontWithbackPart = if (response.back.isNotEmpty()) {
                    frontPart + response.back
                } else frontPart
                // the face image is left out of the returned data
                val selectedParts = frontWithbackPart - "faceImage"

                Intent().apply {
                    // Returned to the caller under the "data" extra.
                    putExtra("data", selectedParts as Serializable)
                    requireActivity().setResult(Activity.RESULT_OK, this)
                }

                // The result is set before finish so the caller receives it with RESULT_OK.
                requireActivity().finish()
            }

            statusLiveData.observe(viewLifecycleOwner) { result ->
                when (result.step) {
                    OcrStatus.LOADING -> {

                        // Uses the child fragment manager, so the dialog belongs to this fragment.
                        CustomProgressDialog.ProgressDialogManager.showProgress(
                            fragmentManager = childFragmentManager,
                            message = getString(R.string.uq_validating_data),
                        )
                    }

                    OcrStatus.ERROR -> {

                        CustomProgressDialog.ProgressDialogManager.dismissCurrent()

                        // An ERROR status must carry an error; a null here throws.
                        val throwable: Throwable = result.error!!
                        // A 400 whose message is not "INVALID_INPUT" goes straight to the error
                        // screen with the exception. A 400 with "INVALID_INPUT", other codes and
                        // non-API errors go to ApiErrorHandler instead.
                        if (throwable is ApiException && throwable.errorCode == 400 && throwable.errorMessage != "INVALID_INPUT") {
                            showErrorScreen(throwable)
                        } else {

                            val isApiException = throwable is ApiException
                            val errorStatus = ApiErrorHandler(requireContext()).handleError(
                                requireActivity() as TalbevoBaseActivity,
                                throwable,
                                true
                            )

                            // For an ApiException, the error screen is shown only when the handler
                            // returns no status. A non-API error always reaches the error screen
                            // after the handler, with a null error.
                            if (isApiException) {
                                if (errorStatus == null) {
                                    showErrorScreen(null)
                                }
                            } else {
                                showErrorScreen(null)
                            }

                        }
                    }

                    else -> {}
                }
            }
        }
    }
}
