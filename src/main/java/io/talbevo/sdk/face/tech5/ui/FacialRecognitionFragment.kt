/*
 * Runs a front-camera face capture screen. CameraX preview and analysis are bound to this
 * fragment, and frames go to a FaceScanAnalyzer on a single-thread executor, while server results
 * come back through a fragment-scoped FaceVerificationViewModel's LiveData. onCreate reads the
 * arguments and registers the observers, onCreateView builds the binding, and onViewCreated
 * creates the executor and posts initCamera, which binds once the camera provider future resolves.
 * Only FACE_LIVENESS_FAILED and FACE_NO_MATCH server errors count as failed attempts. Reaching
 * maxAttempts ends the activity with a failure, and the count is parked in the host activity so it
 * survives fragment recreation.
 */
package io.talbevo.sdk.face.tech5.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.viewbinding.ViewBindings
import com.google.common.util.concurrent.ListenableFuture
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import io.talbevo.sdk.face.tech5.FacialRecognitionActivity
import app.identity.ApiErrorHandler
import app.identity.TalbevoBaseActivity
import app.identity.ErrorStatus
import app.identity.FaceCaptureParams
import app.identity.IncompleteFaceVerifyUseCase
import app.identity.FaceValidateUseCase
import app.identity.IncompleteFaceMatchUseCase
import app.identity.FaceMatchParams
import app.identity.FaceNetworkService
import app.identity.FaceScanAnalyzer
import app.identity.FaceScanBinding
import app.identity.FaceMatchUseCase
import app.identity.FaceVerificationViewModel
import app.identity.FaceVerifyUseCase
import app.identity.FaceViewModelFactory
import app.identity.R
import app.identity.OcrStatus
import app.identity.PreferencesStore
import app.identity.TraceExecutor
import app.identity.FaceExecutorHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
@SuppressLint("UnsafeOptInUsageError")
class FacialRecognitionFragment : Fragment() {

