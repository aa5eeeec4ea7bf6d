/*
 * Makes sure camera permission is held before the camera screen opens. The check starts in
 * onCreate. If permission is already granted, the fragment goes to the camera with the document
 * from the activity intent. If it is missing, either a dialog leading to the app settings or the
 * system permission request is shown, depending on the host's rationale answer. When the user
 * comes back from settings, onResume checks again and continues only if permission was given. A
 * denial finishes the activity with the camera permission error.
 */
package io.talbevo.sdk.scanner.view

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import io.talbevo.sdk.core.domain.model.Document
import app.identity.ActionPermissionsToCameraFragment
import app.identity.ErrorStatus
import app.identity.R

class PermissionsFragment : Fragment() {

    private var permissionDialog: Dialog? = null
    /**
     * Set once settings have been opened, so onResume acts only on the return from settings and
     * not on the first resume.
     */
    private var awaitingSettingsReturn = false

    private fun openAppSettings(view: Button, clickedView: View) {
        val context = view.context
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // A package URI with this app's name opens its own details page in settings.
            data = Uri.fromParts("package", context.packageName, null)
        }
        context.startActivity(intent)
        permissionDialog?.dismiss()
        awaitingSettingsReturn = true
    }

    /**
     * A denial finishes the activity with the permission error; the safe cast makes nothing happen
     * when the host is not a ScannerActivity.
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // The activity intent must carry a Document under "key_document"; if it does not, the
            // cast to Document throws.
            requireActivity().findNavController(R.id.container).navigate(
                ActionPermissionsToCameraFragment(
                    requireActivity().intent?.extras?.getParcelable<Document>("key_document") as Document
                )
            )
        } else {
            (requireActivity() as? ScannerActivity)?.finishWithError(
                ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED,
                getString(ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED.errorMessageRes)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checking here means any launcher below is registered before the fragment starts, as the
        // Activity Result API requires.
        requestCameraPermission()
    }

    override fun onResume() {
        super.onResume()
        if (awaitingSettingsReturn) {
            awaitingSettingsReturn = false
            // Permission changed in settings is read directly, because no request callback reports
            // it.
            val granted = ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // Reached only when permission is granted, so this call navigates and never
                // registers a launcher after the fragment has started.
                requestCameraPermission()
            } else {
                (requireActivity() as? ScannerActivity)?.finishWithError(
                    ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED,
                    getString(ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED.errorMessageRes)
                )
            }
        }
    }

    private fun requestCameraPermission() {
        val permissionGranted = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (!permissionGranted) {
            // A host other than ScannerActivity counts as needing no rationale and goes to the
            // system request.
            val shouldShowRationale =
                (requireActivity() as? ScannerActivity)?.shouldShowCameraRationale() ?: false
            if (shouldShowRationale) {
                showPermissionDeniedDialog()
            } else {
                val requestPermissionLauncher = registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { isGranted: Boolean -> onPermissionResult(isGranted) }
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        } else {
            requireActivity().findNavController(R.id.container).navigate(
                ActionPermissionsToCameraFragment(
                    requireActivity().intent?.extras?.getParcelable<Document>("key_document") as Document
                )
            )
        }
    }

    private fun showPermissionDeniedDialog() {
        val dialogView =
            layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        val title =
            dialogView.findViewById<TextView>(R.id.title)
        val description =
            dialogView.findViewById<TextView>(R.id.description)

        title.text = getString(R.string.uq_error_camera_permission_denied)
        description.text =
            getString(R.string.uq_error_camera_permission_denied_description)

        dialogView.findViewById<Button>(R.id.btnContinue).also {
            it.setOnClickListener { view ->
                openAppSettings(
                    it,
                    view
                )
            }
            it.text = getString(R.string.uq_button_title_continue)
        }

        permissionDialog =
            Dialog(requireContext(), R.style.uq_dialog_theme).apply {
                setContentView(dialogView)
                // The dialog cannot be cancelled, so its Continue button is the only way out, and
                // that button leads to settings.
                setCancelable(false)

                // A transparent window background leaves only the layout's own drawing visible.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                show()
            }
    }
}
