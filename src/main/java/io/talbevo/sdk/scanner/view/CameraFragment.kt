package io.talbevo.sdk.scanner.view

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import app.identity.ApiErrorHandler
import app.identity.CameraBinding
import app.identity.CameraFragmentArgs
import app.identity.CameraToOutputAction
import app.identity.DocumentSide
import app.identity.R
import app.identity.ScannerAnalyzer
import app.identity.ScannerExecutorHelper
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.scanner.domain.model.Scan
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The camera screen: binds the camera preview and the image analysis that runs each frame through
 * ScannerAnalyzer, and shows the side to scan, the review of a captured side and the success state.
 * A scan the server rejected comes back here with its error, which is shown before scanning again.
 */
class CameraFragment : Fragment() {

    private lateinit var args: CameraFragmentArgs
    private var imageAnalysis: ImageAnalysis? = null
    var binding: CameraBinding? = null
    lateinit var scan: Scan
    var documentSide = DocumentSide.FRONT
    /**
     * The captured images go here; OutputFragment empties it.
     */
    lateinit var outputDirectory: File
    lateinit var cameraExecutor: ExecutorService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        args = CameraFragmentArgs.fromBundle(requireArguments())
        scan = Scan(args.document)
        outputDirectory = File(requireContext().cacheDir, "io.talbevo.sdk").apply { mkdirs() }
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CameraBinding.inflate(inflater, container)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as ScannerActivity).hideSystemUi()
        binding!!.btnRetake.setOnClickListener { retake() }
        binding!!.btnAccept.setOnClickListener { accept() }
        updateScanMessage()

        val error = args.error
        if (error == null) {
            startCamera()
        } else {
            // The rejection is shown first; scanning starts again once the user has read it.
            val message = (error as? ApiException)?.let { ApiErrorHandler.toErrorStringRes(it) }
                ?: R.string.uq_error_something_wrong
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.uq_scan_error_failed)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_scan_event_alert_btn) { _, _ -> startCamera() }
                .show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The analyzer's delayed steps check this, so none runs after the screen is gone.
        cameraExecutor.shutdown()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            if (binding == null) return@addListener
            val preview = Preview.Builder().build()
            imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            startAnalysis()
            cameraProviderFuture.get().apply {
                unbindAll()
                bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis!!)
            }
            preview.setSurfaceProvider(binding!!.previewView.surfaceProvider)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * A new analyzer starts the current side afresh (warm-up, counters, no saved image).
     */
    private fun startAnalysis() {
        imageAnalysis?.setAnalyzer(
            cameraExecutor,
            ScannerAnalyzer(
                args, this,
                ScannerExecutorHelper.cardSegmentationModel,
                ScannerExecutorHelper.cardSideClassifier,
                ScannerExecutorHelper.blurDetectionModel,
                ScannerExecutorHelper.faceDetectionModel,
                ScannerExecutorHelper.glareDetectionModel,
                ScannerExecutorHelper.idClassifier,
                ScannerExecutorHelper.mrzClassifier
            )
        )
    }

    /**
     * Shows the side to scan next and hides the success state.
     */
    fun updateScanMessage() {
        binding?.apply {
            successView.visibility = View.GONE
            scanMessage.text = getString(
                R.string.uq_scan_camera_message,
                getString(documentSide.resourceId),
                getString(args.document.documentType!!.description)
            )
        }
    }

    fun showSuccessState() {
        binding?.successView?.visibility = View.VISIBLE
    }

    /**
     * The review of the side just captured: accept goes on, retake scans the side again.
     */
    fun showCapturedImage() {
        val path = (if (documentSide == DocumentSide.FRONT) scan.frontImage else scan.backImage) ?: return
        binding?.apply {
            capturedImage.setImageBitmap(BitmapFactory.decodeFile(path))
            reviewLayout.visibility = View.VISIBLE
        }
    }

    private fun accept() {
        binding!!.reviewLayout.visibility = View.GONE
        if (documentSide == DocumentSide.BACK || args.document.documentType?.singleSideDocument == true) {
            showSuccessState()
            Navigation.findNavController(requireActivity(), R.id.container).navigate(CameraToOutputAction(scan))
        } else {
            documentSide = DocumentSide.BACK
            updateScanMessage()
            startAnalysis()
        }
    }

    private fun retake() {
        binding!!.reviewLayout.visibility = View.GONE
        if (documentSide == DocumentSide.FRONT) scan.frontImage = null else scan.backImage = null
        startAnalysis()
    }
}
