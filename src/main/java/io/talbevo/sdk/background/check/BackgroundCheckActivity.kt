/*
 * Shows a background-check consent screen, records analytics traces for it, and reports the user's
 * choice to the caller through the activity result. onCreate binds the layout, reads the
 * BackgroundCheckSpecification extra, wires the buttons and observes the view model's status.
 * onConsentClick sets that status to LOADING and starts the submission on the IO dispatcher, and
 * the observer reacts to LOADING, DONE and ERROR. Back and decline go through confirmation dialogs
 * that finish with RESULT_CANCELED or RESULT_FIRST_USER, while a finished submission ends with
 * RESULT_OK. The preference store is assigned in onCreate and read again in onResume, so onCreate
 * must run first.
 */
package io.talbevo.sdk.background.check

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.viewModelScope
import androidx.viewbinding.ViewBindings
import app.identity.ApiErrorHandler
import app.identity.BackgroundCheckViewModel
import app.identity.OcrStatus
import app.identity.PreferencesStore
import app.identity.R
import app.identity.Status
import app.identity.ToolbarBinding
import app.identity.TraceExecutor
import app.identity.TwoButtonBinding
import app.identity.TalbevoBaseActivity
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BackgroundCheckActivity : TalbevoBaseActivity() {

    /**
     * Assigned in onCreate before any listener or observer can run; reading these lateinit fields
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: TwoButtonBinding
    lateinit var sharedPreferences: PreferencesStore
    /**
     * Read from the "key_background_check" intent extra; onConsentClick takes the check type and
     * monitoring flag from it.
     */
    lateinit var backgroundCheckConfiguration: BackgroundCheckSpecification

    /**
     * The provider singleton is passed as the factory producer, and viewModels invokes it to build
     * the factory when the view model is first accessed.
     */
    private val viewModel: BackgroundCheckViewModel by viewModels(
        factoryProducer = SharedViewModelFactoryProvider.instance
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreferences = TalbevoSDK.appContainer.preferencesStore

        // Layout is bound by hand; a missing view fails the same way generated view binding does
        val rootView = layoutInflater.inflate(R.layout.uq_bg_check_background_check_activity, null, false)
        val consentButton = ViewBindings.findChildViewById<Button>(rootView, R.id.btnConsent)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.btnConsent))
        val declineButton = ViewBindings.findChildViewById<Button>(rootView, R.id.btnDecline)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.btnDecline))
        // These lookups keep no reference; they exist only so that a layout missing these views
        // fails here, at creation.
        ViewBindings.findChildViewById<LinearLayout>(rootView, R.id.btnLayout)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.btnLayout))
        ViewBindings.findChildViewById<TextView>(rootView, R.id.description)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.description))
        val consentFrame = ViewBindings.findChildViewById<RelativeLayout>(rootView, R.id.frameBtnConsent)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.frameBtnConsent))
        ViewBindings.findChildViewById<TextView>(rootView, R.id.title)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.title))
        val toolbarView = ViewBindings.findChildViewById<View>(rootView, R.id.toolbar)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.toolbar))
        ToolbarBinding.bind(toolbarView)

        // The cast assumes the layout's root is a RelativeLayout; any other root throws
        // ClassCastException.
        binding = TwoButtonBinding(rootView as RelativeLayout, consentButton, declineButton, consentFrame)
        setContentView(binding.root)
        // The toolbar back button goes through onBackPressed, so it shows the same exit
        // confirmation as the system back key.
        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }

        // The !! makes the activity crash at startup if it was launched without the
        // "key_background_check" extra.
        backgroundCheckConfiguration =
            intent?.getParcelableExtra<BackgroundCheckSpecification>("key_background_check")!!

        // With consent disabled only consentButton stays visible, relabelled "continue". It still
        // calls onConsentClick, so continuing submits the background-check status.
        if (backgroundCheckConfiguration.disableConsent) {
            binding.declineButton.visibility = View.GONE
            binding.consentButton.setText(R.string.uq_bg_check_continue)

            // Centering the frame keeps the single remaining button in the middle once the decline
            // button is gone.
            binding.consentFrame.setHorizontalGravity(Gravity.CENTER)
            binding.consentFrame.setVerticalGravity(Gravity.CENTER)
        }

        // declineButton opens the decline dialog and consentButton submits consent. The
        // disableConsent branch above relies on this pairing.
        binding.declineButton.setOnClickListener(this::onDeclineClick)
        binding.consentButton.setOnClickListener(this::onConsentClick)

        // Observed with this activity as lifecycle owner, so updates arrive on the main thread and
        // only while the activity is started.
        viewModel.statusLiveData.observe(this) { status ->
            when (status.step) {
                OcrStatus.LOADING -> {
                    val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                    val trace = Trace(
                        sessionId,
                        TraceCategory.ENROLLMENT,
                        TraceEvent.START,
                        TraceStatus.SUCCESS,
                        TracePage.BACKGROUND_CHECK
                    )
                    // Each trace is both submitted to the executor and recorded against the
                    // activity token; the error branch and onResume repeat the same pair of calls.
                    TraceExecutor.getInstance().submit(trace)
                    TalbevoSDK.appContainer.traceRecorder.record(token, trace)

                    // This dialog is dismissed explicitly only in the unhandled-error branch; DONE
                    // finishes the activity instead.
                    CustomProgressDialog.ProgressDialogManager.showProgress(
                        supportFragmentManager,
                        getString(R.string.uq_bg_check_sending_status)
                    )
                }

                OcrStatus.DONE -> {
                    // RESULT_OK tells the caller the background-check status was submitted.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                OcrStatus.ERROR -> {
                    // An ERROR status must carry an error; a null one throws here.
                    val er = status.error!!
                    val errorResult = ApiErrorHandler(applicationContext).handleError(this@BackgroundCheckActivity, er, true)
                    // When the handler returns null, this branch dismisses the progress dialog and
                    // records a failure trace with UNEXPECTED_ERROR; for a non-null result the
                    // dialog stays and no trace is recorded here.
                    if (errorResult == null) {
                        CustomProgressDialog.ProgressDialogManager.dismissCurrent()

                        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                        val trace = Trace(
                            sessionId,
                            TraceCategory.ENROLLMENT,
                            TraceEvent.COMPLETE,
                            TraceStatus.FAILURE,
                            TracePage.BACKGROUND_CHECK,
                            TraceStatusCode.UNEXPECTED_ERROR
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen from elsewhere records another VIEW
        // trace.
        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
        val trace = Trace(
            sessionId,
            TraceCategory.ENROLLMENT,
            TraceEvent.VIEW,
            TraceStatus.SUCCESS,
            TracePage.BACKGROUND_CHECK
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so back never closes the screen directly; only the positive answer
        // ends it with RESULT_CANCELED.
        AlertDialog.Builder(this)
            .setMessage(R.string.uq_bg_check_error_exit)
            .setPositiveButton(R.string.uq_yes) { dialog, _ ->
                dialog.dismiss()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            .setNegativeButton(R.string.uq_no) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Declining ends with RESULT_FIRST_USER, distinct from the RESULT_CANCELED of backing out, so
     * the caller can tell the two apart; the cancel button only closes the dialog.
     */
    private fun onDeclineClick(v: View) {
        AlertDialog.Builder(this)
            .setMessage(R.string.uq_bg_check_error_decline)
            .setPositiveButton(R.string.uq_bg_check_decline) { _, _ ->
                setResult(Activity.RESULT_FIRST_USER)
                finish()
            }
            .setNegativeButton(R.string.uq_bg_check_cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun onConsentClick(v: View) {
        // The view model, token and configuration values are copied into locals so the coroutine
        // does not read the activity's properties from the IO thread.
        val model = viewModel
        val token = token
        val backgroundCheckType = backgroundCheckConfiguration.backgroundCheckType
        val monitoringEnabled = backgroundCheckConfiguration.monitoringEnabled
        model.statusLiveData.postValue(Status(OcrStatus.LOADING, null))
        // The request runs in viewModelScope on Dispatchers.IO, so it survives configuration
        // changes of the activity and is cancelled only when the view model is cleared.
        model.viewModelScope.launch(Dispatchers.IO) {
            model.putBackgroundCheckStatus(token, backgroundCheckType, monitoringEnabled)
        }
    }
}
