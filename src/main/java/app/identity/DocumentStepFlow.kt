package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

/**
 * Step-by-step form flow for a lookup document. The steps are built from the
 * document type; the caller walks them via [first] / [next].
 */
class DocumentStepFlow(
    override val documentType: DocumentType,
    private val initialSteps: List<List<FormField>>,
    private val initialFormData: MutableMap<String, String>,
) : DocumentData {

    /** Form values collected so far. */
    override var formValues: MutableMap<String, String> = initialFormData

    /**
     * Always reassigned in init. Unsupported types get an empty list, so first() and currentFields then
     * throw IndexOutOfBoundsException.
     */
    var steps: List<List<FormField>> = initialSteps
    /**
     * Indexes both steps and the one-entry path lists in endpoint. first() resets it, and
     * next() never moves it past the last step.
     */
    private var stepIndex = 0

    init {
        // The steps handed in are replaced by the fields known for the document type.
        when (documentType) {
            // Every supported type has a single step, so next() returns an empty list on its first
            // call. The voter ID must be exactly 10 characters.
            DocumentType.GHA_VOTER_ID -> steps = listOf(
                listOf(
                    FormField(
                        "voterId",
                        R.string.uq_lookup_gha_voter_id_placeholder_text_voter_id,
                        R.string.uq_lookup_gha_voter_id_feedback_text_voter_id,
                        FieldType.STRING,
                        minLength = 10,
                        maxLength = 10,
                    ),
                    FormField(
                        "fullName",
                        R.string.uq_lookup_gha_voter_id_placeholder_text_full_name,
                        R.string.uq_lookup_gha_voter_id_feedback_text_full_name,
                        FieldType.STRING,
                    ),
                )
            )
            DocumentType.GHA_SSNIT -> steps = listOf(
                listOf(
                    FormField(
                        "fullName",
                        R.string.uq_lookup_gha_ssni_placeholder_text_full_name,
                        R.string.uq_lookup_gha_ssni_feedback_text_full_name,
                        FieldType.STRING,
                    ),
                    FormField(
                        "dateOfBirth",
                        R.string.uq_lookup_gha_ssni_placeholder_text_date_of_birth,
                        R.string.uq_lookup_gha_ssni_feedback_text_date_of_birth,
                        FieldType.DATE,
                    ),
                    FormField(
                        "socialSecurityNumber",
                        R.string.uq_lookup_gha_ssni_placeholder_text_socials_security_number,
                        R.string.uq_lookup_gha_ssni_feedback_text_social_security_number,
                        FieldType.STRING,
                    ),
                )
            )
            DocumentType.GHA_DL -> steps = listOf(
                listOf(
                    FormField(
                        "fullName",
                        R.string.uq_lookup_gha_dl_placeholder_text_full_name,
                        R.string.uq_lookup_gha_dl_feedback_text_full_name,
                        FieldType.STRING,
                    ),
                    FormField(
                        "dateOfBirth",
                        R.string.uq_lookup_gha_dl_placeholder_text_date_of_birth,
                        R.string.uq_lookup_gha_dl_feedback_text_date_of_birth,
                        FieldType.DATE,
                    ),
                    FormField(
                        "licenseNumber",
                        R.string.uq_lookup_gha_dl_placeholder_text_license_number,
                        R.string.uq_lookup_gha_dl_feedback_text_license_number,
                        FieldType.STRING,
                    ),
                )
            )
            else -> steps = emptyList()
        }
    }

    /** Server-side endpoint path for the current step. Empty for unsupported types. */
    override val endpoint: String
        get() = when (documentType) {
            // Each path list has one entry, so only stepIndex 0 is valid. With single-step flows
            // next() never raises it, and the index stays 0.
            DocumentType.GHA_SSNIT    -> listOf("api/v2/id/lookup/gha/ssnit")[stepIndex]
            DocumentType.GHA_DL       -> listOf("api/v2/id/lookup/gha/dl")[stepIndex]
            DocumentType.GHA_VOTER_ID -> listOf("api/v2/id/lookup/gha/voter/id")[stepIndex]
            else                      -> ""
        }

    /** Returns the field list for [stepIndex]. */
    override val currentFields: List<FormField>
        get() = steps[stepIndex]

    /**
     * Resets the step cursor and returns the first step's fields.
     */
    override fun first(): List<FormField> {
        // Calling this before next() is not required, since stepIndex already starts at 0.
        stepIndex = 0
        return steps[stepIndex]
    }

    /**
     * Advances to the next step. Returns its field list, or an empty
     * list when the flow is exhausted.
     */
    override fun next(): List<FormField> {
        // With one step, 0 + 1 < 1 is false, so the cursor stays put and currentFields keeps returning the
        // last step's fields.
        return if (stepIndex + 1 < steps.size) {
            stepIndex++
            steps[stepIndex]
        } else {
            // An empty list marks the end of the flow. A step whose field list is empty would look
            // the same.
            listOf()
        }
    }

}
