/*
 * Describes a multi-step identity lookup form for one document type: the fields of each step and
 * the endpoint that step is sent to. The init block sets steps from documentType, replacing the
 * list given to the constructor. stepIndex then selects both currentFields and endpoint, so the
 * two always refer to the same step. formValues holds the entered values keyed by field name, and
 * it is the same map object that was passed in.
 */
package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

class DocumentFlow constructor(
    override val documentType: DocumentType,
    steps: List<List<FormField>>,
    formData: MutableMap<String, String>
): DocumentData {

    /**
     * Index into steps of the step being shown. Both currentFields and endpoint read it, so it
     * must stay below steps.size.
     */
    private var stepIndex = 0

    var steps: List<List<FormField>> =  steps

    override var formValues: MutableMap<String, String> = formData

    init {
        when(documentType) {
             // IND_ID takes two steps. The first is a 14-digit number, shown by the format in four
             // groups of four. The second is a 6-digit OTP with an expiresIn of 600, plus
             // documentNumber and requestId carried as HIDDEN fields.
             DocumentType.IND_ID -> {
                 this.steps = listOf(
                     listOf(
                         FormField(
                             name = "documentNumber",
                             label = R.string.uq_lookup_ind_id_placeholder_document_number,
                             feedback = R.string.uq_lookup_ind_id_feedback_text_document_number,
                             type = FieldType.NUMBER,
                             minLength = 14,
                             maxLength = 14,
                             format = "#### #### #### ####"
                         )
                     ),
                     listOf(
                         FormField(
                             name = "otp",
                             label = R.string.uq_lookup_ind_id_subtitle_text_otp,
                             feedback = R.string.uq_lookup_ind_id_feedback_text_otp,
                             type = FieldType.OTP,
                             minLength = 6,
                             maxLength = 6,
                             expiresIn = 600,
                             feedbackTimeRemaining = R.string.uq_lookup_ind_id_feedback_text_time_remaining,
                             feedbackTimeExpired = R.string.uq_lookup_ind_id_feedback_text_time_expired
                         ),
                         FormField(
                             name = "documentNumber",
                             label = R.string.uq_quit,
                             feedback = R.string.uq_quit,
                             type = FieldType.HIDDEN
                         ),
                         FormField(
                             name = "requestId",
                             label = R.string.uq_quit,
                             feedback = R.string.uq_quit,
                             type = FieldType.HIDDEN
                         )
                     )
                 )
             }
             // IND_PAN has a single free-text step, with no length or format given.
             DocumentType.IND_PAN -> {
                 this.steps = listOf(
                     listOf(
                         FormField(
                             name = "documentNumber",
                             label = R.string.uq_lookup_ind_pan_placeholder_text_document_number,
                             feedback = R.string.uq_lookup_ind_pan_feedback_text_document_number,
                             type = FieldType.STRING
                         )
                     )
                 )
             }
             else -> {
                 // With no steps, currentFields and first throw IndexOutOfBoundsException on steps[0].
                 this.steps = emptyList()
             }
         }
    }

    /**
     * Picks the path for the current step by stepIndex. For IND_ID, step 0 gives the OTP path and
     * step 1 the lookup path. IND_PAN has one path, so a stepIndex above 0 throws
     * IndexOutOfBoundsException. Other types give an empty string.
     */
    override val endpoint: String
        get() = when (documentType) {
            DocumentType.IND_ID -> listOf("api/v2/id/lookup/ind/id/otp", "api/v2/id/lookup/ind/id")[stepIndex]
            DocumentType.IND_PAN -> listOf("api/v2/id/lookup/ind/pan")[stepIndex]
            else -> ""
        }

    override val currentFields: List<FormField>
        get() = steps[stepIndex]

    /**
     * Resets to the first step and returns its fields.
     */
    override fun first(): List<FormField> {
        stepIndex = 0
        return currentFields
    }

    override fun next(): List<FormField> {
        stepIndex = 0
        return if (stepIndex + 1 < steps.size) { steps[++stepIndex] } else { emptyList() }
    }
}
