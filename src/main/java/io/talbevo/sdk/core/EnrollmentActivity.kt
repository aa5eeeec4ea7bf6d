/*
 * Runs an identity session as one host Activity. Each queued document is captured on a scan or
 * lookup screen, then read by NFC when the document has a reading configuration and the device
 * supports it. When the queue is empty, an optional face step and an optional background check
 * follow, and the session is closed on the server, which returns a nonce. Control moves through
 * activity-result launchers registered in onCreate, and every result goes to handleLauncherResult,
 * which records a trace and then calls startReading, launchNextStep or closeSession. Mutable
 * fields such as documentList, lastDocument, extraData, faceStepDone and sessionTask carry
 * progress between steps.
 */
package io.talbevo.sdk.core

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.identity.ApiUrlProvider
import app.identity.R
import app.identity.BackgroundCheckApi
import app.identity.BackgroundCheckService
import app.identity.TalbevoBaseActivity
import app.identity.DataSubmitter
import app.identity.IdLookupRepository
import app.identity.InfoApiClient
import app.identity.NetworkLossToastNotifier
import app.identity.NfcSupport
import app.identity.PreferencesStore
import app.identity.ErrorStatus
import app.identity.ReaderIntentFactory
import app.identity.SdkSessionParams
import app.identity.SessionRemoteSource
import app.identity.TraceExecutor
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnrollmentActivity : TalbevoBaseActivity() {

    /**
     * Set in onCreate to an InfoApiClient. It fetches session details when a verbose session fails
     * after capture, and it fetches the nonce returned on success.
     */
    lateinit var infoRepository : SessionRemoteSource
    lateinit var sharedPreference : PreferencesStore
    /**
     * Document being captured or read. launchDocumentCapture sets it, and it is cleared once
     * reading is done or skipped; null tells startReading to go on to the next step.
     */
    var lastDocument: Document? = null
    /**
     * Used only in closeSession, and only when enrollment.lookupSpec is present.
     */
    internal lateinit var lookupRepository: DataSubmitter
    /**
     * Map returned by the scanner under "data". startReading checks its "chipAvailable" key and
     * hands the whole map to the reader intent; each successful scan replaces it rather than
     * merging into it.
     */
    var extraData = HashMap<String, Any>()
    lateinit var backgroundCheckRepository: BackgroundCheckService
    /**
     * Becomes true once the face step has returned, is not configured or has no screen, so
     * launchNextStep moves on to the background check instead of repeating the face step.
     */
    var faceStepDone = false
    /**
     * Read from the launch intent's "isLookup" extra. It picks lookup or scanner capture screens
     * and the trace category.
     */
    var isLookup = false
    /**
     * Step most recently launched. handleLauncherResult maps it to the trace page, and
     * SessionStatus records it as the step where a failure happened.
     */
    var sessionTask: SessionTask = SessionTask.SCAN


    // Request codes: 101 scanner, 102 reading, 103 face, 104 background check, 105 lookup
    private fun onScannerResult(result: ActivityResult) {
        // Each wrapper only tags the result with its step's fixed code, so one handler can tell
        // which launcher returned.
        handleLauncherResult(101, result.resultCode, result.data)
    }

    private fun onLookupResult(result: ActivityResult) {
        handleLauncherResult(105, result.resultCode, result.data)
    }

    private fun onReadingResult(result: ActivityResult) {
        handleLauncherResult(102, result.resultCode, result.data)
    }

    private fun onFaceResult(result: ActivityResult) {
        handleLauncherResult(103, result.resultCode, result.data)
    }

    private fun onBackgroundCheckResult(result: ActivityResult) {
        handleLauncherResult(104, result.resultCode, result.data)
    }

    /**
     * Branches in this order: any RESULT_CANCELED ends the session; RESULT_OK from the scanner
     * (101) or lookup (105) moves on to reading; RESULT_FIRST_USER with data from reading (102)
     * recaptures the same document; everything else counts as success for its step. Each branch
     * fills the trace fields, and one trace is built at the end. Example: reading returns
     * RESULT_FIRST_USER with no intent, so it falls to the last branch under 102, giving a SKIP
     * with USER_CANCEL, and lastDocument is cleared.
     */
    fun handleLauncherResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Computed before any branch runs, because startReading and launchDocumentCapture change
        // sessionTask; the page must name the step that returned, not the next one.
        val tracePage = when(sessionTask) {
            SessionTask.SCAN -> TracePage.SCAN
            SessionTask.LOOKUP -> TracePage.LOOKUP
            SessionTask.READING -> TracePage.READ
            SessionTask.FACE -> TracePage.FACE
            SessionTask.BACKGROUND_CHECK -> TracePage.BACKGROUND_CHECK
        }

        // The vals below have no initial value, so the compiler makes every branch assign each of
        // them exactly once.
        var traceEvent = TraceEvent.FINISH
        val traceStatus: TraceStatus
        val traceStatusCode: TraceStatusCode?
        val traceDocumentType: DocumentType?
        val traceStatusMessage: String?

        if (resultCode == RESULT_CANCELED) {
            val sessionStatus: SessionStatus
            // A cancel with no data is treated as a user cancel, with the default message of
            // USER_CANCELLED.
            if (intent == null) {
                traceStatusCode = TraceStatusCode.USER_CANCEL
                val errorStatus = ErrorStatus.USER_CANCELLED
                traceStatusMessage = getString(errorStatus.errorMessageRes)
                val sessionStatusCode = SessionStatusCode.USER_CANCEL
                sessionStatus = SessionStatus(sessionStatusCode, sessionTask)
                sessionStatus.sessionStatusCode.message = getString(errorStatus.errorMessageRes)
            } else {
                // A cancel that carries data must include "key_error", or the non-null cast
                // throws; "key_error_message" is optional.
                val errorStatus = intent.getSerializableExtra("key_error") as ErrorStatus
                val errorMessage: String? = intent.getStringExtra("key_error_message")
                val sessionStatusCode: SessionStatusCode

                // Each listed ErrorStatus maps to a matching trace code and session code, and any
                // other value becomes UNEXPECTED_ERROR for both.
                when (errorStatus) {
                    ErrorStatus.USER_CANCELLED -> {
                        traceStatusCode = TraceStatusCode.USER_CANCEL
                        sessionStatusCode = SessionStatusCode.USER_CANCEL
                    }

                    ErrorStatus.INVALID_SESSION -> {
                        traceStatusCode = TraceStatusCode.SESSION_EXPIRED
                        sessionStatusCode = SessionStatusCode.SESSION_EXPIRED
                    }
                    ErrorStatus.CHIP_VALIDATION_FAILED -> {
                        traceStatusCode = TraceStatusCode.READ_CHIP_VALIDATION_FAILED
                        sessionStatusCode = SessionStatusCode.SESSION_INVALIDATED_CHIP_VALIDATION_FAILED
                    }
                    ErrorStatus.READING_INVALID_DOCUMENT -> {
                        traceStatusCode = TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                        sessionStatusCode = SessionStatusCode.SESSION_INVALIDATED_READING_INVALID_DOCUMENT
                    }
                    ErrorStatus.SESSION_INVALIDATED_OTP_TOO_MANY_ATTEMPTS -> {
                        traceStatusCode = TraceStatusCode.LOOKUP_OTP_TOO_MANY_ATTEMPTS
                        sessionStatusCode = SessionStatusCode.SESSION_INVALIDATED_OTP_TOO_MANY_ATTEMPTS
                    }
                    ErrorStatus.FACE_RECOGNITION_FAILED -> {
                        traceStatusCode = TraceStatusCode.FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                        sessionStatusCode =
                            SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS
                    }
                    ErrorStatus.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE -> {
                        traceStatusCode = TraceStatusCode.CAMERA_NOT_AVAILABLE
                        sessionStatusCode = SessionStatusCode.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE
                    }
                    ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED -> {
                        traceStatusCode = TraceStatusCode.CAMERA_PERMISSION_NOT_GRANTED
                        sessionStatusCode = SessionStatusCode.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED
                    }
                    else -> {
                        traceStatusCode = TraceStatusCode.UNEXPECTED_ERROR
                        sessionStatusCode = SessionStatusCode.UNEXPECTED_ERROR
                    }
                }
                sessionStatus = SessionStatus(sessionStatusCode, sessionTask)
                // A message sent by the child screen takes precedence over the ErrorStatus's
                // default text.
                traceStatusMessage = errorMessage ?: getString(errorStatus.errorMessageRes)
                sessionStatus.sessionStatusCode.message = traceStatusMessage
            }

            // closeIncompleteSession finishes this activity, so no further step is launched after
            // a cancel.
            closeIncompleteSession(sessionStatus)

            traceEvent = TraceEvent.FINISH
            traceStatus = TraceStatus.FAILURE
            traceDocumentType = lastDocument?.documentType
        } else if (resultCode == RESULT_OK && requestCode == 101) {
            traceEvent = TraceEvent.COMPLETE
            traceStatus = TraceStatus.SUCCESS
            traceStatusCode = null
            traceDocumentType =  lastDocument?. documentType
            traceStatusMessage = null
            if (intent != null) {
                // The scanner's map becomes extraData, which startReading checks for
                // "chipAvailable" and forwards to the reader.
                extraData = intent.getSerializableExtra("data") as HashMap<String, Any>
            }
            // startReading works on lastDocument, which launchDocumentCapture set before starting
            // the scanner.
            startReading()
        } else if (resultCode == RESULT_OK && requestCode == 105) {
            traceEvent = TraceEvent.COMPLETE
            traceStatus = TraceStatus.SUCCESS
            traceStatusCode = null
            traceDocumentType = lastDocument?. documentType
            traceStatusMessage = null
            startReading()
        } else if (requestCode == 102 && resultCode == RESULT_FIRST_USER && intent != null) {
            // launchDocumentCapture also resets sessionTask to SCAN or LOOKUP, which is why
            // tracePage was computed first.
            lastDocument?.let { launchDocumentCapture(it, true) }
            traceEvent = TraceEvent.COMPLETE
            traceStatus = TraceStatus.FAILURE
            traceStatusCode = TraceStatusCode.READ_AUTHENTICATION_FAILED
            traceDocumentType = lastDocument?.documentType
            traceStatusMessage = "Scanned data not match with the NFC chip"
        } else {
            // Any result that matched none of the branches above is traced as SUCCESS.
            traceStatus = TraceStatus.SUCCESS
            when(requestCode) {
                102 -> {
                    // From reading, RESULT_FIRST_USER without data is a skip. Either way the
                    // document is finished, so lastDocument is cleared and startReading falls
                    // through to launchNextStep.
                    traceEvent = if (resultCode == RESULT_FIRST_USER) TraceEvent.SKIP else TraceEvent.COMPLETE
                    traceStatusCode = if (resultCode == RESULT_FIRST_USER) TraceStatusCode.USER_CANCEL else null
                    traceDocumentType = lastDocument?.documentType
                    traceStatusMessage = null
                    lastDocument = null
                    startReading()
                }
                103 -> {
                    traceEvent = TraceEvent.COMPLETE
                    traceStatusCode = null
                    traceDocumentType = lastDocument?.documentType
                    traceStatusMessage = null
                    // documentList is already empty when the face step runs, so with faceStepDone
                    // set, launchNextStep goes straight to the background-check branch.
                    faceStepDone = true
                    launchNextStep()
                }
                104 -> {
                    traceEvent = if (resultCode == RESULT_FIRST_USER) TraceEvent.SKIP else TraceEvent.COMPLETE
                    traceStatusCode = if (resultCode == RESULT_FIRST_USER) TraceStatusCode.USER_CANCEL else null
                    traceDocumentType = lastDocument?.documentType
                    traceStatusMessage = null
                    // After the background-check screen returns, the session is closed without
                    // submitting a check from here; closeSession(true) is called only on the
                    // skipView path.
                    closeSession(false)
                }
                else -> {
                    traceEvent = TraceEvent.COMPLETE
                    traceStatusCode = null
                    traceDocumentType = lastDocument?.documentType
                    traceStatusMessage = null
                }
            }
        }

        // One trace per result. It goes to TraceExecutor and is also recorded with the
        // authorization token through the app container's traceRecorder.
        val trace = Trace(
            sessionId = enrollment.sessionId,
            category = if (isLookup) TraceCategory.LOOKUP else TraceCategory.ENROLLMENT,
            event = traceEvent,
            status = traceStatus,
            page = tracePage,
            statusCode = traceStatusCode,
            statusMessage = traceStatusMessage,
            documentType = traceDocumentType
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(enrollment.authorizationToken, trace)
    }

    /**
     * For verbose sessions that fail in reading, face or background check, fetches the session
     * data first so the caller gets it in SessionStatus.data. Failures during scan or lookup, and
     * non-verbose sessions, return at once. Both paths end with RESULT_CANCELED and the status
     * under "key_session_status".
     */
    fun closeIncompleteSession(sessionStatus: SessionStatus) {
        if (enrollment.isVerbose && sessionStatus.sessionTask != SessionTask.SCAN && sessionStatus.sessionTask != SessionTask.LOOKUP) {
            CustomProgressDialog.ProgressDialogManager.showProgress(supportFragmentManager, getString(R.string.uq_fetching_result))

            // The fetch runs on the IO dispatcher, and the progress dialog stays up until the
            // activity finishes.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val token: String = enrollment.authorizationToken
                    // If the fetch throws, data stays unset and the cancel result is still
                    // delivered.
                    sessionStatus.data = infoRepository.fetchSession(token)
                } catch (e: Exception) {
                }

                val resultIntent = Intent()
                resultIntent.putExtra("key_session_status", sessionStatus)
                setResult(RESULT_CANCELED, resultIntent)
                finish()
            }
        } else {
            val resultIntent = Intent()
            resultIntent.putExtra("key_session_status", sessionStatus)
            setResult(RESULT_CANCELED, resultIntent)
            finish()
        }
    }

    /**
     * Stores the document as lastDocument so the reading step knows what to read afterwards.
     * skipHelp is true only when the document is recaptured after a chip mismatch.
     */
    fun launchDocumentCapture(document: Document, skipHelp: Boolean) {
        lastDocument = document
        val bundle = Bundle()
        bundle.putParcelable("key_document", document)
        bundle.putString("key_token", enrollment.authorizationToken)
        // A secure window is requested whenever retries are not allowed.
        bundle.putBoolean("key_secure_window_enabled", !enrollment.isRetryAllowed)
        bundle.putBoolean("key_skip_help", skipHelp)
        val scannerIntent = Intent()
        if (isLookup) {
            sessionTask = SessionTask.LOOKUP
            // The action is the host package name plus a fixed suffix, and setPackage limits
            // resolution to this app's own components.
            scannerIntent.action = applicationContext.packageName + ".io.talbevo.sdk.lookup"
        } else {
            sessionTask = SessionTask.SCAN
            scannerIntent.action = applicationContext.packageName + ".io.talbevo.sdk.scanner"
        }
        scannerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        scannerIntent.setPackage(applicationContext.packageName)
        scannerIntent.putExtras(bundle)

        // The launcher decides which code the result comes back with: 105 for lookup, 101 for
        // scan.
        if (isLookup) {
            lookupLauncher.launch(scannerIntent)
        } else {
            scannerLauncher.launch(scannerIntent)
        }
    }

    /**
     * Success path: optionally submits a background check, submits a lookup when lookupSpec is
     * present, then fetches the nonce and returns RESULT_OK with it under "data". Any exception in
     * these calls becomes RESULT_CANCELED with UNEXPECTED_ERROR and a message starting "Error
     * closing session: ".
     */
    fun closeSession(backgroundCheck: Boolean) {
        CustomProgressDialog.ProgressDialogManager.showProgress(supportFragmentManager, getString(R.string.uq_fetching_result))

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (backgroundCheck) {
                    // The spec is asserted non-null; closeSession(true) is only called from
                    // launchNextStep after that spec has been checked.
                    backgroundCheckRepository.submitBackgroundCheck(
                        token = enrollment.authorizationToken,
                        checkType = enrollment.backgroundCheckSpec!!.backgroundCheckType,
                        monitoringEnabled = enrollment.backgroundCheckSpec!!.monitoringEnabled
                    )
                }

                // Builds the query suffix. For document types named A and B, the buffer holds
                // "&documentType=A&documentType=B", and dropping the first "&" gives
                // "?documentType=A&documentType=B". An empty list leaves docSuffix empty.
                enrollment.lookupSpec?.let { lookupSpec ->
                    var docSuffix = ""
                    with(StringBuffer()) {
                        for (documentType in lookupSpec.documents) {
                            append("&")
                            append("documentType=")
                            append(documentType.name)
                        }
                        if (isNotEmpty()) {
                            val s = this.toString().substring(1)
                            docSuffix = "?$s"
                        }
                    }

                    val token = enrollment.authorizationToken
                    val id = enrollment.sessionId
                    lookupRepository.submit(token,id,docSuffix)
                }

                // The nonce is fetched after the submissions, so it is returned only if they did
                // not throw.
                val nonce = infoRepository.fetchNonce(enrollment.authorizationToken)
                setResult(RESULT_OK, Intent().apply {
                    putExtra("data", nonce)
                })
                finish()

                // The success trace carries no page, status code or document type.
                val trace = Trace(
                    sessionId = enrollment.sessionId,
                    category = if (isLookup) TraceCategory.LOOKUP else TraceCategory.ENROLLMENT,
                    event = TraceEvent.FINISH,
                    status = TraceStatus.SUCCESS,
                )
                TraceExecutor.getInstance().submit(trace)
                TalbevoSDK.appContainer.traceRecorder.record(enrollment.authorizationToken, trace)

            } catch (e: Exception) {
                val resultIntent = Intent()
                // Reports whichever step sessionTask last held, because closing is not a step of
                // its own.
                val sessionStatus = SessionStatus(SessionStatusCode.UNEXPECTED_ERROR,sessionTask)
                sessionStatus.sessionStatusCode.message = "Error closing session: ${e.message}"
                resultIntent.putExtra("key_session_status", sessionStatus)
                setResult(RESULT_CANCELED, resultIntent)
                finish()
            }
        }
    }

    /**
     * resolveActivity queries the package manager, which is what this lint suppression covers.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun launchNextStep() {
        // Priority order: queued documents first, then the face step once, then the background
        // check, then closing. A step that is not configured or whose screen does not resolve is
        // skipped. Example: empty queue with no face spec and no background-check spec sets
        // faceStepDone, recurses once and calls closeSession(false).
        if (documentList.size > 0) {
            // Takes the front of the queue; the list is the same object as
            // enrollment.documentList, so both shrink.
            val document = documentList.removeAt(0)
            launchDocumentCapture(document, false)
        } else if (!faceStepDone) {
            val faceSpec = enrollment.facialRecognitionSpec
            if (faceSpec != null) {
                sessionTask = SessionTask.FACE
                val bundle = Bundle()
                bundle.putString("key_token", enrollment.authorizationToken)
                bundle.putBoolean("key_secure_window_enabled", !enrollment.isRetryAllowed)
                bundle.putParcelable("key_facial_recognition", faceSpec)
                val packageName: String = applicationContext.packageName
                val intent = Intent().apply {
                    action = packageName + ".io.talbevo.sdk.face"
                    setPackage(packageName)
                    putExtras(bundle)
                }
                // If no face screen is declared in this app, the face step is marked done and
                // skipped.
                if (intent.resolveActivity(packageManager) != null) {
                    faceLauncher.launch(intent)
                } else {
                    faceStepDone = true
                    launchNextStep()
                }
            } else {
                faceStepDone = true
                launchNextStep()
            }
        } else {
            val backgroundCheckSpec = enrollment.backgroundCheckSpec
            if (backgroundCheckSpec != null) {
                val packageName: String = applicationContext.packageName
                val intent = Intent().apply {
                    action =
                        packageName + ".io.talbevo.sdk.background.check"
                    setPackage(packageName)
                }
                if (intent.resolveActivity(packageManager) != null) {
                    // Set before either path, so a failure in closeSession reports
                    // BACKGROUND_CHECK.
                    sessionTask = SessionTask.BACKGROUND_CHECK
                    // skipView submits the check directly without showing a screen.
                    if (backgroundCheckSpec.skipView) {
                        closeSession(true)
                    } else {
                        val bundle = Bundle()
                        bundle.putString("key_token", enrollment.authorizationToken)
                        bundle.putBoolean(
                            "key_secure_window_enabled",
                            !enrollment.isRetryAllowed
                        )
                        bundle.putParcelable("key_background_check", backgroundCheckSpec)
                        intent.putExtras(bundle)
                        backgroundCheckLauncher.launch(intent)
                    }
                } else {
                    // When no background-check screen resolves, the session closes without
                    // submitting a check.
                    closeSession(false)
                }
            } else {
                closeSession(false)
            }
        }
    }

    /**
     * With no current document, moves on to the next step. Otherwise, when the document has a
     * reading configuration and NFC exists, it either stops or skips reading based on
     * "chipAvailable", or launches the reader. Example: chipAvailable=false and forceReading false
     * records a SKIP trace, clears lastDocument and recurses into launchNextStep.
     */
    fun startReading() {
        if (lastDocument == null) {
            launchNextStep()
            return
        }

        lastDocument?.readingConfiguration?.let {
            if (NfcSupport.isNfcAvailable(applicationContext)) {
                sessionTask = SessionTask.READING

                // Only an explicit false stops reading; a missing key goes on to the reader.
                if (extraData.containsKey("chipAvailable") &&  extraData["chipAvailable"] == false) {

                    // With forceReading, a document without a chip invalidates the session with
                    // READING_NOT_SUPPORTED instead of skipping.
                    if (lastDocument?.readingConfiguration?.forceReading == true) {
                        val trace = Trace(
                            sessionId = enrollment.sessionId,
                            category = if (isLookup) TraceCategory.LOOKUP else TraceCategory.ENROLLMENT,
                            event = TraceEvent.FINISH,
                            status = TraceStatus.FAILURE,
                            page = TracePage.READ,
                            statusCode = TraceStatusCode.READ_NFC_DOCUMENT_NOT_SUPPORTED,
                            statusMessage = getString(ErrorStatus.READING_NOT_SUPPORTED.errorMessageRes),
                            documentType = lastDocument?.documentType
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(enrollment.authorizationToken, trace)

                        val sessionStatus = SessionStatus(SessionStatusCode.SESSION_INVALIDATED_READING_NOT_SUPPORTED, sessionTask)
                        sessionStatus.sessionStatusCode.message = getString(ErrorStatus.READING_NOT_SUPPORTED.errorMessageRes)
                        closeIncompleteSession(sessionStatus)
                        return
                    } else {
                        val trace = Trace(
                            sessionId = enrollment.sessionId,
                            category = if (isLookup) TraceCategory.LOOKUP else TraceCategory.ENROLLMENT,
                            event = TraceEvent.SKIP,
                            status = TraceStatus.SUCCESS,
                            page = TracePage.READ,
                            statusCode = TraceStatusCode.READ_NFC_DOCUMENT_NOT_SUPPORTED,
                            documentType = lastDocument?.documentType
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(enrollment.authorizationToken, trace)
                        lastDocument = null
                        startReading()
                        return
                    }
                }

                // The reader intent comes from ReaderIntentFactory, built from the document type
                // and extraData; the document type is asserted non-null.
                val readerIntentFactory = ReaderIntentFactory(applicationContext)
                val intent = readerIntentFactory.createReaderIntent(
                    applicationContext.packageName,
                    lastDocument!!.documentType!!,
                    extraData
                )
                val bundle = Bundle()
                bundle.putParcelable("key_document", lastDocument)
                bundle.putSerializable("data", extraData)
                bundle.putString("key_token", enrollment.authorizationToken)
                bundle.putBoolean("key_secure_window_enabled", !enrollment.isRetryAllowed)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.setPackage(applicationContext.packageName)
                intent.putExtras(bundle)

                // If no reader resolves, the document is dropped without a trace, and the
                // recursive call reaches launchNextStep.
                if (intent.resolveActivity(packageManager) != null) {
                    readingLauncher.launch(intent)
                } else {
                    lastDocument = null
                    startReading()
                }
                // Returning here keeps the NFC-unavailable trace below from also running after a
                // launch.
                return
            }
        }

        // Reached when there is no reading configuration or NFC is missing; only the second case
        // is traced, as a SKIP with READ_NFC_UNAVAILABLE.
        if (lastDocument?.readingConfiguration != null && !NfcSupport.isNfcAvailable(applicationContext)) {
            val trace = Trace(
                sessionId = enrollment.sessionId,
                category = if (isLookup) TraceCategory.LOOKUP else TraceCategory.ENROLLMENT,
                event = TraceEvent.SKIP,
                status = TraceStatus.SUCCESS,
                page = TracePage.READ,
                statusCode = TraceStatusCode.READ_NFC_UNAVAILABLE,
            )
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(enrollment.authorizationToken, trace)
        }
        lastDocument = null
        launchNextStep()
    }

    /**
     * Queue of documents still to capture; launchNextStep removes from the front.
     */
    lateinit var documentList: ArrayList<Document>
    /**
     * Session parameters from the launch intent's "data" extra or from saved state. They supply
     * the token, session id, nonce and the per-step specs.
     */
    lateinit var enrollment: SdkSessionParams
    /**
     * Assigned in onCreate on every creation, so results that arrive after recreation still reach
     * the handlers.
     */
    lateinit var lookupLauncher: ActivityResultLauncher<Intent>
    lateinit var scannerLauncher: ActivityResultLauncher<Intent>
    lateinit var readingLauncher: ActivityResultLauncher<Intent>
    lateinit var faceLauncher: ActivityResultLauncher<Intent>
    lateinit var backgroundCheckLauncher: ActivityResultLauncher<Intent>

    /**
     * Kept so onDestroy can unregister the same callback instance.
     */
    internal var networkCallback: NetworkLossToastNotifier? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreference = TalbevoSDK.appContainer.preferencesStore
        // All three repositories share the app container's networkRequestManager.
        infoRepository = InfoApiClient(TalbevoSDK.appContainer.networkRequestManager)
        backgroundCheckRepository = BackgroundCheckApi(TalbevoSDK.appContainer.networkRequestManager)
        lookupRepository = IdLookupRepository(TalbevoSDK.appContainer.networkRequestManager)

        // Registration happens before the activity starts, as the activity-result API requires,
        // and is repeated on recreation.
        scannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),::onScannerResult)
        lookupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onLookupResult)
        readingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),::onReadingResult)
        faceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onFaceResult)
        backgroundCheckLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onBackgroundCheckResult)

        setContentView(R.layout.uq_core_activity_talbevo)

        // First creation reads the launch intent and starts the flow. Recreation restores state
        // and waits for the pending result instead of starting over.
        if (savedInstanceState == null) {
            // The "data" extra is required; the non-null assertion throws if it is missing.
            enrollment = intent?.getParcelableExtra<SdkSessionParams>("data")!!
            isLookup = intent?.getBooleanExtra("isLookup", false)!!
            documentList = enrollment.documentList
            startReading()
        } else {
            enrollment = savedInstanceState.getParcelable("enrollment")!!
            isLookup = savedInstanceState.getBoolean("isLookup")
            documentList = savedInstanceState.getParcelableArrayList("documentList")!!
            lastDocument = savedInstanceState.getParcelable("lastDocument")
        }

        // Writes the nonce, session id, user identifier and NFC availability into PreferencesStore
        // on every creation.
        sharedPreference.putString("key_nonce", enrollment.nonce)
        sharedPreference.putString("key_session_id", enrollment.sessionId)
        sharedPreference.putString("KEY_USER_ID", enrollment.userIdentifier)
        sharedPreference.setNfcAvailable(NfcSupport.isNfcAvailable(applicationContext))

        // The network callback is registered only on API 26 and above; onDestroy applies the same
        // check before unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiUrlProvider.register(this, NetworkLossToastNotifier(this).also { networkCallback = it })
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            networkCallback?.let {
                ApiUrlProvider.unregister(this, it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves what onCreate's restore branch reads back: enrollment, isLookup, the remaining
        // documentList and lastDocument.
        outState.putParcelable("enrollment", enrollment)
        outState.putBoolean("isLookup", isLookup)
        outState.putParcelableArrayList("documentList", documentList)
        outState.putParcelable("lastDocument", lastDocument)
    }
}
