/*
 * Runs the document scanning flow. onCreate reads the Document from the launching intent and
 * installs the navigation graph with it as the start arguments. It then either opens the upload
 * screen or registers itself as ScannerExecutorHelper's listener and replays the current loader
 * status. onStatusChanged turns LOADING and DONE into navigation actions chosen by the current
 * destination, and turns ERROR into a cancelled finish. Back presses ask for confirmation except
 * on the camera screen when a help page is in use. The first onResume records one SCAN view trace.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import app.identity.ActionDialogToHelp
import app.identity.TalbevoBaseActivity
import app.identity.R
import app.identity.Logger
import app.identity.PreferencesStore
import app.identity.ScannerStatusListener
import app.identity.ResultListener
import app.identity.ScannerExecutorHelper
import app.identity.ScannerExecutorHelper.ScannerStatus
import app.identity.ToastHelper
import app.identity.TraceExecutor
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.domain.model.Document
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavController
import androidx.navigation.Navigation

class ScannerActivity : TalbevoBaseActivity(), ScannerStatusListener {

    private lateinit var navController: NavController
    lateinit var errorLogger: ResultListener
    lateinit var sharedPreferences: PreferencesStore
    private lateinit var document: Document
    private var alertDialog: AlertDialog? = null
    /**
     * Cleared after the first onResume, so the view trace is sent once per activity instance and
     * not again each time the activity returns to the foreground.
     */
    private var firstResume = true

    /**
     * The elvis covers a null from the store, so callers always receive a non-null String to put
     * into the trace's sessionId.
     */
    fun getStoredSessionId(): String = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""

    /**
     * LOADING opens the progress dialog, DONE moves on to permissions, and ERROR cancels and
     * finishes. Any other status is ignored.
     */
    override fun onStatusChanged(status: ScannerStatus, error: Throwable?) {
        // not interested in listener call after activity destroy
        if (isDestroyed) return

        Logger.logInfo("listener invoked with status $status")

        when (status) {
            ScannerStatus.LOADING -> {
                // Each action id belongs to one source destination, so the action is picked by
                // where the user is now. On camera_fragment it is
                // action_camera_to_progress_dialog; any other destination uses
                // action_help_to_progress_dialog.
                val directions = when (navController.currentDestination?.id) {
                    R.id.camera_fragment -> ActionOnlyNavDirections(R.id.action_camera_to_progress_dialog)
                    else -> ActionOnlyNavDirections(R.id.action_help_to_progress_dialog)
                }

                navController.navigate(directions)
            }
            ScannerStatus.ERROR -> {
                ToastHelper.showResourceToast(applicationContext, R.string.uq_error_something_wrong)
                // ERROR must come with a non-null throwable, or the error!! below throws.
                errorLogger.onResult(
                        token,
                        Log.getStackTraceString(error!!),
                        "Model loading failed"
                )
                // RESULT_CANCELED is set before finish() so the caller receives it. finish() only
                // schedules teardown, so the resetListener call below still runs in this same
                // call.
                setResult(Activity.RESULT_CANCELED)
                finish()
                ScannerExecutorHelper.ModelFiles.resetListener()
            }
            ScannerStatus.DONE -> {
                // DONE leads to the permission screen from three possible sources: the progress
                // dialog, the camera, or otherwise the help page.
                val directions = when (navController.currentDestination?.id) {
                    R.id.progress_dialog_fragment -> ActionOnlyNavDirections(R.id.action_dialog_to_permission)
                    R.id.camera_fragment -> ActionOnlyNavDirections(R.id.action_camera_to_permissions)
                    else -> ActionOnlyNavDirections(R.id.action_help_to_permission)
                }

                navController.navigate(directions)
            }
        }
    }
    /**
     * Hides system ui elements
     */
    fun hideSystemUi() {
        // On API 30 and later the WindowInsetsController hides both bars. With the swipe
        // behaviour, a swipe shows them briefly and they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older releases reach the same immersive result with the deprecated flags;
            // IMMERSIVE_STICKY gives the transient reveal on swipe.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        }
    }

    /**
     * Undoes hideSystemUi: content fits the system windows again and both bars are shown. On older
     * releases every immersive flag is cleared at once.
     */
    fun showSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onBackPressed() {
        // If backpressed happened from camera fragment of scan flow
        if (navController.currentDestination?.id == R.id.camera_fragment) {
            if (document.isHelpPageVisible) {
                super.onBackPressed()
                return
            }
        }
        // if back press happened from other screens
        if (alertDialog == null || alertDialog?.isShowing == false) {
            alertDialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { _, _ ->
                    alertDialog = null
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
                .setNegativeButton(R.string.uq_no) { dialog, _ ->
                    alertDialog = null
                    dialog.dismiss()
                }
                .show()
        }

    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.uq_scan_activity_scanner)
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        navController = Navigation.findNavController(this, R.id.container)

        // The launching intent must carry a Document under key_document. Without one, the !!
        // throws and the activity fails in onCreate.
        document = intent?.extras?.getParcelable<Document>("key_document")!!

        val bundle = Bundle()
        bundle.putParcelable("document", document)
        // The start destination receives the document together with an explicit null error
        // argument.
        bundle.putParcelable("error", null)

        navController.setGraph(R.navigation.uq_scan_nav_graph, bundle)

        if (document.isUploadEnabled) {
            navController.navigate(R.id.upload_fragment, bundle)
        } else {
            // If the graph's start destination is the progress dialog and a help page is in use,
            // the flow moves straight to the help screen carrying the document.
            when (navController.currentDestination?.id) {
                R.id.progress_dialog_fragment -> {
                    if (document.isHelpPageVisible) {
                        navController.navigate(
                            ActionDialogToHelp(document)
                        )
                    }
                }
            }

            // While the help page is shown, and key_skip_help is not true, the listener is not
            // registered here. The help fragment's scan button does that later.
            if (document.isHelpPageVisible && intent?.extras?.getBoolean("key_skip_help") != true) {
                return
            }

            Logger.logInfo("scanner ml listener set and status is ${ScannerExecutorHelper.status}")
            // Registering first and then replaying the current status means a load that already
            // ended still reaches onStatusChanged. For example, status DONE at this point
            // navigates straight to the permission screen.
            ScannerExecutorHelper.scannerListener = this

            // ERROR passes initError because onStatusChanged dereferences the throwable for that
            // status.
            if (ScannerExecutorHelper.status == ScannerStatus.ERROR) {
                onStatusChanged(ScannerStatus.ERROR, ScannerExecutorHelper.initError)
            } else {
                onStatusChanged(ScannerExecutorHelper.status, null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            val trace = Trace(
                sessionId = getStoredSessionId(),
                category = TraceCategory.ENROLLMENT,
                event = TraceEvent.VIEW,
                status = TraceStatus.SUCCESS,
                page = TracePage.SCAN,
                documentType = document.documentType
            )

            TraceExecutor.getInstance().submit(trace)
            // The same trace goes both to the TraceExecutor and to the app container's
            // traceRecorder, together with the token.
            TalbevoSDK.appContainer.traceRecorder.record(token, trace)
            firstResume = false
        }
    }
}
