/*
 * Runs the screen that reads a QAT ID chip over NFC and uploads what it reads. onCreate takes the
 * document and access data from the launching intent and may start a timeout timer. onResume then
 * does one of three things: it closes the screen, asks the user to turn NFC on, or routes IsoDep
 * tags to this activity through foreground dispatch, which onPause turns off again. Each tag that
 * arrives in onNewIntent is read on an IO coroutine while ProgressCallback turns bars green, and
 * postData then uploads four data parts. RESULT_CANCELED means the user quit; RESULT_FIRST_USER
 * means NFC was skipped, absent, or the access data did not match.
 */
package io.talbevo.sdk.reader.qat.id.view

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
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import app.identity.R
import app.identity.TalbevoBaseActivity
import app.identity.QatIdData
import app.identity.IdDataServiceImpl
import app.identity.MultipartFile
import app.identity.QatIdReader
import app.identity.QatIdPostDataSuccess
import app.identity.QatIdPostDataFailure
import app.identity.PreferencesStore
import app.identity.NfcActivityBinding
import app.identity.QatIdReaderUseCase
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

class NFCActivity: TalbevoBaseActivity() {
    /**
     * Holds the five bar views in order. updateProgressBar picks one by index, and onNewIntent
     * resets them all to gray before each read.
     */
    internal val progressBars: MutableList<ImageView> = arrayListOf()
    /**
     * Filled by setupHelpPage from the "data" map and passed, with the two dates, as access data
     * to QatIdReader.readPassport. A missing key becomes an empty string.
     */
    private var documentNumber: String = ""
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""
    lateinit var binding: NfcActivityBinding

    /**
     * Only one dialog is tracked at a time. Each show path overwrites it, and onBackPressed checks
     * it so quit prompts do not stack.
     */
    private var dialog: Dialog? = null
    /**
     * Last progress value written by ProgressCallback.
     */
    internal var progress: Int = DEFAULT_VALUE
    private lateinit var nfcReaderId: QatIdReaderUseCase

    private lateinit var document: Document
    private lateinit var errorLogger: ResultListener

