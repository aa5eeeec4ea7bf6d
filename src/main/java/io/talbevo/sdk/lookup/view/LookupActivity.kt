/*
 * Runs the document lookup screen. onCreate reads the Document passed in the launching intent,
 * picks a step holder that matches its document type, and only then installs the lookup navigation
 * graph into the container. A back press opens a yes/no dialog, and confirming it finishes with
 * RESULT_CANCELED. On the first resume, it builds a lookup view trace tagged with the stored
 * session id and passes it to the trace executor and to the SDK trace recorder. sharedPreferences
 * is assigned in onCreate, so sessionId can be read in onResume.
 */
package io.talbevo.sdk.lookup.view

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets

import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType

import androidx.navigation.NavController
import androidx.navigation.Navigation

import app.identity.TalbevoBaseActivity
import app.identity.DocumentFlow
import app.identity.DocumentFormSteps
import app.identity.DocumentStepFlow
import app.identity.DocumentSteps
import app.identity.NgaDocumentSteps
import app.identity.DocumentData
import app.identity.IdDocumentSteps
import app.identity.IdLookupRepository
import app.identity.PreferencesStore
import app.identity.R
import app.identity.TraceExecutor

internal class LookupActivity : TalbevoBaseActivity() {

    /**
     * Taken from the SDK app container in onCreate; sessionId reads through it, so it must be set
     * before any trace is built.
     */
    lateinit var sharedPreferences: PreferencesStore
    lateinit var navController: NavController
    /**
     * Chosen in onCreate by document type; every branch starts it with an empty step list and an
     * empty mutable map.
     */
    lateinit var lookupManager: DocumentData
    private lateinit var document: Document

    private var shouldTraceView = true
    /**
     * Kept so that pressing back while the dialog is up does not stack a second one; both buttons
     * set it back to null.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Looked up again on every access rather than cached.
     */
    val sessionId get():String = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uq_lookup_activity)

        sharedPreferences = TalbevoSDK.appContainer.preferencesStore

        IdLookupRepository(
            networkRequestManager = TalbevoSDK.appContainer.networkRequestManager
        )

        navController = Navigation.findNavController(this, R.id.container)

        val extras = intent?.extras

        // The launcher must put a Document under "key_document"; if the extras or the document are
        // absent, the !! throws NullPointerException and the activity fails to start.
        document = extras?.getParcelable<Document>("key_document")!!

        // A document with no type also fails here, before any lookup manager is chosen.
        val documentType = document.documentType!!

        // Each supported document type has its own lookup manager
        lookupManager = when (documentType) {
            // Example: NGA_BVN lands here and ZAF_ID goes to DocumentSteps, while any type not
            // named in these branches reaches the else branch and throws
            // UnsupportedOperationException.
            DocumentType.NGA_VOTER_ID, DocumentType.NGA_DL, DocumentType.NGA_NIN, DocumentType.NGA_BVN -> NgaDocumentSteps(
                documentType = documentType,
                steps = emptyList(),
                mutableMapOf(),
            )
            DocumentType.ZAF_ID -> DocumentSteps(
                documentType = documentType,
                steps = emptyList(),
                mutableMapOf(),
            )
            DocumentType.IND_ID, DocumentType.IND_PAN -> DocumentFlow(
                documentType = documentType,
                steps = emptyList(),
                mutableMapOf(),
            )
            DocumentType.KEN_ID -> DocumentFormSteps(
                documentType = documentType,
                steps = emptyList(),
                mutableMapOf(),
            )
            DocumentType.GHA_VOTER_ID, DocumentType.GHA_SSNIT, DocumentType.GHA_DL -> DocumentStepFlow(
                documentType = documentType,
                emptyList(),
                mutableMapOf(),
            )
            DocumentType.UGA_VOTER_ID -> IdDocumentSteps(
                documentType = documentType,
                steps = emptyList(),
                mutableMapOf(),
            )
            else -> throw UnsupportedOperationException("Unsupported document type.")
        }

        // Set after document and lookupManager are assigned, so a start destination that reads
        // them does not hit an uninitialized lateinit.
        navController.setGraph(R.navigation.uq_lookup_nav_graph, Bundle())
    }

    fun showSystemBars() {
        // API 30 and above use the insets controller; older versions fall back to the deprecated
        // systemUiVisibility flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onBackPressed() {
        // Ask for confirmation before leaving the lookup
        if (alertDialog?.isShowing != true) {
            // super is not called, so a back press never closes the activity by itself; only the
            // Yes button ends it, and the dialog cannot be cancelled by tapping outside or
            // pressing back.
            alertDialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(R.string.uq_yes) { _, _ ->
                    alertDialog = null
                    // The caller gets RESULT_CANCELED with no result data.
                    setResult(RESULT_CANCELED)
                    finish()
                }
                .setNegativeButton(R.string.uq_no) { dialog, _ ->
                    alertDialog = null
                    dialog.dismiss()
                }.show()
        }
    }

    override fun onResume() {
        super.onResume()

        // The view event is traced only once per activity instance
        if (shouldTraceView) {
            val trace = Trace(
                sessionId = sessionId,
                category = TraceCategory.LOOKUP,
                event = TraceEvent.VIEW,
                status = TraceStatus.SUCCESS,
                page = TracePage.LOOKUP,
                documentType = document.documentType
            )

            // The same Trace object is handed to both the executor and the recorder.
            TraceExecutor.getInstance().submit(trace)

            TalbevoSDK.appContainer.traceRecorder.record(token, trace)
            shouldTraceView = false
        }
    }
}
