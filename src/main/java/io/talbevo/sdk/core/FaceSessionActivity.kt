/*
 * Hosts a face-capture session. It reads capture parameters from its launching intent and stores
 * the nonce, session id and NFC availability in the shared preferences store. It then starts the
 * face screen through an implicit intent bound to the embedding app's package, using the same
 * action string as the account-recovery host. The face screen's result is delivered to the
 * companion handler, which emits face-session traces and translates the outcome into this
 * activity's own result before finishing. On API 26 and above, a network-loss notifier lives from
 * onCreate to onDestroy.
 */
package io.talbevo.sdk.core

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.identity.ApiUrlProvider
import app.identity.TalbevoBaseActivity
import app.identity.ErrorStatus
import app.identity.FaceCaptureParams
import app.identity.R
import app.identity.NetworkLossToastNotifier
import app.identity.NfcSupport
import app.identity.PreferencesStore
import app.identity.TraceExecutor
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode

class FaceSessionActivity : TalbevoBaseActivity() {

    /**
     * Holds the registered notifier so that onDestroy can unregister exactly that instance; it
     * remains null below API 26.
     */
    private var networkCallback: NetworkLossToastNotifier? = null
    private lateinit var sharedPreference: PreferencesStore
    /**
     * Exposed for the companion handler, which gets the activity as a parameter; using it before
     * onCreate assigns the lateinit field throws UninitializedPropertyAccessException.
     */
    fun getSharedPreference(): PreferencesStore {
        return sharedPreference
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before anything below, since each later step and the result handler go
        // through getSharedPreference.
        sharedPreference = TalbevoSDK.appContainer.preferencesStore

        setContentView(R.layout.uq_core_activity_talbevo)

        // A FaceCaptureParams extra named "data" is required; without it, the non-null assertion
        // throws NullPointerException during onCreate.
        val data = intent?.getParcelableExtra<FaceCaptureParams>("data")!!
        // Prefixing the package name makes the action string specific to the embedding app, e.g.
        // "com.example.app.io.talbevo.sdk.face"; the package keeps the token within that app.
        val action = applicationContext.packageName + ".io.talbevo.sdk.face"
        val intent = Intent().apply {
            this.action = action
            setPackage(applicationContext.packageName)
            // The cast chooses the Parcelable putExtra overload, so the face screen gets the same
            // parameter object.
            putExtra("data", data as Parcelable)
            // The same base-activity token is later used to record every trace from the result
            // handler.
            putExtra("key_token", token)
            // The flag is true exactly when captureEnabled is false.
            putExtra("key_secure_window_enabled", !data.captureEnabled)
        }

        // Saved before the launch because the handler rebuilds every trace from the stored
        // "key_session_id".
        getSharedPreference().putString("key_nonce", data.nonce)
        getSharedPreference().putString("key_session_id", data.sessionId)

        // Re-evaluated on each creation, so a recreated activity overwrites the stored NFC flag.
        getSharedPreference().setNfcAvailable(NfcSupport.isNfcAvailable(applicationContext))
        // Registering inside onCreate meets the Activity Result API rule that launchers are
        // registered before the activity reaches STARTED. A recreated activity registers again to
        // receive the pending result, and launches nothing.
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFaceSessionResult(this@FaceSessionActivity,result)
        }.also { if (savedInstanceState == null) it.launch(intent) }

