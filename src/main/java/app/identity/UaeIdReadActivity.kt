/*
 * Runs the UAE ID reading screen: while the activity is resumed, it asks the system to deliver NFC
 * tags that offer IsoDep to this same instance. onCreate must run first, because it checks the
 * layout's views, loads the Document that onResume reads and may start a reading timer. onResume
 * either turns on foreground dispatch or, when NFC is off, shows a dialog that opens the NFC
 * settings or leaves the screen. When the timer's dialog appears, the user can retry or skip, and
 * skipping goes through the toolbar's right button.
 */
package app.identity

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewbinding.ViewBindings
import app.identity.CameraHelpBinding
import app.identity.NfcActivityBinding
import app.identity.TalbevoBaseActivity
import io.talbevo.sdk.core.domain.model.Document
import pl.droidsonroids.gif.GifImageView

open class UaeIdReadActivity : TalbevoBaseActivity() {
    /**
     * Set to null in onDestroy, so the binding!! uses in the timeout handlers throw if they run
     * after the activity is destroyed.
     */
    var binding: NfcActivityBinding? = null
    /**
     * Created only in onCreate, when reading is forced and the timeout is positive; set back to
     * null once the timeout dialog is shown.
     */
    var readingTimer: TimeoutTimer? = null

    /**
     * Assigned in onCreate, since registerForActivityResult has to be called before the activity
     * reaches STARTED.
     */
    lateinit var nfcSettingsLauncher : ActivityResultLauncher<Intent>

    /**
     * Filled from the launching intent in onCreate; onResume's NFC-disabled branch reads it, so it
     * must not be touched before onCreate.
     */
    lateinit var document: Document
    /**
     * Holds whichever dialog is currently up, either the NFC-disabled prompt or the timeout
     * prompt, so onDestroy can dismiss it.
     */
    var dialog: Dialog? = null

