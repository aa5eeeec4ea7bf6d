/*
 * Drives NFC reading of a UAE identity card. The screen shows a help page and waits for a tag
 * intent, then reads the chip on the IO dispatcher and uploads the raw files. onNewIntent resets
 * the five-segment progress bar and pauses the reading timer, and connect then launches readCard.
 * readCard authenticates or cross-checks the card against the document number, birth date and
 * expiry from the launch intent, reads the files in a fixed order and hands a CardData to
 * postData. Progress is one counter shared by readCard and postData, mapped two steps per bar
 * segment. Failures go to handleError or to postData's catch, which trace them, restore the UI and
 * either resume waiting or finish with a result code.
 */
package io.talbevo.sdk.reader.uae.id.view

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import app.identity.R
import app.identity.ApiErrorHandler
import identity.CardData
import identity.DG1File
import identity.DG2File
import identity.DG3File
import identity.DG5File
import identity.DG6File
import identity.DG7File
import identity.APP2DG2File
import identity.APP2DG3File
import app.identity.ErrorStatus
import app.identity.IdCardReadService
import identity.IdCardReader
import app.identity.MultipartFile
import app.identity.PreferencesStore
import app.identity.UaeIdReaderUseCase
import app.identity.ResultListener
import app.identity.TraceExecutor
import app.identity.UaeIdReadActivity
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import pl.droidsonroids.gif.GifDrawable
import java.io.IOException
import kotlin.math.ceil

/**
 * Result codes set here: RESULT_OK after a successful upload, RESULT_CANCELED on a confirmed quit,
 * RESULT_FIRST_USER on skip and on data mismatch, and finishWithError when the document is
 * rejected.
 */
internal class EmiratesIdNfcActivity : UaeIdReadActivity() {

    private lateinit var sharedPreferences: PreferencesStore
    private lateinit var progressBar: Array<ImageView>

    /**
     * Count of completed read steps. It is reset to INITIAL_PROGRESS at the start of each card
     * read, raised to 8 by readCard and to 9 by postData on success.
     */
    private var progress: Int = INITIAL_PROGRESS
    private lateinit var postNfcEmiratesId: UaeIdReaderUseCase
    /**
     * Set to the same traceRecorder the trace calls use; it receives stack traces for failures
     * that are not disconnections.
     */
    private  lateinit var errorLogger: ResultListener
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreferences = TalbevoSDK.appContainer.preferencesStore
        errorLogger = TalbevoSDK.appContainer.traceRecorder
        postNfcEmiratesId = UaeIdReaderUseCase(
            IdCardReadService(TalbevoSDK.appContainer.networkRequestManager)
        )

        // A missing session id becomes an empty string so the trace can still be built.
        val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
        val trace = Trace(sessionId,
            TraceCategory.ENROLLMENT,
            TraceEvent.VIEW,
            TraceStatus.SUCCESS,
            TracePage.READ,
            null,
            null,
            DocumentType.UAE_ID
        )
        // Each trace is both submitted to the shared TraceExecutor and recorded against the token;
        // the same pair repeats for every trace below.
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(token, trace)

        // Order matters: index 0 is the first segment updateProgressBar turns green, index 4 the
        // last.
        progressBar = arrayOf(
            binding!!.bar1,
            binding!!.bar2,
            binding!!.bar3,
            binding!!.bar4,
            binding!!.bar5
        )