        // Registration happens only from API 26; onDestroy mirrors the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            networkCallback = NetworkLossToastNotifier(this).apply {
                ApiUrlProvider.register(this@FaceSessionActivity,this)
            }
        }
    }

    /**
     * A null networkCallback, from an older API level or a creation that never got that far,
     * leaves nothing to unregister.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            networkCallback?.let {
                ApiUrlProvider.unregister(this, it)
            }
        }
    }

    companion object {

        /**
         * Static handler that receives the activity explicitly and turns the face screen's result
         * into traces and a result for this activity's caller. Both the RESULT_OK and
         * RESULT_CANCELED branches finish the activity. Any other code is ignored, leaving no
         * result set and the activity open.
         */
        @JvmStatic
        fun handleFaceSessionResult(
            activity: FaceSessionActivity,
            result: ActivityResult
        ) {
            val code = result.resultCode
            val data = result.data
            when (code) {
                RESULT_OK -> {
                    // Taken from the preferences store written in onCreate rather than from the
                    // returned intent.
                    val sessionId = activity.getSharedPreference().getStringOrEmpty("key_session_id") ?: ""
                    // On success, two traces are sent in this order: COMPLETE with the FACE page,
                    // then FINISH without a page.
                    var trace = Trace(
                        sessionId,
                        TraceCategory.FACE_SESSION, TraceEvent.COMPLETE, TraceStatus.SUCCESS, TracePage.FACE
                    )
                    val tracingExecutor = TraceExecutor.getInstance()
                    // Every trace is both submitted to the shared TraceExecutor and recorded
                    // against the activity's token.
                    tracingExecutor.submit(trace)
                    TalbevoSDK.appContainer.traceRecorder.record(activity.token,trace)

                    trace = Trace(
                        activity.getSharedPreference().getStringOrEmpty("key_session_id") ?: "",
                        TraceCategory.FACE_SESSION, TraceEvent.FINISH, TraceStatus.SUCCESS
                    )
                    tracingExecutor.submit(trace)
                    TalbevoSDK.appContainer.traceRecorder.record(activity.token,trace)

                    // The returned intent, which may be null, passes through to the caller as is.
                    activity.setResult(RESULT_OK, data)
                    activity.finish()
                }

                RESULT_CANCELED -> {
                    // A cancel without an intent, such as backing out of the face screen, is
                    // reported as a user cancel.
                    if (data == null) {
                        val traceStatusCode = TraceStatusCode.USER_CANCEL

                        val statusCode = SessionStatusCode.USER_CANCEL
                        // This English text is used only for the trace, while the status receives
                        // the localized resource string, so the two can differ.
                        val statusMessage = "User cancelled the process"

                        // Unlike the branch below, no face data accompanies this status.
                        val status = SessionStatus(statusCode, SessionTask.FACE)
                        status.sessionStatusCode.message = activity.getString(
                            ErrorStatus.USER_CANCELLED.errorMessageRes
                        )


                        val trace = Trace(
                            activity.getSharedPreference().getStringOrEmpty("key_session_id") ?: "",
                            TraceCategory.FACE_SESSION, TraceEvent.FINISH, TraceStatus.FAILURE, TracePage.FACE, traceStatusCode, statusMessage
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(activity.token,trace)

                        val intent = Intent()
                        intent.putExtra("key_session_status", status)

                        activity.setResult(RESULT_CANCELED, intent)
                        activity.finish()
                    } else {
                        // When an intent is present, "key_error" must contain an ErrorStatus;
                        // otherwise this cast throws.
                        val errorStatus =
                            data.getSerializableExtra("key_error") as ErrorStatus
                        val errorMessage = data.getStringExtra("key_error_message")
                        val faceData = data.getStringExtra("key_session_status_data")
                        val traceStatusCode: TraceStatusCode
                        val statusCode: SessionStatusCode
                        val message: String
                        // Maps each known ErrorStatus to a trace code and a session code. The
                        // message is the face screen's "key_error_message" when present, else the
                        // status's string resource. For example, USER_CANCELLED with no message
                        // gives USER_CANCEL for both codes and the USER_CANCELLED resource text.
                        when (errorStatus) {
                            ErrorStatus.USER_CANCELLED -> {
                                traceStatusCode = TraceStatusCode.USER_CANCEL

                                statusCode = SessionStatusCode.USER_CANCEL
                                message = errorMessage ?: activity.getString(
                                    ErrorStatus.USER_CANCELLED.errorMessageRes
                                )
                            }

                            ErrorStatus.INVALID_SESSION -> {
                                traceStatusCode = TraceStatusCode.SESSION_EXPIRED

                                statusCode = SessionStatusCode.SESSION_EXPIRED
                                message = errorMessage ?: activity.getString(
                                    ErrorStatus.INVALID_SESSION.errorMessageRes
                                )
                            }

                            // Recognition failure is reported as too many attempts in both codes.
                            ErrorStatus.FACE_RECOGNITION_FAILED -> {
                                traceStatusCode = TraceStatusCode.FACE_RECOGNITION_TOO_MANY_ATTEMPTS

                                statusCode =
                                    SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                                message = errorMessage ?: activity.getString(
                                    ErrorStatus.FACE_RECOGNITION_FAILED.errorMessageRes
                                )
                            }

                            ErrorStatus.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE -> {
                                traceStatusCode = TraceStatusCode.CAMERA_NOT_AVAILABLE

                                statusCode =
                                    SessionStatusCode.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE
                                message = errorMessage ?: activity.getString(
                                    ErrorStatus.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE.errorMessageRes
                                )
                            }
                            ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED -> {
                                traceStatusCode = TraceStatusCode.CAMERA_PERMISSION_NOT_GRANTED

                                statusCode =
                                    SessionStatusCode.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED
                                message = errorMessage ?: activity.getString(
                                    ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED.errorMessageRes
                                )
                            }
                            else -> {
                                // Unlisted ErrorStatus values become UNEXPECTED_ERROR but keep
                                // their own resource message as the fallback.
                                traceStatusCode = TraceStatusCode.UNEXPECTED_ERROR
                                statusCode = SessionStatusCode.UNEXPECTED_ERROR
                                message = errorMessage ?: activity.getString(
                                    errorStatus.errorMessageRes
                                )
                            }
                        }

                        // The optional "key_session_status_data" string, possibly null, rides
                        // along in the status.
                        val status = SessionStatus(statusCode, SessionTask.FACE, faceData)
                        status.sessionStatusCode.message = message

                        // The trace records the same message that was set on the status.
                        val trace = Trace(
                            activity.getSharedPreference().getStringOrEmpty("key_session_id") ?: "",
                            TraceCategory.FACE_SESSION, TraceEvent.FINISH, TraceStatus.FAILURE, TracePage.FACE, traceStatusCode, message
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(activity.token,trace)

                        // Every failure returns RESULT_CANCELED; the cause travels only in the
                        // SessionStatus under "key_session_status".
                        val intent = Intent()
                        intent.putExtra("key_session_status", status)

                        activity.setResult(RESULT_CANCELED, intent)
                        activity.finish()
                    }
                }
            }
        }
    }
}
