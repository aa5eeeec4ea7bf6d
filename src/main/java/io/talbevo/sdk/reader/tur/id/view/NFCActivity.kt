/*
 * Reads the chip of the document passed in the intent over NFC, shows progress on five bars,
 * uploads the data groups it reads, and handles failures, a reading timeout, back navigation and a
 * switched-off NFC adapter. onResume turns on foreground dispatch for IsoDep tags, so a tapped
 * card arrives in onNewIntent. That method pauses the timer, shows the progress view and starts
 * NfcReadingCoroutine on the IO dispatcher. The coroutine reads the chip using the document
 * number, date of birth and expiry date as access keys, then calls postData, which uploads the
 * files and starts the done sequence. All dialogs share one dialog slot, and the optional
 * timeoutTimer is paused and resumed around each read attempt.
 */
package io.talbevo.sdk.reader.tur.id.view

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
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import app.identity.ErrorStatus
import app.identity.TurIdReadingTimeoutAction
import app.identity.IdReadApi
import app.identity.R
import app.identity.MultipartFile
import app.identity.TurIdReader
import app.identity.PreferencesStore
import app.identity.TurIdReaderUseCase
import app.identity.ResultListener
import app.identity.TimeoutTimer
import app.identity.TraceExecutor
import app.identity.TalbevoBaseActivity
import app.identity.TurIdData
import app.identity.NfcActivityBinding
import app.identity.TurIdPostDataFailure
import app.identity.startDoneSequence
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
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class NFCActivity : TalbevoBaseActivity() {

    /**
     * Supplies the session id stored under "key_session_id" for every Trace built here.
     */
    lateinit var sharedPreferences: PreferencesStore

    /**
     * Holds the app container's traceRecorder; here it only logs stack traces of read failures
     * whose root cause is not an I/O error or a lost tag.
     */
    private lateinit var errorLogger: ResultListener
    /**
     * Its repository uploads the data groups in postData.
     */
    private lateinit var nfcReaderId: TurIdReaderUseCase
    lateinit var binding: NfcActivityBinding
    /**
     * The result is ignored because onResume runs again on return and re-checks whether NFC is
     * enabled.
     */
    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    lateinit var progressBars: Array<ImageView>
    /**
     * Exists only when the reading configuration forces reading and has a positive timeout;
     * showTimeoutDialog sets it back to null.
     */
    private var timeoutTimer: TimeoutTimer? = null
    private lateinit var document: Document
    /**
     * A single slot shared by the quit, NFC-disabled, data-mismatch and timeout dialogs; the
     * button handlers clear it so later checks see no open dialog.
     */
    private var dialog: Dialog? = null

    /**
     * The last progress value reported by the chip reader, written from the reading coroutine's
     * callback.
     */
    var progressValue = 0
    /**
     * documentNumber, dateOfBirth and dateOfExpiry are filled by loadDocumentExtras and passed to
     * readPassport as the access keys; a missing key gives an empty string.
     */
    private var documentNumber: String = ""
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""

    private fun updateProgressBar(progress: Int) {
        // maps the reader's progress onto one of the bars, capped at the last one
        var progressBarIndex = Math.rint(progress / 1.3).toInt()
        // Example: progress 5 gives 5/1.3 = 3.85, rounded to 4, which lights the fourth bar;
        // progress 9 gives 6.92, rounded to 7 and capped to 5, which lights the last bar.
        if (progressBarIndex > progressBars.size) {
            progressBarIndex = progressBars.size
        }
        // The rounded value counts from 1, hence the -1. Only this bar turns green; the other bars
        // keep the state they had after onNewIntent reset them to gray.
        progressBars[progressBarIndex - 1].setImageResource(R.drawable.uq_core_progress_green)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These dependencies must be set before the view trace below reads sharedPreferences.
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        nfcReaderId =
            TurIdReaderUseCase(IdReadApi(TalbevoSDK.appContainer.networkRequestManager))

        // The launcher is registered in onCreate, because the Activity Result API requires
        // registration before the activity is started.
        nfcSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // nothing to do
        }

        // Records that the read page was shown. It is both submitted to the executor and recorded
        // with the token.
        val traceStart = Trace(
            sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
            TraceCategory.ENROLLMENT,
            TraceEvent.VIEW,
            TraceStatus.SUCCESS,
            TracePage.READ,
            documentType = DocumentType.TUR_ID
        )
        TraceExecutor.getInstance().submit(traceStart)
        TalbevoSDK.appContainer.traceRecorder.record(token, traceStart)

        // The binding must exist before loadDocumentExtras, which writes to binding.helpLayout.
        binding = NfcActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        progressBars = arrayOf(
            binding.bar1,
            binding.bar2,
            binding.bar3,
            binding.bar4,
            binding.bar5
        )

        // The caller must always supply "key_document"; the non-null cast throws when it is
        // missing.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document

        // Must run after document is set, because it reads document.readingConfiguration.
        loadDocumentExtras()

        val timeout = document.readingConfiguration?.timeoutInSeconds
        val forceReading = document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true
        // Example: timeoutInSeconds 30 with either force flag set starts a 30-second timer; a null
        // or 0 timeout, or no force flag, starts no timer.
        if (timeout != null && timeout > 0 && forceReading) {
            timeoutTimer = TimeoutTimer(
                durationSeconds = timeout.toLong(),
                onTimeout = TurIdReadingTimeoutAction(this)
            )
            timeoutTimer?.start()
        }
    }

    /**
     * Reads the access keys from the "data" HashMap extra and sets up the help page and the
     * toolbar buttons. The !! throws if that extra is missing or is not a HashMap.
     */
    fun loadDocumentExtras() {
        val extras = intent.extras
        val extrasMap: HashMap<String, String> =
            extras?.getSerializable("data").let { it as? HashMap<String, String> }!!

        documentNumber = extrasMap["documentNumber"] ?: ""
        dateOfBirth = extrasMap["dateOfBirth"] ?: ""
        dateOfExpiry = extrasMap["dateOfExpiry"] ?: ""

        //Help layout
        binding.helpLayout.title.run {
            text = getString(R.string.uq_read_tur_id_help_page_title)
            isAllCaps = false
        }

        binding.helpLayout.description.run {
            val helpPageDescription =
                getString(R.string.uq_read_tur_id_help_page_description).replace("/n", "<br>")
            text = HtmlCompat.fromHtml(helpPageDescription, HtmlCompat.FROM_HTML_MODE_COMPACT)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_id_nfc)


        val btnRight = findViewById<TextView>(R.id.btnRight)
        btnRight.run {
            text =
                getString(R.string.uq_read_tur_id_skip_nfc)
            // RESULT_FIRST_USER is the result this activity returns for skipping, for a device
            // without NFC and after a data mismatch.
            setOnClickListener {
                setResult(RESULT_FIRST_USER)
                finish()
            }
        }

        findViewById<ImageButton>(R.id.btnBack).run {
            setOnClickListener {
                onBackPressed()
            }
        }

        // Skipping is hidden while reading is forced; showTimeoutDialog later makes
        // binding.toolbar.btnRight visible again.
        if (document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true) {
            btnRight.visibility = View.GONE
        }
    }

    /**
     * Handles back in three ways: an open help fragment is removed; with no dialog showing, a quit
     * confirmation is shown; with a dialog already showing, the default back handling runs.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag("help_fragment")
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .remove(fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()
        } else {
            // The != true check also covers a null dialog, so a fresh confirmation is built
            // whenever the slot is empty or its dialog is hidden.
            if (dialog?.isShowing != true) {
                dialog = AlertDialog.Builder(this).setMessage(R.string.uq_error_quit_message)
                    .setCancelable(false).setPositiveButton(R.string.uq_yes) { _, _ ->
                        dialog = null
                        // Confirming quit ends the activity with RESULT_CANCELED.
                        setResult(RESULT_CANCELED)
                        finish()
                    }.setNegativeButton(R.string.uq_no) { dialogInterface, _ ->
                        dialog = null
                        dialogInterface.dismiss()
                    }.show()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Cancelling the timer keeps its timeout action from running after the activity is gone, and
     * dismissing the dialog avoids leaking its window.
     */
    override fun onDestroy() {
        super.onDestroy()
        timeoutTimer?.cancelTimer()
        dialog?.run {
            if (isShowing) dismiss()
        }
    }

    /**
     * Tag intents arrive here from the foreground dispatch set up in onResume; the SINGLE_TOP
     * pending intent delivers them to this instance.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED) {
            // This assumes that every TECH_DISCOVERED intent carries a tag extra.
            val tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)
            // Tags without IsoDep are ignored, so no read is started and the timer keeps running.
            if (tag!!.techList.contains("android.nfc.tech.IsoDep")) {

                // Resets all bars, so a new attempt starts from empty progress.
                progressBars.forEach {
                    it.setImageResource(R.drawable.uq_core_progress_gray)
                }
                // The timeout is paused while the chip is being read. It resumes only after a failed
                // attempt, in hideErrorFeedback or after a failed upload.
                timeoutTimer?.pause()

                // Only the progress view stays visible; hideErrorFeedback later tests these
                // visibilities to decide whether to resume the timer.
                binding.successView.visibility = View.GONE
                binding.errorView.visibility = View.GONE
                binding.progressView.visibility = View.VISIBLE

                // lifecycleScope cancels this read when the activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {
                    NfcReadingCoroutine(tag).run()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch must be disabled before the activity leaves the foreground.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        // A device without an NFC adapter cannot read the chip, so the activity ends at once with
        // RESULT_FIRST_USER.
        if (nfcAdapter == null) {
            setResult(RESULT_FIRST_USER)
            finish()
        } else {
            if (NfcAdapter.getDefaultAdapter(applicationContext)?.isEnabled != true) {
                val readingConfiguration = document.readingConfiguration
                // Skipping is offered only when neither force flag is set; otherwise the negative
                // button quits.
                val isSkippable = !(readingConfiguration?.forceReading == true || readingConfiguration?.forceReadingIfSupported == true)
                // Any dialog already in the slot is dismissed before it is replaced, so only one
                // dialog stays open.
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_read_tur_id_error_nfc_disabled)
                    .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // After the settings screen returns, onResume runs again and re-checks the
                        // adapter.
                        nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
                    }
                    .setNegativeButton(if (isSkippable) R.string.uq_read_tur_id_skip else R.string.uq_quit) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // Skipping returns RESULT_FIRST_USER, and quitting returns
                        // RESULT_CANCELED.
                        if (isSkippable) {
                            setResult(RESULT_FIRST_USER)
                        } else {
                            setResult(RESULT_CANCELED)
                        }
                        finish()
                    }
                    .setCancelable(false).create()
                dialog?.show()
            } else {
                val nfcAdapter = NfcAdapter.getDefaultAdapter(this) ?: return

                val intent = Intent(applicationContext, NFCActivity::class.java)
                // SINGLE_TOP makes tag intents reuse this instance through onNewIntent.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                // From Android 12 a mutability flag is required; FLAG_MUTABLE lets the system add
                // the tag extras to this intent.
                val pendingIntent = PendingIntent.getActivity(
                    this, 0, intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                )
                // With null intent filters and this tech list, only tags that offer IsoDep are
                // dispatched here.
                nfcAdapter.enableForegroundDispatch(
                    this,
                    pendingIntent,
                    null,
                    arrayOf(
                        arrayOf("android.nfc.tech.IsoDep")
                    )
                )
            }
        }
    }

    private inner class NfcReadingCoroutine(val tag: Tag) {

        /**
         * Sends a start trace, reads the chip, then uploads the data. On failure it hides the
         * progress view and sorts the error into chip-validation failure, BAC authentication
         * failure or another error, each with its own trace and feedback.
         */
        @WorkerThread
        suspend fun run() {

            val activity = this@NFCActivity
            try {

                val nfcScanStart = Trace(
                    sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                    TraceCategory.ENROLLMENT,
                    TraceEvent.START,
                    TraceStatus.SUCCESS,
                    TracePage.READ,
                    documentType = DocumentType.TUR_ID
                )
                TraceExecutor.getInstance().submit(nfcScanStart)
                TalbevoSDK.appContainer.traceRecorder.record(token, nfcScanStart)

                // The progress callback runs on this worker thread, so updateProgress moves the
                // bar update onto the UI thread.
                val data = TurIdReader().readPassport(
                    tag,
                    arrayOf(documentNumber, dateOfBirth, dateOfExpiry)
                ) { progress ->
                    progressValue = progress
                    updateProgress(progressValue)
                }

                // postData catches its own exceptions, so upload failures never reach the catch
                // below.
                postData(data)

            } catch (e: Exception) {
                // The progress view is hidden on every failure path, including the early return
                // below.
                runOnUiThread { hideReadingIndicator(activity) }

                // a failed chip validation ends the activity with an error
                if (e is ChipValidationFailedException) {
                    val traceChipValidationFailed = Trace(
                        sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                        TraceCategory.ENROLLMENT,
                        TraceEvent.COMPLETE,
                        TraceStatus.FAILURE,
                        TracePage.READ,
                        statusCode = TraceStatusCode.READ_CHIP_VALIDATION_FAILED,
                        documentType = DocumentType.TUR_ID
                    )
                    TraceExecutor.getInstance().submit(traceChipValidationFailed)
                    TalbevoSDK.appContainer.traceRecorder.record(token, traceChipValidationFailed)
                    // Returns at once; the timer stays paused because no error feedback is shown.
                    finishWithError(ErrorStatus.CHIP_VALIDATION_FAILED, null)
                    return
                }

                // An I/O error or a lost tag at the root is traced as a disconnection,
                // any other error is logged
                var cause: Throwable = e
                // Walks to the root cause and stops when a cause refers to itself. Example: an
                // IOException wrapped in another exception ends on the IOException and is traced
                // as a disconnection.
                while (cause.cause != null && cause.cause != cause) {
                    cause = cause.cause!!
                }
                if (cause !is IOException && cause !is TagLostException) {
                    errorLogger.onResult(token, Log.getStackTraceString(e), "ID reader: error while fetching nfc data")
                } else {
                    val traceDisconnected = Trace(
                        sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                        TraceCategory.ENROLLMENT,
                        TraceEvent.COMPLETE,
                        TraceStatus.FAILURE,
                        TracePage.READ,
                        TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                        null,
                        DocumentType.TUR_ID
                    )
                    TraceExecutor.getInstance().submit(traceDisconnected)
                    TalbevoSDK.appContainer.traceRecorder.record(token, traceDisconnected)
                }
                // A BAC authentication failure means the keys from the extras did not open the
                // chip, so the mismatch dialog ends the flow. Any other error shows the error view
                // briefly, and the user may tap the card again.
                if (e is BACAuthenticationException) {
                    runOnUiThread {
                        showDataMismatchDialog(activity)
                    }
                } else {
                    runOnUiThread {
                        showErrorFeedback(activity)
                    }
                }
            }
        }

        @MainThread
        private fun hideReadingIndicator(activity: NFCActivity) {
            activity.binding.progressView.visibility = View.GONE
        }

        @MainThread
        private fun showErrorFeedback(activity: NFCActivity) {
            // The error view stays visible for 2500 ms and is then hidden by hideErrorFeedback.
            binding.errorView.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                hideErrorFeedback(activity)
            }, 2500)
        }

        @MainThread
        private fun hideErrorFeedback(activity: NFCActivity) {
            binding.errorView.visibility = View.GONE
            // The timer resumes only if no new read is in progress and no success is shown. A card
            // tapped again within the 2.5 s keeps it paused.
            if (binding.progressView.visibility == View.GONE && binding.successView.visibility == View.GONE) {
                activity.timeoutTimer?.resume()
            }
        }

        @MainThread
        private fun showDataMismatchDialog(activity: NFCActivity) {
            // Builds a custom alert whose button closes it and finishes with RESULT_FIRST_USER and
            // an empty Intent.
            val layout = activity.layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
            layout.findViewById<TextView>(R.id.title).text =
                activity.getString(R.string.uq_read_tur_id_error_data_mismatch_title)
            layout.findViewById<TextView>(R.id.description).text =
                activity.getString(R.string.uq_read_tur_id_error_data_mismatch)
            layout.findViewById<Button>(R.id.btnContinue).run {
                setOnClickListener {
                    dialog?.dismiss()
                    dialog = null
                    activity.setResult(RESULT_FIRST_USER, Intent())
                    activity.finish()
                }
                text = activity.getString(R.string.uq_ok)
            }
            // The dialog is stored in the shared slot, so onDestroy dismisses it; it cannot be
            // cancelled with back.
            dialog = Dialog(activity, R.style.uq_dialog_theme).apply {
                setContentView(layout)
                setCancelable(false)
                window?.run {
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }
            dialog?.show()
        }
    }

    /**
     * Wraps DG1, DG2, DG11, DG12, DG15 and the SOD as multipart files and submits them with the
     * session token. Success starts the done sequence on the main thread; failure is handed to
     * TurIdPostDataFailure.
     */
    private suspend fun postData(data: TurIdData) {
        try {

            val activity = this@NFCActivity

            val token = activity.token
            val dg1 = MultipartFile(
                fieldName = "dg1",
                fileName = "dg1",
                contentType = "*/*",
                file = data.dG1File
            )
            val dg2 = MultipartFile(
                fieldName = "dg2",
                fileName = "dg2",
                contentType = "*/*",
                file = data.dG2File
            )
            val dg11 = MultipartFile(
                fieldName = "dg11",
                fileName = "dg11",
                contentType = "*/*",
                file = data.dG11File
            )
            val dg12 = MultipartFile(
                fieldName = "dg12",
                fileName = "dg12",
                contentType = "*/*",
                file = data.dG12File
            )
            val dg15 = MultipartFile(
                fieldName = "dg15",
                fileName = "dg15",
                contentType = "*/*",
                file = data.dG15File
            )
            val sodFile = MultipartFile(
                fieldName = "sod",
                fileName = "sod",
                contentType = "*/*",
                file = data.sodFile
            )

            // Runs on the IO dispatcher that started the reading coroutine.
            nfcReaderId.repository.submit(
                token,
                dg1,
                dg2,
                dg11,
                dg12,
                dg15,
                sodFile
            )
            // UI work is switched to the main dispatcher, because this function runs on the IO
            // dispatcher.
            withContext(Dispatchers.Main) { startDoneSequence() }
        } catch (e: Exception) {
            // An upload failure is handled by TurIdPostDataFailure; the paused timer then runs on.
            withContext(Dispatchers.Main) {
                TurIdPostDataFailure(this@NFCActivity, e)()
                timeoutTimer?.resume()
            }
        }
    }

    /**
     * Clearing timeoutTimer means onDestroy, pause and resume no longer act on it, so a later tap
     * reads without a timeout. Showing the skip button again gives the user a way out.
     */
    fun showTimeoutDialog() {
        timeoutTimer = null
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this).setMessage(R.string.uq_read_tur_id_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_tur_id_force_reading_timeout_try_again) { dialogInterface, _ ->
                dialog = null
                dialogInterface.dismiss()
            }.setNegativeButton(R.string.uq_read_tur_id_force_reading_timeout_skip){ _, _ ->
                dialog = null
                // Runs the toolbar right button's click action, as if the user had tapped it.
                binding.toolbar.btnRight.callOnClick()
            }.show()
    }

    /**
     * Can be called from any thread; the bar update is posted to the UI thread.
     */
    fun updateProgress(progress: Int) {
        runOnUiThread { updateProgressBar(progress) }
    }
}
