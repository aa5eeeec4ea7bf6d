/*
 * Reads a BHR ID card over NFC and uploads its data groups. onCreate records a view trace, takes
 * the document and the BAC inputs from the intent extras, and starts a timeout timer only for
 * forced reading with a positive timeout. onResume checks NFC and either shows a dialog or sends
 * IsoDep tags to this activity. onNewIntent pauses the timer and reads the tag on an IO coroutine.
 * postData then uploads the result and hands control to the success or failure handler on the main
 * thread. The dialog field tracks one dialog at a time, and the timer is shared by the read, error
 * and timeout paths.
 */
package io.talbevo.sdk.reader.bhr.id.view

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import app.identity.R
import app.identity.TalbevoBaseActivity
import app.identity.NfcActivityBinding
import app.identity.BhrIdReadClient
import app.identity.BhrIdPostDataSuccess
import app.identity.BhrIdData
import app.identity.MultipartFile
import app.identity.BhrIdReadingTimeoutAction
import app.identity.BhrIdReader
import app.identity.BhrIdPostDataFailure
import app.identity.PreferencesStore
import app.identity.BhrIdReaderUseCase
import app.identity.ResultListener
import app.identity.TimeoutTimer
import app.identity.TraceExecutor
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class NFCActivity : TalbevoBaseActivity() {

    lateinit var binding: NfcActivityBinding
    private lateinit var document: Document
    private lateinit var errorLogger: ResultListener

    /**
     * dateOfBirth, dateOfExpiry and documentNumber form the BAC key; setupHelpPage fills them from
     * the "data" extra and leaves "" for any missing entry.
     */
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""
    var documentNumber: String = ""

    /**
     * Holds the last value the reader callback reported, written from the IO coroutine.
     */
    internal var progress: Int = defaultState
    /**
     * Each dialog this activity builds is stored here so that back handling, replacement in
     * onResume and onDestroy can reach it; buttons clear it when they close their dialog.
     */
    private var dialog: Dialog? = null
    /**
     * Stays null unless onCreate started a forced-reading timer, so every pause/resume/cancel call
     * is a no-op in the skippable case.
     */
    private var timeoutTimer: TimeoutTimer? = null
    lateinit var sharedPreferences: PreferencesStore
    private lateinit var postReadId: BhrIdReaderUseCase
    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>

    /**
     * The five segments of the read progress indicator, which showProgress indexes from zero.
     */
    lateinit var progressBars: Array<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        val networkRequestManager = TalbevoSDK.appContainer.networkRequestManager
        postReadId = BhrIdReaderUseCase(BhrIdReadClient(networkRequestManager))
        // The result is ignored because onResume runs again when the settings screen returns and
        // checks the NFC state afresh.
        nfcSettingsLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // Nothing to do
            }
        // The session id falls back to an empty string when none is stored.
        val trace = Trace(
            category = TraceCategory.ENROLLMENT,
            event = TraceEvent.VIEW,
            status = TraceStatus.SUCCESS,
            page = TracePage.READ,
            documentType = DocumentType.BHR_ID,
            sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)

        binding = NfcActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        progressBars =
            arrayOf(binding.bar1, binding.bar2, binding.bar3, binding.bar4, binding.bar5)
        // The cast throws if the "key_document" extra is absent, and this must run before
        // setupHelpPage, which reads document.readingConfiguration.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document
        setupHelpPage()

        val timeoutInSeconds = document.readingConfiguration?.timeoutInSeconds
        // Either configuration flag alone is enough to make reading forced.
        val forceReading = (document.readingConfiguration?.forceReading == true ||
                document.readingConfiguration?.forceReadingIfSupported == true)

        // For example, a timeout of 30 with forceReading set starts a 30-second timer; a timeout
        // of 0, a null timeout or skippable reading starts none.
        if (timeoutInSeconds != null && timeoutInSeconds > 0 && forceReading) {
            timeoutTimer = TimeoutTimer(timeoutInSeconds.toLong(), BhrIdReadingTimeoutAction(this))
            timeoutTimer?.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the timeout action from reaching a destroyed activity, and dismissing
        // avoids leaking a dialog window.
        timeoutTimer?.cancelTimer()
        dialog?.run { if (isShowing) dismiss() }
    }

    override fun onBackPressed() {
        // While a tracked dialog shows, default back handling runs; otherwise the user must
        // confirm before quitting.
        if (dialog?.isShowing == true) {
            super.onBackPressed()
        } else {
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { _, _ ->
                    dialog = null
                    // RESULT_CANCELED tells the caller the user quit, unlike the RESULT_FIRST_USER
                    // used for skipping.
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
                .setNegativeButton(R.string.uq_no) { dialogInterface, _ ->
                    dialog = null
                    dialogInterface.dismiss()
                }.show()
        }
    }

    /**
     * Called when the forced reading timed out: shows the skip button and lets the user
     * try again or skip the reading.
     */
    fun onReadingTimeout() {
        // With the reference cleared, later resume calls after a read or error do nothing, so the
        // timer cannot restart.
        timeoutTimer = null
        // Shows the skip button that setupHelpPage hid for forced reading.
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_bhr_id_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_bhr_id_force_reading_timeout_try_again) { dialogInterface, _ ->
                dialog = null
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.uq_read_bhr_id_force_reading_timeout_skip) { _, _ ->
                dialog = null
                // Runs the skip listener set in setupHelpPage, which returns RESULT_FIRST_USER and
                // finishes.
                binding.toolbar.btnRight.callOnClick()
            }.show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val action = intent.action

        // This matches the only action the foreground dispatch in onResume delivers.
        if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            // Both !! assertions throw if the dispatched intent lacks extras or a tag.
            val bundle = intent.extras!!
            val tag = bundle.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)!!
            val techList = tag.techList
            // Tags without IsoDep are ignored without feedback.
            val supportsNfcIsoDep = techList.contains("android.nfc.tech.IsoDep")

            if (supportsNfcIsoDep) {
                // Resets every segment to gray so a retry starts from an empty indicator.
                progressBars.forEach {
                    it.setImageResource(R.drawable.uq_core_progress_gray)
                }
                // Paused so a forced-reading timeout cannot fire mid-read; it is resumed from
                // hideErrorAndResume or after a failed upload.
                timeoutTimer?.pause()
                binding.apply {
                    successView.visibility = View.GONE
                    errorView.visibility = View.GONE
                    progressView.visibility = View.VISIBLE
                }
                // The read and upload run off the main thread, and all view changes go through
                // runOnUiThread or withContext(Dispatchers.Main).
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                        var traceEvent = Trace(
                            category = TraceCategory.ENROLLMENT,
                            event = TraceEvent.START,
                            status = TraceStatus.SUCCESS,
                            page = TracePage.READ,
                            documentType = DocumentType.BHR_ID,
                            sessionId = sessionId
                        )
                        TraceExecutor.getInstance().submit(traceEvent)
                        TalbevoSDK.appContainer.traceRecorder.record(token, traceEvent)
                        // readPassport receives the key in the order document number, date of
                        // birth, date of expiry.
                        val bacKey = arrayOf(documentNumber, dateOfBirth, dateOfExpiry)
                        // The callback runs during the read and repaints one progress segment per
                        // report.
                        val idData = BhrIdReader.readPassport(tag, bacKey) { nfcProgress ->
                            progress = nfcProgress
                            showProgressOnUiThread(progress)
                        }

                        // postData catches its own failures, so this catch only sees reading and
                        // tracing errors.
                        postData(this@NFCActivity, idData)

                    } catch (ex: Exception) {
                        runOnUiThread {
                            hideProcessingView()
                        }

                        /**
                         *  Walks down to the root cause so that lost connections like
                         *  [TagLostException] are traced as a reading failure instead of
                         *  being reported to the error log.
                         */
                        var rootCause: Throwable = ex
                        // The loop stops at a cause that points to itself, which prevents an
                        // endless walk.
                        while (rootCause.cause != null && rootCause.cause != rootCause) {
                            rootCause = rootCause.cause!!
                        }

                        // Disconnect-type failures become a COMPLETE/FAILURE trace with
                        // READ_DOCUMENT_DISCONNECTED, and every other exception goes to
                        // errorLogger with its full stack trace.
                        if (rootCause is IOException || rootCause is TagLostException) {
                            val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                            var traceEvent = Trace(
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.COMPLETE,
                                status = TraceStatus.FAILURE,
                                page = TracePage.READ,
                                documentType = DocumentType.BHR_ID,
                                statusCode = TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                                sessionId = sessionId
                            )
                            TraceExecutor.getInstance().submit(traceEvent)
                            TalbevoSDK.appContainer.traceRecorder.record(token, traceEvent)
                        } else {
                            errorLogger.onResult(
                                token,
                                Log.getStackTraceString(ex),
                                "Passport reader: error while fetching nfc data"
                            )
                        }

                        // This test uses the thrown exception itself, not the root cause. A BAC
                        // failure ends the flow through a dialog, while other failures show the
                        // temporary error view.
                        if (ex is BACAuthenticationException) {
                            runOnUiThread { showBacError() }
                        } else {
                            runOnUiThread { showErrorView() }
                        }
                    }
                }
            }
        }
    }

    fun showProgressOnUiThread(progress: Int) {
        // The reader's progress is mapped to a one-based segment. For example, 3 / 1.6 = 1.875
        // rounds to 2 (second bar), 8 / 1.6 = 5 gives the last bar, and 9 gives 6, which
        // showProgress clamps to 5.
        val index = Math.rint(progress / 1.6).toInt()
        runOnUiThread {
            showProgress(index)
        }
    }

    private fun showProgress(index: Int) {
        // Clamping to the array size and then decrementing turns the one-based segment into an
        // array index. Only that segment turns green; earlier segments keep their current image.
        var safeIndex = index.coerceAtMost(progressBars.size)

        safeIndex--
        progressBars[safeIndex].setImageResource(
            R.drawable.uq_core_progress_green
        )
    }

    private fun hideProcessingView() {
        binding.progressView.visibility = View.GONE
    }

    /**
     * A card that rejects the BAC key produces a non-cancelable dialog whose OK button returns
     * RESULT_FIRST_USER, the same result as skipping.
     */
    private fun showBacError() {
        val dialogView =
            layoutInflater.inflate(R.layout.uq_core_alert_scan, null).apply {
                findViewById<TextView>(R.id.title).text =
                    getString(R.string.uq_read_bhr_id_error_data_mismatch_title)
                findViewById<TextView>(R.id.description).text =
                    getString(R.string.uq_read_bhr_id_error_data_mismatch)
                findViewById<Button>(R.id.btnContinue).apply {
                    setOnClickListener {
                        dialog?.dismiss()
                        dialog = null
                        val data = Intent()
                        setResult(Activity.RESULT_FIRST_USER, data)
                        finish()
                    }
                    text = getString(R.string.uq_ok)
                }
            }
        dialog = Dialog(this, R.style.uq_dialog_theme).apply {
            setContentView(dialogView)
            setCancelable(false)
            // The transparent window lets the inflated layout supply its own background and shape.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
            show()
        }
    }

    private fun showErrorView() {
        binding.errorView.visibility = View.VISIBLE
        // The error view stays for 2500 ms before hideErrorAndResume hides it.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                hideErrorAndResume()
            }, 2500L
        )
    }

    private fun hideErrorAndResume() {
        binding.errorView.visibility = View.GONE
        // The timer resumes only when no new read started during the delay (progress view hidden)
        // and no success is shown. For example, a tag tapped again within 2.5 s keeps the timer
        // paused.
        if (binding.progressView.visibility == View.GONE) {
            if (binding.successView.visibility == View.GONE)
                timeoutTimer?.resume()
        }
    }

    private suspend fun postData(activity: NFCActivity, idData: BhrIdData) {
        try {
            // A missing DG8 is sent as an empty part, so submit always receives eight parts.
            val dg8 = idData.dG8File?.let {
                MultipartFile("dg8", "dg8", it.encoded, "*/*")
            } ?: MultipartFile("dg8", "dg8", ByteArray(0), "*/*")

            // This runs on the IO coroutine started in onNewIntent, so the network call stays off
            // the main thread.
            postReadId.readerRepository.submit(
                activity.token,
                MultipartFile("dg1", "dg1", idData.dG1File.encoded, "*/*"),
                MultipartFile("dg2", "dg2", idData.dG2File.encoded, "*/*"),
                MultipartFile("dg3", "dg3", idData.dG3File.encoded, "*/*"),
                MultipartFile("dg5", "dg5", idData.dG5File.encoded, "*/*"),
                MultipartFile("dg6", "dg6", idData.dG6File.encoded, "*/*"),
                dg8,
                MultipartFile(
                    "app2DG1",
                    "app2DG1",
                    idData.app2DG1File.encoded,
                    "*/*"
                ),
                MultipartFile(
                    "app2DG2",
                    "app2DG2",
                    idData.app2DG2File.encoded,
                    "*/*"
                )
            )
            // The success handler is given the activity and runs on the main thread because it
            // handles the completed read.
            withContext(Dispatchers.Main) { BhrIdPostDataSuccess(activity).run() }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) {
                BhrIdPostDataFailure(activity, ex).handle()
                // Resuming after a failed upload lets a forced-reading timeout fire again while
                // the user retries.
                activity.timeoutTimer?.resume()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A device without an NFC adapter returns RESULT_FIRST_USER at once, the same result as
        // skipping.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        if (nfcAdapter == null) {
            setResult(Activity.RESULT_FIRST_USER)
            finish()
        } else {
            val adapter = NfcAdapter.getDefaultAdapter(applicationContext)
            val isNfcEnabled = adapter != null && adapter.isEnabled

            if (!isNfcEnabled) {
                // Skippable is the inverse of the forced-reading test used in onCreate and
                // setupHelpPage.
                val isSkippable =
                    !(document.readingConfiguration?.forceReading == true ||
                            document.readingConfiguration?.forceReadingIfSupported == true)
                // The negative button reads "skip" when reading is optional and "quit" when it is
                // forced.
                val continueBtnText: Int = if (isSkippable) {
                    R.string.uq_read_bhr_id_skip
                } else {
                    R.string.uq_quit
                }
                // onResume runs again after the settings screen returns, so any previous dialog is
                // dismissed before a new one replaces it.
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_read_bhr_id_error_nfc_disabled)
                    .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // On return from settings, onResume repeats this check, and it enables
                        // dispatch if NFC is now on.
                        nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
                    }
                    .setNegativeButton(continueBtnText) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // A skip returns RESULT_FIRST_USER, and a quit under forced reading
                        // returns RESULT_CANCELED.
                        if (isSkippable) {
                            setResult(Activity.RESULT_FIRST_USER)
                        } else {
                            setResult(Activity.RESULT_CANCELED)
                        }
                        finish()
                    }
                    .setCancelable(false)
                    .create()
                dialog?.show()
            } else {
                val adapter = NfcAdapter.getDefaultAdapter(this)
                if (adapter != null) {
                    // SINGLE_TOP delivers discovered tags to onNewIntent of this instance instead
                    // of starting a new activity.
                    val intent = Intent(applicationContext, this::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    // On Android 12 and later the intent must be mutable so the system can add the
                    // tag extras to it.
                    val pFlag: Int =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                    val pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, pFlag)
                    // The tech list limits dispatch to IsoDep tags, and the null filter array adds
                    // no intent filters.
                    val techListArray = arrayOf(
                        arrayOf("android.nfc.tech.IsoDep")
                    )
                    adapter.enableForegroundDispatch(this, pendingIntent, null, techListArray)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val adapter = NfcAdapter.getDefaultAdapter(this)
        // Android allows foreground dispatch only while the activity is resumed, so it is disabled
        // on every pause and re-enabled in onResume.
        adapter?.disableForegroundDispatch(this)
    }

    private fun setupHelpPage() {
        binding.helpLayout.run {
            // The "data" extra must be a HashMap or this throws; absent or null keys leave the BAC
            // fields empty.
            val map = (intent.extras?.getSerializable("data") as? HashMap<*, *>)!!
            documentNumber = map["documentNumber"] as String? ?: ""
            dateOfBirth = map["dateOfBirth"] as String? ?: ""
            dateOfExpiry = map["dateOfExpiry"] as String? ?: ""

            title.apply {
                this.text = context.getString(R.string.uq_read_bhr_id_help_page_title)
                isAllCaps = false
            }
            description.apply {
                // Literal "/n" sequences in the resource become <br> before HTML parsing, so they
                // render as line breaks.
                this.text = context.getString(R.string.uq_read_bhr_id_help_page_description)
                    .replace("/n", "<br>")
                    .fromHtml()
                this.gravity = Gravity.CENTER_HORIZONTAL
            }
            image.setImageResource(R.raw.uq_animation_read_id_nfc)
        }
        // This is the same view that onReadingTimeout reveals and triggers through
        // binding.toolbar.btnRight.
        val skip = findViewById<TextView>(R.id.btnRight)
        skip.apply {
            text = getString(R.string.uq_read_bhr_id_skip_nfc)
            setOnClickListener {
                // Skipping returns RESULT_FIRST_USER without any read result.
                setResult(Activity.RESULT_FIRST_USER)
                finish()
            }
        }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            // The toolbar back button takes the same confirmation path as the system back button.
            onBackPressed()
        }
        val forceReading = (document.readingConfiguration?.forceReading == true ||
                document.readingConfiguration?.forceReadingIfSupported == true)
        // Forced reading hides skip until a timeout shows it.
        if (forceReading) {
            skip.visibility = View.GONE
        }
    }

    private fun String.fromHtml(): Spanned {
        // Compact mode separates block elements with single line breaks.
        val flag = HtmlCompat.FROM_HTML_MODE_COMPACT
        return HtmlCompat.fromHtml(this, flag)
    }

    companion object {
        /**
         * Progress starts at 0, before the reader reports anything.
         */
        private const val defaultState = 0
    }

}
