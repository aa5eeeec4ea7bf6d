/*
 * Gives the form pages and the lookup API path for four NGA document types, and walks a caller
 * through those pages. The init block fills steps according to the document type. stepIndex
 * records the page the caller is on, and both endpoint and currentFields read that same index.
 * Call first() before next() to start from page zero; each NGA type has just one page.
 */
package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

class NgaDocumentSteps(
    override val documentType: DocumentType,
    var steps: List<List<FormField>>,
    override var formValues: MutableMap<String, String>
): DocumentData {

    /**
     * Indexes both steps and the path lists in endpoint.
     */
    var stepIndex: Int = 0

    /**
     * For the four NGA types this replaces whatever steps the constructor received. For any other
     * type the passed steps stay as they are, and endpoint returns an empty string.
     */
    init {
        when(documentType) {
            DocumentType.NGA_VOTER_ID -> {
                steps = listOf(listOf(
                    FormField("identityNumber", R.string.uq_lookup_nga_voter_id_placeholder_text_identity_number, R.string.uq_lookup_nga_voter_id_feedback_text_identity_number, FieldType.STRING),
                    FormField("firstName", R.string.uq_lookup_nga_voter_id_placeholder_text_first_name, R.string.uq_lookup_nga_voter_id_feedback_text_first_name, FieldType.STRING),
                    FormField("lastName", R.string.uq_lookup_nga_voter_id_placeholder_text_last_name, R.string.uq_lookup_nga_voter_id_feedback_text_last_name, FieldType.STRING),
                    FormField("dateOfBirth", R.string.uq_lookup_nga_voter_id_placeholder_text_date_of_birth, R.string.uq_lookup_nga_voter_id_feedback_text_date_of_birth, FieldType.DATE)
                ))
            }
            DocumentType.NGA_NIN -> {
                steps = listOf(listOf(
                    FormField("virtualNIN", R.string.uq_lookup_nga_nin_placeholder_text_virtual_nin, R.string.uq_lookup_nga_nin_feedback_text_virtual_nin, FieldType.NUMBER),
                ))
            }
            DocumentType.NGA_DL -> {
                steps = listOf(listOf(
                    FormField("licenseNumber", R.string.uq_lookup_nga_dl_placeholder_text_license_number, R.string.uq_lookup_nga_dl_feedback_text_license_number, FieldType.STRING),
                    FormField("dateOfBirth", R.string.uq_lookup_nga_dl_placeholder_text_date_of_birth, R.string.uq_lookup_nga_dl_feedback_text_date_of_birth, FieldType.DATE)
                ))
            }
            DocumentType.NGA_BVN -> {
                // The bvn field is the only one with length bounds: minLength and maxLength are
                // both 11, so only a value of length 11 fits.
                steps = listOf(listOf(
                    FormField("bvn", R.string.uq_lookup_nga_bvn_placeholder_text_bvn, R.string.uq_lookup_nga_bvn_feedback_text_bvn, FieldType.NUMBER, minLength = 11, maxLength = 11),
                    FormField("lastName", R.string.uq_lookup_nga_bvn_placeholder_text_last_name, R.string.uq_lookup_nga_bvn_feedback_text_last_name, FieldType.STRING)
                ))
            }
            else -> { }
        }
    }

    /**
     * Returns an API path. Each list has one entry, so any stepIndex above 0 would
     * throw; the NGA types have one page, so next() never raises it. Other types give an empty
     * string.
     */
    override val endpoint: String get() {
        return when(documentType) {
            DocumentType.NGA_VOTER_ID -> listOf("api/v2/id/lookup/nga/voter/id")[stepIndex]
            DocumentType.NGA_NIN -> listOf("api/v2/id/lookup/nga/vnin")[stepIndex]
            DocumentType.NGA_DL -> listOf("api/v2/id/lookup/nga/dl")[stepIndex]
            DocumentType.NGA_BVN -> listOf("api/v2/id/lookup/nga/bvn")[stepIndex]
            else -> ""
        }
    }

    /**
     * Resets stepIndex so a reused instance starts over and endpoint points back at the first
     * path. steps must hold at least one page, or steps[0] throws.
     */
    override fun first(): List<FormField> {
        stepIndex = 0
        return steps[0]
    }

    override fun next(): List<FormField> {
        // Moves on only while another page exists. With one page, 0 + 1 < 1 is false, so next()
        // returns an empty list and leaves stepIndex, currentFields and endpoint on the last page.
        if (stepIndex + 1 < steps.size) {
            stepIndex++
            return steps[stepIndex]
        }
        return listOf()
    }

    /**
     * Reads the page at stepIndex without moving it.
     */
    override val currentFields: List<FormField>
        get() = steps[stepIndex]

}