    /**
     * Scoped to the fragment itself, so the view model lives exactly as long as this fragment. The
     * factory builds five use cases, each with its own FaceNetworkService over the SDK container's
     * single networkRequestManager.
     */
    internal val viewModel: FaceVerificationViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = {
            FaceViewModelFactory(
                postFaceValidate = FaceValidateUseCase(FaceNetworkService(TalbevoSDK.appContainer.networkRequestManager)),
                postFaceVerify = FaceVerifyUseCase(FaceNetworkService(TalbevoSDK.appContainer.networkRequestManager)),
                postFaceMatch = FaceMatchUseCase(FaceNetworkService(TalbevoSDK.appContainer.networkRequestManager)),
                postIncompleteFaceMatch = IncompleteFaceMatchUseCase(FaceNetworkService(TalbevoSDK.appContainer.networkRequestManager)),
                postIncompleteFaceVerify = IncompleteFaceVerifyUseCase(FaceNetworkService(TalbevoSDK.appContainer.networkRequestManager)),
            )
        }
    )

    /**
     * Used as both target and maximum resolution for preview and analysis: 720 wide by 1280 high,
     * a portrait shape.
     */
    private val previewSize: Size = Size(720, 1280)
    /**
     * Assigned in onCreate from the arguments; maxAttempts from it drives every attempt-limit
     * check below.
     */
    internal lateinit var facialRecognitionSpecification: FacialRecognitionSpecification
    internal lateinit var traceCategory: TraceCategory
    internal lateinit var sharedPreferences: PreferencesStore
    /**
     * Assigned in onCreateView, so any use before the view exists throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var binding: FaceScanBinding

    /**
     * Created in onViewCreated and shut down in onDestroy; the analyzer's callbacks run on its one
     * thread, off the main thread.
     */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var imageAnalysis: ImageAnalysis
    private lateinit var imagePreview: Preview
    /**
     * Only set when bindToLifecycle succeeds; initCamera checks it together with faceAnalyzer to
     * avoid building the pipeline twice.
     */
    private lateinit var camera: Camera
    /**
     * Null until bindCameraProvider runs; every later access uses ?. so calls before binding do
     * nothing.
     */
    private var faceAnalyzer: FaceScanAnalyzer? = null
    private var cameraProvider: ProcessCameraProvider? = null
    internal var liveImage: ByteArray? = null
    internal var auditTrailImage: ByteArray? = null
    /**
     * Incremented only for liveness or no-match API errors and compared against
     * facialRecognitionSpecification.maxAttempts; restored from the host activity in
     * onViewCreated.
     */
    private var failedAttempts = 0
    /**
     * Set by onPause after unbinding so onResume rebinds exactly once, then clears it.
     */
    private var cameraNeedsRebind = false
    /**
     * True from a Start tap until resetFaceDetection clears it.
     */
    internal var sessionStarted = false

    /**
     * Goes through the activity's back handling, so the dispatcher callback from onCreate shows
     * the quit confirmation instead of finishing at once.
     */
    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    /**
     * Always finishes with RESULT_CANCELED and the server's session status string. The error extra
     * depends on the count: with maxAttempts 3, failedAttempts 3 gives FACE_RECOGNITION_FAILED
     * with a message formatted with 3, while failedAttempts 1 gives USER_CANCELLED.
     */
    private fun finishWithSessionStatus(sessionStatus: String) {
        val resultIntent = Intent()
        resultIntent.putExtra("key_session_status_data", sessionStatus)
        if (failedAttempts >= facialRecognitionSpecification.maxAttempts) {
            resultIntent.putExtra("key_error", ErrorStatus.FACE_RECOGNITION_FAILED)
            resultIntent.putExtra("key_error_message", getString(ErrorStatus.FACE_RECOGNITION_FAILED.errorMessageRes, facialRecognitionSpecification.maxAttempts))
        } else {
            resultIntent.putExtra("key_error", ErrorStatus.USER_CANCELLED)
        }
        activity?.setResult(Activity.RESULT_CANCELED, resultIntent)
        activity?.finish()
    }

    /**
     * Runs on the main executor after the future has completed, so get() returns without blocking.
     * It reads previewView.display, which is only available once the view is attached; that is why
     * initCamera is posted on previewView.
     */
    private fun bindCameraProvider(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        cameraProvider = cameraProviderFuture.get()
        imagePreview = Preview.Builder()
            .apply {
                setTargetResolution(previewSize)
                setTargetRotation(binding.previewView.display.rotation)
            }
            .build()
        imageAnalysis = ImageAnalysis.Builder()
            .apply {
                setTargetResolution(previewSize)
                setMaxResolution(previewSize)
                setTargetRotation(binding.previewView.display.rotation)
                // Frames arriving while the analyzer is busy are dropped except the newest, so
                // slow analysis never works on a queue of stale images.
                setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            }
            .build()
        // The analyzer holds this fragment and the shared detector instances from
        // FaceExecutorHelper.
        faceAnalyzer = FaceScanAnalyzer(
            this@FacialRecognitionFragment,
            FaceExecutorHelper.faceDetector,
            FaceExecutorHelper.faceQualityDetector,
            FaceExecutorHelper.eyesMouthDetector
        )
        imageAnalysis.setAnalyzer(cameraExecutor, faceAnalyzer!!)
        cameraProvider?.apply {
            unbindAll()
            bindCameraUseCases()
        }
    }

    /**
     * With no failed attempts, quitting just cancels. After at least one failure, the argument
     * type decides what happens. FaceMatchParams with retry, or FaceCaptureParams with
     * livenessEnabled, report the incomplete session to the server, and the reply reaches
     * finishWithSessionStatus through the incomplete* observers. Every other case either fails
     * through showFailureAndExit or cancels with no extras. Example: failedAttempts 1,
     * FaceCaptureParams with liveness, user confirms quit: a progress dialog shows,
     * runPostIncompleteMatch runs, and the activity later finishes with USER_CANCELLED.
     */
    private fun handleExit(isFailure: Boolean) {
        if (failedAttempts > 0) {
            val parcelable = arguments?.getParcelable<Parcelable>("data")
            when (parcelable) {
                is FaceMatchParams -> {
                    if (parcelable.retry) {
                        if (!isFailure) {
                            // The progress dialog is only shown for a user quit; the failure path
                            // (isFailure true) calls the server without it.
                            CustomProgressDialog.showProgress(childFragmentManager, getString(R.string.uq_fetching_result))
                        }
                        // The host activity must be a TalbevoBaseActivity; this cast is unchecked.
                        viewModel.runPostIncompleteVerify((activity as TalbevoBaseActivity).token, parcelable.enrollmentIdentifier)
                    } else {
                        if (isFailure) {
                            showFailureAndExit()
                        } else {
                            activity?.setResult(Activity.RESULT_CANCELED)
                            activity?.finish()
                        }
                    }
                }
                is FaceCaptureParams -> {
                    if (parcelable.livenessEnabled) {
                        if (!isFailure) {
                            CustomProgressDialog.showProgress(childFragmentManager, getString(R.string.uq_fetching_result))
                        }
                        viewModel.runPostIncompleteMatch((activity as TalbevoBaseActivity).token)
                    } else {
                        if (isFailure) {
                            showFailureAndExit()
                        } else {
                            activity?.setResult(Activity.RESULT_CANCELED)
                            activity?.finish()
                        }
                    }
                }
                else -> {
                    if (isFailure) {
                        showFailureAndExit()
                    } else {
                        activity?.setResult(Activity.RESULT_CANCELED)
                        activity?.finish()
                    }
                }
            }
        } else {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
    }

    /**
     * Requires the front lens. CameraX reports a missing matching camera as
     * IllegalArgumentException, which maps to SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE; any other
     * exception ends with UNEXPECTED_ERROR and its message. Both errors are reported only through
     * a FacialRecognitionActivity host.
     */
    private fun bindCameraUseCases() {
        try {
            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build()
            
            cameraProvider?.apply {
                // Clears earlier bindings first, so a rebind from onResume never stacks use cases
                // on the same lifecycle.
                unbindAll()
                camera = bindToLifecycle(
                    this@FacialRecognitionFragment,
                    cameraSelector,
                    imagePreview
                    ,
                    imageAnalysis
                )
                // Attaching the surface provider routes preview frames into previewView.
                imagePreview.setSurfaceProvider(binding.previewView.surfaceProvider)
            }
        } catch (exception: Exception) {
            when (exception) {
                is IllegalArgumentException -> {
                    (requireActivity() as? FacialRecognitionActivity)?.finishWithError(
                        ErrorStatus.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE,
                        getString(ErrorStatus.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE.errorMessageRes)
                    )
                }
                else -> {
                    (requireActivity() as? FacialRecognitionActivity)?.finishWithError(
                        ErrorStatus.UNEXPECTED_ERROR,
                        exception.message
                    )
                }
            }
        }
    }

    /**
     * Casts the host to TalbevoBaseActivity without a check and reports FACE_RECOGNITION_FAILED,
     * with maxAttempts inserted into its message.
     */
    private fun showFailureAndExit() {
        (requireActivity() as TalbevoBaseActivity).finishWithError(
            ErrorStatus.FACE_RECOGNITION_FAILED,
            getString(
                ErrorStatus.FACE_RECOGNITION_FAILED.errorMessageRes,
                facialRecognitionSpecification.maxAttempts
            )
        )
    }

    /**
     * Hides all three status texts. resetFaceDetection calls it so no stale message remains when
     * the screen returns to idle.
     */
    internal fun hideMessages() {
        binding.faceMessageFailure.visibility = View.GONE
        binding.faceMessageIdle.visibility = View.GONE
        binding.faceMessageProcessing.visibility = View.GONE
    }

    /**
     * Returns the screen to its pre-start state and clears the analyzer's flags, passedFrameCount and
     * analysis timer, so the next Start begins clean.
     */
    internal fun resetFaceDetection() {
        sessionStarted = false
        hideMessages()
        // invalidate forces the overlay to redraw in its idle look straight away.
        binding.faceOvalOverlayView.state = FaceOvalOverlayView.OverlayState.IDLE
        binding.faceOvalOverlayView.invalidate()
        // Showing Start again means the user must tap it before a new attempt begins.
        binding.btnStart.visibility = View.VISIBLE
        binding.message.visibility = View.VISIBLE

        faceAnalyzer?.apply {
            showingMessage = false
            facesDetected = false
            searchingFace = false
            passedFrameCount = 0
            holdingPosition = false
            analysisTimer.cancel()
            // A cancelled Timer cannot schedule again: the next search timeout needs a fresh one.
            analysisTimer = java.util.Timer()
        }
    }

    /**
     * Observers use the fragment as lifecycle owner and are registered in onCreate, so each is
     * added once per fragment instance and only fires while the fragment is at least started.
     */
    private fun observeViewModel() {
        // A successful verify or match both finish with RESULT_OK and the server message under
        // "data".
        viewModel.verifyMessage.observe(this) { message ->
            val resultIntent = Intent()
            resultIntent.putExtra("data", message)
            activity?.setResult(Activity.RESULT_OK, resultIntent)
            activity?.finish()
        }

        viewModel.matchMessage.observe(this) { message ->
            val resultIntent = Intent()
            resultIntent.putExtra("data", message)
            activity?.setResult(Activity.RESULT_OK, resultIntent)
            activity?.finish()
        }

        // On ERROR, ApiErrorHandler gets the first chance. A non-null result means it dealt with
        // the error, and this block only dismisses the progress dialog.
        viewModel.requestStatus.observe(this) { status ->
            when (status.step) {
                OcrStatus.ERROR -> {
                    // An ERROR status is expected to carry its error; a null one throws here.
                    val error = status.error!!
                    val result = ApiErrorHandler(requireContext())
                        .handleError(
                            requireActivity() as TalbevoBaseActivity,
                            error,
                            false
                        )
                    if (result == null) {
                        val errorMessage = when (status.error) {
                            is ApiException -> {
                                val apiError = status.error as ApiException
                                // Maps the server message to a trace code. Only UNEXPECTED_ERROR
                                // keeps the raw message as statusMessage, so the two known codes
                                // are recorded without text.
                                val apiErrorCode = when (apiError.errorMessage) {
                                    "FACE_LIVENESS_FAILED" -> TraceStatusCode.FACE_LIVENESS_FAILED
                                    "FACE_NO_MATCH" -> TraceStatusCode.FACE_NO_MATCH
                                    else -> TraceStatusCode.UNEXPECTED_ERROR
                                }
                                // A missing session id becomes an empty string rather than a null
                                // in the trace.
                                val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                                val trace = Trace(
                                    sessionId = sessionId,
                                    category = traceCategory,
                                    event = TraceEvent.COMPLETE,
                                    status = TraceStatus.FAILURE,
                                    page = TracePage.FACE,
                                    statusCode = apiErrorCode,
                                    statusMessage = if (TraceStatusCode.UNEXPECTED_ERROR == apiErrorCode) apiError.errorMessage else null
                                )
                                // The same trace goes to both TraceExecutor and the SDK's
                                // traceRecorder, the latter with the host's token.
                                TraceExecutor.getInstance().submit(trace)
                                TalbevoSDK.appContainer.traceRecorder.record((activity as TalbevoBaseActivity).token, trace)
                                val errorCode = apiError.errorMessage
                                // Only these two codes count as attempts. With maxAttempts 3, the
                                // first and second such errors show the mismatch dialog, and the
                                // third makes failedAttempts 3 and calls handleExit(true).
                                if (errorCode == "FACE_LIVENESS_FAILED" || errorCode == "FACE_NO_MATCH") {
                                    failedAttempts++

                                    if (failedAttempts >= facialRecognitionSpecification.maxAttempts) {
                                        handleExit(true)
                                        // Returning here skips the generic alert and the progress
                                        // dismissal further down.
                                        return@observe
                                    } else {
                                        val dialog = Dialog(requireContext())
                                        dialog.setCancelable(false)
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                        dialog.setContentView(R.layout.uq_face_dialog_face_mismatch)
                                        // The dialog takes 90% of each screen dimension; a
                                        // 1080×2400 px screen gives 972×2160.
                                        val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
                                        val height = (resources.displayMetrics.heightPixels * 0.90).toInt()
                                        dialog.window?.setLayout(width, height)
                                        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                        dialog.show()

                                        // Try again only resets the screen; the user must tap
                                        // Start to make the next attempt.
                                        dialog.findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
                                            dialog.dismiss()
                                            resetFaceDetection()
                                        }

                                    }
                                    
                                    // Dismisses the progress dialog and returns, so the generic
                                    // AlertDialog below is not shown as well.
                                    CustomProgressDialog.dismissCurrent()
                                    return@observe
                                }

                                // Other API errors use the message resource chosen by
                                // ApiErrorHandler.toErrorStringRes; non-API errors use the generic
                                // string.
                                ApiErrorHandler.toErrorStringRes(apiError)
                            }
                            else -> {
                                R.string.uq_error_something_wrong
                            }
                        }

                        // The alert cannot be cancelled; OK is the only way out, and it resets the
                        // screen for a new attempt.
                        AlertDialog.Builder(requireActivity())
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.uq_ok) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                                resetFaceDetection()
                            }
                            .show()
                    }
                    CustomProgressDialog.dismissCurrent()
                }
                // DONE finishes with RESULT_OK and no data extra, unlike the verify and match
                // messages.
                OcrStatus.DONE -> {
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
                OcrStatus.LOADING -> {}
            }
        }

        // Both incomplete-session replies finish cancelled through finishWithSessionStatus, which
        // decides failure or user cancel from failedAttempts.
        viewModel.incompleteVerifyMessage.observe(this) { sessionStatus ->
            finishWithSessionStatus(sessionStatus)
        }

        viewModel.incompleteMatchMessage.observe(this) { message ->
            finishWithSessionStatus(message)
        }
    }

    @SuppressLint("RestrictedApi")
    private fun initCamera() {
        // Both checks must pass before skipping: the camera must already be bound and an analyzer
        // must already exist.
        if (::camera.isInitialized && faceAnalyzer != null) {
            return
        }
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main thread because bindCameraProvider touches views and binds
        // to this lifecycle.
        cameraProviderFuture.addListener(
            { bindCameraProvider(cameraProviderFuture) },
            ContextCompat.getMainExecutor(requireContext())
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        observeViewModel()
        // The callback is tied to this fragment's lifecycle, so it is removed when the fragment is
        // destroyed. Confirming with yes goes to handleExit(false).
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.uq_error_quit_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.uq_yes) { _, _ -> handleExit(false) }
                    .setNegativeButton(R.string.uq_no) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .apply {
                        // With FLAG_NOT_FOCUSABLE, the dialog window does not take key input
                        // focus.
                        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    }.show()
            }
        })
        // The "data" argument picks both the specification and the trace category. FaceMatchParams
        // gives ACCOUNT_RECOVERY and FaceCaptureParams gives FACE_SESSION. Otherwise
        // "key_facial_recognition" is required (!! throws when absent), and isLookup chooses
        // LOOKUP or ENROLLMENT.
        val params = arguments?.getParcelable<Parcelable>("data")
        when (params) {
            is FaceMatchParams -> {
                facialRecognitionSpecification = params.facialRecognitionSpecification
                traceCategory = TraceCategory.ACCOUNT_RECOVERY
            }
            is FaceCaptureParams -> {
                facialRecognitionSpecification = params.facialRecognitionSpecification
                traceCategory = TraceCategory.FACE_SESSION
            }
            else -> {
                facialRecognitionSpecification = arguments?.getParcelable("key_facial_recognition")!!
                traceCategory = if (facialRecognitionSpecification.isLookup) {
                    TraceCategory.LOOKUP
                } else {
                    TraceCategory.ENROLLMENT
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent; the root must be a RelativeLayout or the cast below throws
        // ClassCastException.
        val view = layoutInflater.inflate(R.layout.uq_face_fragment_facial_recognition, null, false)

        // Looks up a required child view and fails the same way a generated view binding does when it is missing
        fun <T : View> requireChild(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        // Every child is required; a missing id throws with its resource name before the binding
        // exists.
        binding = FaceScanBinding(
            rootView = view as RelativeLayout,
            btnBack = requireChild<ImageButton>(R.id.btnBack),
            btnStart = requireChild<ImageButton>(R.id.btnStart),
            faceMessageFailure = requireChild<TextView>(R.id.faceMessageFailure),
            faceMessageIdle = requireChild<TextView>(R.id.faceMessageIdle),
            faceMessageProcessing = requireChild<TextView>(R.id.faceMessageProcessing),
            faceOvalOverlayView = requireChild<FaceOvalOverlayView>(R.id.faceOvalOverlayView),
            message = requireChild<TextView>(R.id.message),
            previewView = requireChild<PreviewView>(R.id.previewView)
        )
        return view
    }

    /**
     * failedAttempts is handed back to FacialRecognitionActivity so the count survives this fragment
     * being recreated. onViewCreated reads it back.
     */
    override fun onDestroy() {
        // Hands failedAttempts back to the host so a recreated fragment can continue the count.
        super.onDestroy()
        (requireActivity() as? FacialRecognitionActivity)?.failedCount = failedAttempts
        cameraExecutor.shutdown()
        // Cancels the analyzer's timers and interrupts its executor's running tasks, so no
        // callback reaches this fragment after destruction.
        faceAnalyzer?.apply {
            failureTimer.cancel()
            analysisTimer.cancel()
            analysisExecutor.shutdownNow()
        }
    }

    override fun onPause() {
        // Unbinding releases the camera while paused; cameraNeedsRebind makes onResume bind again.
        cameraProvider?.unbindAll()
        cameraNeedsRebind = true
        super.onPause()
        // Releases the orientation lock from onResume, and resetting discards any half-finished
        // scan so the user restarts with Start.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        resetFaceDetection()
    }

    override fun onResume() {
        super.onResume()
        // Locks the current orientation while the screen is in front.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // On the first resume the flag is false, so the initial binding comes from initCamera
        // instead.
        if (cameraNeedsRebind) {
            bindCameraUseCases()
            cameraNeedsRebind = false
        }
        // Brings the flag back in line with the UI when Start is already hidden.
        if (!sessionStarted && binding.btnStart.visibility == View.GONE) {
            sessionStarted = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The count is also written to the saved state bundle under "failedCount".
        outState.putInt("failedCount", failedAttempts)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the system bars only when the fragment is attached and the host is a
        // FacialRecognitionActivity.
        if (isAdded) {
            (requireActivity() as? FacialRecognitionActivity)?.hideSystemBars()
        }
        // Falls back to 0 when the host is not a FacialRecognitionActivity.
        failedAttempts = (requireActivity() as? FacialRecognitionActivity)?.failedCount ?: 0
        // Each view creation makes a new single-thread executor for analysis.
        cameraExecutor = Executors.newSingleThreadExecutor()
        binding.btnBack.setOnClickListener { onBackClicked(it) }
        binding.btnStart.setOnClickListener { onStartClicked(it) }
        // Posting waits until previewView is attached, so bindCameraProvider can read its display
        // rotation.
        binding.previewView.post { initCamera() }
    }

    /**
     * Animates the overlay from 0 to 1 over 2000 ms. With the default accelerate-decelerate
     * interpolator, the 1000 ms mark gives progress 0.5. Each update redraws the overlay.
     */
    fun startOvalAnimation() {
        val overlayView = binding.faceOvalOverlayView
        val progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2000
            addUpdateListener {
                val progress = it.animatedValue as Float
                overlayView.setProgress(progress)
                overlayView.invalidate()
                
                // Once the animation completes, clear the analyzer's hold and message flags
                if (progress >= 1f) {
                    faceAnalyzer?.apply {
                        holdingPosition = false
                        showingMessage = false
                    }
                }
            }
        }
        progressAnimator.start()
    }

    /**
     * Hides Start and the prompt, marks the session started, and records a START trace with
     * SUCCESS to both trace sinks. The host must be a TalbevoBaseActivity for the token cast.
     */
    private fun onStartClicked(view: View) {
        view.visibility = View.GONE
        binding.message.visibility = View.GONE
        sessionStarted = true

        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
        val trace = Trace(
            sessionId = sessionId,
            category = traceCategory,
            event = TraceEvent.START,
            status = TraceStatus.SUCCESS,
            page = TracePage.FACE
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record((activity as TalbevoBaseActivity).token, trace)
    }
}
