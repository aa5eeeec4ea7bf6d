/*
 * Holds the form fields a user fills in for a lookup document type, as an ordered list of steps.
 * first() and next() walk through the steps, and currentFields and endpoint follow the same step
 * index. init always replaces the steps passed to the constructor: KEN_ID gets one step of five
 * fields, and every other type gets none. formValues is kept as passed.
 */
package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

class DocumentFormSteps(
    override val documentType: DocumentType,
    var steps: List<List<FormField>>,
    override var formValues: MutableMap<String, String>
) : DocumentData {
    /**
     * Index of the step that currentFields returns; first() and next() move it.
     */
    private var stepIndex = 0
    override fun first(): List<FormField> {
        stepIndex = 0
        // With an empty steps list, as for any type other than KEN_ID, this call and currentFields
        // throw IndexOutOfBoundsException.
        return steps[stepIndex]
    }

    override val endpoint: String
        get() = documentType.let {
            when(it) {
                // The path list has one entry, so only step index 0 has a path. Every other type
                // gets an empty string.
                DocumentType.KEN_ID -> listOf("api/v2/id/lookup/ken/id")[stepIndex]
                else -> ""
            }
        }

    override val currentFields: List<FormField>
        get() = steps[stepIndex]

    override fun next(): List<FormField> {
        // At the last step, next() returns an empty list and leaves stepIndex unchanged, so
        // currentFields still returns the last step. With a single step, next() after first()
        // returns empty.
        return if(stepIndex + 1 < steps.size) {
            steps[++stepIndex]
        } else {
            emptyList()
        }
    }

    init {
        with(documentType) {
            when (this) {
                DocumentType.KEN_ID -> {
                    steps = listOf(
                        listOf(
                            FormField(
                                "identityNumber", R.string.uq_lookup_ken_id_placeholder_identity_number,
                                R.string.uq_lookup_ken_id_feedback_text_identity_number, FieldType.NUMBER
                            ),
                            FormField(
                                "firstName", R.string.uq_lookup_ken_id_placeholder_text_first_name,
                                R.string.uq_lookup_ken_id_feedback_text_first_name, FieldType.STRING
                            ),
                            FormField(
                                "lastName", R.string.uq_lookup_ken_id_placeholder_text_last_name,
                                R.string.uq_lookup_ken_id_feedback_text_last_name, FieldType.STRING
                            ),
                            FormField(
                                "gender", R.string.uq_lookup_ken_id_placeholder_text_gender,
                                R.string.uq_lookup_ken_id_feedback_text_gender, FieldType.GENDER
                            ),
                            FormField(
                                "dateOfBirth",
                                R.string.uq_lookup_ken_id_placeholder_text_date_of_birth,
                                R.string.uq_lookup_ken_id_feedback_text_date_of_birth, FieldType.DATE
                            )
                        )
                    )
                }
                else -> {
                    steps = emptyList()
                }
            }
        }
    }
}
