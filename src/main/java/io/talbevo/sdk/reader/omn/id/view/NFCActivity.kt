/*
 * Runs the NFC step that reads an Oman ID chip over IsoDep and uploads the data groups it gets.
 * onResume checks the NFC adapter and turns on foreground dispatch, so a tapped card arrives in
 * onNewIntent. That method starts a background read, keyed by the document number and the two
 * dates that bindHelpPage takes from the launch intent, and then calls postData. Progress, the
 * error view, the dialogs and an optional timeout timer all share state on this activity. The
 * timer is paused while a read runs and resumed after a failure, and it is dropped once the
 * timeout dialog appears.
 */
package io.talbevo.sdk.reader.omn.id.view

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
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
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import app.identity.NfcActivityBinding
import app.identity.CameraHelpBinding
import app.identity.IdReadRemote
import app.identity.MultipartFile
import app.identity.OmnIdReadingTimeoutAction
import app.identity.OmnIdPostDataFailure
import app.identity.OmnIdReader
import app.identity.OmanIdData
import app.identity.OmnIdPostDataSuccess
import app.identity.PreferencesStore
import app.identity.R
import app.identity.OmnIdReaderUseCase
import app.identity.TimeoutTimer
import app.identity.ToolbarBinding
import app.identity.TraceExecutor
import app.identity.TraceRecorder
import app.identity.TalbevoBaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import pl.droidsonroids.gif.GifImageView

/**
 * Expects the launch intent to carry a Document under "key_document" and a "data" map holding the
 * chip access values, because onCreate and bindHelpPage read both without fallback.
 */
class NFCActivity : TalbevoBaseActivity() {
    /**
     * Holds the dialog on screen, or null. onBackPressed, onDestroy and the button handlers use it
     * to know whether a prompt is open.
     */
    var dialog:Dialog? = null
    lateinit var document: Document
    lateinit var binding: NfcActivityBinding
    /**
     * Filled in onCreate as bar1 to bar5, in that order, which is the order updateProgressBar
     * indexes.
     */
    lateinit var progressBars: Array<ImageView>
    lateinit var nfcReader: OmnIdReaderUseCase
    lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    lateinit var sharedPreferences: PreferencesStore
    lateinit var errorLogger: TraceRecorder
    /**
     * Stays null unless the document has a positive timeout and forced reading. Every use goes
     * through ?., so a null timer turns pause, resume and cancel into no-ops.
     */
    var timeoutTimer: TimeoutTimer? = null
    /**
     * Holds the last raw value reported by the chip reader's progress callback, before any
     * scaling.
     */
    internal var progress:Int = 0
    /**
     * This field and the two dates stay empty until bindHelpPage copies them from the intent's
     * "data" map. onNewIntent passes them to the reader in this order.
     */
    var documentNumber:String = ""
    var dateOfBirth:String = ""
    var dateOfExpiry:String = ""

    // uploads the data groups read from the chip
    suspend fun postData(activity: NFCActivity, omanIdData: OmanIdData) {
        // Runs on the IO coroutine started in onNewIntent. Every failure is caught here, including
        // one thrown by the success handler, so it never reaches that coroutine's catch.
        try {
            val token = activity.token
            nfcReader.apply {
                // Data groups 1, 2, 4 and 6 are read without a null fallback, while 10, 11 and 13
                // may be absent.
                val dg1 = MultipartFile("dg1", "dg1", omanIdData.dG1File.encoded, "*/*")
                val dg2 = MultipartFile("dg2", "dg2", omanIdData.dG2File.encoded, "*/*")
                val dg4 = MultipartFile("dg4", "dg4", omanIdData.dG4File.encoded, "*/*")
                val dg6 = MultipartFile("dg6", "dg6", omanIdData.dG6File.encoded, "*/*")
                // A missing optional group becomes an empty byte array, so the request always
                // carries all seven parts.
                val dg10 = MultipartFile("dg10", "dg10", omanIdData.dG10File?.encoded ?: ByteArray(0), "*/*")
                val dg11 = MultipartFile("dg11", "dg11", omanIdData.dG11File?.encoded ?: ByteArray(0), "*/*")
                val dg13 = MultipartFile("dg13", "dg13", omanIdData.dG13File?.encoded ?: ByteArray(0), "*/*")

                readerRepository.sendRequest(
                    token,
                    dg1,
                    dg2,
                    dg4,
                    dg6,
                    dg10,
                    dg11,
                    dg13
                )
                // The UI result handlers are switched to the main thread because this method is
                // called from an IO dispatcher.
                withContext(Dispatchers.Main) { OmnIdPostDataSuccess(activity).handle() }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                OmnIdPostDataFailure(activity, e).run()
                // Resuming the timer after an upload failure restarts the countdown that was
                // paused when the tag was found.
                activity.timeoutTimer?.resume()
            }
        }
    }

