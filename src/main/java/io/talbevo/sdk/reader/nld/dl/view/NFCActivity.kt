/*
 * Reads an NLD_DL document chip over NFC, uploads the chip files and traces each stage. onCreate
 * loads the Document and the MRZ text from the intent, and may start a forced-reading timer.
 * onResume routes IsoDep tags to this activity through foreground dispatch, and onNewIntent reads
 * the chip on the IO dispatcher while progress goes to the main thread. A successful read goes to
 * postData for upload; a failed read is traced by its kind and then shows a mismatch dialog or a
 * short error card. The timer is paused during a read and resumed after a failed upload or once
 * the error card hides.
 */
package io.talbevo.sdk.reader.nld.dl.view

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
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import app.identity.NldDlActivityBinding
import app.identity.R
import app.identity.ErrorStatus
import app.identity.MultipartFile
import app.identity.NldDlPostDataSuccess
import app.identity.NldDlReadingTimeoutAction
import app.identity.NldDlData
import app.identity.NldDlPostDataFailure
import app.identity.NldDlReadClient
import app.identity.NldDlReader
import app.identity.PreferencesStore
import app.identity.NldDlReaderUseCase
import app.identity.ResultListener
import app.identity.TimeoutTimer
import app.identity.TraceExecutor
import app.identity.TalbevoBaseActivity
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NFCActivity : TalbevoBaseActivity() {
    /**
     * Built in onCreate; postData uploads through its readerRepository, so it must be set before
     * any tag arrives.
     */
    lateinit var nfcReader: NldDlReaderUseCase
    lateinit var errorLogger: ResultListener
    lateinit var binding: NldDlActivityBinding
    lateinit var sharedPreferences: PreferencesStore
    lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>

    /**
     * Filled by showHelpPage from the "data" extra, and empty when that key has no value; passed
     * with generation to readPassport.
     */
    var mrzText: String = ""
    var generation: String = ""
    /**
     * Holds whichever dialog was shown last; onDestroy dismisses it if it is showing, and
     * onBackPressed checks it to choose between default back and the quit prompt.
     */
    var dialog: Dialog? = null
    lateinit var document: Document
    /**
     * Null unless onCreate started a timer; showReadingTimeoutDialog sets it back to null, which
     * turns every later pause and resume call into a no-op.
     */
    var actualReadingTimeout: TimeoutTimer? = null
    /**
     * Highest raw progress value seen in the current read; it is reset per tag, so callbacks
     * reporting a lower value never move the bar backwards.
     */
    var maxProgress = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        val requestManager = TalbevoSDK.appContainer.networkRequestManager
        nfcReader = NldDlReaderUseCase(NldDlReadClient(requestManager))
        
        // Registered in onCreate because launchers must exist before the activity starts; the
        // result is ignored since onResume checks again whether NFC is enabled when the user comes
        // back.
        nfcSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Nothing to do
        }
        
        // VIEW trace for the read page, submitted to the executor and also recorded with the
        // token; it uses the stored session id, or an empty string if none is stored.
        val trace = Trace(
            sessionId = sharedPreferences.getStringOrEmpty("key_session_id").orEmpty(),
            event = TraceEvent.VIEW,
            category = TraceCategory.ENROLLMENT,
            status = TraceStatus.SUCCESS,
            page = TracePage.READ,
            documentType = DocumentType.NLD_DL,
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
        
        binding = NldDlActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Precondition: the starting intent must carry a Document under "key_document", or this
        // throws a NullPointerException.
        document = intent?.extras?.getParcelable("key_document")!!
        // Must run after document is assigned, because it reads document.readingConfiguration to
        // hide the skip button.
        showHelpPage()

        val timeout = document.readingConfiguration?.timeoutInSeconds
        val shouldTimeout = (document.readingConfiguration?.forceReading == true) ||
                (document.readingConfiguration?.forceReadingIfSupported == true)
        // The timer starts only with a positive timeout and a force flag set. For example,
        // timeoutInSeconds 30 with forceReadingIfSupported true starts a 30-second timer, while 0
        // or null starts none.
        if (timeout != null && timeout > 0 && shouldTimeout) {
            actualReadingTimeout = TimeoutTimer(timeout.toLong(), NldDlReadingTimeoutAction(this))
            actualReadingTimeout?.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled here so the timeout action cannot fire after the activity is gone.
        actualReadingTimeout?.cancelTimer()
        dialog?.let { if (it.isShowing) it.dismiss() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Foreground dispatch set up in onResume delivers tags here through the single-top intent;
        // any other action is ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED != intent.action) {
            return
        }
        // Tech-discovered intents are expected to carry the tag extra; a missing extra throws.
        val tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)
        val techList = tag!!.techList
        val techDevice = "android.nfc.tech.IsoDep"
        // Only IsoDep tags start a read; a tag without it is ignored, leaving the views unchanged.
        if (techList.contains(techDevice)) {
            maxProgress = 0
            binding.progressBar.progress = 0
            // The forced-reading timeout is paused while a chip is read. It is resumed after the
            // error card hides or a failed upload.
            actualReadingTimeout?.pause()
            binding.successView.visibility = View.GONE
            binding.errorView.visibility = View.GONE
            binding.progressView.visibility = View.VISIBLE
            // The chip read blocks, so it runs on the IO dispatcher; all view changes from here go
            // through runOnUiThread or postProgress.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val trace = Trace(
                        sessionId = sharedPreferences.getStringOrEmpty("key_session_id").orEmpty(),
                        event = TraceEvent.START,
                        category = TraceCategory.ENROLLMENT,
                        status = TraceStatus.SUCCESS,
                        page = TracePage.READ,
                        documentType = DocumentType.NLD_DL,
                    )
                    TraceExecutor.getInstance().submit(trace)
                    TalbevoSDK.appContainer.traceRecorder.record(token, trace)

                    val reader = NldDlReader()
                    val nldData = reader.readPassport(tag, mrzText, generation) { value ->
                        if (value > maxProgress) {
                            maxProgress = value
                            var progress = ((value / 1.3) * 0.9).toInt()
                            if (progress > 90) {
                                progress = 90
                            }
                            postProgress(progress)
                        }
                    }
                    // postData catches its own exceptions, so the catch below only handles
                    // failures from the trace calls and the chip read.
                    postData(this@NFCActivity, nldData)
                } catch (e: Exception) {
                    // The progress view is hidden first for every failure kind, before the result
                    // is traced or shown.
                    runOnUiThread { hideReadingView(this@NFCActivity) }
                    // Trace the failure by its kind, then show the matching error view
                    if (e is ChipValidationFailedException) {
                        val trace = Trace(
                            sessionId = sharedPreferences.getStringOrEmpty("key_session_id").orEmpty(),
                            event = TraceEvent.COMPLETE,
                            category = TraceCategory.ENROLLMENT,
                            status = TraceStatus.FAILURE,
                            page = TracePage.READ,
                            statusCode = TraceStatusCode.READ_CHIP_VALIDATION_FAILED,
                            documentType = DocumentType.NLD_DL,
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
                        finishWithError(ErrorStatus.CHIP_VALIDATION_FAILED, null)
                        return@launch
                    }
                    var isDisconnected = false
                    var cause: Throwable = e
                    // Walks to the innermost cause so that a wrapped I/O error is still
                    // recognised; the self-reference check stops the loop on an exception whose
                    // cause is itself.
                    while (cause.cause != null && cause.cause != cause) {
                        cause = cause.cause!!
                    }
                    if (cause is IOException || cause is TagLostException) {
                        isDisconnected = true
                    }
                    // Disconnects are traced as READ_DOCUMENT_DISCONNECTED; any other error sends
                    // its full stack trace to errorLogger instead, tagged with the document type
                    // description.
                    if (isDisconnected) {
                        val trace = Trace(
                            sharedPreferences.getStringOrEmpty("key_session_id").orEmpty(),
                            TraceCategory.ENROLLMENT,
                            TraceEvent.COMPLETE,
                            TraceStatus.FAILURE,
                            TracePage.READ,
                            TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                            null,
                            DocumentType.NLD_DL,
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
                    } else {
                        val exceptionText: String = Log.getStackTraceString(e)
                        errorLogger.onResult(token, exceptionText, "${document.documentType?.description} reader: error while fetching nfc data")
                    }
                    // BAC authentication failure shows a dialog that ends the activity; every
                    // other error, disconnects included, shows the timed error card so the user
                    // can present the chip again.
                    if (e is BACAuthenticationException) {
                        runOnUiThread { showDataMismatchDialog(this@NFCActivity) }
                    } else {
                        runOnUiThread { showErrorCardDelayed(this@NFCActivity) }
                    }
                    return@launch
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with enableForegroundDispatch in onResume; dispatch has to be disabled while the
        // activity is not in the foreground.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        // A device with no NFC adapter finishes at once with RESULT_FIRST_USER.
        if (nfcAdapter == null) {
            setResult(RESULT_FIRST_USER)
            finish()
            return
        }
        if (!(NfcAdapter.getDefaultAdapter(applicationContext)?.isEnabled == true)) {
            // Skippable only when neither force flag is set: the negative button then reads skip
            // and returns RESULT_FIRST_USER; otherwise it reads quit and returns RESULT_CANCELED.
            val isSkippable = !(document.readingConfiguration?.forceReading == true ||
                    document.readingConfiguration?.forceReadingIfSupported == true)
            // Dismisses any earlier dialog so that repeated onResume calls while NFC stays off do
            // not stack prompts.
            dialog?.dismiss()
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_read_nld_dl_error_nfc_disabled)
                .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Opens the system NFC settings; when the user returns, onResume runs again
                    // and rechecks the adapter.
                    nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
                }
                .setNegativeButton(if (isSkippable) R.string.uq_read_nld_dl_skip else R.string.uq_quit) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    setResult(if (isSkippable) RESULT_FIRST_USER else RESULT_CANCELED)
                    finish()
                }
                .setCancelable(false)
                .create()
            dialog?.show()
            return
        }
        val nfcAdapter2 = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter2 != null) {
            val intent = Intent(applicationContext, NFCActivity::class.java)
            // Single-top makes tag intents reach this running instance through onNewIntent instead
            // of starting a new activity.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            
            // From Android S a PendingIntent must declare its mutability; it is made mutable
            // because the system adds the tag extras when dispatching.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, flags)
            
            // Null intent filters together with this tech list limit dispatch to IsoDep tags.
            val techList = arrayOf(arrayOf("android.nfc.tech.IsoDep"))
            nfcAdapter2.enableForegroundDispatch(this, pendingIntent, null, techList)
        }
    }

    fun showHelpPage() {
        // Requires a HashMap under "data", or this throws; a missing or null "mrzText" or
        // "generation" becomes an empty string.
        val bundle = (intent.extras?.getSerializable("data") as? HashMap<*, *>)!!
        mrzText = (bundle["mrzText"] as String?).orEmpty()
        generation = (bundle["generation"] as String?).orEmpty()
        binding.helpLayout.title.text = getString(R.string.uq_read_nld_dl_help_page_title)
        binding.helpLayout.title.isAllCaps = false
        val description = getString(R.string.uq_read_nld_dl_help_page_description)
        // The string resource marks line breaks with the literal "/n", which becomes "<br>" so
        // fromHtml renders them.
        val descriptionHtml = description.replace("/n", "<br>")
        binding.helpLayout.description.text = HtmlCompat.fromHtml(descriptionHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        binding.helpLayout.description.gravity = Gravity.CENTER_HORIZONTAL
        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_id_nfc)
        val skipNfc = findViewById<TextView>(R.id.btnRight)
        skipNfc.text = getString(R.string.uq_read_nld_dl_skip_nfc)
        skipNfc.setOnClickListener {
            setResult(RESULT_FIRST_USER)
            finish()
        }
        val back = findViewById<ImageButton>(R.id.btnBack)
        back.setOnClickListener {
            onBackPressed()
        }
        // Under forced reading the user cannot skip from the help page.
        if (document.readingConfiguration?.forceReading == true ||
            document.readingConfiguration?.forceReadingIfSupported == true) {
            skipNfc.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // Back first closes the help fragment if one is attached. Otherwise it falls back to
        // default back when a dialog is showing, or else asks for confirmation before cancelling.
        val fragment = supportFragmentManager.findFragmentByTag("help_fragment")
        if (fragment != null) {
            supportFragmentManager.beginTransaction().run {
                remove(fragment)
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                commit()
            }
        } else {
            if (dialog?.isShowing == true) {
                super.onBackPressed()
            } else {
                dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_error_quit_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.uq_yes) { dialogInterface, _ ->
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

    fun showReadingTimeoutDialog() {
        // Cleared so that a later read neither pauses nor resumes a timer that has already
        // expired.
        actualReadingTimeout = null
        // Makes the toolbar's right button visible; the skip option below triggers its click
        // handler instead of finishing here.
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_nld_dl_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_nld_dl_force_reading_timeout_try_again) { dialogInterface, _ ->
                dialog = null
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.uq_read_nld_dl_force_reading_timeout_skip) { dialogInterface, _ ->
                dialog = null
                binding.toolbar.btnRight.callOnClick()
            }
            .show()
    }

    fun postProgress(value: Int) {
        // Callable from the IO coroutine; the view update is posted to the main thread.
        runOnUiThread { updateProgress(value) }
    }

    fun updateProgress(progress: Int) {
        binding.progressBar.progress = progress
    }
}

// Uploads the read chip files, then hands over to the main thread
private suspend fun postData(activity: NFCActivity, nldData: NldDlData) {
    // Submits all chip files in one call; on success or failure it switches to the main thread for
    // the matching handler.
    try {
        val reader = activity.nfcReader
        val token = activity.token
        val com = MultipartFile("com", "com", nldData.comFile, "*/*")
        val dg1 = MultipartFile("dg1", "dg1", nldData.dG1File, "*/*")
        val dg5 = MultipartFile("dg5", "dg5", nldData.dG5File, "*/*")
        val dg6 = MultipartFile("dg6", "dg6", nldData.dG6File, "*/*")
        val dg12 = MultipartFile("dg12", "dg12", nldData.dG12File, "*/*")
        val dg13 = MultipartFile("dg13", "dg13", nldData.dG13File, "*/*")
        // DG14 is optional in NldDlData, so null is submitted when the chip has no such file.
        val dg14 = nldData.dG14File?.let { MultipartFile("dg14", "dg14", it, "*/*") }
        val sod = MultipartFile("sod", "sod", nldData.sodFile, "*/*")
        reader.readerRepository.submit(token, com, dg1, dg5, dg6, dg12, dg13, dg14, sod)
        withContext(Dispatchers.Main) { NldDlPostDataSuccess(activity).advanceProgress() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            NldDlPostDataFailure(activity, e).run()
            // Runs after the failure handler, so the forced-reading timer counts down again once
            // an upload has failed.
            activity.actualReadingTimeout?.resume()
        }
    }
}

private fun hideReadingView(activity: NFCActivity) {
    activity.binding.progressView.visibility = View.GONE
}

private fun showDataMismatchDialog(activity: NFCActivity) {
    // Inflated without a parent, since the view becomes the content of the dialog built below.
    val contentView = activity.layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
    contentView.findViewById<TextView>(R.id.title).text = activity.getString(R.string.uq_read_nld_dl_error_data_mismatch_title)
    contentView.findViewById<TextView>(R.id.description).text = activity.getString(R.string.uq_read_nld_dl_error_data_mismatch)
    val closeButton = contentView.findViewById<Button>(R.id.btnContinue)
    closeButton.setOnClickListener {
        activity.dialog?.dismiss()
        activity.dialog = null
        // Uses the same RESULT_FIRST_USER code as skipping, so a data mismatch ends the screen
        // like a skip.
        activity.setResult(Activity.RESULT_FIRST_USER, Intent())
        activity.finish()
    }
    closeButton.text = activity.getString(R.string.uq_ok)
    val dialog = Dialog(activity, R.style.uq_dialog_theme)
    dialog.setContentView(contentView)
    dialog.setCancelable(false)
    // A transparent window background lets the inflated layout draw its own card shape.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Stored on the activity so that onDestroy and onBackPressed can see it.
    activity.dialog = dialog
    dialog.show()
}

private fun showErrorCardDelayed(activity: NFCActivity) {
    activity.binding.errorView.visibility = View.VISIBLE
    // Hides the card after 2500 ms.
    Handler(Looper.getMainLooper()).postDelayed({
        activity.binding.errorView.visibility = View.GONE
        // The timer resumes only if no read has started and no success is shown by then, so a new
        // tag presented during the delay keeps it paused.
        if (activity.binding.progressView.visibility == View.GONE && activity.binding.successView.visibility == View.GONE) {
            activity.actualReadingTimeout?.resume()
        }
    }, 2500)
}
