/*
 * Runs the one-time-code step of a lookup flow hosted by LookupActivity, whose lookupManager holds
 * the steps, fields and shared form values. onViewCreated moves the manager to the next step,
 * takes its OTP field's length, expiry and feedback texts, and starts the countdown. Submit writes
 * the entered code into the form values and launches a validation coroutine. Resend sends only the
 * first step's values. The view model's messageData merges returned values into the form,
 * stateData shows progress or finishes the activity or reports an error, and eventData drives a
 * local progress dialog and restarts the countdown, with errors routed through handleError.
 */
package io.talbevo.sdk.lookup.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope

import app.identity.ApiErrorHandler
import app.identity.FieldType
import app.identity.VerificationViewModelFactory
import app.identity.OtpBinding
import app.identity.OtpCountDownTimer
import app.identity.ProgressDialogBinding
import app.identity.R
import app.identity.OcrStatus
import app.identity.TraceExecutor
import app.identity.TalbevoBaseActivity
import app.identity.VerificationViewModel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.view.custom.CustomProgressDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection

class LookupOTPFragment : Fragment() {
    /**
     * Null until onCreateView; the binding getter throws if read while it is null.
     */
    private var _binding: OtpBinding? = null
    internal val binding get() = _binding!!
    /**
     * Scoped to this fragment and built through a factory that receives the SDK's network request
     * manager.
     */
    private val viewModel: VerificationViewModel by viewModels { VerificationViewModelFactory(TalbevoSDK.appContainer.networkRequestManager) }
    /**
     * Replaced each time a countdown starts; cancelled on destroy and forced to finish on a
     * gateway timeout.
     */
    internal var timer: OtpCountDownTimer? = null
    /**
     * Name of the OTP field, used as the key when the entered code is written into the form
     * values.
     */
    var fieldKey: String = ""

