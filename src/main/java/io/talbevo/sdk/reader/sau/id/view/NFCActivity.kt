/*
 * Reads an identity chip over NFC and uploads its data groups. onCreate builds the view binding by
 * hand, loads the Document from the intent extras and starts a timeout timer only for forced
 * reading. onResume checks the adapter and either ends the screen, asks the user to turn NFC on,
 * or enables foreground dispatch so tags arrive in onNewIntent. A discovered IsoDep tag pauses the
 * timer, is read on an IO coroutine whose progress lights the bars, and is then uploaded by
 * postData, while read errors go to handleReadError. The single `dialog` field holds whichever
 * dialog is up, so back handling and onDestroy can check or dismiss it.
 */
package io.talbevo.sdk.reader.sau.id.view

import android.annotation.SuppressLint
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
import android.provider.Settings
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
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.droidsonroids.gif.GifImageView
import app.identity.TimeoutTimer
import app.identity.IdFileRefs
import app.identity.ToolbarBinding
import app.identity.SauIdReader
import app.identity.PreferencesStore
import app.identity.SauIdReaderUseCase
import app.identity.ResultListener
import app.identity.SauIdRepository
import app.identity.MultipartFile
import app.identity.ScheduleOnUiThread
import app.identity.TraceExecutor
import app.identity.TalbevoBaseActivity
import app.identity.NfcActivityBinding
import app.identity.CameraHelpBinding
import app.identity.SauIdPostDataSuccess
import app.identity.SauIdPostDataFailure
import app.identity.R
import java.io.IOException
import java.util.HashMap

/**
 * Results without a successful upload are RESULT_FIRST_USER (no adapter, skip, data mismatch) or
 * RESULT_CANCELED (quit confirmed, or declining to enable NFC when reading is forced).
 */
class NFCActivity : TalbevoBaseActivity() {