        showHelpPage()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Other intent actions are ignored, so the UI and the timer change only when an NFC tech
        // tag arrives.
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED) {
            // Every new tap starts from an all-gray bar, clearing progress left over from an
            // earlier failed attempt.
            progressBar.forEach { it.setImageResource(R.drawable.uq_core_progress_gray) }

            // pause the reading timer
            readingTimer?.pause()

            binding!!.progressView.visibility = View.VISIBLE
            binding!!.errorView.visibility = View.GONE

            connect(intent)
        }
    }

    /**
     * Switches to the progress view on the UI thread, then runs readCard on the IO dispatcher in
     * lifecycleScope, so the read is cancelled with the activity's lifecycle. Any exception from
     * the read is sent back to the UI thread for handleError. postData catches its own errors, so
     * only read-side failures reach this path.
     */
    private fun connect(intent: Intent) {
        runOnUiThread { showConnectingView() }

        try {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    readCard(this@EmiratesIdNfcActivity, intent)
                } catch (e: Exception) {
                    runOnUiThread { handleError(e) }
                }
            }
        } catch (e: Exception) {
            // Handles an exception thrown while launching the coroutine, on the calling thread.
            handleError(e)
        }
    }

    private fun handleError(e: Throwable) {
        binding!!.progressView.visibility = View.GONE

        // Walks to the innermost cause, stopping on a self-referencing cause. For example, a
        // CardServiceException wrapping a TagLostException is classed by the TagLostException.
        var throwable = e
        while (throwable.cause != null && throwable.cause != throwable) {
            throwable = throwable.cause!!
        }

        // A lost connection is traced as a disconnection instead of having its stack trace logged.
        if (throwable is IOException || throwable is TagLostException) {
            val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            val trace1 = Trace(
                sessionId,
                TraceCategory.ENROLLMENT,
                TraceEvent.COMPLETE,
                TraceStatus.FAILURE,
                TracePage.READ,
                TraceStatusCode.READ_DOCUMENT_DISCONNECTED,
                null,
                DocumentType.UAE_ID
            )
            TraceExecutor.getInstance().submit(trace1)
            TalbevoSDK.appContainer.traceRecorder.record(token, trace1)
        } else {
            errorLogger.onResult(token, Log.getStackTraceString(e), "UAE ID reader: error while fetching nfc data")
        }

        // The mismatch decision looks at the outer exception, not the root cause, since readCard
        // throws BACAuthenticationException directly.
        if (e is BACAuthenticationException) {
            runOnUiThread { showDataMismatchDialog() }
        } else {
            runOnUiThread { showRetryScreen() }
        }
    }

    private fun updateProgress(value: Int) {
        runOnUiThread { updateProgressBar(value) }
    }

    /**
     * Maps the step count to a bar segment, two steps per segment: 1 or 2 light segment 1, 8
     * lights segment 4 and 9 lights segment 5; values above 10 clamp to the last segment. Earlier
     * segments stay green from earlier calls. A value of 0 would index -1, so every caller
     * increments before calling.
     */
    private fun updateProgressBar(value: Int) {
        var position = ceil(value / 2.0).toInt()

        if (position > progressBar.size) {
            position = progressBar.size
        }

        progressBar[position - 1].setImageResource(R.drawable.uq_core_progress_green)
    }

    private fun showConnectingView() {
        binding!!.errorView.visibility = View.GONE
        binding!!.progressView.visibility = View.VISIBLE
        binding!!.successView.visibility = View.GONE
    }

    /**
     * While a dialog is showing, back falls through to the default handling. Otherwise a
     * non-cancelable yes/no dialog asks before leaving.
     */
    override fun onBackPressed() {
        val dialog = this.dialog
        if (dialog != null && dialog.isShowing) {
            super.onBackPressed()
        } else {
            this.dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes, ::onQuitConfirmed)
                .setNegativeButton(R.string.uq_no, ::onQuitCancelled)
                .show()
        }
    }

    /**
     * Version 1 cards go through BAC with the key built from the launch data. Version 2 cards are
     * instead checked by comparing the DG1File MRZ document number and the DG3File dates with that
     * key. Any mismatch throws BACAuthenticationException, so handleError shows the mismatch
     * dialog. Each file read is followed by one progress step.
     */
    private suspend fun readCard(activity: EmiratesIdNfcActivity, intent: Intent) {
        // A missing extras bundle throws here and ends in handleError through connect.
        val extras = intent.extras!!

        val tag: Tag = extras.getParcelable(NfcAdapter.EXTRA_TAG) as Tag

        // Tags that do not offer IsoDep are not read at all.
        if (tag.techList.contains(IsoDep::class.java.name)) {

            val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            val trace = Trace(sessionId,
                TraceCategory.ENROLLMENT,
                TraceEvent.START,
                TraceStatus.SUCCESS,
                TracePage.READ,
                null,
                null,
                DocumentType.UAE_ID
            )
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(token, trace)

            // Reset so a retry after a failed read counts from zero again.
            progress = INITIAL_PROGRESS

            // Taken from the activity's own intent, not from the NFC intent passed in; a missing
            // map throws at the !!.
            val data = (activity.intent.extras?.getSerializable("data") as? HashMap<String, String>)!!
            val key = BACKey(
                data["documentNumber"],
                data["dateOfBirth"],
                data["dateOfExpiry"]
            )
            val iso = IsoDep.get(tag)
            // Per-command transceive timeout in milliseconds.
            iso.timeout = 10_000

            // use closes the IsoDep connection when the block ends, after the finally below has
            // closed the reader and the card service.
            iso.use {
                val cardService = CardService.getInstance(iso)
                cardService.open()
                val reader = IdCardReader(cardService)
                reader.open()

                try {
                    // The primary applet is selected before BAC and before the first file reads.
                    reader.selectedApplet = IdCardReader.APPLET_PRIMARY
                    reader.sendSelectApplet(false)

                    if (1 == reader.documentVersion) {
                        try {
                            reader.doBAC(key)
                        } catch (e: CardServiceProtocolException) {
                            // Only protocol errors whose status word has all bits of 0x6985 or
                            // 0x6982 set count as wrong key data. A status word of -1 and any
                            // other status is rethrown unchanged and leads to the retry screen.
                            if (e.sw != -1 && (e.sw and 0x6985 == 0x6985 || e.sw and 0x6982 == 0x6982)) {
                                throw BACAuthenticationException(e)
                            } else {
                                throw e
                            }
                        }
                    }

                    val dg1Bytes = reader.readFile(513.toShort())
                    val dg1File = DG1File(dg1Bytes)

                    // Version 2 skips BAC, so the document number is checked against the chip's
                    // MRZ instead.
                    if (2 == reader.documentVersion && dg1File.mrz.documentNumber != key.documentNumber) {
                        throw BACAuthenticationException("Document number ${key.documentNumber} doesn't match chip card number ${dg1File.mrz.documentNumber}")
                    }

                    updateProgress(++progress)
                    val dg2Bytes = reader.readFile(514.toShort())
                    // The parsed DG2File is not kept; only the raw bytes go into CardData, and the
                    // same holds for DG5File and the optional files.
                    DG2File(dg2Bytes)

                    updateProgress(++progress)
                    val dg3Bytes = reader.readFile(515.toShort())
                    val dg3File = DG3File(dg3Bytes)

                    // check dob and expiry date
                    if (2 == reader.documentVersion) {
                        // The first two characters of each chip date are dropped before comparing
                        // with the key's dates.
                        val chipDob = dg3File.data.dateOfBirth.substring(2)
                        val chipExpiry = dg3File.data.expiryDate.substring(2)
                        if (chipDob != key.dateOfBirth || chipExpiry != key.dateOfExpiry) {
                            throw BACAuthenticationException("Date of birth ${key.dateOfBirth} doesn't match chip date of birth $chipDob or date of expiry ${key.dateOfExpiry} doesn't match chip date of expiry $chipExpiry")
                        }
                    }

                    updateProgress(++progress)
                    val dg5Bytes = reader.readFile(517.toShort())
                    DG5File(dg5Bytes)

                    updateProgress(++progress)
                    // DG6, DG7 and both later files are optional: a file-not-found status yields
                    // an empty array, and any other card error aborts the read.
                    val dg6Bytes = try {
                        val dg6Bytes = reader.readFile(518.toShort())
                        DG6File(dg6Bytes)
                        dg6Bytes
                    } catch (e: CardServiceException) {
                        if (e.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                            throw e
                        } else {
                            byteArrayOf()
                        }
                    }

                    updateProgress(++progress)
                    val dg7Bytes = try {
                        val dg7Bytes = reader.readFile(519.toShort())
                        DG7File(dg7Bytes)
                        dg7Bytes
                    } catch (e: CardServiceException) {
                        if (e.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                            throw e
                        } else {
                            byteArrayOf()
                        }
                    }

                    // Progress is 6 here; the two remaining files bring it to 8, which lights
                    // segment 4.
                    updateProgress(++progress)

                    // Only version 1 cards select the secondary applet for the next two files;
                    // version 2 reads them with the primary applet still selected.
                    if (1 == reader.documentVersion) {
                        reader.selectedApplet = IdCardReader.APPLET_SECONDARY
                        reader.sendSelectApplet(false)
                    }

                    val app2Dg2Bytes = try {
                        val app2Dg2Bytes = reader.readFile(2562.toShort())
                        APP2DG2File(app2Dg2Bytes)
                        app2Dg2Bytes
                    } catch (e: CardServiceException) {
                        if (e.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                            throw e
                        } else {
                            byteArrayOf()
                        }
                    }

                    updateProgress(++progress)

                    val app2Dg3Bytes = try {
                        val app2Dg3Bytes = reader.readFile(2563.toShort())
                        APP2DG3File(app2Dg3Bytes)
                        app2Dg3Bytes
                    } catch (e: CardServiceException) {
                        if (e.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                            throw e
                        } else {
                            byteArrayOf()
                        }
                    }

                    updateProgress(++progress)

                    val cardData = CardData(
                        dg1Bytes,
                        dg2Bytes,
                        dg3Bytes,
                        dg5Bytes,
                        dg6Bytes,
                        dg7Bytes,
                        app2Dg2Bytes,
                        app2Dg3Bytes
                    )

                    // The upload runs inside the open card session, so the chip connection stays
                    // open until postData returns.
                    activity.postData(cardData)

                } finally {
                    // Close errors are swallowed so they cannot replace an exception already
                    // leaving the try block.
                    try {
                        reader.close()
                        cardService.close()
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * A confirmed quit clears the dialog reference and returns RESULT_CANCELED.
     */
    private fun onQuitConfirmed(dialog: DialogInterface, which: Int) {
        this.dialog = null
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun onQuitCancelled(dialog: DialogInterface, which: Int) {
        this.dialog = null
        dialog.dismiss()
    }

    /**
     * Non-cancelable, so the only way out is the button, which ends the activity.
     */
    private fun showDataMismatchDialog() {
        val v = layoutInflater.inflate(R.layout.uq_core_alert_scan, null)

        v.findViewById<TextView>(R.id.title).text = getString(R.string.uq_read_uae_id_error_data_mismatch_title)
        v.findViewById<TextView>(R.id.description).text = getString(R.string.uq_read_uae_id_error_data_mismatch)

        v.findViewById<Button>(R.id.btnContinue).setOnClickListener(this::onDataMismatchDismissed)
        v.findViewById<Button>(R.id.btnContinue).text = getString(R.string.uq_ok)

        this.dialog = Dialog(this, R.style.uq_dialog_theme).apply {
            setContentView(v)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    /**
     * Finishes with RESULT_FIRST_USER and an empty Intent, the same code the skip button returns
     * without an Intent.
     */
    private fun onDataMismatchDismissed(view: View) {
        dialog?.dismiss()
        this.dialog = null

        setResult(Activity.RESULT_FIRST_USER, Intent())
        finish()
    }

    /**
     * After 3 seconds onRetryDelayElapsed hides the error. The posted callback is not cancelled,
     * so it also fires if a new tap arrived in the meantime.
     */
    private fun showRetryScreen() {
        binding!!.errorView.visibility = View.VISIBLE
        binding!!.progressView.visibility = View.GONE
        binding!!.successView.visibility = View.GONE

        Handler(Looper.getMainLooper()).postDelayed({ onRetryDelayElapsed() }, 3000)
    }

    /**
     * The timer resumes only when neither a new read nor the success screen is showing. For
     * example, a tap during the 3 seconds leaves progressView visible, and the timer stays paused.
     */
    private fun onRetryDelayElapsed() {
        binding!!.errorView.visibility = View.GONE
        if (binding!!.progressView.visibility == View.GONE && binding!!.successView.visibility == View.GONE) {
            readingTimer?.resume()
        }
    }

    private fun showHelpPage() {
        with(binding!!.helpLayout) {
            title.text = getString(R.string.uq_read_uae_id_help_page_title)
            title.isAllCaps = false
            description.text = HtmlCompat.fromHtml(
                getString(R.string.uq_read_uae_id_help_page_description).replace("/n", "<br>"),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            description.gravity = Gravity.CENTER_HORIZONTAL
            image.setImageResource(R.raw.uq_animation_read_id_nfc)
        }

        val skipText = findViewById<TextView>(R.id.btnRight)
        skipText.text = getString(R.string.uq_read_uae_id_skip_nfc)
        skipText.setOnClickListener(this::onSkipClicked)

        // Skipping is hidden when either forced flag is true; a missing reading configuration
        // leaves it visible.
        if (document.readingConfiguration?.forceReading == true
            || document.readingConfiguration?.forceReadingIfSupported == true) {
            skipText.visibility = View.GONE
        }
    }

    private fun onSkipClicked(view: View) {
        setResult(Activity.RESULT_FIRST_USER)
        finish()
    }

    /**
     * Wraps each CardData byte array as a multipart part named after its property and sends all
     * eight in one readIdCard call. Empty arrays from missing optional files are passed as parts
     * too.
     */
    private suspend fun postData(data: CardData) {
        try {
            val idnCn = MultipartFile("idnCn", "idnCn", data.idnCn, "*/*")
            val modifiableData  = MultipartFile("modifiableData", "modifiableData", data.modifiableData, "*/*")
            val nonModifiableData  = MultipartFile("nonModifiableData", "nonModifiableData", data.nonModifiableData, "*/*")
            val homeAddress  = MultipartFile("homeAddress", "homeAddress", data.homeAddress, "*/*")
            val workAddress  = MultipartFile("workAddress", "workAddress", data.workAddress, "*/*")
            val photography  = MultipartFile("photography", "photography", data.photography, "*/*")
            val rootCertificate  = MultipartFile("rootCertificate", "rootCertificate", data.rootCertificate, "*/*")
            val signatureImage  = MultipartFile("signatureImage", "signatureImage", data.signatureImage, "*/*")
            postNfcEmiratesId.readerRepository.readIdCard(token, idnCn, modifiableData, nonModifiableData, homeAddress, workAddress, photography, rootCertificate, signatureImage)
            // On success, the ninth progress step lights the last segment, and the success screen
            // follows 400 ms later.
            withContext(Dispatchers.Main) {
                updateProgress(++progress)
                Handler(Looper.getMainLooper()).postDelayed({ showSuccessScreen() }, 400)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // On failure the bar is reset to gray and all three state views are hidden.
                with (binding!!) {
                    progressBar.forEach { it.setImageResource(R.drawable.uq_core_progress_gray) }

                    progressView.visibility = View.GONE
                    successView.visibility = View.GONE
                    errorView.visibility = View.GONE
                }

                val errorHandler = ApiErrorHandler(applicationContext)
                errorHandler.handleError(this@EmiratesIdNfcActivity, e, true)
                // Back to waiting for the card, so the paused reading timer runs on.
                readingTimer?.resume()

                // Only ApiException failures are traced here; other exceptions are left to
                // ApiErrorHandler alone.
                if (e is ApiException) {
                    val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
                    val code = e.errorMessage
                    // Both known validation codes map to the same trace status; any other code is
                    // traced as unexpected.
                    val status = when {
                        code == "READ_DOCUMENT_INVALID_SIGNATURE" ->
                            TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                        code == "READ_DOCUMENT_VALIDATION_FAILED" ->
                            TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                        else ->
                            TraceStatusCode.UNEXPECTED_ERROR
                    }
                    // A blank reason is sent as null rather than as empty text.
                    val errorReason = if (!e.errorReason.isBlank()) {
                        e.errorReason
                    } else {
                        null
                    }
                    val trace1 = Trace(
                        sessionId,
                        TraceCategory.ENROLLMENT,
                        TraceEvent.COMPLETE,
                        TraceStatus.FAILURE,
                        TracePage.READ,
                        status,
                        errorReason,
                        DocumentType.UAE_ID
                    )
                    TraceExecutor.getInstance().submit(trace1)
                    TalbevoSDK.appContainer.traceRecorder.record(token, trace1)

                    // Only the two validation codes end the activity; other API errors leave the
                    // screen waiting for another tap.
                    when (code) {
                        "READ_DOCUMENT_INVALID_SIGNATURE",
                        "READ_DOCUMENT_VALIDATION_FAILED" -> finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
                    }
                }
            }
        }
    }

    /**
     * The success animation plays for 2.5 seconds before the activity finishes with RESULT_OK.
     */
    private fun showSuccessScreen() {
        with(binding!!) {
            progressView.visibility = View.GONE
            errorView.visibility = View.GONE
            successView.visibility = View.VISIBLE

            doneImageView.setImageResource(R.raw.uq_core_animation_done)
            (doneImageView.drawable as GifDrawable).start()
        }

        Handler(Looper.getMainLooper()).postDelayed({ finishWithSuccess() }, 2500)
    }

    private fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        /**
         * Progress count before any read step.
         */
        private const val INITIAL_PROGRESS = 0
    }
}