    /**
     * Every activity access in this class casts to LookupActivity or TalbevoBaseActivity, so the
     * host must be a LookupActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as LookupActivity).showSystemBars()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with the fragment's own inflater and not attached to the container; the host
        // attaches the returned root.
        _binding = OtpBinding.inflate(layoutInflater)
        binding.toolbar.backButton.setOnClickListener {
            activity?.onBackPressed()
        }
        return binding.root
    }

    /**
     * Cancelling here stops further ticks from a timer that was given this fragment.
     */
    override fun onDestroy() {
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        observeViewModel()

        (activity as LookupActivity).lookupManager.next()

        (activity as LookupActivity).lookupManager.currentFields.forEach { field ->
            if (field.type == FieldType.OTP) {
                // Every OTP field in the step is applied in turn, so if there are several, the
                // last one sets the values.
                fieldKey = field.name
                // Falls back to 5 boxes when the field gives no maximum length.
                binding.pinView.setItemCount(field.maxLength ?: 5)
                // expiresIn and both time feedback texts must be present, or the non-null
                // assertions throw.
                timeoutSeconds = field.expiresIn!!
                errorTextRes = field.feedback
                timeRemainingTextRes = field.feedbackTimeRemaining!!
                timeExpiredTextRes = field.feedbackTimeExpired!!

                // Seconds to milliseconds, for example expiresIn 120 gives 120000.
                val timeout = timeoutSeconds.toLong() * 1000
                binding.resendView.visibility = View.GONE
                binding.timeRemaining.visibility = View.VISIBLE
                timer = OtpCountDownTimer(timeout, this)
                timer!!.start()
            }
        }
        binding.btnResend.setOnClickListener {
            // For example, form values {a, b, otp} with first-step fields {a, b} give a resend
            // form of {a, b}.
            val firstStepFields = (activity as LookupActivity).lookupManager.first()
            val fields = (activity as LookupActivity).lookupManager.formValues
            val form: MutableMap<String, String> = mutableMapOf()
            // Keep only the form fields that belong to the current task
            fields.forEach { entry ->
                if (firstStepFields.any { s -> s.name == entry.key }) {
                    form[entry.key] = entry.value
                }
            }

            // Read on the main thread so the background coroutine receives plain values rather
            // than touching the activity.
            val token = (activity as LookupActivity).token
            val sessionId = (activity as LookupActivity).sessionId
            val endpoint = (activity as LookupActivity).lookupManager.endpoint
            // Runs in the view model's scope on the Default dispatcher, not tied to the fragment's
            // view.
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                // The first argument is true here and false on submit; the other difference is the
                // form passed.
                app.identity.LookupOtpValidationCoroutine(
                    true,
                    viewModel,
                    token,
                    sessionId,
                    endpoint,
                    form,
                ).run()
            }
        }
        binding.btnSubmit.setOnClickListener {
            (activity as LookupActivity).lookupManager.next()
            // The code is accepted only when it fills every box, for example 5 of 5; null text
            // counts as length 0.
            if ((binding.pinView.text?.length ?: 0) == binding.pinView.itemCount) {
                val trace = Trace(
                    (activity as LookupActivity).sessionId,
                    TraceCategory.LOOKUP,
                    TraceEvent.START,
                    TraceStatus.SUCCESS,
                    TracePage.LOOKUP_OTP,
                    documentType = (activity as LookupActivity).lookupManager.documentType
                )
                // A START trace is both submitted to the executor and recorded against the session
                // token.
                TraceExecutor.getInstance().submit(trace)
                TalbevoSDK.appContainer.traceRecorder.record(
                    (activity as TalbevoBaseActivity).token,
                    trace
                )
                binding.errEnterOtp.visibility = View.GONE

                val form =
                    (activity as LookupActivity).lookupManager.formValues
                // Puts the code into the manager's form values under fieldKey; formValues is then
                // read again and passed to the coroutine.
                form[fieldKey] = binding.pinView.text.toString()

                val token = (activity as LookupActivity).token
                val sessionId = (activity as LookupActivity).sessionId
                val endpoint = (activity as LookupActivity).lookupManager.endpoint
                val formFields = (activity as LookupActivity).lookupManager.formValues
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    app.identity.LookupOtpValidationCoroutine(
                        false,
                        viewModel,
                        token,
                        sessionId,
                        endpoint,
                        formFields,
                    ).run()
                }
            } else {
                // An incomplete code shows the field's feedback text instead of sending anything.
                binding.errEnterOtp.text = getText(errorTextRes)
                binding.errEnterOtp.visibility = View.VISIBLE
            }
        }
    }

    /**
     * String resource ids taken from the OTP field; -1 until onViewCreated finds one.
     */
    internal var timeRemainingTextRes = -1
    internal var timeExpiredTextRes = -1
    private var errorTextRes = -1
    private var timeoutSeconds = -1
    /**
     * Lowered by one in handleError on each gateway timeout.
     */
    internal var retryCount: Int = 1
    internal val resendLimit: Int = 2
    /**
     * Kept so the alert's continue button can dismiss the dialog that holds it.
     */
    private var alertDialog: Dialog? = null
    /**
     * Reused across loading events; a new one is built only when none is showing.
     */
    private var progressDialog: Dialog? = null

    private fun observeViewModel() {
        // The message is parsed by Gson as a flat map of string to string.
        viewModel.messageData.observe(viewLifecycleOwner) { json ->
            val formData = Gson().fromJson<Map<String, String>>(json ?: "", object :
                TypeToken<Map<String, String>>() {}.type)

            // Copy returned values only into fields the form already knows
            val expectedForm =
                (activity as LookupActivity).lookupManager.formValues
            // For example, a reply {name: X, extra: Y} with form keys {name, otp} overwrites only
            // name.
            formData.forEach { (k, v) ->
                if (expectedForm.containsKey(k)) {
                    expectedForm[k] = v
                }
            }
        }

        viewModel.stateData.observe(viewLifecycleOwner) { state ->
            when (state.step) {
                // Uses the shared progress dialog with the sending message, unlike eventData,
                // which keeps its own dialog.
                OcrStatus.LOADING -> CustomProgressDialog.showProgress(
                    childFragmentManager,
                    getString(R.string.uq_lookup_check_sending_status)
                )

                // Records a COMPLETE success trace, then returns RESULT_OK with an empty intent
                // and closes the host activity.
                OcrStatus.DONE -> {
                    val trace = Trace(
                        (activity as LookupActivity).sessionId,
                        TraceCategory.LOOKUP,
                        TraceEvent.COMPLETE,
                        TraceStatus.SUCCESS,
                        TracePage.LOOKUP_OTP,
                        documentType = (activity as LookupActivity).lookupManager.documentType
                    )
                    TraceExecutor.getInstance().submit(trace)
                    TalbevoSDK.appContainer.traceRecorder.record((activity as TalbevoBaseActivity).token, trace)
                    val intent = Intent()
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                }

                OcrStatus.ERROR -> {
                    CustomProgressDialog.dismissCurrent()
                    // ERROR states are assumed to carry an error; a null one throws here.
                    handleError(this, state.error!!)
                }
            }
        }

        viewModel.eventData.observe(viewLifecycleOwner) { state ->
            when (state.step) {
                OcrStatus.LOADING -> {
                    val context = requireContext()
                    // return@observe leaves only this callback, so a second loading event does not
                    // stack another dialog.
                    if (progressDialog?.isShowing == true) return@observe
                    progressDialog = Dialog(context, R.style.uq_dialog_transparent_theme)
                    val dialogContentViewBinding = ProgressDialogBinding.inflate(LayoutInflater.from(context))
                    dialogContentViewBinding.root.setBackgroundColor(Color.TRANSPARENT)
                    // The message text is hidden and the content comes from the binding's inner
                    // dialogContentLayout.
                    dialogContentViewBinding.tvMessage.visibility = View.GONE
                    progressDialog!!.setContentView(dialogContentViewBinding.dialogContentLayout)
                    // Not cancelable, so only DONE or ERROR close it.
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setOnCancelListener(null)
                    progressDialog!!.show()
                }

                OcrStatus.DONE -> {
                    progressDialog?.let {
                        if (it.isShowing) it.dismiss()
                    }
                    // Restarts the countdown with the full expiry, hides the resend view and shows
                    // the remaining time again.
                    val timeout = timeoutSeconds.toLong() * 1000
                    binding.resendView.visibility = View.GONE
                    binding.timeRemaining.visibility = View.VISIBLE
                    timer = OtpCountDownTimer(timeout, this)
                    timer!!.start()
                }

                OcrStatus.ERROR -> {
                    progressDialog?.let {
                        if (it.isShowing) it.dismiss()
                    }
                    // Dismisses the local dialog before passing the error on, the same order as
                    // the ERROR branch above.
                    handleError(this, state.error!!)
                }
            }
        }

    }

    /**
     * ApiErrorHandler gets the first chance; a non-null result means it handled the exception and
     * no alert is shown. Otherwise INVALID_INPUT gets the invalid-code message and the
     * LOOKUP_INVALID_INPUT status code, and every other message gets the handler's mapped string
     * and UNEXPECTED_ERROR.
     */
    private fun showApiError(e: ApiException) {
        val apiHandler = ApiErrorHandler(requireContext())
        if (apiHandler.handleError(requireActivity() as TalbevoBaseActivity, e, false) != null) return

        val inflater = layoutInflater
        // Inflated without a parent because the Dialog hosts the view.
        val dialogView = inflater.inflate(R.layout.uq_core_alert_scan, null)
        val alertTitle = dialogView.findViewById<TextView>(R.id.title)
        alertTitle.visibility = View.GONE
        val alertMessage = dialogView.findViewById<TextView>(R.id.description)
        var message =
            if (e.errorMessage == "INVALID_INPUT") getString(R.string.uq_lookup_error_invalid_otp) else getString(
                ApiErrorHandler.toErrorStringRes(e)
            )
        alertMessage.text = message
        val continueButton = dialogView.findViewById<Button>(R.id.btnContinue)
        // Reads alertDialog when clicked; the field is assigned below before the dialog is shown.
        continueButton.setOnClickListener {
            alertDialog?.dismiss()
        }
        continueButton.text = getString(R.string.uq_lookup_alert_btn)

        val dialog = Dialog(requireContext(), R.style.uq_dialog_theme)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog = dialog
        dialog.show()
        // The failure trace is built and recorded after the dialog is shown.
        val trace = Trace(
            (activity as LookupActivity).sessionId,
            TraceCategory.LOOKUP,
            TraceEvent.COMPLETE,
            TraceStatus.FAILURE,
            TracePage.LOOKUP_OTP,
            when (e.errorMessage) {
                "INVALID_INPUT" -> TraceStatusCode.LOOKUP_INVALID_INPUT
                else -> TraceStatusCode.UNEXPECTED_ERROR
            },
            documentType = (activity as LookupActivity).lookupManager.documentType
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record((activity as TalbevoBaseActivity).token, trace)
    }

    /**
     * Receives the fragment explicitly, and every caller passes this. Errors that the handler does
     * not take and that are not ApiException get no further handling. An ApiException reaches
     * showApiError, which asks the handler again with the same exception.
     */
    fun handleError(fragment: LookupOTPFragment, error: Throwable) {
        var apiHandler = ApiErrorHandler(fragment.requireContext())
        val activity = fragment.requireActivity() as TalbevoBaseActivity
        if (apiHandler.handleError(activity, error, false) != null) return
        if (error is ApiException) {
            fragment.showApiError(error)
            // A gateway timeout ends the countdown so the user can resend
            if (error.errorCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                // Calling onFinish directly after cancel applies the timer's expiry behaviour
                // immediately instead of waiting for the countdown to run out.
                fragment.retryCount--
                fragment.timer?.cancel()
                fragment.timer?.onFinish()
            }
        }
    }

}