    /**
     * The reader calls this from its background thread, so the view update is posted to the UI
     * thread.
     */
    fun updateProgress(value: Int) {
        runOnUiThread{
            updateProgressBar(value)
        }
    }

    /**
     * onNewIntent resets every section to gray before each read, so this only ever turns the
     * section for the current value green.
     */
    private fun updateProgressBar(value: Int) {
        // progress is scaled down by 1.6 and capped to the number of progress sections
        val progress = Math.rint(value / 1.6).toInt().let { if (it > progressBars.size) progressBars.size else it } - 1
        // Worked example: value 8 gives 8 / 1.6 = 5.0, capped at 5, minus 1, so bar5 (index 4)
        // turns green. Math.rint rounds halves to even, so value 4 gives 2.5 → 2 → index 1, while
        // value 1 gives 0.625 → 1 → index 0.
        progressBars[progress].setImageResource(R.drawable.uq_core_progress_green)
    }

    private fun onNfcDialogSkipClick(isSkippable: Boolean, di: DialogInterface, i: Int) {
        di.dismiss()
        // The result code depends on the forced-reading setting: a skippable flow reports
        // RESULT_FIRST_USER, the same code used for skipping, while a forced one reports
        // RESULT_CANCELED.
        if (isSkippable) setResult(RESULT_FIRST_USER) else setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Retry only closes the prompt. Foreground dispatch is still on, so the user can tap the card
     * again, but the timer was dropped in showTimeoutDialog and does not restart.
     */
    private fun onTimeoutRetryClick(di: DialogInterface, i: Int) {
        dialog = null
        di.dismiss()
    }

    private fun onSkipClick(v: View) {
        setResult(RESULT_FIRST_USER)
        finish()
    }

    /**
     * Performs a click on the toolbar's right button so that its skip listener runs as though the
     * user had tapped it.
     */
    private fun onTimeoutSkipClick(di: DialogInterface, i: Int) {
        dialog = null
        binding.toolbar.btnRight.callOnClick()
    }

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    /**
     * Leaving after the quit confirmation reports RESULT_CANCELED, not the skip code.
     */
    private fun onQuitConfirmClick(di: DialogInterface, i: Int) {
        dialog = null
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onQuitCancelClick(di: DialogInterface, i: Int) {
        dialog = null
        di.dismiss()
    }

    private fun onNfcSettingsClick(di: DialogInterface, i: Int) {
        di.dismiss()
        // The result comes back through nfcSettingsLauncher to onSettingsResult.
        nfcSettingsLauncher.launch(Intent(android.provider.Settings.ACTION_NFC_SETTINGS))
    }

    /**
     * Returning from the NFC settings screen resumes this activity, and onResume checks the
     * adapter again, so there is nothing to do here.
     */
    private fun onSettingsResult(it: ActivityResult) {
        // nothing to do
    }

    fun showTimeoutDialog() {
        // Clearing the reference stops later pause and resume calls from affecting the timer.
        timeoutTimer = null
        // Shows the skip button even when bindHelpPage hid it for forced reading. This matters
        // because onCreate only creates a timer when forced reading is on.
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this).setMessage(R.string.uq_read_omn_id_force_reading_timeout)
            .setCancelable(false).setPositiveButton(R.string.uq_read_omn_id_force_reading_timeout_try_again) { di, i -> onTimeoutRetryClick(di, i) }
            .setNegativeButton(R.string.uq_read_omn_id_force_reading_timeout_skip) { di, i -> onTimeoutSkipClick(di, i) }.show()
    }

    fun bindHelpPage() {
        val params: Map<String, String?>? = intent.extras?.getSerializable("data") as? HashMap<String, String?>
        // The !! throws if the intent has no "data" map. A missing key becomes an empty string.
        documentNumber = params!!["documentNumber"] ?: ""
        dateOfBirth = params["dateOfBirth"] ?: ""
        dateOfExpiry = params["dateOfExpiry"] ?: ""

        binding.helpLayout.title.let {
            it.text = getString(R.string.uq_read_omn_id_help_page_title)
            it.isAllCaps = false
        }
        binding.helpLayout.description.let {
            // Each literal "/n" in the string resource is turned into <br>, so the text breaks
            // lines once rendered as HTML.
            it.text = HtmlCompat.fromHtml(getString(R.string.uq_read_omn_id_help_page_description).replace("/n","<br>"),HtmlCompat.FROM_HTML_MODE_COMPACT)
            it.gravity = Gravity.CENTER_HORIZONTAL
        }
        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_id_nfc)
        val skipText: TextView = findViewById(R.id.btnRight)
        skipText.let {
            it.text = getString(R.string.uq_read_omn_id_skip_nfc)
            it.setOnClickListener { onSkipClick(it) }
        }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener{onBackClick(it)}
        // Forced reading, strict or only if supported, removes the manual skip, leaving back/quit
        // or the timeout dialog as the only exits.
        if (document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true)
            skipText.visibility = View.GONE
    }