    lateinit var sharedPreferences: PreferencesStore
    /**
     * Non-null only when onCreate started a timeout. showTimeoutDialog clears it, so later pause
     * and resume calls do nothing.
     */
    private var countdownTimer: TimeoutTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        nfcReaderId = QatIdReaderUseCase(IdDataServiceImpl(TalbevoSDK.appContainer.networkRequestManager))
        // Registration has to happen before the activity starts. The result is ignored because
        // onResume checks the NFC state again when the user returns from settings.
        nfcSettingsLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Nothing to do
        }
        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
        val trace = Trace(
            sessionId,
            TraceCategory.ENROLLMENT,
            TraceEvent.VIEW,
            TraceStatus.SUCCESS,
            TracePage.READ,
            documentType = DocumentType.QAT_ID
        )
        // Each trace goes to both the trace executor and the trace recorder.
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)

        binding = NfcActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Should be 5 bars
        with(progressBars) {
            add(binding.bar1)
            add(binding.bar2)
            add(binding.bar3)
            add(binding.bar4)
            add(binding.bar5)
        }

        // The launching intent must carry a Document under "key_document"; otherwise the cast
        // throws.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document
        // Runs after document is set, because it reads the force-reading flags.
        setupHelpPage()

        val timeoutInSeconds = document.readingConfiguration?.timeoutInSeconds
        val isForceReading =
            document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true

        // For example, timeoutInSeconds 30 with forceReading true starts a 30 second timer. A null
        // or zero timeout, or neither force flag set, leaves countdownTimer null.
        if (timeoutInSeconds != null && timeoutInSeconds > 0 && isForceReading) {
            countdownTimer = TimeoutTimer(timeoutInSeconds.toLong()) {
                // The dialog is built on the main thread, whatever thread the timer calls back on.
                runOnUiThread { showTimeoutDialog() }
            }
            countdownTimer?.start()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun setupHelpPage() {
        // The intent must carry a String-to-String HashMap under "data"; otherwise the non-null
        // assertion throws.
        val map = (intent.extras?.getSerializable("data") as? HashMap<String, String>)!!
        documentNumber = map["documentNumber"] ?: ""
        dateOfBirth = map["dateOfBirth"] ?: ""
        dateOfExpiry = map["dateOfExpiry"] ?: ""

        binding.helpLayout.title.apply {
            text = getString(R.string.uq_read_qat_id_help_page_title)
            isAllCaps = false
        }
        binding.helpLayout.description.apply {
            // Turns literal "/n" sequences in the resource into HTML line breaks before parsing.
            text = HtmlCompat.fromHtml(getString(R.string.uq_read_qat_id_help_page_description).replace("/n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_id_nfc)

        val btnRight = findViewById<TextView>(R.id.btnRight)
        btnRight.text = getString(R.string.uq_read_qat_id_skip_nfc)
        btnRight.setOnClickListener {
            // Skipping reports RESULT_FIRST_USER rather than RESULT_CANCELED, so the caller can
            // tell a skip from a quit.
            setResult(RESULT_FIRST_USER)
            finish()
        }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }

        // validate skip nfc
        val forceReading = document.readingConfiguration?.forceReading == true ||
                document.readingConfiguration?.forceReadingIfSupported == true

        if (forceReading) {
            // Forced reading hides skip. showTimeoutDialog makes the toolbar's right button
            // visible again once the timeout fires.
            btnRight.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        val fragment =
            supportFragmentManager.findFragmentByTag("help_fragment")

        // An open help fragment is closed first, and that uses up the back press.
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .remove(fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()

            return
        }

        // The quit confirmation is shown only when no tracked dialog is on screen.
        if (this.dialog == null || this.dialog?.isShowing == false) {
            this.dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { dialogInterface, i ->
                    this.dialog = null
                    setResult(RESULT_CANCELED)
                    finish()
                }
                .setNegativeButton(R.string.uq_no) { dialogInterface, i ->
                    this.dialog = null
                    dialogInterface.dismiss()
                }
                .show()
        } else {
            // Reached only while the tracked dialog is showing.
            super.onBackPressed()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the timeout along with the activity and closes any tracked dialog so no window
        // outlives it.
        countdownTimer?.cancelTimer()
        if (this.dialog?.isShowing == true) {
            this.dialog?.dismiss()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action
        // Tags arrive here because onResume points foreground dispatch at this activity with
        // FLAG_ACTIVITY_SINGLE_TOP. Tags without IsoDep are ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            val tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)!!
            val techList = tag.techList
            val isIsoDep = techList.contains(android.nfc.tech.IsoDep::class.java.name)
            if (isIsoDep) {
                // Each read starts from all-gray bars and pauses the timeout while the chip is
                // being read.
                progressBars.forEach { it.setImageResource(R.drawable.uq_core_progress_gray) }
                countdownTimer?.pause()
                binding.successView.visibility = View.GONE
                binding.errorView.visibility = View.GONE
                binding.progressView.visibility = View.VISIBLE
                // The read and upload block, so they run on the IO dispatcher in lifecycleScope,
                // which cancels them when the activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                        val trace = Trace(
                            sessionId,
                            TraceCategory.ENROLLMENT,
                            TraceEvent.START,
                            TraceStatus.SUCCESS,
                            TracePage.READ,
                            documentType = DocumentType.QAT_ID
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
                        // readPassport gets document number, birth date and expiry date in that
                        // order and reports progress through ProgressCallback. Its result goes
                        // straight to postData.
                        postData(
                            QatIdReader.readPassport(
                                tag,
                                arrayOf(
                                    documentNumber,
                                    dateOfBirth,
                                    dateOfExpiry
                                ),
                                ProgressCallback(this, this@NFCActivity)
                            )
                        )
                    } catch (e: Exception) {
                        // This block runs on IO, so every UI change is posted to the main thread.
                        runOnUiThread { hideLoadingView(this@NFCActivity) }
                        traceReadError(e)
                        // A BACAuthenticationException means the access data from the intent did
                        // not authenticate, so a mismatch dialog ends the screen. Any other error
                        // shows a short message and lets the user tap again.
                        when (e) {
                            is BACAuthenticationException -> {
                                runOnUiThread {
                                    showDataMismatchDialog(this@NFCActivity)
                                }
                            }
                            else -> {
                                runOnUiThread {
                                    showTemporaryMessage(this@NFCActivity)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Upload failures are caught here and sent to QatIdPostDataFailure. They never reach the
     * read-error handling in onNewIntent.
     */
    private suspend fun postData(data: QatIdData) {
        try {
            // The upload stays on the caller's IO context; only the success and failure handlers
            // switch to Main.
            nfcReaderId.readerRepository.submit(
                token,
                MultipartFile("infoIndexPart", "infoIndexPart", data.infoIndexPart, "*/*"),
                MultipartFile("infoDataPart", "infoDataPart", data.infoDataPart, "*/*"),
                MultipartFile("photoIndexPart", "photoIndexPart", data.photoIndexPart, "*/*"),
                MultipartFile("photoDataPart", "photoDataPart", data.photoDataPart, "*/*"),
            )
            withContext(Dispatchers.Main) { QatIdPostDataSuccess(this@NFCActivity).run() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                QatIdPostDataFailure(this@NFCActivity, e)()
                // The timer was paused when the tag arrived. A failed upload resumes it so the
                // user can try again within the timeout.
                countdownTimer?.resume()
            }
        }
    }

    /**
     * Called from the reader's IO thread through ProgressCallback, so the bar change is posted to
     * the UI thread.
     */
    fun updateProgress(newProgress: Int) {
        runOnUiThread {
            updateProgressBar(newProgress, this)
        }
    }

    private fun updateProgressBar(
        newProgress: Int,
        activity: NFCActivity
    ) {
        // For example, 4 / 1.3 = 3.08 rounds to 3 and lights the third bar (index 2). 10 gives
        // 7.69, which rounds to 8 and is capped at 5, lighting the last bar. A value that rounds
        // to 0 would give index -1, so callers must report at least 1.
        var index = Math.rint((newProgress / 1.3)).toInt()
        if (index > activity.progressBars.size) index = activity.progressBars.size
        // Only the chosen bar turns green and earlier bars keep their image, so the bars fill in
        // as rising progress values reach each one.
        activity.progressBars[--index].setImageResource(R.drawable.uq_core_progress_green)
    }

    private fun traceReadError(e: Exception) {
        // Classify the failure by its innermost cause
        var rootCause: Throwable = e
        // Follows cause links down to the deepest one, stopping where a throwable names itself as
        // its cause.
        while (rootCause.cause != null && rootCause.cause != rootCause) {
            rootCause = rootCause.cause!!
        }
        // Broken or lost connections are recorded as a disconnect failure trace. Every other error
        // sends its stack trace to the error logger instead.
        if (rootCause is IOException || rootCause is TagLostException) {
            val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            val trace = Trace(
                sessionId,
                TraceCategory.ENROLLMENT,
                TraceEvent.COMPLETE,
                TraceStatus.FAILURE,
                TracePage.READ,
                TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                null,
                DocumentType.QAT_ID
            )
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(token, trace)

        } else {
            val errorText =
                "ID reader: error while fetching nfc data"
            errorLogger.onResult(token, Log.getStackTraceString(e), errorText)
        }
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch may only be active while the activity is resumed, so it is turned
        // off here and set up again in onResume.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        // A device with no NFC adapter ends the screen as a skip.
        if (NfcAdapter.getDefaultAdapter(this.applicationContext) == null) {
            setResult(RESULT_FIRST_USER)
            finish()
        } else if (NfcAdapter.getDefaultAdapter(this.applicationContext)?.isEnabled != true) {
            // Skip is offered only when neither force flag is set. Otherwise the negative button
            // quits with RESULT_CANCELED.
            val skipAvailable =
                !(document.readingConfiguration?.forceReading == true ||
                        document.readingConfiguration?.forceReadingIfSupported == true)

            // onResume runs again each time the user comes back with NFC still off, so the
            // previous dialog is dismissed first.
            dialog?.dismiss()
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_read_qat_id_error_nfc_disabled)
                .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
                }
                .setNegativeButton(if (skipAvailable) R.string.uq_read_qat_id_skip else R.string.uq_quit) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    if (skipAvailable) {
                        setResult(RESULT_FIRST_USER)
                    } else {
                        setResult(RESULT_CANCELED)
                    }
                    finish()
                }.setCancelable(false).create()
            dialog?.show()
        } else {
            NfcAdapter.getDefaultAdapter(this)?.let { adapter ->
                val intent = Intent(this.applicationContext, NFCActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // From Android 12 on, a PendingIntent must declare its mutability. It is mutable
                // here so the system can add the tag extras that onNewIntent reads.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else PendingIntent.FLAG_UPDATE_CURRENT
                val pendingIntent = PendingIntent.getActivity(this, 0, intent, flags)
                // Only tags offering IsoDep are routed here.
                adapter.enableForegroundDispatch(this, pendingIntent, null, arrayOf(arrayOf(android.nfc.tech.IsoDep::class.java.name)))
            }
        }
    }

    private fun showTimeoutDialog() {
        // After the timeout fires the timer is dropped, so later reads have no time limit and skip
        // stays available.
        countdownTimer = null
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_qat_id_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_qat_id_force_reading_timeout_try_again) { dialogInterface, _ ->
                dialog = null
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.uq_read_qat_id_force_reading_timeout_skip) { dialogInterface, _ ->
                dialog = null
                // Skipping reuses the right button's click listener instead of finishing directly.
                binding.toolbar.btnRight.callOnClick()
            }.show()
    }

    private fun showTemporaryMessage(activity: NFCActivity) {
        activity.binding.errorView.visibility = View.VISIBLE
        // The error view hides itself after 2500 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            hideTemporaryMessage(activity)
        }, 2500)
    }

    private fun hideLoadingView(activity: NFCActivity) {
        activity.binding.progressView.visibility = View.GONE
    }

    private fun hideTemporaryMessage(activity: NFCActivity) {
        activity.binding.errorView.visibility = View.GONE

        // The timer resumes only if no new read has started in the meantime, because onNewIntent
        // shows the progress view and pauses the timer for a read in flight.
        if (activity.binding.progressView.visibility == View.GONE &&
            activity.binding.successView.visibility == View.GONE
        ) {
            activity.countdownTimer?.resume()
        }
    }

    /**
     * Used by the NFC-disabled dialog in onResume to open the NFC settings screen.
     */
    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>

    private fun showDataMismatchDialog(activity: NFCActivity) {
        // The layout is inflated without a parent. The Dialog supplies the window, and the
        // transparent background leaves only the layout's own shape visible.
        val dialogView = activity.layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        dialogView.findViewById<TextView>(R.id.title).text = getString(R.string.uq_read_qat_id_error_data_mismatch_title)
        dialogView.findViewById<TextView>(R.id.description).text = getString(R.string.uq_read_qat_id_error_data_mismatch)
        val btnContinue = dialogView.findViewById<Button>(R.id.btnContinue)
        btnContinue.setOnClickListener {
            activity.dialog?.dismiss()
            activity.dialog = null
            // A mismatch ends the screen as a skip, with an empty result Intent.
            setResult(RESULT_FIRST_USER, Intent())
            finish()
        }
        btnContinue.text = getString(R.string.uq_ok)
        val dialog = Dialog(
            this,
            R.style.uq_dialog_theme
        )
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Stored in the tracked field so onBackPressed and onDestroy can see and dismiss it.
        activity.dialog = dialog
        activity.dialog?.show()
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