    override fun onResume() {
        super.onResume()
        // A null adapter means the device has no NFC; that case finishes at once with
        // RESULT_FIRST_USER.
        val adapter = NfcAdapter.getDefaultAdapter(applicationContext)
        if (adapter != null) {
            if (adapter.isEnabled) {
                val adapter = NfcAdapter.getDefaultAdapter(this)
                if (adapter != null) {
                    // SINGLE_TOP sends a discovered tag to the running instance instead of
                    // stacking a new copy of this activity.
                    val intent = Intent(applicationContext, this.javaClass)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // From Android 12 a mutability flag is required, and it must be mutable
                    // because the system writes the tag extras into this intent.
                    val pendingIntent = PendingIntent.getActivity(
                        this, 0, intent,
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT
                        else PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    // With null intent filters, this list limits dispatch to tags that offer the
                    // IsoDep technology.
                    val techList = arrayOf(
                        arrayOf(
                            IsoDep::class.java.name
                        )
                    )

                    adapter.enableForegroundDispatch(this, pendingIntent, null, techList)
                }
            } else {
                // Skipping is offered only when neither forceReading nor forceReadingIfSupported
                // is set; otherwise the negative button quits with RESULT_CANCELED.
                var isSkippable = true
                if (document.readingConfiguration?.forceReading == true){
                    isSkippable = false
                }else if (document.readingConfiguration?.forceReadingIfSupported == true){
                    isSkippable = false
                }
                // onResume runs again after the user comes back from the NFC settings, so the
                // earlier prompt is dismissed here to keep prompts from piling up.
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this)
                        .setMessage(R.string.uq_read_uae_id_error_nfc_disabled)
                        .setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                            dialog.dismiss()
                            // The callback does nothing; on return, onResume checks isEnabled
                            // again and either enables dispatch or shows the prompt once more.
                            nfcSettingsLauncher.launch(Intent(Settings.ACTION_NFC_SETTINGS))
                        }
                        .setNegativeButton(if (isSkippable) R.string.uq_read_uae_id_skip
                        else R.string.uq_quit) { dialog, _ ->
                            dialog.dismiss()
                            if (isSkippable){
                                // RESULT_FIRST_USER marks a skipped read, unlike RESULT_CANCELED.
                                setResult(RESULT_FIRST_USER)
                            } else {
                                setResult(RESULT_CANCELED)
                            }
                            finish()
                        }
                        .setCancelable(false)
                        .create()
                dialog?.show()
            }
        } else {
            setResult(RESULT_FIRST_USER)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with enableForegroundDispatch in onResume. The safe call covers devices without an
        // adapter.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
        // Stops a pending timeout so it cannot fire after the activity is gone.
        readingTimer?.cancelTimer()
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        nfcSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { _ -> // Nothing to do
        }

        // Inflated without a parent, then passed to setContentView below once every required view
        // has been found.
        val view = layoutInflater.inflate(R.layout.uq_read_uae_id_activity_reader_uae_id, null, false)
        // Every view of the layout must be present; the first missing id is reported
        var missingId = 0
        val readerBinding = run bind@{
            missingId = R.id.bar1
            val bar1 = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
            missingId = R.id.bar2
            val bar2 = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
            missingId = R.id.bar3
            val bar3 = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
            missingId = R.id.bar4
            val bar4 = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
            missingId = R.id.bar5
            val bar5 = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
            missingId = R.id.barLayout
            // This view and the other lookups whose result is discarded only check that the id is
            // present; NfcActivityBinding does not hold them.
            ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind null
            missingId = R.id.doneImageView
            val doneImageView = ViewBindings.findChildViewById<GifImageView>(view, missingId) ?: return@bind null
            missingId = R.id.errorView
            val errorView = ViewBindings.findChildViewById<FrameLayout>(view, missingId) ?: return@bind null
            missingId = R.id.helpLayout
            val helpLayoutView = ViewBindings.findChildViewById<View>(view, missingId) ?: return@bind null
            val helpLayout = CameraHelpBinding.bind(helpLayoutView)
            missingId = R.id.nfc_icon
            ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind null
            missingId = R.id.progressView
            val progressView = ViewBindings.findChildViewById<FrameLayout>(view, missingId) ?: return@bind null
            missingId = R.id.rootHelp
            ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind null
            missingId = R.id.successView
            val successView = ViewBindings.findChildViewById<FrameLayout>(view, missingId) ?: return@bind null
            missingId = R.id.toolbar
            val toolbarView = ViewBindings.findChildViewById<View>(view, missingId) ?: return@bind null
            val toolbar = ToolbarBinding.bind(toolbarView)
            missingId = R.id.tvReadingData
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
            NfcActivityBinding(
                view as FrameLayout, bar1, bar2, bar3, bar4, bar5, doneImageView, errorView,
                helpLayout, progressView, successView, toolbar
            )
        }
        if (readerBinding == null) {
            // Reports the resource name of the id stored last in missingId, which is the first one
            // the lookup did not find.
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
        binding = readerBinding
        setContentView(view)

        // The cast throws if the "key_document" extra is absent, so every caller must supply it.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document
        // Looks the back button up through the content view instead of the binding's toolbar.
        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
        val timeoutSeconds = document.readingConfiguration?.timeoutInSeconds
        val force = document.readingConfiguration?.forceReading == true
                || document.readingConfiguration?.forceReadingIfSupported == true

        // For example, a timeout of 30 with forceReading true starts a 30-second timer; a null or
        // 0 timeout, or a document without either force flag, starts none.
        if (timeoutSeconds != null && timeoutSeconds > 0 && force) {
            readingTimer = TimeoutTimer(timeoutSeconds.toLong() , RunOnUiThreadAction(this))
            readingTimer?.start()
        }
    }

    /**
     * Only closes the dialog; readingTimer remains null, so no new timer is set up here.
     */
    private fun onTimeoutRetry(dialogInterface: DialogInterface, i: Int) {
        dialog = null
        dialogInterface.dismiss()
    }

    private fun onTimeoutSkip(dialogInterface: DialogInterface, i: Int) {
        dialog = null
        // Skip hands over to the toolbar skip button's own click handler instead of finishing here.
        binding!!.toolbar.btnRight.callOnClick()
    }

    /**
     * Clears readingTimer before building the dialog, so onDestroy has no timer left to cancel.
     * The dialog cannot be cancelled and must be closed with one of its two buttons.
     */
    fun showForceReadingTimeoutDialog() {
        readingTimer = null

        // The skip button is made visible here because the skip action later clicks it.
        binding!!.toolbar.btnRight.visibility = View.VISIBLE

        binding.let {
            dialog = AlertDialog.Builder(this).setMessage(R.string.uq_read_uae_id_force_reading_timeout)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_read_uae_id_force_reading_timeout_try_again) { dialogInterface, i ->
                    onTimeoutRetry(dialogInterface, i)
                }
                .setNegativeButton(R.string.uq_read_uae_id_force_reading_timeout_skip) { dialogInterface, i ->
                    onTimeoutSkip(dialogInterface, i)
                }
                .show()
        }
    }
}
