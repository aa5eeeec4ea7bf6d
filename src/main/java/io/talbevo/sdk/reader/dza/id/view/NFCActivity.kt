/*
 * Drives the NFC chip-reading step for a DZA_ID document: it checks the NFC adapter, takes IsoDep
 * tags through foreground dispatch, reads the chip on the IO dispatcher and uploads the read
 * files. Each read reports progress through a callback that lights the five toolbar bars. Errors
 * are sorted by root cause into a finish, a mismatch dialog or a short error banner. An optional
 * timeout timer is paused during each read and resumed after a failure. The `dialog` field holds
 * whichever dialog is current, so back handling and `onDestroy` can act on it. The outcome is
 * reported back through `setResult`.
 */
package io.talbevo.sdk.reader.dza.id.view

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
import app.identity.DocumentReadRepository
import app.identity.ErrorStatus
import app.identity.DzaIdReadingTimeoutAction
import app.identity.DzaIdData
import app.identity.MultipartFile
import app.identity.DzaIdPostDataSuccess
import app.identity.DzaIdReader
import app.identity.DzaIdPostDataFailure
import app.identity.PreferencesStore
import app.identity.NfcActivityBinding
import app.identity.DzaIdReaderUseCase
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
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NFCActivity : TalbevoBaseActivity() {

    lateinit var binding: NfcActivityBinding

    lateinit var sharedPreferences: PreferencesStore

    /**
     * Filled in `onCreate` with `bar1` to `bar5` in order. `updateProgressBar` turns a progress
     * value into an index into this array.
     */
    lateinit var progressBars: Array<ImageView>
    /**
     * Holds only the most recent dialog from any of the builders. Some handlers null it and others
     * leave a dismissed one in place, so `isShowing` is the reliable check.
     */
    private var dialog: Dialog? = null

    private lateinit var document: Document

    private var timeoutTimer: TimeoutTimer? = null
    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var errorLogger: ResultListener

    /**
     * These three values are filled by `initHelpPage` from the launch map. They are passed in this
     * order as the access keys for `readPassport`.
     */
    private var documentNumber: String = ""
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""

    /**
     * Written from the IO reader callback, then echoed to the UI thread through `updateProgress`.
     */
    internal var progress = INITIAL_PROGRESS
    private lateinit var nfcReader: DzaIdReaderUseCase

    /**
     * Reader progress arrives on an IO thread, so the bar update is posted to the main thread
     * before touching views.
     */
    fun updateProgress(progress: Int) {
        runOnUiThread {
            updateProgressBar(progress, this)
        }
    }

    /**
     * The reference is cleared first, so later `pause`, `resume` and `cancelTimer` calls on the
     * old timer become no-ops. The skip button is made visible even when forced reading hid it in
     * `initHelpPage`.
     */
    fun showReadingTimeoutDialog() {
        timeoutTimer = null
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_dza_id_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_dza_id_force_reading_timeout_try_again) { dialog, _ -> onTimeoutRetryClick(this, dialog) }
            .setNegativeButton(R.string.uq_read_dza_id_force_reading_timeout_skip) { dialog, _ -> onTimeoutSkipClick(this, dialog) }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        val traceRecorder = TalbevoSDK.appContainer.traceRecorder
        errorLogger = traceRecorder
        val networkManager = TalbevoSDK.appContainer.networkRequestManager
        // The repository built here is reached later through `nfcReader.readerRepository` in
        // `postData`, which sends the upload.
        nfcReader = DzaIdReaderUseCase(DocumentReadRepository(networkManager))

        // This must be registered in `onCreate`, before the activity is started. The callback does
        // nothing, because `onResume` runs again on return from the settings screen and re-checks
        // the adapter.
        nfcSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onNfcSettingsResult(result)
        }

        (sharedPreferences.getStringOrEmpty("key_session_id") ?: "").let { sessionID ->
            Trace(
                sessionId = sessionID,
                category = TraceCategory.ENROLLMENT,
                event = TraceEvent.VIEW,
                status = TraceStatus.SUCCESS,
                page = TracePage.READ,
                documentType = DocumentType.DZA_ID
            )
        }.also {
            // Each trace built in this file is both submitted to the shared executor and recorded
            // with the activity token.
            TraceExecutor.getInstance().submit(it)
            traceRecorder.record(token, it)
        }

        binding = NfcActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        progressBars = arrayOf(binding.bar1, binding.bar2, binding.bar3, binding.bar4, binding.bar5)

        // The launch intent must carry a `Document` under `key_document`. The cast throws if it is
        // missing.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document
        initHelpPage()

        val timeout = document.readingConfiguration?.timeoutInSeconds
        // Either force flag counts as forced. The same test hides the skip button and makes the
        // disabled-NFC dialog non-cancellable.
        val isForced = document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true
        // The timer runs only when a positive timeout is configured and reading is forced. When it
        // fires, DzaIdReadingTimeoutAction runs.
        if (timeout != null && timeout > 0 && isForced) {
            // The `timeoutInSeconds` value is passed unchanged. For example, a configuration of 30
            // builds `TimeoutTimer(30L, ...)`.
            timeoutTimer = TimeoutTimer(timeout.toLong(), DzaIdReadingTimeoutAction(this))
            timeoutTimer!!.start()
        }
    }

    override fun onResume() {
        super.onResume()
        // A device with no NFC hardware ends the step at once with `RESULT_FIRST_USER`, the same
        // code used for skipping.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        if (nfcAdapter == null) {
            setResult(RESULT_FIRST_USER)
            finish()
        } else {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
            val nfcDisabled = nfcAdapter?.isEnabled != true
            if (nfcDisabled) {
                val isCancellable =
                    document.readingConfiguration?.forceReading != true && document.readingConfiguration?.forceReadingIfSupported != true
                // Any earlier dialog is dismissed first, so repeated resumes with NFC still off do
                // not stack dialogs.
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.uq_read_dza_id_error_nfc_disabled)
                    .setPositiveButton(
                        getString(android.R.string.ok)
                    ) { dialogInterface, _ -> onOpenNfcSettingsClick(this, dialogInterface) }
                    .setNegativeButton(
                        if (isCancellable) R.string.uq_read_dza_id_skip else R.string.uq_quit
                    ) { dialogInterface, _ -> onNfcDialogNegative(isCancellable, this, dialogInterface) }
                    .setCancelable(false)
                    .create()
                dialog?.show()
            } else {
                val adapter = NfcAdapter.getDefaultAdapter(this)
                // The pending intent targets this activity with `SINGLE_TOP`, so a discovered tag
                // arrives in `onNewIntent` rather than starting a new instance. The tech list
                // limits dispatch to IsoDep tags. On Android S and above the intent must be
                // mutable so the system can add the tag extras.
                adapter?.enableForegroundDispatch(
                    this,
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(applicationContext, NFCActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP },
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                    ),
                    null,
                    arrayOf(arrayOf("android.nfc.tech.IsoDep"))
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Foreground dispatch is only allowed while resumed, so it is turned off here to pair with
        // the call in `onResume`.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    private fun initHelpPage() {
        // The launch intent must also carry a map under `data`. A missing map throws, while
        // missing entries become empty strings.
        val passedData = (intent.extras?.getSerializable("data") as? HashMap<*, *>)!!
        documentNumber = passedData["documentNumber"] as String? ?: ""
        dateOfBirth = passedData["dateOfBirth"] as String? ?: ""
        dateOfExpiry = passedData["dateOfExpiry"] as String? ?: ""

        binding.helpLayout.title.text = getString(R.string.uq_read_dza_id_help_page_title)
        binding.helpLayout.title.isAllCaps = false
        // Literal `/n` markers in the string resource become `<br>` before the HTML parse, so they
        // render as line breaks.
        binding.helpLayout.description.text = HtmlCompat.fromHtml(getString(R.string.uq_read_dza_id_help_page_description).replace("/n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
        binding.helpLayout.description.gravity = Gravity.CENTER_HORIZONTAL
        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_id_nfc)

        val btnSkip = this.findViewById<TextView>(R.id.btnRight)
        btnSkip.text = getString(R.string.uq_read_dza_id_skip_nfc)
        btnSkip.setOnClickListener { onSkipNfcClick(this) }

        val btnBack = this.findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener { onBackButtonClick(this) }

        // When reading is forced, the user cannot skip from the toolbar. The timeout dialog can
        // still reveal the button later.
        if (document.readingConfiguration?.forceReading == true || document.readingConfiguration?.forceReadingIfSupported == true) {
            btnSkip.visibility = View.GONE
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val action = intent.action
        // Only tech-discovered intents are handled. The `IsoDep` check repeats the dispatch filter
        // before any UI changes.
        if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            @Suppress("DEPRECATION")
            val tag = intent.extras!!.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)
            val techList = tag!!.techList
            if (techList.contains("android.nfc.tech.IsoDep")) {
                // Every bar is reset to gray so a retry starts from empty. The timer is paused so
                // the read time does not count toward the timeout.
                progressBars.forEach { it.setImageResource(R.drawable.uq_core_progress_gray) }
                timeoutTimer?.pause()
                binding.successView.visibility = View.GONE
                binding.errorView.visibility = View.GONE
                binding.progressView.visibility = View.VISIBLE

                // The chip read and the upload block, so they run on IO. The UI changes in the
                // catch are posted back to the main thread.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        (sharedPreferences.getStringOrEmpty("key_session_id") ?: "").let { sessionID ->
                            Trace(
                                sessionId = sessionID,
                                category = TraceCategory.ENROLLMENT,
                                event = TraceEvent.START,
                                status = TraceStatus.SUCCESS,
                                page = TracePage.READ,
                                documentType = DocumentType.DZA_ID
                            )
                        }.also {
                            TraceExecutor.getInstance().submit(it)
                            TalbevoSDK.appContainer.traceRecorder.record(token, it)
                        }

                        val reader = DzaIdReader()

                        // The progress lambda stores the value and forwards it to the bars. For
                        // example, callbacks of 4 and then 6 light bar 3 and then bar 5.
                        val idData = reader.readPassport(
                            tag,
                            arrayOf(documentNumber, dateOfBirth, dateOfExpiry),
                        ) { progress ->
                            this@NFCActivity.progress = progress
                            updateProgress(progress)
                        }

                        // `postData` handles its own failures. Only reading errors reach the catch
                        // below.
                        postData(this@NFCActivity, idData)
                    } catch (e: Exception) {
                        runOnUiThread { hideProgressView() }

                        // A chip validation failure is final: it is traced, the activity finishes
                        // with an error, and no dialog or banner is shown.
                        if (e is ChipValidationFailedException) {
                            (sharedPreferences.getStringOrEmpty("key_session_id") ?: "").let { sessionID ->
                                Trace(
                                    sessionId = sessionID,
                                    category = TraceCategory.ENROLLMENT,
                                    event = TraceEvent.COMPLETE,
                                    status = TraceStatus.FAILURE,
                                    page = TracePage.READ,
                                    statusCode = TraceStatusCode.READ_CHIP_VALIDATION_FAILED,
                                    documentType = DocumentType.DZA_ID
                                )
                            }.also {
                                TraceExecutor.getInstance().submit(it)
                                TalbevoSDK.appContainer.traceRecorder.record(token, it)
                            }
                            finishWithError(ErrorStatus.CHIP_VALIDATION_FAILED, null)
                            return@launch
                        }

                        var throwable: Throwable? = e
                        // Walk down to the root cause
                        while (throwable?.cause != null && throwable.cause != throwable) {
                            throwable = throwable.cause
                        }

                        // A root `IOException` or `TagLostException` means the card left the
                        // field. That case is traced as a disconnect instead of being logged with
                        // a stack trace.
                        val isEndOfStreamError = throwable is IOException || throwable is TagLostException
                        if (isEndOfStreamError) {
                            (sharedPreferences.getStringOrEmpty("key_session_id") ?: "").let { sessionID ->
                                Trace(
                                    sessionID,
                                    TraceCategory.ENROLLMENT,
                                    TraceEvent.COMPLETE,
                                    TraceStatus.FAILURE,
                                    TracePage.READ,
                                    TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                                    null,
                                    DocumentType.DZA_ID
                                )
                            }.also {
                                TraceExecutor.getInstance().submit(it)
                                TalbevoSDK.appContainer.traceRecorder.record(token, it)
                            }
                        } else {
                            errorLogger.onResult(token, Log.getStackTraceString(e), "ID reader: error while fetching nfc data")
                        }

                        // A BAC failure means the keys from the launch data did not open the chip,
                        // so the user gets the mismatch dialog. Any other error shows the banner
                        // and allows another tap.
                        if (e is BACAuthenticationException) {
                            runOnUiThread { showDataMismatchDialog() }
                        } else {
                            runOnUiThread { showErrorThenHide() }
                        }
                    }
                }
            }
        }
    }

    private fun showErrorThenHide() {
        binding.errorView.visibility = View.VISIBLE
        // The banner is hidden after 2500 ms on the main looper, whatever happens in between.
        Handler(Looper.getMainLooper()).postDelayed({ hideErrorView() }, 2500)
    }

    private fun hideErrorView() {
        binding.errorView.visibility = View.GONE
        // The timer resumes only when no read is running and no success view is shown. This way a
        // new tap, or a success shown during the delay, keeps it paused.
        if (binding.progressView.visibility == View.GONE && binding.successView.visibility == View.GONE) {
            timeoutTimer?.resume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the timer from firing into a destroyed activity. Dismissing a dialog that is
        // still showing avoids leaking its window.
        timeoutTimer?.cancelTimer()
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    private fun hideProgressView() {
        binding.progressView.visibility = View.GONE
    }

    private fun showDataMismatchDialog() {
        val dialogView = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        dialogView.findViewById<TextView>(R.id.title).text = this@NFCActivity.getString(R.string.uq_read_dza_id_error_data_mismatch_title)
        dialogView.findViewById<TextView>(R.id.description).text = this@NFCActivity.getString(R.string.uq_read_dza_id_error_data_mismatch)
        val btnContinue = dialogView.findViewById<Button>(R.id.btnContinue)
        btnContinue.setOnClickListener { onDataMismatchOkClick(this@NFCActivity) }
        btnContinue.text = this@NFCActivity.getString(R.string.uq_ok)

        // A custom `Dialog` over the shared alert layout with a transparent window background. It
        // cannot be cancelled, so the OK button is the only way out.
        dialog = Dialog(this@NFCActivity, R.style.uq_dialog_theme)
        dialog?.setContentView(dialogView)
        dialog?.setCancelable(false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }

    override fun onBackPressed() {
        // An open help fragment is closed first. Otherwise a showing dialog lets the default back
        // action proceed, and with no dialog the user is asked to confirm quitting.
        val helpFragment = supportFragmentManager.findFragmentByTag("help_fragment")
        if (helpFragment != null) {
            supportFragmentManager.beginTransaction().remove(helpFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit()
        } else {
            if (dialog?.isShowing == true) {
                super.onBackPressed()
                return
            }
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { _, _ -> onQuitConfirmClick(this@NFCActivity) }
                .setNegativeButton(R.string.uq_no) { dialogInterface, _ -> onQuitCancelClick(this@NFCActivity, dialogInterface) }
                .show()
        }
    }

    companion object {
        private const val INITIAL_PROGRESS = 0

        /**
         * The six chip files are wrapped as multipart parts named `dg1`, `dg2`, `dg11`, `dg12`,
         * `dg15` and `sod`. They are sent with the activity token.
         */
        private suspend fun postData(activity: NFCActivity, idData: DzaIdData) {
            try {
                val token = activity.token
                val dg1 = MultipartFile("dg1", "dg1", idData.dG1File, "*/*")
                val dg2 = MultipartFile("dg2", "dg2", idData.dG2File, "*/*")
                val dg11 = MultipartFile("dg11", "dg11", idData.dG11File, "*/*")
                val dg12 = MultipartFile("dg12", "dg12", idData.dG12File, "*/*")
                val dg15 = MultipartFile("dg15", "dg15", idData.dG15File, "*/*")
                val sod = MultipartFile("sod", "sod", idData.sodFile, "*/*")

                activity.nfcReader.readerRepository.submit(
                    token = token,
                    dg1 = dg1,
                    dg2 = dg2,
                    dg11 = dg11,
                    dg12 = dg12,
                    dg15 = dg15,
                    sod = sod
                )

                // This is reached only after submit returns without throwing. Any exception from
                // building the parts or from the upload goes to DzaIdPostDataFailure instead.
                withContext(Dispatchers.Main) { DzaIdPostDataSuccess(activity).advanceProgress() }

            } catch (exception: Exception) {
                // After the failure handler runs, the timer is resumed so the timeout keeps
                // counting while the user retries.
                withContext(Dispatchers.Main) {
                    DzaIdPostDataFailure(activity, exception).handle()
                    activity.timeoutTimer?.resume()
                }
            }
        }

        private fun updateProgressBar(progress: Int, activity: NFCActivity) {
            // Progress is scaled by 1.3, rounded to the nearest whole number and capped at the bar
            // count. Subtracting one gives a zero-based index. For example, 4 gives 3.08, which
            // rounds to 3 and lights index 2. A value of 10 gives 7.69, which rounds to 8, is
            // capped to 5 and lights index 4.
            var position = Math.rint(progress / 1.3)
            position = if (position > activity.progressBars.size) activity.progressBars.size.toDouble() else position

            val index = position.toInt() - 1
            activity.progressBars[index].setImageResource(R.drawable.uq_core_progress_green)
        }

        private fun onNfcDialogNegative(isCancellable: Boolean, activity: NFCActivity, dialog: DialogInterface) {
            dialog.dismiss()
            // When not cancellable, the button reads quit and the result is `RESULT_CANCELED`.
            // Otherwise it reads skip and the result matches the other skip paths.
            if (isCancellable) {
                activity.setResult(RESULT_FIRST_USER)
            } else {
                activity.setResult(RESULT_CANCELED)
            }
            activity.finish()
        }

        private fun onSkipNfcClick(activity: NFCActivity) {
            activity.setResult(RESULT_FIRST_USER)
            activity.finish()
        }

        private fun onDataMismatchOkClick(activity: NFCActivity) {
            activity.dialog?.dismiss()
            activity.dialog = null

            val resultIntent = Intent()
            // An empty result intent is sent with `RESULT_FIRST_USER`, the same code used for
            // skipping.
            activity.setResult(RESULT_FIRST_USER, resultIntent)
            activity.finish()
        }

        private fun onOpenNfcSettingsClick(activity: NFCActivity, dialog: DialogInterface) {
            dialog.dismiss()
            activity.nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
        }

        private fun onQuitConfirmClick(activity: NFCActivity) {
            // Confirming the quit clears the dialog reference and reports `RESULT_CANCELED`.
            activity.dialog = null
            activity.setResult(RESULT_CANCELED)
            activity.finish()
        }

        private fun onQuitCancelClick(activity: NFCActivity, dialog: DialogInterface) {
            activity.dialog = null
            dialog.dismiss()
        }

        /**
         * Dismissing the dialog lets the user tap the card again. The timer reference was already
         * cleared, so no new timeout will fire.
         */
        private fun onTimeoutRetryClick(activity: NFCActivity, dialog: DialogInterface) {
            activity.dialog = null
            dialog.dismiss()
        }

        private fun onTimeoutSkipClick(activity: NFCActivity, dialog: DialogInterface) {
            activity.dialog = null
            // This triggers whatever listener the toolbar's right button holds. `initHelpPage`
            // attaches `onSkipNfcClick` to the view with id `btnRight`.
            activity.binding.toolbar.btnRight.callOnClick()
        }

        private fun onBackButtonClick(activity: NFCActivity) {
            // The back arrow goes through the same path as the system back press, including the
            // quit confirmation.
            activity.onBackPressed()
        }

        private fun onNfcSettingsResult(result: ActivityResult) {
            // no-op
        }
    }
}
