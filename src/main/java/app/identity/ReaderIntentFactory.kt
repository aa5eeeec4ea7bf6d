package app.identity

import android.content.Context
import android.content.Intent
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.ReaderNotSupportedException
import java.util.HashMap
import java.util.Locale

internal class ReaderIntentFactory(private val context: Context) {

    fun createReaderIntent(applicationId: String, documentType: DocumentType, data: HashMap<String, Any>): Intent {

        // A missing or non-String value does not throw here; it simply matches no MRZ branch
        // below.
        val countryCode = data["issuer"] as? String ?: ""
        val documentCode = data["documentCode"] as? String ?: ""

        return when (documentType) {
            DocumentType.PASSPORT -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.passport")
            DocumentType.UAE_ID -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.uae.id")
            // All three Oman types share one action, so the Intent does not tell them apart.
            DocumentType.OMN_ID, DocumentType.OMN_ID_NATIONAL, DocumentType.OMN_ID_RESIDENT -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.oman.id")
            DocumentType.NLD_DL -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.nld.dl")
            DocumentType.BHR_ID -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.bhr.id")
            DocumentType.GHA_ID -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.gha.id")
            DocumentType.QAT_ID -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.qat.id")
            DocumentType.SEN_ID -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.sen.id")
            DocumentType.DZA_ID -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.dza.id")
            DocumentType.TUR_ID -> Intent().setAction("${applicationId}.io.talbevo.sdk.reader.tur.id")
            DocumentType.SAU_ID, DocumentType.SAU_ID_NATIONAL -> Intent().setAction(
                "${applicationId}.io.talbevo.sdk.reader.sau.id"
            )
            DocumentType.MRZ -> {
                // Only the MRZ branch reads the two map entries. The recursive calls pass the same
                // data along but land on direct branches, so the recursion is one level deep.
                if (documentCode.equals("I", ignoreCase = true)) {
                    // Example: documentCode "i" with issuer "omn" passes both checks, since the
                    // code is compared case-insensitively and the issuer is uppercased. The call
                    // then resolves through OMN_ID to the oman.id action.
                    when (countryCode.uppercase(Locale.getDefault())) {
                        "ARE" -> createReaderIntent(applicationId, DocumentType.UAE_ID, data)
                        "OMN" -> createReaderIntent(applicationId, DocumentType.OMN_ID, data)
                        "BHR" -> createReaderIntent(applicationId, DocumentType.BHR_ID, data)
                        "GHA" -> createReaderIntent(applicationId, DocumentType.GHA_ID, data)
                        "QAT" -> createReaderIntent(applicationId, DocumentType.QAT_ID, data)
                        "SAU" -> createReaderIntent(applicationId, DocumentType.SAU_ID, data)
                        "SEN" -> createReaderIntent(applicationId, DocumentType.SEN_ID, data)
                        "DZA" -> createReaderIntent(applicationId, DocumentType.DZA_ID, data)
                        "TUR" -> createReaderIntent(applicationId, DocumentType.TUR_ID, data)
                        else -> throw ReaderNotSupportedException(context.getString(R.string.uq_error_reader_unavailable))
                    }
                } else if (documentCode.equals("P", ignoreCase = true)) {
                    // Code P ignores the issuer, so every MRZ with code P goes to the passport
                    // reader.
                    createReaderIntent(applicationId, DocumentType.PASSPORT, data)
                } else {
                    throw ReaderNotSupportedException(context.getString(R.string.uq_error_reader_unavailable))
                }
            }
            else -> throw ReaderNotSupportedException(context.getString(R.string.uq_error_reader_unavailable))
        }
    }
}