    lateinit var binding: NfcActivityBinding
    /**
     * Ordered bar1 to bar5, so a progress value p maps to index p - 1.
     */
    lateinit var progressBars: Array<ImageView>
    lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    lateinit var document: Document
    /**
     * Tracked dialog; handlers set it back to null once they dismiss it, and onBackPressed treats
     * a showing dialog as already handled.
     */
    var dialog: Dialog? = null
    /**
     * Taken from the "data" extra and passed to the chip reader with the tag.
     */
    var documentNumber = ""
    lateinit var sharedPreferences: PreferencesStore
    /**
     * Last value delivered by ProgressCallback.
     */
    internal var progress: Int = 0
    /**
     * Non-null only when reading is forced with a positive timeout, and set to null again once the
     * timeout dialog is shown.
     */
    var timeoutTimer: TimeoutTimer? = null
    lateinit var errorLogger: ResultListener
    lateinit var postReadId: SauIdReaderUseCase

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        val repo = SauIdRepository(TalbevoSDK.appContainer.networkRequestManager)
        postReadId = SauIdReaderUseCase(repo)
        // Registered in onCreate because an activity result launcher has to be registered before
        // the activity reaches STARTED.
        nfcSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onNfcSettingsResult(it)
        }
        // Report screen view
        recordTrace(
            Trace(
                sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                TraceCategory.ENROLLMENT, TraceEvent.VIEW, TraceStatus.SUCCESS,
                TracePage.READ, documentType = DocumentType.SAU_ID
            )
        )

        // Set up Binding
        val root = layoutInflater.inflate(R.layout.uq_read_sau_id_activity_reader, null, false)
        // Local helper that throws with the resource name when a view is missing, so a layout
        // mismatch fails right away.
        fun <T : View> requireView(id: Int): T =
            ViewBindings.findChildViewById<T>(root, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + root.resources.getResourceName(id)
                )
        val bar1 = requireView<ImageView>(R.id.bar1)
        val bar2 = requireView<ImageView>(R.id.bar2)
        val bar3 = requireView<ImageView>(R.id.bar3)
        val bar4 = requireView<ImageView>(R.id.bar4)
        val bar5 = requireView<ImageView>(R.id.bar5)
        // Checked for presence only; the result is not kept.
        requireView<LinearLayout>(R.id.barLayout)
        val doneImageView = requireView<GifImageView>(R.id.doneImageView)
        val errorView = requireView<FrameLayout>(R.id.errorView)
        val helpLayout = CameraHelpBinding.bind(requireView<View>(R.id.helpLayout))
        requireView<ImageView>(R.id.nfc_icon)
        val progressView = requireView<FrameLayout>(R.id.progressView)
        requireView<LinearLayout>(R.id.rootHelp)
        val successView = requireView<FrameLayout>(R.id.successView)
        val toolbar = ToolbarBinding.bind(requireView<View>(R.id.toolbar))
        requireView<TextView>(R.id.tvReadingData)
        // Casting the root to FrameLayout throws if the layout's root is any other view type.
        binding = NfcActivityBinding(
            root as FrameLayout,
            bar1,
            bar2,
            bar3,
            bar4,
            bar5,
            doneImageView,
            errorView,
            helpLayout,
            progressView,
            successView,
            toolbar
        )
        setContentView(root)

        // Keeping bar1 to bar5 in this order is what makes applyProgressBar light the right bar.
        progressBars = arrayOf(binding.bar1, binding.bar2, binding.bar3, binding.bar4, binding.bar5)
        // A missing extra makes this cast throw, so callers must always pass "key_document".
        document = intent?.extras?.getParcelable<Document>("key_document") as Document

        // Must run after `document` is set, because it reads the reading configuration to hide the
        // skip button.
        setupHelpPage()

        val timeoutSeconds = document.readingConfiguration?.timeoutInSeconds
        val isForced = (document.readingConfiguration?.forceReading == true) || (document.readingConfiguration?.forceReadingIfSupported == true)
        // For example, timeoutInSeconds 30 with forceReading true starts a 30 second timer, while
        // a null or 0 timeout, or no forced flag, starts none.
        if (timeoutSeconds != null && timeoutSeconds > 0 && isForced) {
            timeoutTimer = TimeoutTimer(timeoutSeconds.toLong(), ScheduleOnUiThread(this))
            timeoutTimer?.start()
        }
    }

    private fun setupHelpPage() {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val data = (intent.extras?.getSerializable("data") as? HashMap<String, String>)!!
        documentNumber = data["documentNumber"] ?: ""

        binding.helpLayout.title.text = getString(R.string.uq_read_sau_id_help_page_title)
        binding.helpLayout.title.isAllCaps = false
        val description = getString(R.string.uq_read_sau_id_help_page_description)
        binding.helpLayout.description.run {
            // The string resource marks line breaks with the literal "/n", which becomes <br>
            // before HTML parsing.
            text = HtmlCompat.fromHtml(description.replace("/n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_id_nfc)
        findViewById<TextView>(R.id.btnRight).run {
            text = getString(R.string.uq_read_sau_id_skip_nfc)
            setOnClickListener { onSkipNfcClick() }
        }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            onBackButtonClick(it)
        }

        val isForced = (document.readingConfiguration?.forceReading == true) || (document.readingConfiguration?.forceReadingIfSupported == true)
        // Forced reading leaves no way to skip from this screen.
        if (isForced) {
            findViewById<TextView>(R.id.btnRight).visibility = View.GONE
        }
    }

    @Suppress("DEPRECATION")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only tech-discovered intents come in, because foreground dispatch is registered with an
        // IsoDep tech list.
        if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
            val extras = intent.extras!!
            val tag = extras.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)!!
            tag.techList.also {
                // Tags without IsoDep are ignored and the screen stays as it was.
                if (it.contains(IsoDep::class.java.name)) {
                    // Each new read starts with all bars gray, since progress only ever turns
                    // single bars green.
                    progressBars.forEach { bar -> bar.setImageResource(R.drawable.uq_core_progress_gray) }
                    // Pausing keeps the forced-reading timeout from firing during an active read.
                    // resetAfterError, or a failed upload, resumes it.
                    timeoutTimer?.pause()
                    binding.successView.visibility = View.GONE
                    binding.errorView.visibility = View.GONE
                    binding.progressView.visibility = View.VISIBLE
                    // Chip I/O blocks, so the read runs on the IO dispatcher and every view change
                    // inside has to hop back to the main thread.
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            // Report start of the NFC reading
                            recordTrace(
                                Trace(
                                    sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                                    TraceCategory.ENROLLMENT, TraceEvent.START, TraceStatus.SUCCESS,
                                    TracePage.READ, documentType = DocumentType.SAU_ID
                                )
                            )

                            val idData = SauIdReader.readPassportChip(tag, documentNumber, ProgressCallback(this, this@NFCActivity))
                            // postData catches its own exceptions, so upload failures never reach
                            // handleReadError.
                            postData(this@NFCActivity, idData)
                        } catch (e: Exception) {
                            // Catches anything thrown by the trace call or the chip read.
                            handleReadError(e, tag)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO coroutine, so view work is posted with runOnUiThread.
     */
    private fun handleReadError(e: Exception, tag: Tag) {
        runOnUiThread { hideLoadingView(this@NFCActivity) }

        // Resolve the root cause to tell a lost connection from other failures
        var cause: Throwable = e
        // Walks to the deepest cause and stops at a null or self-referencing cause; a wrapper
        // around a TagLostException therefore counts as a disconnect.
        while (cause.cause != null && cause.cause != cause) cause = cause.cause!!
        // TagLostException extends IOException, so the first check already covers it.
        val isDisconnect = cause is IOException || cause is TagLostException

        // Disconnects are recorded as a trace with a status code, and all other failures send
        // their stack trace through errorLogger.
        if (isDisconnect) {
            recordTrace(
                Trace(
                    sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                    TraceCategory.ENROLLMENT,
                    TraceEvent.COMPLETE,
                    TraceStatus.FAILURE,
                    TracePage.READ,
                    TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                    null,
                    DocumentType.SAU_ID,
                )
            )
        } else {
            errorLogger.onResult(
                token,
                Log.getStackTraceString(e),
                "SAU ID reader: error while fetching nfc data",
            )
        }
        // Tests the thrown exception itself, not the root cause, so a BACAuthenticationException
        // wrapped in another exception takes the generic error path.
        when (e) {
            is BACAuthenticationException -> runOnUiThread { showDataMismatchDialog(this@NFCActivity) }
            else -> runOnUiThread { showErrorThenScheduleReset(this@NFCActivity) }
        }
    }

    /**
     * Each trace goes both to the shared executor and to the app container's recorder with the
     * activity token.
     */
    private fun recordTrace(trace: Trace) {
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
    }

    /**
     * Touches views, so it must be called on the main thread.
     */
    private fun hideLoadingView(activity: NFCActivity) {
        activity.binding.progressView.visibility = View.GONE
    }

    /**
     * Clearing the field keeps onBackPressed and onDestroy from acting on a dismissed dialog.
     */
    private fun onDataMismatchContinue(activity: NFCActivity) {
        activity.dialog?.dismiss()
        activity.dialog = null
        activity.setResult(RESULT_FIRST_USER, Intent())
        activity.finish()
    }

    /**
     * Not cancelable, so its button is the only way out, and it is stored in `dialog` so onDestroy
     * can dismiss it.
     */
    private fun showDataMismatchDialog(activity: NFCActivity) {
        val view = activity.layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        view.findViewById<TextView>(R.id.title).text =
            activity.getString(R.string.uq_read_sau_id_error_data_mismatch_title)
        view.findViewById<TextView>(R.id.description).text =
            activity.getString(R.string.uq_read_sau_id_error_data_mismatch)
        val button = view.findViewById<Button>(R.id.btnContinue)
        button.setOnClickListener { onDataMismatchContinue(activity) }
        button.text = activity.getString(R.string.uq_ok)
        val dialog = Dialog(activity, R.style.uq_dialog_theme)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        activity.dialog = dialog
        dialog.show()
    }

    private fun showErrorThenScheduleReset(activity: NFCActivity) {
        activity.binding.errorView.visibility = View.VISIBLE
        // The error view stays up for 2500 ms before resetAfterError runs on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ resetAfterError(activity) }, 2500L)
    }

    private fun resetAfterError(activity: NFCActivity) {
        activity.binding.errorView.visibility = View.GONE
        // Resume the timeout only when no reading is in progress or finished
        if (activity.binding.progressView.visibility == View.GONE &&
            activity.binding.successView.visibility == View.GONE
        ) {
            activity.timeoutTimer?.resume()
        }
    }

    override fun onBackPressed() {
        // The first back press opens a quit confirmation, and while a tracked dialog is showing
        // the default back behaviour runs instead.
        if (dialog?.isShowing != true)
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { _, _ -> onQuitConfirmed() }
                .setNegativeButton(R.string.uq_no) { dialogInterface, _ -> onQuitCancelled(dialogInterface) }
                .show()
        else super.onBackPressed()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timer so it cannot fire into a destroyed activity, and dismisses the dialog
        // so its window is not leaked.
        timeoutTimer?.cancelTimer()
        dialog?.let { if (it.isShowing) it.dismiss() }
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch has to be disabled before the activity leaves the foreground;
        // onResume enables it again.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        when {
            // Without NFC hardware the screen ends with the same result as a skip.
            nfcAdapter == null -> {
                setResult(RESULT_FIRST_USER)
                finish()
            }

            // Coming back from NFC settings runs onResume again, which re-checks this state; that
            // is why onNfcSettingsResult does nothing.
            !(NfcAdapter.getDefaultAdapter(applicationContext)?.isEnabled?: false) -> {
                // Skippable only when neither forced flag is set, which decides the negative
                // button's label and the result code.
                val isSkippable = document.readingConfiguration?.forceReading != true &&
                        document.readingConfiguration?.forceReadingIfSupported != true
                // Dismisses any earlier dialog so repeated resumes do not stack them.
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_read_sau_id_error_nfc_disabled)
                    .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ -> onOpenNfcSettings(dialogInterface) }
                    .setNegativeButton(if (isSkippable) R.string.uq_read_sau_id_skip else R.string.uq_quit) { dialogInterface, _ ->
                        handleSkippableExit(isSkippable, dialogInterface)
                    }
                    .setCancelable(false)
                    .create()
                dialog?.show()
            }

            else -> NfcAdapter.getDefaultAdapter(this)?.run {
                // SINGLE_TOP delivers the dispatched tag to this instance through onNewIntent
                // instead of starting a new activity.
                val intent = Intent(applicationContext, NFCActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP }
                // On Android 12 and later the PendingIntent must be mutable so the system can add
                // the tag extras.
                @SuppressLint("UnspecifiedImmutableFlag") val pendingIntent = PendingIntent.getActivity(
                    this@NFCActivity, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // Null intent filters with an IsoDep tech list deliver only IsoDep tags as
                // ACTION_TECH_DISCOVERED.
                enableForegroundDispatch(this@NFCActivity, pendingIntent, null, arrayOf(arrayOf(IsoDep::class.java.name)))
            }
        }
    }

    /**
     * Called from the IO coroutine in onNewIntent after a successful chip read.
     */
    private suspend fun postData(activity: NFCActivity, idData: IdFileRefs) {
        try {
            // DG13 is optional, and when it is absent an empty byte array is sent as the dg13
            // part.
            var dg13 = ByteArray(0)
            idData.dG13File?.let { dg13 = it.encoded }
            val token = activity.token
            // DG11 and DG18 are read without null checks, so they must always be present.
            val dg11 = MultipartFile("dg11", "dg11", idData.dG11File.encoded, "*/*")

            activity.postReadId.repository.uploadDocument(
                token,
                dg11,
                MultipartFile("dg13", "dg13", dg13, "*/*"),
                MultipartFile("dg18", "dg18", idData.dG18File.encoded, "*/*")
            )

            // The success and failure handlers touch the UI, so they run on the main dispatcher.
            withContext(Dispatchers.Main) {
                SauIdPostDataSuccess(activity)()
            }
        } catch (e: Exception) {
            // An upload failure resets the screen and reports the error.
            withContext(Dispatchers.Main) {
                SauIdPostDataFailure(activity, e).run()
                // Resuming after a failed upload lets the forced-reading timeout fire again while
                // the user retries.
                activity.timeoutTimer?.resume()
            }
        }
    }

    private fun applyProgressBar(progress: Int, activity: NFCActivity) {
        // Values above the bar count are clamped, e.g. 7 with 5 bars lights index 4. progress must
        // be at least 1.
        val progressLevel = if (progress > activity.progressBars.size) activity.progressBars.size else progress
        // Only one bar turns green per call and earlier bars keep their colour, so progress 1, 2,
        // 3 leaves bar1 to bar3 green.
        activity.progressBars[progressLevel - 1].setImageResource(R.drawable.uq_core_progress_green)
    }

    /**
     * Public and thread-safe to call, because it posts to the UI thread; ProgressCallback calls it
     * during the background read.
     */
    fun updateProgressBar(progress: Int) {
        runOnUiThread { applyProgressBar(progress, this@NFCActivity) }
    }

    private fun onNfcSettingsResult(result: ActivityResult) {
        // Nothing to do
    }

    /**
     * Dismisses first, then returns RESULT_FIRST_USER when skippable or RESULT_CANCELED otherwise,
     * and finishes.
     */
    private fun handleSkippableExit(isSkippable: Boolean, dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
        if (isSkippable) {
            setResult(RESULT_FIRST_USER)
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    /**
     * The timer is already null here, so retrying just waits for the next tag with no further
     * timeout.
     */
    private fun onRetryClick(dialogInterface: DialogInterface) {
        dialog = null
        dialogInterface.dismiss()
    }

    private fun onSkipNfcClick() {
        setResult(RESULT_FIRST_USER)
        finish()
    }

    /**
     * Runs whatever click listener the toolbar's right button has; the AlertDialog button closes
     * the dialog on its own.
     */
    private fun onSkipTimeoutClick(dialogInterface: DialogInterface) {
        dialog = null
        binding.toolbar.btnRight.callOnClick()
    }

    private fun onBackButtonClick(v: View) {
        onBackPressed()
    }

    private fun onQuitConfirmed() {
        dialog = null
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onQuitCancelled(dialogInterface: DialogInterface) {
        dialog = null
        dialogInterface.dismiss()
    }

    private fun onOpenNfcSettings(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
        nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
    }

    /**
     * Nulling the timer makes later pause, resume and cancel calls no-ops, and showing the right
     * button gives a way out even for forced reading.
     */
    fun showForceReadingTimeout() {
        timeoutTimer = null
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_sau_id_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_sau_id_force_reading_timeout_try_again) { dialogInterface, _ ->
                onRetryClick(dialogInterface)
            }
            .setNegativeButton(R.string.uq_read_sau_id_force_reading_timeout_skip) { dialogInterface, _ ->
                onSkipTimeoutClick(dialogInterface)
            }
            .show()
    }

}
