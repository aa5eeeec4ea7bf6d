/*
 * Reads a Ghana ID card chip over NFC inside one activity and uploads the data groups it returns.
 * onCreate loads the Document and the three key values (document number, date of birth, date of
 * expiry) from the launching intent, and may start a timeout timer. onResume turns on foreground
 * dispatch for IsoDep tags, or asks the user to enable NFC, and onPause turns dispatch off again.
 * Each tag then arrives in onNewIntent, which reads the chip on a background coroutine and updates
 * five progress bars. On success postData uploads the files; on failure the code records a trace
 * and shows feedback. Several alerts share the single dialog field, and the timeout timer is
 * paused and resumed around each read attempt.
 */
package io.talbevo.sdk.reader.gha.id.view

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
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
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import app.identity.R
import app.identity.TalbevoBaseActivity
import app.identity.ErrorStatus
import app.identity.GhaIdReadClient
import app.identity.IdFileBundle
import app.identity.MultipartFile
import app.identity.NfcActivityBinding
import app.identity.GhaIdPostDataFailure
import app.identity.GhaIdReadingTimeoutAction
import app.identity.GhaIdReaderUseCase
import app.identity.startDoneSequence
import app.identity.PreferencesStore
import app.identity.ResultListener
import app.identity.TimeoutTimer
import app.identity.TraceExecutor
import app.identity.readPassport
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
import java.io.IOException
import java.util.HashMap
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NFCActivity : TalbevoBaseActivity() {

    /**
     * Only read for "key_session_id", which tags every Trace this activity records.
     */
    lateinit var sharedPreferences: PreferencesStore

    /**
     * postData uploads through the readerRepository of this use case.
     */
    private lateinit var nfcReaderId: GhaIdReaderUseCase
    /**
     * This is the same object as appContainer.traceRecorder. It receives stack traces for read
     * failures that are neither chip validation nor disconnection errors.
     */
    private lateinit var errorLogger: ResultListener

    /**
     * Stays null when no timeout is configured, and showTimeoutDialog sets it back to null. Every
     * use goes through ?. so null simply means no timing.
     */
    private var timeoutTimer: TimeoutTimer? = null

    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    /**
     * Its readingConfiguration decides whether the timer starts, whether the skip button shows,
     * and which negative button the NFC-off dialog offers.
     */
    private lateinit var document: Document
    /**
     * Holds five images, indexes 0 to 4, which updateProgressBars colours one at a time.
     */
    lateinit var progressBars : Array<ImageView>
    lateinit var binding: NfcActivityBinding
    /**
     * One slot is shared by the NFC-disabled alert, the quit confirmation, the data mismatch
     * dialog and the timeout alert. onBackPressed and onDestroy inspect whichever one it holds.
     */
    private var dialog: Dialog? = null

    internal var progress = INITIAL_VALUE

    /**
     * These three are filled by initHelpPage and passed to readPassport in this order. A missing
     * map entry leaves an empty string.
     */
    private var documentNumber = ""
    private var dateOfBirth = ""
    private var dateOfExpiry = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder

        val nfcReaderRepository = GhaIdReadClient(TalbevoSDK.appContainer.networkRequestManager)
        nfcReaderId = GhaIdReaderUseCase(nfcReaderRepository)

        // registerForActivityResult has to run before the activity is started, so the launcher is
        // created here. Its result is ignored because onResume runs again when the user returns
        // from settings and re-checks NFC.
        nfcSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
        )
        { result ->
            // nothing to do when returning from the NFC settings
        }

        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
        val trace = Trace(
            sessionId = sessionId,
            category = TraceCategory.ENROLLMENT,
            event = TraceEvent.VIEW,
            status = TraceStatus.SUCCESS,
            page = TracePage.READ,
            documentType = DocumentType.GHA_ID,
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)

        // binding must exist before initHelpPage, which writes into binding.helpLayout.
        binding = NfcActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        progressBars = arrayOf(binding.bar1, binding.bar2, binding.bar3, binding.bar4, binding.bar5)

        // If the extra is absent, casting null to the non-null Document type throws a
        // NullPointerException and onCreate fails.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document

        // This call has to come after document is set, because initHelpPage reads
        // document.readingConfiguration.
        initHelpPage()

        // Example: timeoutInSeconds = 30 with forceReading = true starts a 30-second timer. A
        // timeout of 0, a null timeout, or both force flags being false leaves timeoutTimer null.
        val timeoutInSeconds: Int? = document.readingConfiguration?.timeoutInSeconds
        val shouldStartTimer = document.readingConfiguration?.forceReading == true ||
                document.readingConfiguration?.forceReadingIfSupported == true
        if (timeoutInSeconds != null && timeoutInSeconds > 0 && shouldStartTimer) {
            timeoutTimer = TimeoutTimer(
                timeoutInSeconds.toLong(),
                GhaIdReadingTimeoutAction(this),
            )
            timeoutTimer?.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The open dialog is dismissed so that no window stays attached to an activity that is
        // being destroyed.
        timeoutTimer?.pause()
        dialog?.also {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only ACTION_TECH_DISCOVERED is handled; any other action is ignored. Tags arrive here
        // because onResume's pending intent targets this activity with FLAG_ACTIVITY_SINGLE_TOP.
        when (intent.action) {
            NfcAdapter.ACTION_TECH_DISCOVERED -> {
                // Both !! operators throw if the intent carries no extras or no tag.
                val tag: Tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)!!
                if (tag.techList.contains(IsoDep::class.java.name)) {
                    // Every bar is reset to gray so that a repeated tap starts the display from
                    // empty.
                    for (image in progressBars) {
                        image.setImageResource(R.drawable.uq_core_progress_gray)
                    }
                    // The timeout stops once a read starts. It is resumed after a failed upload, or
                    // by hideErrorFeedback when neither the progress view nor the success view is
                    // showing.
                    timeoutTimer?.pause()
                    binding.successView.visibility = View.GONE
                    binding.errorView.visibility = View.GONE
                    binding.progressView.visibility = View.VISIBLE
                    // Dispatchers.Default keeps the blocking chip I/O off the main thread. Every
                    // UI change inside goes through runOnUiThread or
                    // withContext(Dispatchers.Main).
                    lifecycleScope.launch(Dispatchers.Default) {
                        try {
                            val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                            val trace = Trace(
                                sessionId = sessionId,
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.START,
                                status = TraceStatus.SUCCESS,
                                page = TracePage.READ,
                                documentType = DocumentType.GHA_ID,
                            )
                            TraceExecutor.getInstance().submit(trace)
                            TalbevoSDK.appContainer.traceRecorder.record(token, trace)

                            // The progress callback runs on the reading thread. It stores the
                            // value and lets showProgress hop to the UI thread.
                            val idFiles = readPassport(
                                tag,
                                arrayOf(documentNumber, dateOfBirth, dateOfExpiry),
                            ) { progress ->
                                this@NFCActivity.progress = progress
                                showProgress(progress)
                            }
                            // postData catches its own failures, so this catch only sees
                            // errors from reading the chip or sending traces.
                            postData(this@NFCActivity, idFiles)
                        } catch (ex: Exception) {
                            // stop progress bar animation
                            runOnUiThread { hideProgressCard(this@NFCActivity) }

                            // A chip validation failure records a FAILURE trace and ends through
                            // finishWithError. No on-screen error feedback is shown in this
                            // branch.
                            if (ex is ChipValidationFailedException) {
                                val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                                val traceCV = Trace(
                                    sessionId = sessionId,
                                    category = TraceCategory.ENROLLMENT,
                                    event = TraceEvent.COMPLETE,
                                    status = TraceStatus.FAILURE,
                                    page = TracePage.READ,
                                    statusCode = TraceStatusCode.READ_CHIP_VALIDATION_FAILED,
                                    documentType = DocumentType.GHA_ID,
                                )
                                TraceExecutor.getInstance().submit(traceCV)
                                TalbevoSDK.appContainer.traceRecorder.record(token, traceCV)
                                finishWithError(ErrorStatus.CHIP_VALIDATION_FAILED, null)
                            } else {
                                // Follows the cause chain down to its deepest throwable, and stops
                                // when a throwable names itself as its own cause. Example: a
                                // RuntimeException caused by an IOException yields the
                                // IOException, so the failure is classified as a disconnection.
                                fun getMostInnerError(error: Throwable): Throwable {
                                    var ex = error
                                    while (ex.cause != null && ex.cause != ex) {
                                        ex = ex.cause!!
                                    }
                                    return ex
                                }

                                // Disconnection errors are only traced with
                                // READ_DOCUMENT_DISCONNECTED. Every other failure sends its full
                                // stack trace to errorLogger.
                                when (getMostInnerError(ex)) {
                                    is IOException, is TagLostException -> {
                                        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                                        val traceComplete = Trace(
                                            sessionId,
                                            TraceCategory.ENROLLMENT,
                                            TraceEvent.COMPLETE,
                                            TraceStatus.FAILURE,
                                            TracePage.READ,
                                            TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                                            null,
                                            DocumentType.GHA_ID,
                                        )
                                        TraceExecutor.getInstance().submit(traceComplete)
                                        TalbevoSDK.appContainer.traceRecorder.record(token, traceComplete)
                                    }

                                    else -> {
                                        errorLogger.onResult(
                                            token,
                                            Log.getStackTraceString(ex),
                                            "ID reader: error while fetching nfc data",
                                        )
                                    }
                                }
                                // This check looks at the outer exception, not the innermost one.
                                // A BAC failure means the supplied key values did not open the
                                // chip, so the mismatch dialog is shown instead of the short error
                                // banner.
                                if (ex is BACAuthenticationException) {
                                    runOnUiThread { showDataMismatchDialog(this@NFCActivity) }
                                } else {
                                    runOnUiThread { showErrorFeedback(this@NFCActivity) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun hideProgressCard(activity: NFCActivity) {
        activity.binding.progressView.visibility = View.GONE
    }

    private suspend fun postData(activity: NFCActivity, files: IdFileBundle) {
        try {
            val token = activity.token
            val multipartDG1 = MultipartFile("dg1", "dg1", files.dG1File, "*/*")
            val multipartDG2 = MultipartFile("dg2", "dg2", files.dG2File, "*/*")
            val multipartDG11 = MultipartFile("dg11", "dg11", files.dG11File, "*/*")
            val multipartDG12 = MultipartFile("dg12", "dg12", files.dG12File, "*/*")
            val multipartDG14 = MultipartFile("dg14", "dg14", files.dG14File, "*/*")
            val multipartSOD = MultipartFile("sod", "sod", files.sodFile, "*/*")
            activity.nfcReaderId.readerRepository.sendRequest(
                token,
                multipartDG1,
                multipartDG2,
                multipartDG11,
                multipartDG12,
                multipartDG14,
                multipartSOD,
            )
            // startDoneSequence touches views, so it runs on Dispatchers.Main.
            withContext(Dispatchers.Main) {
                activity.startDoneSequence()
            }
        } catch (ex: Exception) {
            // Upload failures are handed to GhaIdPostDataFailure on the main thread.
            withContext(Dispatchers.Main) {
                // After the failure handler runs, the timer resumes so the next attempt is timed
                // again.
                GhaIdPostDataFailure(activity, ex).run()
                activity.timeoutTimer?.resume()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Android expects foreground dispatch to be disabled in onPause for every
        // enableForegroundDispatch made in onResume.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()

        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)

        //Check if NFC is supported
        if (nfcAdapter == null) {
            // A null adapter means the device has no NFC. The activity then ends with
            // RESULT_FIRST_USER, the same code the skip button returns.
            setResult(RESULT_FIRST_USER)
            finish()
        } else {
            val nfcAdapter2 = NfcAdapter.getDefaultAdapter(applicationContext)
            val nfcEnabled = (nfcAdapter2 != null && nfcAdapter2.isEnabled)

            if (!nfcEnabled) {
                // isSkippable is true only when neither force flag is set. It picks the negative
                // button's label and result: skip gives RESULT_FIRST_USER, quit gives
                // RESULT_CANCELED.
                val isSkippable =
                        !(document.readingConfiguration?.forceReading == true) &&
                        !(document.readingConfiguration?.forceReadingIfSupported == true)
                // This dialog is rebuilt on every resume while NFC stays off, in place of the last.
                dialog?.dismiss()
                // The positive button opens the system NFC settings through the launcher. When the
                // user comes back, onResume repeats this check.
                dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_read_gha_id_error_nfc_disabled)
                    .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        val settingsIntent = Intent(Settings.ACTION_NFC_SETTINGS)
                        nfcSettingsLauncher.launch(settingsIntent)
                    }
                    .setNegativeButton(
                        if (isSkippable ) R.string.uq_read_gha_id_skip
                        else R.string.uq_quit,
                    ) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        if (isSkippable) {
                            setResult(RESULT_FIRST_USER)
                        } else {
                            setResult(RESULT_CANCELED)
                        }
                        finish()
                    }
                    .setCancelable(false)
                    .create()
                dialog?.show()
            } else {
                //Enabling foreground dispatch for getting intent from NFC event:
                val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
                if (nfcAdapter != null) {
                    // SINGLE_TOP makes the system deliver the tag to onNewIntent of the running
                    // instance instead of starting a new one.
                    val intent = Intent(applicationContext, this.javaClass)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                    // On Android 12 and later the intent must be FLAG_MUTABLE so the system can
                    // add the tag extras to it.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        else PendingIntent.FLAG_UPDATE_CURRENT,
                    )

                    val nfcFilters: Array<IntentFilter>? = null
                    val nfcTechList = arrayOf(arrayOf(IsoDep::class.java.name))

                    nfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcFilters, nfcTechList)
                }
            }

        }
    }

    /**
     * Back presses are handled in this order: first the help fragment closes if it is present,
     * then a showing dialog gets the default behaviour, otherwise a quit confirmation opens.
     */
    override fun onBackPressed() {
        val tag = "help_fragment"

        val fm = supportFragmentManager
        val helppage = fm.findFragmentByTag(tag)
        if (helppage != null) {
            fm.beginTransaction().remove(helppage).apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                commit()
            }
        } else {
            if (dialog != null && dialog!!.isShowing) {
                super.onBackPressed()
            } else {
                // Yes finishes with RESULT_CANCELED. No only clears the dialog slot and dismisses
                // the confirmation.
                dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_error_quit_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.uq_yes) { _, _ ->
                        dialog = null
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                    .setNegativeButton(R.string.uq_no) { dialogInterface, _ ->
                        dialog = null
                        dialogInterface.dismiss()
                    }
                    .show()
            }
        }
    }

    private fun initHelpPage() {
        // The "data" extra must be a HashMap, because data!! throws otherwise. Keys missing from
        // the map fall back to an empty string.
        val extra = intent.extras?.getSerializable("data")
        val data = if (extra is HashMap<*, *>) extra else null
        documentNumber = data!!.get("documentNumber") as String? ?: ""
        dateOfBirth = data.get("dateOfBirth") as String? ?: ""
        dateOfExpiry = data.get("dateOfExpiry") as String? ?: ""

        val helpContainer = binding.helpLayout
        helpContainer.title.text = getString(R.string.uq_read_gha_id_help_page_title)
        helpContainer.title.isAllCaps = false
        // The string resource marks line breaks with "/n", which are turned into <br> before HTML
        // parsing.
        helpContainer.description.text = HtmlCompat.fromHtml(
            getString(R.string.uq_read_gha_id_help_page_description).replace("/n", "<br>"),
            HtmlCompat.FROM_HTML_MODE_COMPACT,
        )
        helpContainer.description.gravity = Gravity.CENTER_HORIZONTAL
        helpContainer.image.setImageResource(R.raw.uq_animation_read_id_nfc)
        // The skip button is hidden when reading is forced. showTimeoutDialog makes the toolbar's
        // right button visible again later.
        val btnSkip = findViewById<TextView>(R.id.btnRight)
        btnSkip.text = getString(R.string.uq_read_gha_id_skip_nfc)
        btnSkip.setOnClickListener { onSkipClicked(it) }
        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener { onBackButtonClicked(it) }

        if (document.readingConfiguration?.forceReading == true ||
            document.readingConfiguration?.forceReadingIfSupported == true
        ) {
            btnSkip.visibility = View.GONE
        }
    }

    /**
     * RESULT_FIRST_USER is the code this activity uses for a skipped read.
     */
    private fun onSkipClicked(view: View) {
        setResult(RESULT_FIRST_USER)
        finish()
    }

    private fun onBackButtonClicked(view: View) {
        onBackPressed()
    }

    /**
     * Public so that the read callback can call it from the background thread.
     */
    fun showProgress(progress: Int) {
        runOnUiThread { updateProgressBars(progress) }
    }

    private fun updateProgressBars(value: Int) {
        // The reported value is divided by 1.3, rounded, and capped at five, and then the bar at
        // position-1 turns green. Example: 4 becomes 3.08, which rounds to 3 and colours bars[2].
        // A value of 13 becomes 10, is capped to 5 and colours bars[4]. A value of 1 becomes 0.77,
        // which rounds to 1 and colours bars[0].
        val progress = round(value / 1.3).toInt()
        val tempProgress = if (progress > progressBars.size) progressBars.size else progress

        progressBars[tempProgress - 1].setImageResource(R.drawable.uq_core_progress_green)
    }

    private fun showErrorFeedback(activity: NFCActivity) {
        activity.binding.errorView.visibility = View.VISIBLE
        // The error banner stays visible for 2500 ms and then hideErrorFeedback removes it.
        Handler(Looper.getMainLooper()).postDelayed({ hideErrorFeedback(activity) }, 2500)
    }

    private fun hideErrorFeedback(activity: NFCActivity) {
        activity.binding.errorView.visibility = View.GONE
        // The timer resumes only when no new read is in progress and no success is shown. Because
        // hideProgressCard was posted before this banner, a plain failure leaves progressView GONE
        // and the timer restarts.
        if (activity.binding.progressView.visibility == View.GONE &&
            activity.binding.successView.visibility == View.GONE
        ) {
            activity.timeoutTimer?.resume()
        }

    }

    /**
     * Shows a non-cancelable custom dialog whose only button finishes the activity with
     * RESULT_FIRST_USER and an empty Intent.
     */
    private fun showDataMismatchDialog(activity: NFCActivity) {
        val view = activity.layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        view.findViewById<TextView>(R.id.title).text =
            activity.getString(R.string.uq_read_gha_id_error_data_mismatch_title)
        view.findViewById<TextView>(R.id.description).text =
            activity.getString(R.string.uq_read_gha_id_error_data_mismatch)
        with(view.findViewById<Button>(R.id.btnContinue)) {
            setOnClickListener {
                activity.dialog?.dismiss()
                activity.dialog = null
                activity.setResult(RESULT_FIRST_USER, Intent())
                activity.finish()
            }
            text = activity.getString(R.string.uq_ok)
        }
        // The transparent window background lets the custom layout draw its own shape.
        val dialog = Dialog(activity, R.style.uq_dialog_theme).apply {
            setContentView(view)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialog = dialog
        dialog.show()
    }

    /**
     * Drops the timer so that later pause and resume calls do nothing. It then reveals the
     * toolbar's right button and offers two choices. Try again only closes the alert, leaving
     * foreground dispatch ready for another tap. Skip performs a click on that right button.
     */
    fun showTimeoutDialog() {
        timeoutTimer = null
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_gha_id_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_gha_id_force_reading_timeout_try_again) { dialog, _ ->
                this.dialog = null
                dialog.dismiss()
            }
            .setNegativeButton(R.string.uq_read_gha_id_force_reading_timeout_skip) { _, _ ->
                this@NFCActivity.dialog = null
                binding.toolbar.btnRight.callOnClick()
            }
            .show()
    }

    companion object {
        /**
         * Starting value of progress before readPassport reports anything.
         */
        internal const val INITIAL_VALUE = 0
    }
}
