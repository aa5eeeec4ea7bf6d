/*
 * Reads an identity card's chip over NFC, using the document number, birth date and expiry date
 * passed in the intent as the access key, and uploads the data groups it returns. onResume
 * registers foreground dispatch for IsoDep tags, pointing at this single-top activity, so a tapped
 * card arrives in onNewIntent. The read runs in lifecycleScope on the IO dispatcher, shows its
 * progress on five bar images, and hands the data to postData. An optional TimeoutTimer, armed
 * only for forced reading, is paused while a chip is read and resumed after error feedback or a
 * failed upload. The single dialog field tracks whichever prompt is on screen, and the activity
 * leaves with RESULT_FIRST_USER for skip or RESULT_CANCELED for quit.
 */
package io.talbevo.sdk.reader.sen.id.view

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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope

import app.identity.R
import app.identity.TalbevoBaseActivity
import app.identity.ErrorStatus
import app.identity.MultipartFile
import app.identity.SenIdReader
import app.identity.SenIdReadingTimeoutAction
import app.identity.SenIdPostDataFailure
import app.identity.PreferencesStore
import app.identity.SenIdReaderUseCase
import app.identity.ResultListener
import app.identity.SenIdData
import app.identity.SenIdReadRequest
import app.identity.NfcActivityBinding
import app.identity.SenIdPostDataSuccess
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
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NFCActivity : TalbevoBaseActivity() {
    private lateinit var nfcReader: SenIdReaderUseCase
    private lateinit var errorLogger: ResultListener
    lateinit var binding: NfcActivityBinding
    lateinit var sharedPreferences: PreferencesStore
    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    lateinit var progressBars: Array<ImageView>
    /**
     * setupHelpPage fills this field and the two date fields below from the "data" extra, using an
     * empty string when a key is missing. onNewIntent passes them to readPassport in this fixed
     * order.
     */
    private var documentNumber: String = ""
    /**
     * Non-null only while a forced-read timeout is armed. showTimeoutDialog clears it, so every
     * later pause, resume and cancel call on it does nothing.
     */
    private var timeoutTimer: TimeoutTimer? = null
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""
    private lateinit var document: Document
    /**
     * Holds the one dialog the activity tracks. onBackPressed and onDestroy check it, and the
     * dialog handlers set it back to null when they close.
     */
    private var dialog: Dialog? = null
    /**
     * Holds the last value from the reader's progress callback. The callback writes it from the IO
     * coroutine.
     */
    internal var progress = INITIAL_VALUE

    /**
     * Wraps each data group and the SOD as a multipart part, with the field name and file name
     * both set to the group's label, and uploads them with the session token. It runs on the
     * caller's IO dispatcher, and only the success or failure actions switch to Main.
     */
    private suspend fun postData(senIdData: SenIdData) {
        try {
            val dg1File = MultipartFile("dg1", "dg1", senIdData.dG1File, "*/*")
            val dg2File = MultipartFile("dg2", "dg2", senIdData.dG2File, "*/*")
            val dg11File = MultipartFile("dg11", "dg11", senIdData.dG11File, "*/*")
            val dg12File = MultipartFile("dg12", "dg12", senIdData.dG12File, "*/*")
            val dg15File = MultipartFile("dg15", "dg15", senIdData.dG15File, "*/*")
            val efSodFile = MultipartFile("sod", "sod", senIdData.sodFile, "*/*")

            // Any exception from the upload lands in the catch below, so it never reaches
            // onNewIntent's read-error handling.
            nfcReader.readerRepository.readDataGroups(
                token,
                dg1File,
                dg2File,
                dg11File,
                dg12File,
                dg15File,
                efSodFile
            )

            withContext(Dispatchers.Main) { SenIdPostDataSuccess(this@NFCActivity)() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                SenIdPostDataFailure(this@NFCActivity, e).run()
                // Restarts the countdown that onNewIntent paused, so the user is again timed while
                // trying another tap.
                timeoutTimer?.resume()
            }
        }
    }

    /**
     * Converts progress to a segment count by dividing by 1.3 and rounding to nearest. For
     * example, 1 becomes 0.77 and rounds to 1, which lights bar1. Likewise, 5 becomes 3.85 and
     * rounds to 4, and 7 becomes 5.38 and rounds to 5.
     */
    private fun updateProgressBars(progress: Int) {
        // Map the reported progress onto one of the five segments.
        var filledSegments = Math.rint((progress / 1.3)).toInt()
        // Clamps the count to the five segments. For example, 9 becomes 6.92, rounds to 7, and is
        // cut back to 5.
        if (filledSegments > progressBars.size)
            filledSegments = progressBars.size

        // Each call turns only one segment green. The other segments keep what earlier calls set,
        // and onNewIntent resets them all to gray before each read.
        progressBars[filledSegments - 1].setImageResource(R.drawable.uq_core_progress_green)
    }

    private fun onSettingsResult(result: ActivityResult) {
        // Nothing to do; onResume checks the NFC state again.
    }

    /**
     * isSkippable picks the exit result. A step that is not forced leaves with RESULT_FIRST_USER,
     * the same result as the skip button. A forced step leaves with RESULT_CANCELED, the same
     * result as quitting.
     */
    private fun finishWithSkipResult(
        isSkippable: Boolean,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        dialogInterface.dismiss()
        if (isSkippable) {
            setResult(RESULT_FIRST_USER)
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    /**
     * Only closes the prompt. showTimeoutDialog has already dropped the timer, so no new timeout
     * is armed for the next tap.
     */
    private fun onTimeoutRetry(dialogInterface: DialogInterface, i: Int) {
        dialog = null
        dialogInterface.dismiss()
    }

    private fun onSkipNfcClicked(view: View) {
        setResult(RESULT_FIRST_USER)
        finish()
    }

    private fun onTimeoutSkipClicked(
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Route through the skip button's click handler.
        dialog = null
        // callOnClick runs the listener that setupHelpPage attached, which is onSkipNfcClicked.
        // The activity therefore finishes with RESULT_FIRST_USER.
        binding.toolbar.btnRight.callOnClick()
    }

    private fun onBackButtonClicked(view: View) {
        onBackPressed()
    }

    private fun onQuitConfirmed( dialogInterface: DialogInterface,  i: Int) {
        dialog = null
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onQuitCancelled( dialogInterface: DialogInterface,  i: Int) {
        dialog = null
        dialogInterface.dismiss()
    }

    private fun onNfcSettingsClicked( dialogInterface: DialogInterface,  i: Int) {
        dialogInterface.dismiss()
        nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
    }

    /**
     * The reader calls this from the IO coroutine, so it hops to the UI thread before touching the
     * bar images.
     */
    fun postProgress(current: Int) = runOnUiThread { updateProgressBars(current) }

    fun showTimeoutDialog() {
        // Release the timer before showing the timeout prompt to the user.
        timeoutTimer = null
        // setupHelpPage hides the skip button under forced reading. After a timeout, it is shown
        // again so the user can skip.
        binding.toolbar.btnRight.visibility = View.VISIBLE

        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_sen_id_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_sen_id_force_reading_timeout_try_again) { dialog, which -> onTimeoutRetry(dialog, which) }
            .setNegativeButton(R.string.uq_read_sen_id_force_reading_timeout_skip) { dialog, which -> onTimeoutSkipClicked(dialog, which) }
            .show()
    }

    /**
     * Must run after onCreate assigns document, because it reads document.readingConfiguration.
     * The "data" extra must be a String map, or the !! throws.
     */
    private fun setupHelpPage() {
        val bundle = intent.extras
        val data = (bundle?.getSerializable("data") as? HashMap<String, String?>)!!

        documentNumber = data["documentNumber"] ?: ""
        dateOfBirth = data["dateOfBirth"] ?: ""
        dateOfExpiry = data["dateOfExpiry"] ?: ""

        binding.helpLayout.title.text = getString(R.string.uq_read_sen_id_help_page_title)
        binding.helpLayout.title.isAllCaps = false
        // The string resource marks line breaks with a literal "/n", which is turned into <br>
        // before HTML parsing.
        binding.helpLayout.description.text = HtmlCompat.fromHtml(
            getString(R.string.uq_read_sen_id_help_page_description).replace(
                "/n",
                "<br>"
            ),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        binding.helpLayout.description.gravity = Gravity.CENTER_HORIZONTAL
        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_id_nfc)

        val btnRight = findViewById<TextView>(R.id.btnRight)
        btnRight.text = getString(R.string.uq_read_sen_id_skip_nfc)
        btnRight.setOnClickListener { onSkipNfcClicked(it) }

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { onBackButtonClicked(it) }

        // When reading is forced, or forced if supported, the skip button is hidden, so the only
        // way out is to quit.
        if (document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true) {
            btnRight.visibility = View.GONE
        }
    }

    /**
     * Back first closes the help fragment if present. Otherwise, while a tracked dialog is
     * showing, the default back handling runs, and in all other cases the user is asked to confirm
     * quitting.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag("help_fragment")
        if (fragment != null) {
            supportFragmentManager.beginTransaction().apply {
                remove(fragment)
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                commit()
            }
        } else {
            if (dialog?.isShowing == true) {
                super.onBackPressed()
            }
            else {
                // Yes finishes with RESULT_CANCELED through onQuitConfirmed, and No only closes
                // the prompt.
                dialog = AlertDialog.Builder(this)
                        .setMessage(R.string.uq_error_quit_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.uq_yes, { d, w -> onQuitConfirmed(d, w) })
                        .setNegativeButton(R.string.uq_no, { d, w -> onQuitCancelled(d, w) })
                        .show()
            }
        }
    }

    /**
     * The order matters here. Dependencies come before the entry trace, the binding is inflated
     * before the bar array is built, and document is assigned before setupHelpPage and the timer
     * read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolve dependencies from the SDK container.
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        nfcReader = SenIdReaderUseCase(SenIdReadRequest(TalbevoSDK.appContainer.networkRequestManager))
        nfcSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSettingsResult)

        // Record entry into the NFC read phase for the selected document type.
        val traceTemplate = Trace(
            sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
            category = TraceCategory.ENROLLMENT,
            event = TraceEvent.VIEW,
            status = TraceStatus.SUCCESS,
            page = TracePage.READ,
            documentType = DocumentType.SEN_ID
        )
        // The trace goes both to the shared TraceExecutor and to traceRecorder together with the
        // session token.
        TraceExecutor.getInstance().submit(traceTemplate)
        TalbevoSDK.appContainer.traceRecorder.record(token, traceTemplate)

        binding = NfcActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        progressBars = arrayOf(
            binding.bar1,
            binding.bar2,
            binding.bar3,
            binding.bar4,
            binding.bar5
        )

        // The cast throws if the "key_document" extra is missing.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document
        setupHelpPage()

        val timeoutSeconds = document.readingConfiguration?.timeoutInSeconds
        val shouldForceTimeout = document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true
        // For example, timeoutInSeconds 30 with forceReading true starts a 30-second timer. A null
        // value, 0, or a step that is not forced leaves timeoutTimer null.
        if (timeoutSeconds != null && timeoutSeconds > 0 && shouldForceTimeout) {
            timeoutTimer = TimeoutTimer(timeoutSeconds.toLong(), SenIdReadingTimeoutAction(this)).also {
                it.start()
            }
        }
    }

    /**
     * Cancelling stops the timeout action from firing after the activity is gone, and the dialog
     * is dismissed along with its window.
     */
    override fun onDestroy() {
        super.onDestroy()
        timeoutTimer?.cancelTimer()
        dialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    /**
     * Android allows foreground dispatch only while the activity is resumed, so it is disabled
     * here and enabled again in onResume.
     */
    public override fun onPause() {
        super.onPause()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter?.disableForegroundDispatch(this)
    }

    /**
     * This runs on every resume, including the return from NFC settings, which is why
     * onSettingsResult is empty.
     */
    public override fun onResume() {
        super.onResume()

        val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(applicationContext)

        if (nfcAdapter == null) {
            // Device is not NFC compatible
            // A device without NFC leaves with the same result as the skip button.
            setResult(RESULT_FIRST_USER)
            finish()
        } else if (!nfcAdapter.isEnabled) {
            // Not skippable when forceReading or forceReadingIfSupported is true. In that case the
            // negative button reads "quit" and cancels the activity.
            val isSkippable =
                !(document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true)

            // Ask the user to enable NFC, or to skip or quit this step.
            dialog?.dismiss()
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_read_sen_id_error_nfc_disabled)
                .setPositiveButton(getString(android.R.string.ok)) { dialog, which -> onNfcSettingsClicked(dialog, which) }
                .setNegativeButton(if (isSkippable) R.string.uq_read_sen_id_skip else R.string.uq_quit) { dialog, which -> finishWithSkipResult(isSkippable, dialog, which) }
                .setCancelable(false)
                .create().also { it.show() }
        } else {
            // The adapter is fetched again with the activity context, and the method returns
            // quietly if none is found.
            val adapter = NfcAdapter.getDefaultAdapter(this) ?: return

            val intent = Intent(applicationContext, NFCActivity::class.java)
            // SINGLE_TOP makes the tag intent reach this running instance through onNewIntent
            // instead of starting a new activity.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // From Android 12 (API level 31, Build.VERSION_CODES.S) the mutability flag is
            // required. It is set to mutable so the system can add the tag extras to the intent.
            val pendingIntent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }

            // The tech list limits dispatch to tags that expose IsoDep.
            val filter = arrayOf(arrayOf(IsoDep::class.java.name))

            adapter.enableForegroundDispatch(this, pendingIntent, null, filter)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only tech-discovered intents start a read, and other new intents are ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
            val tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)!!
            val techList = tag.techList

            if (IsoDep::class.java.name in techList) {
                // All bars are reset to gray so progress from a previous attempt is not carried
                // over.
                progressBars.forEach {
                    it.setImageResource(R.drawable.uq_core_progress_gray)
                }
                // Pause the timeout while the chip is read so it cannot fire mid-read. It resumes
                // in hideErrorFeedback or after a failed upload.
                timeoutTimer?.pause()
                binding.successView.visibility = View.GONE
                binding.errorView.visibility = View.GONE
                binding.progressView.visibility = View.VISIBLE

                // lifecycleScope cancels this coroutine when the activity is destroyed.
                this.lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val traceTemplate = Trace(
                            sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                            category = TraceCategory.ENROLLMENT,
                            event = TraceEvent.START,
                            status = TraceStatus.SUCCESS,
                            page = TracePage.READ,
                            documentType = DocumentType.SEN_ID
                        )
                        TraceExecutor.getInstance().submit(traceTemplate)
                        TalbevoSDK.appContainer.traceRecorder.record(token, traceTemplate)

                        val reader = SenIdReader()
                        val senIdData = reader.readPassport(
                            tag,
                            arrayOf(documentNumber, dateOfBirth, dateOfExpiry)
                        ) { progress: Int ->
                            this@NFCActivity.progress = progress
                            // The callback runs on the reading thread, and postProgress moves the
                            // bar update to the UI thread.
                            postProgress(progress)
                        }

                        // postData catches its own exceptions, so an upload failure goes to
                        // SenIdPostDataFailure and never reaches the read error handling
                        // below.
                        postData(senIdData)
                    } catch (e: Exception) {
                        runOnUiThread {
                            hideScanningView()
                        }

                        // A chip that fails validation ends the activity through finishWithError.
                        // The mismatch dialog and the error view are not shown.
                        if (e is ChipValidationFailedException) {
                            val traceTemplate = Trace(
                                sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.COMPLETE,
                                status = TraceStatus.FAILURE,
                                page = TracePage.READ,
                                statusCode = TraceStatusCode.READ_CHIP_VALIDATION_FAILED,
                                documentType = DocumentType.SEN_ID
                            )
                            TraceExecutor.getInstance().submit(traceTemplate)
                            TalbevoSDK.appContainer.traceRecorder.record(token, traceTemplate)
                            finishWithError(ErrorStatus.CHIP_VALIDATION_FAILED, null)
                            return@launch
                        }

                        // Walk down to the innermost cause to tell connection losses from other failures.
                        var cause: Throwable = e

                        // Stops at the root cause or at an exception that names itself as its
                        // cause. For example, a wrapper around an IOException that wraps a
                        // TagLostException ends on the TagLostException.
                        while (cause.cause != null && cause.cause != cause) {
                            cause = cause.cause!!
                        }

                        // Connection losses are only traced as "document disconnected". Every
                        // other failure sends its full stack trace to errorLogger.
                        if (cause is IOException || cause is TagLostException) {
                            val traceTemplate = Trace(
                                sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.COMPLETE,
                                status = TraceStatus.FAILURE,
                                page = TracePage.READ,
                                statusCode = TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                                null,
                                documentType = DocumentType.SEN_ID
                            )
                            TraceExecutor.getInstance().submit(traceTemplate)
                            TalbevoSDK.appContainer.traceRecorder.record(token, traceTemplate)
                        } else {
                            errorLogger.onResult(
                                token,
                                Log.getStackTraceString(e),
                                "ID reader: error while fetching nfc data"
                            )
                        }
                        // This checks the outer exception, not the root cause. A BAC failure shows
                        // the mismatch dialog, and anything else shows the error view, after which
                        // the user can tap again.
                        if (e is BACAuthenticationException) {
                            runOnUiThread { showMismatchDialog() }
                        } else {
                            runOnUiThread { showErrorFeedback() }
                        }
                    }

                }
            }
        }
    }

    private fun hideScanningView() {
        binding.progressView.visibility = View.GONE
    }

    /**
     * Acknowledging the mismatch leaves the step with the skip result, not with an error.
     */
    private fun onMismatchContinue(view: View) {
        dialog?.let { it.dismiss() }
        dialog = null
        // After the mismatch warning is acknowledged, leave this step with the skip result.
        setResult(RESULT_FIRST_USER, Intent())
        finish()
    }
    /**
     * The custom dialog is stored in dialog so that onBackPressed and onDestroy can see it.
     */
    private fun showMismatchDialog() {
        val dialogView = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)

        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        titleTextView.text = getString(R.string.uq_read_sen_id_error_data_mismatch_title)

        val messageTextView = dialogView.findViewById<TextView>(R.id.description)
        messageTextView.text = getString(R.string.uq_read_sen_id_error_data_mismatch)

        val btnContinue = dialogView.findViewById<Button>(R.id.btnContinue)
        btnContinue.setOnClickListener {
            onMismatchContinue(it)
        }
        btnContinue.text = getString(R.string.uq_ok)

        Dialog(this, R.style.uq_dialog_theme).apply {
            setContentView(dialogView)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog = this
            show()
        }
    }

    private fun showErrorFeedback() {
        binding.errorView.visibility = View.VISIBLE
        // The error view stays visible for 2500 ms before hideErrorFeedback runs.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                hideErrorFeedback()
            },
            2500
        )
    }

    private fun hideErrorFeedback() {
        binding.errorView.visibility = View.GONE
        // The timer resumes only if neither the progress view nor the success view is showing,
        // that is, only if no new read started during the delay.
        if (binding.progressView.visibility == View.GONE
            && binding.successView.visibility == View.GONE
        )
            timeoutTimer?.resume()
    }

    companion object {
        /**
         * The starting value of progress before the reader reports anything.
         */
        public const val INITIAL_VALUE = 0
    }
}
