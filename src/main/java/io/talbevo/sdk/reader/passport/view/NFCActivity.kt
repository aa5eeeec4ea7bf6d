/*
 * Runs the passport chip-reading screen: it takes the document, its reading configuration and the
 * document number and dates from its intent, enables NFC foreground dispatch while resumed, and
 * handles each discovered IsoDep tag in onNewIntent. A tag starts a coroutine on the IO dispatcher
 * that reads the chip through PassportReader, lights five progress bars through ProgressCallback,
 * and sends the DG1, DG2 and SOD files with the reader repository. Success hands off to
 * startDoneSequence; a failed read shows the error view briefly or a mismatch dialog. An optional
 * timeout timer runs only while no read is in progress, and the single dialog field holds the
 * current dialog so onDestroy and onResume can dismiss it. Skipping, a missing NFC adapter and a
 * confirmed data mismatch finish with RESULT_FIRST_USER, while quitting finishes with
 * RESULT_CANCELED.
 */
package io.talbevo.sdk.reader.passport.view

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
import android.text.Html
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
import app.identity.MultipartFile
import app.identity.NfcActivityBinding
import app.identity.PassportReadingTimeoutAction
import app.identity.PassportApiClient
import app.identity.PassportData
import app.identity.PassportReader
import app.identity.PassportReaderUseCase
import app.identity.PassportPostDataFailure
import app.identity.startDoneSequence
import app.identity.PreferencesStore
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
import io.talbevo.sdk.reader.passport.PassportReadHelpFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

internal class NFCActivity : TalbevoBaseActivity() {

    private lateinit var nfcReaderPassport: PassportReaderUseCase
    private lateinit var errorLogger: ResultListener
    lateinit var binding: NfcActivityBinding
    lateinit var sharedPreferences: PreferencesStore
    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    /**
     * Holds the dialog currently shown (mismatch, timeout, NFC-disabled or quit confirmation); the
     * mismatch, timeout and quit button handlers reset it to null, and onDestroy dismisses it if
     * it is still showing.
     */
    private var dialog: Dialog? = null
    /**
     * Five bar images in order: a progress value n turns entry n-1 green, and each new tag resets
     * all of them to gray.
     */
    lateinit var progressBars: Array<ImageView>
    /**
     * Null unless onCreate started a timer, and set back to null by onReadingTimeout, so every
     * pause, resume and cancel call goes through a null-safe call.
     */
    private var timeoutTimer: TimeoutTimer? = null

    private lateinit var document: Document

    /**
     * Filled from the intent's data map by setupHelpPage and passed with the two dates, in this
     * order, to PassportReader.readPassport; a missing entry stays an empty string.
     */
    private var documentNumber: String = ""
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder

        val service = PassportApiClient(TalbevoSDK.appContainer.networkRequestManager)
        nfcReaderPassport = PassportReaderUseCase(service)

        nfcSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ::onNfcSettingsResult
        )

        // The VIEW trace goes both to the shared executor and to the trace recorder; a null
        // session id is sent as an empty string.
        val trace = Trace(
            sessionId = (sharedPreferences.getStringOrEmpty("key_session_id") ?: ""),
            category = TraceCategory.ENROLLMENT,
            event = TraceEvent.VIEW,
            status = TraceStatus.SUCCESS,
            page = TracePage.READ,
            documentType = DocumentType.PASSPORT
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)

        binding = NfcActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        progressBars = arrayOf(
            binding.bar1,
            binding.bar2,
            binding.bar3,
            binding.bar4,
            binding.bar5
        )

        // The intent must carry a Document under key_document, or the cast throws; it must be
        // assigned before setupHelpPage, which reads its readingConfiguration.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document

        setupHelpPage()

        val timeoutInSeconds = document.readingConfiguration?.timeoutInSeconds
        // Each elvis binds before the or, so a null configuration or null flag counts as false and
        // the result is true when either forced-reading flag is true.
        val enforceDocumentAuth =
            document.readingConfiguration?.forceReading ?: false ||
                    document.readingConfiguration?.forceReadingIfSupported ?: false
        // Timeout 30 with forceReading true starts a 30-second timer; timeout 30 with both flags
        // false, or timeout 0 with forceReading true, starts none.
        if (timeoutInSeconds != null && timeoutInSeconds > 0 && enforceDocumentAuth) {
            timeoutTimer = TimeoutTimer(timeoutInSeconds.toLong(), PassportReadingTimeoutAction(this@NFCActivity))
            timeoutTimer?.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling keeps the timeout action from firing after the activity is gone, and
        // dismissing keeps no dialog window attached to the destroyed activity.
        timeoutTimer?.cancelTimer();
        if (dialog?.isShowing == true) dialog?.dismiss()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action
        // Tags reach this method through the SINGLE_TOP foreground dispatch set up in onResume;
        // other actions and tags without IsoDep leave the screen unchanged.
        if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            val extras = intent.extras!!
            val tag = extras.getParcelable<Tag>(NfcAdapter.EXTRA_TAG)
            val techList = tag!!.techList
            val match = IsoDep::class.java.name in techList
            if (!match) return
            // Each new read starts from five gray bars, clearing green bars left by an earlier
            // failed attempt.
            for (progressBar in progressBars) {
                progressBar.setImageResource(R.drawable.uq_core_progress_gray)
            }
            // The timeout does not run during a read. hideErrorAndMaybeStop and a failed upload
            // resume it, so after a successful read it stays paused.
            timeoutTimer?.pause()
            binding.successView.visibility = View.GONE
            binding.errorView.visibility = View.GONE

            binding.progressView.visibility = View.VISIBLE
            // The read and the upload run on the IO dispatcher in lifecycleScope, which cancels
            // the job when the activity is destroyed; every UI change from here goes through
            // runOnUiThread or withContext(Main).
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val trace = Trace(
                        sessionId = (sharedPreferences.getStringOrEmpty("key_session_id") ?: ""),
                        category = TraceCategory.ENROLLMENT,
                        event = TraceEvent.START,
                        status = TraceStatus.SUCCESS,
                        page = TracePage.READ,
                        documentType = DocumentType.PASSPORT
                    )
                    TraceExecutor.getInstance().submit(trace)
                    TalbevoSDK.appContainer.traceRecorder.record(token, trace)

                    // ProgressCallback relays each step number to showProgress; postData catches
                    // its own failures, so this catch only sees failures from the trace and the
                    // chip read.
                    val data = PassportReader.readPassport(
                        tag,
                        arrayOf(documentNumber, dateOfBirth, dateOfExpiry),
                        ProgressCallback(this, this@NFCActivity)
                    )
                    postData(data)
                } catch (ex: Exception) {
                    runOnUiThread {
                        // Hiding the progress view is what later lets hideErrorAndMaybeStop resume
                        // the timer, since it requires both progress and success views to be gone.
                        hideReadingView()
                    }

                    // Walk down to the root cause of the failure
                    var cause: Throwable = ex
                    // The self-reference check ends the loop on an exception that names itself as
                    // cause; for an exception wrapping a TagLostException, cause stops there and
                    // the failure is traced as a disconnect.
                    while (cause.cause != null && cause.cause != cause) {
                        cause = cause.cause!!
                    }
                    if (cause is IOException || cause is TagLostException) {
                        val trace = Trace(
                            sessionId = (sharedPreferences.getStringOrEmpty("key_session_id") ?: ""),
                            category = TraceCategory.ENROLLMENT,
                            event = TraceEvent.COMPLETE,
                            status = TraceStatus.FAILURE,
                            statusCode = TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                            page = TracePage.READ,
                            documentType = DocumentType.PASSPORT
                        )
                        TraceExecutor.getInstance().submit(trace)
                        TalbevoSDK.appContainer.traceRecorder.record(token, trace)
                    } else {
                        // Any other root cause sends the full stack trace of the outer exception
                        // to the error listener.
                        errorLogger.onResult(
                            token,
                            Log.getStackTraceString(ex),
                            "Passport reader: error while fetching nfc data"
                        )
                    }
                    // This test looks at the outer exception, not the root cause, so a
                    // BACAuthenticationException wrapped in another exception gets the error view
                    // instead of the mismatch dialog.
                    if (ex is BACAuthenticationException) {
                        runOnUiThread {
                            showDataMismatchDialog()
                        }
                    } else {
                        runOnUiThread {
                            showErrorDelayed()
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog is not cancelable, so its button is the only way out, and it finishes with
     * RESULT_FIRST_USER through onErrorDialogOk.
     */
    private fun showDataMismatchDialog() {
        val dataMismatchView: View =
            layoutInflater.inflate(R.layout.uq_core_alert_scan, null)
        val errorTitle = dataMismatchView.findViewById<TextView>(R.id.title)
        errorTitle.text = getString(R.string.uq_read_passport_error_data_mismatch_title)
        val description = dataMismatchView.findViewById<TextView>(R.id.description)
        description.text = getString(R.string.uq_read_passport_error_data_mismatch)
        val retry = dataMismatchView.findViewById<Button>(R.id.btnContinue)
        retry.setOnClickListener { onErrorDialogOk(it) }
        retry.text = getString(R.string.uq_ok)
        dialog = Dialog(this, R.style.uq_dialog_theme)
        dialog!!.setContentView(dataMismatchView)
        dialog!!.setCancelable(false)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.show()
    }

    private fun onErrorDialogOk(view: View) {
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
        setResult(RESULT_FIRST_USER, Intent())
        finish()
    }

    /**
     * Sends the files as three multipart parts named dg1, dg2 and sod with a wildcard content
     * type; any failure here, including one from startDoneSequence, is handled on Main by
     * PassportPostDataFailure before the timeout resumes.
     */
    private suspend fun postData(data: PassportData) {
        try {
            nfcReaderPassport.readerRepository.request(
                token,
                MultipartFile("dg1", "dg1", data.dG1File, "*/*"),
                MultipartFile("dg2", "dg2", data.dG2File, "*/*"),
                MultipartFile("sod", "sod", data.sodFile, "*/*")
            )
            // startDoneSequence runs on Main after the upload succeeds.
            withContext(Dispatchers.Main) { startDoneSequence(this@NFCActivity) }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) {
                PassportPostDataFailure(this@NFCActivity, ex)()
                timeoutTimer?.resume()
            }
        }
    }

    private fun showErrorDelayed() {
        binding.errorView.visibility = View.VISIBLE
        // The error view stays for 2500 ms, posted to the main looper, before
        // hideErrorAndMaybeStop hides it.
        Handler(Looper.getMainLooper()).postDelayed({
            hideErrorAndMaybeStop()
        }, 2500)
    }

    private fun hideErrorAndMaybeStop() {
        binding.errorView.visibility = View.GONE
        // If a new tag arrives within those 2.5 s, the progress view is visible again and the
        // paused timer stays paused.
        if (binding.progressView.visibility == View.GONE &&
            binding.successView.visibility == View.GONE) {
            timeoutTimer?.resume()
        }
    }

    private fun hideReadingView() {
        binding.progressView.visibility = View.GONE
    }

    // Shows the reading timeout dialog and lets the user retry or skip
    fun onReadingTimeout() {
        // Nulling the timer turns later pause, resume and cancel calls into no-ops, so Try again
        // schedules no second timeout; reading still works because foreground dispatch stays
        // registered.
        timeoutTimer = null
        // setupHelpPage hides this button under enforced reading; showing it now lets the user
        // skip after the timeout.
        binding.toolbar.btnRight.visibility = View.VISIBLE
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.uq_read_passport_force_reading_timeout)
            .setCancelable(false)
            .setPositiveButton(R.string.uq_read_passport_force_reading_timeout_try_again) { dialogInterface, _ ->
                dialog = null
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.uq_read_passport_force_reading_timeout_skip) { _, _ ->
                dialog = null
                // Skip is done by clicking the toolbar's right button, reusing whatever click
                // listener it has.
                binding.toolbar.btnRight.callOnClick()
            }
            .show()
    }

    internal var progress = 0

    /**
     * ProgressCallback calls this from the reading coroutine's thread, so the bar change is posted
     * to the UI thread.
     */
    fun showProgress(progress: Int) {
        runOnUiThread {
            updateProgressBar(progress)
        }
    }

    private fun updateProgressBar(progress: Int) {
        // Progress is 1-based: 3 greens progressBars[2], bar3, while 0 or anything above 5 throws
        // an index exception.
        progressBars[progress - 1].setImageResource(R.drawable.uq_core_progress_green)
    }

    override fun onPause() {
        super.onPause()
        val adapter = NfcAdapter.getDefaultAdapter(this)
        // Foreground dispatch may only be active while the activity is resumed, so it is disabled
        // here and enabled again in onResume.
        adapter?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        if (NfcAdapter.getDefaultAdapter(applicationContext) == null) {
            // No NFC hardware finishes at once with RESULT_FIRST_USER, the same code skipping
            // uses.
            setResult(RESULT_FIRST_USER)
            finish()
        } else if (NfcAdapter.getDefaultAdapter(applicationContext)?.isEnabled != true) {
            val enforceDocumentAuth =
                document.readingConfiguration?.forceReading ?: false ||
                        document.readingConfiguration?.forceReadingIfSupported ?: false
            // Dismissing the earlier dialog first keeps repeated resumes, such as returning from
            // settings, from stacking dialogs.
            dialog?.dismiss()
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_read_passport_error_nfc_disabled)
                .setPositiveButton(getString(android.R.string.ok)) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                    // Coming back from NFC settings resumes the activity, so onResume checks the
                    // adapter again; the launcher result itself is ignored.
                    nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
                }
                .setNegativeButton(if (!enforceDocumentAuth) R.string.uq_read_passport_skip else R.string.uq_quit) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                    // Optional reading offers Skip and finishes with RESULT_FIRST_USER; enforced
                    // reading offers Quit and finishes with RESULT_CANCELED.
                    if (!enforceDocumentAuth) {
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
            val adapter = NfcAdapter.getDefaultAdapter(this)
            if (adapter != null) {
                val handlerIntent = Intent(applicationContext, NFCActivity::class.java)
                // SINGLE_TOP makes the system deliver the tag to this running instance through
                // onNewIntent instead of starting a new one.
                handlerIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // On Android 12 and later the pending intent must be mutable so the system can add
                // the tag extras, and the tech list limits dispatch to IsoDep tags.
                adapter.enableForegroundDispatch(
                    this,
                    PendingIntent.getActivity(
                        this,
                        0,
                        handlerIntent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else
                            PendingIntent.FLAG_UPDATE_CURRENT
                    ),
                    null,
                    arrayOf(arrayOf(IsoDep::class.java.name))
                )
            }
        }
    }

    private fun setupHelpPage() {
        // The intent must carry a HashMap under data, or the assertion throws; missing or null
        // entries become empty strings, and a non-String value throws a cast exception.
        val params = (intent.extras?.getSerializable("data") as? HashMap<*, *>)!!
        documentNumber = params["documentNumber"] as String? ?: ""
        dateOfBirth = params["dateOfBirth"] as String? ?: ""
        dateOfExpiry = params["dateOfExpiry"] as String? ?: ""

        binding.helpLayout.title.text =
            getString(R.string.uq_read_passport_help_page_title)
        binding.helpLayout.title.isAllCaps = false
        // The two characters /n in the string resource become <br> before HTML parsing, giving
        // line breaks.
        binding.helpLayout.description.text =
            HtmlCompat.fromHtml(
                getString(R.string.uq_read_passport_help_page_description)
                    .replace("/n", "<br>"),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        binding.helpLayout.description.gravity = Gravity.CENTER_HORIZONTAL

        binding.helpLayout.image.setImageResource(R.raw.uq_animation_read_passport_nfc)
        binding.helpLayout.btnHelp.visibility = View.VISIBLE
        binding.helpLayout.btnHelp.text = Html.fromHtml(getString(R.string.uq_read_passport_help))
        binding.helpLayout.btnHelp.setOnClickListener { onHelpClick(it) }

        val btnRight = findViewById<TextView>(R.id.btnRight)
        btnRight.text = getString(R.string.uq_read_passport_skip_nfc)
        btnRight.setOnClickListener { onSkipClick(it) }

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener { onBackButtonClick(it) }

        val enforceDocumentAuth =
            document.readingConfiguration?.forceReading ?: false ||
                    document.readingConfiguration?.forceReadingIfSupported ?: false
        // Under enforced reading the skip button stays hidden until onReadingTimeout shows it.
        if (enforceDocumentAuth) {
            btnRight.visibility = View.GONE
        }
    }

    private fun onHelpClick(view: View) {
        val transaction = supportFragmentManager.beginTransaction()
        // onBackPressed finds and removes this fragment by the help_fragment tag.
        transaction.add(R.id.helpContainer, PassportReadHelpFragment(), "help_fragment")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    private fun onSkipClick(view: View) {
        setResult(RESULT_FIRST_USER)
        finish()
    }

    private fun onBackButtonClick(v: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag("help_fragment")
        // Back first closes an open help page; otherwise, with no dialog showing, it asks to quit,
        // and Yes finishes with RESULT_CANCELED.
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()
        } else {
            // When the dialog field holds a showing dialog, the default back handling runs instead
            // of a second confirmation.
            if (dialog?.isShowing == true) {
                super.onBackPressed()
            } else {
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

    private fun onNfcSettingsResult(result: ActivityResult) {
        // Nothing to do with the result
    }
}