    override fun onBackPressed() {
        // If a tracked dialog is showing, the default back handling runs; otherwise a quit
        // confirmation opens, and its buttons clear the dialog field.
        if(dialog?.isShowing == true) super.onBackPressed()
        else dialog = AlertDialog.Builder(this).setMessage(R.string.uq_error_quit_message).setCancelable(false)
            .setPositiveButton(R.string.uq_yes) { di, i -> onQuitConfirmClick(di, i) }
            .setNegativeButton(R.string.uq_no) { di, i -> onQuitCancelClick(di, i) }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContainer = TalbevoSDK.appContainer
        sharedPreferences = appContainer.preferencesStore
        errorLogger = appContainer.traceRecorder
        val networkManager = appContainer.networkRequestManager
        nfcReader = OmnIdReaderUseCase(IdReadRemote(networkManager))

        // This launcher has to be registered during onCreate, before the activity is started, or
        // the Activity Result API rejects it.
        nfcSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onSettingsResult)

        // The cast throws if the extra is missing, so the activity cannot start without a
        // Document.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document

        /*********************************Analytics - start************************************/
        val trace = Trace(
            sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
            category = TraceCategory.ENROLLMENT,
            event = TraceEvent.VIEW,
            status = TraceStatus.SUCCESS,
            page = TracePage.READ,
            documentType = document.documentType
        )
        TraceExecutor.getInstance().submit(trace)
        // Each trace goes both to the shared executor and to the recorder along with the token.
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
        /*********************************Analytics - end**************************************/

        val root = layoutInflater.inflate(R.layout.uq_read_omn_id_activity_reader, null, false)
        // looks up a required child view, failing with its resource name when it is missing
        fun <T : View> requireChild(id: Int): T = ViewBindings.findChildViewById<T>(root, id)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        // requireChild fails fast with the resource name, so a layout missing any of these IDs
        // crashes here rather than later.
        val bar1 = requireChild<ImageView>(R.id.bar1)
        val bar2 = requireChild<ImageView>(R.id.bar2)
        val bar3 = requireChild<ImageView>(R.id.bar3)
        val bar4 = requireChild<ImageView>(R.id.bar4)
        val bar5 = requireChild<ImageView>(R.id.bar5)
        // Some views are looked up only to confirm they exist, and their results are discarded.
        requireChild<LinearLayout>(R.id.barLayout)
        val doneImageView = requireChild<GifImageView>(R.id.doneImageView)
        val errorView = requireChild<FrameLayout>(R.id.errorView)
        val helpLayout = CameraHelpBinding.bind(requireChild<View>(R.id.helpLayout))
        requireChild<ImageView>(R.id.nfc_icon)
        val progressView = requireChild<FrameLayout>(R.id.progressView)
        requireChild<LinearLayout>(R.id.rootHelp)
        val successView = requireChild<FrameLayout>(R.id.successView)
        val toolbar = ToolbarBinding.bind(requireChild<View>(R.id.toolbar))
        requireChild<TextView>(R.id.tvReadingData)
        binding = NfcActivityBinding(
            root as FrameLayout, bar1, bar2, bar3, bar4, bar5, doneImageView, errorView,
            helpLayout, progressView, successView, toolbar
        )
        setContentView(root)
        // Must run before bindHelpPage and before any tag intent, because updateProgressBar and
        // onNewIntent use this array.
        progressBars = arrayOf(binding.bar1, binding.bar2, binding.bar3, binding.bar4, binding.bar5)

        bindHelpPage()

        val timeLimit = document.readingConfiguration?.timeoutInSeconds
        val forceReading = document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true

        // Example: a timeoutInSeconds of 30 with forceReading starts a 30-second timer, while 0,
        // null or a non-forced configuration leaves timeoutTimer null.
        if (timeLimit != null && timeLimit > 0 && forceReading)
            timeoutTimer = TimeoutTimer(timeLimit.toLong(),OmnIdReadingTimeoutAction(this)).apply { start() }
    }

    override fun onDestroy() {
        super.onDestroy()
        timeoutTimer?.cancelTimer()
        // Dismissing a dialog that is still showing avoids leaking its window when the activity is
        // destroyed.
        dialog?.run { if (isShowing) dismiss() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
            // Tags arrive through the foreground dispatch set up in onResume, which sends
            // ACTION_TECH_DISCOVERED with the tag in EXTRA_TAG. The !! asserts that the tag is
            // present.
            val tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)!!
            val techList = tag.techList
            // Tags without IsoDep are ignored silently and change no state.
            if (techList.contains("android.nfc.tech.IsoDep")) {
                progressBars.forEach { imageView -> imageView.setImageResource(R.drawable.uq_core_progress_gray) }
                // Pausing stops the timeout from firing during a read. hideErrorView or a failure
                // in postData resumes it.
                timeoutTimer?.pause()
                binding.successView.visibility = View.GONE
                binding.errorView.visibility = View.GONE
                binding.progressView.visibility = View.VISIBLE
                // Chip reading and upload block on I/O, so they run on Dispatchers.IO. Being tied
                // to lifecycleScope, the work is cancelled when the activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val trace = Trace(
                            sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                            category = TraceCategory.ENROLLMENT,
                            event = TraceEvent.START,
                            status = TraceStatus.SUCCESS,
                            page = TracePage.READ,
                            documentType = document.documentType
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(token, trace)

                        // The three strings form the chip access key. If they do not match the
                        // card, the reader can throw BACAuthenticationException, which the catch
                        // below handles.
                        val nfcData = OmnIdReader.readPassport(tag, arrayOf(documentNumber, dateOfBirth, dateOfExpiry)) { value: Int ->
                            progress = value
                            updateProgress(value)
                        }
                        // Upload failures are caught inside postData and passed to
                        // OmnIdPostDataFailure, so this catch sees chip-reading errors.
                        postData(this@NFCActivity, nfcData)
                    } catch (e: Exception) {
                        runOnUiThread { hideProgress() }

                        // Walks down to the innermost cause and stops if a throwable lists itself
                        // as its own cause, so a self-referencing chain cannot loop forever.
                        fun Throwable.extractCause(): Throwable {
                            var cause = this
                            while (cause.cause != null && cause.cause != cause)
                                cause = cause.cause!!
                            return cause
                        }

                        // case when tag is not connected anymore
                        if(e.extractCause() is IOException || e.extractCause() is TagLostException) {
                            val trace = Trace(
                                sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.COMPLETE,
                                status = TraceStatus.FAILURE,
                                page = TracePage.READ,
                                statusCode = TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                                statusMessage = null,
                                documentType = document.documentType
                            )
                            TraceExecutor.getInstance().submit(trace)
                            TalbevoSDK.appContainer.traceRecorder.record(token, trace)
                        } else errorLogger.onResult(token, Log.getStackTraceString(e), "Passport reader: error while fetching nfc data")

                        // Only the top-level exception is checked here, not its root cause. A BAC
                        // failure ends in the mismatch dialog, and any other error shows the
                        // temporary error view.
                        if (e is BACAuthenticationException) {
                            runOnUiThread { showAuthErrorDialog() }
                        } else {
                            runOnUiThread { showErrorView() }
                        }
                    }
                }
            }
        }
    }

    private fun hideProgress() {
        binding.progressView.visibility = View.GONE
    }

    private fun onMismatchContinueClick(v: View) {
        dialog?.dismiss()
        dialog = null
        setResult(RESULT_FIRST_USER, Intent())
        finish()
    }

    /**
     * The dialog cannot be cancelled, so Continue is the only way out, and it finishes with
     * RESULT_FIRST_USER through onMismatchContinueClick.
     */
    private fun showAuthErrorDialog() {
        val view = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        view.findViewById<TextView>(R.id.title).text = getString(R.string.uq_read_omn_id_error_data_mismatch_title)
        view.findViewById<TextView>(R.id.description).text = getString(R.string.uq_read_omn_id_error_data_mismatch)
        view.findViewById<Button>(R.id.btnContinue).let {
            it.setOnClickListener { v -> onMismatchContinueClick(v) }
            it.text = getString(R.string.uq_ok)
        }
        dialog = Dialog(this, R.style.uq_dialog_theme)
        dialog?.apply {
            setContentView(view)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    private fun showErrorView() {
        binding.errorView.visibility = View.VISIBLE

        // The error view disappears after 2500 ms, and the user can then tap the card again.
        Handler(Looper.getMainLooper()).postDelayed({
            hideErrorView()
        }, 2500)
    }

    private fun hideErrorView() {
        binding.errorView.visibility = View.GONE

        // The timer resumes only if no new read started during the 2.5-second delay; a new read
        // shows progressView and must keep the timer paused.
        if (binding.progressView.visibility == View.GONE
            && binding.successView.visibility == View.GONE) {
            timeoutTimer?.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        val defaultAdapter = NfcAdapter.getDefaultAdapter(this)
        // Foreground dispatch may only run while the activity is resumed, so it is turned off here
        // and turned back on in onResume.
        defaultAdapter?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        // A device without an NFC adapter finishes at once with RESULT_FIRST_USER, the code also
        // used for skipping.
        if (nfcAdapter == null) {
            setResult(RESULT_FIRST_USER)
            finish()
            return
        } else if (NfcAdapter.getDefaultAdapter(applicationContext)?.isEnabled != true) {
            // The flow can be skipped only when neither forceReading nor forceReadingIfSupported
            // is true. A null readingConfiguration counts as skippable.
            val isSkippable = document.readingConfiguration?.let {
                it.forceReading == true || it.forceReadingIfSupported == true
            } != true
            //prompt user to enable nfc on device
            dialog?.dismiss()
            // Any earlier dialog is dismissed before this one is shown. The early return leaves
            // dispatch off until a later onResume finds NFC enabled.
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_read_omn_id_error_nfc_disabled)
                .setPositiveButton(getString(android.R.string.ok)) { di, i -> onNfcSettingsClick(di, i) }
                .setNegativeButton(if (isSkippable) R.string.uq_read_omn_id_skip else R.string.uq_quit) { di, i -> onNfcDialogSkipClick(isSkippable, di, i) }
                .setCancelable(false)
                .create()
            dialog?.show()
            return
        }
        // SINGLE_TOP delivers tag intents to this instance through onNewIntent instead of starting
        // a new activity. On Android 12 and later the intent must be mutable so the system can add
        // the tag extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(applicationContext, NFCActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The tech list limits dispatch to IsoDep tags, and the null filter array means every
        // matching tag is sent here.
        NfcAdapter.getDefaultAdapter(this)?.enableForegroundDispatch(
            this, pendingIntent, null,
            arrayOf(arrayOf(IsoDep::class.java.name))
        )
    }
}
