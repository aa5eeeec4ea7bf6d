/*
 * Holds the field groups of a multi-step lookup form for one document type and walks through them.
 * first() resets to step 0 and next() advances while steps remain. currentFields and endpoint both
 * read the shared currentStep index.
 */
package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

class DocumentSteps(
    override val documentType: DocumentType,
    steps: List<List<FormField>>,
    formData: MutableMap<String, String>
) : DocumentData {
    private var currentStep = 0
    override var formValues: MutableMap<String, String> = formData
    var steps: List<List<FormField>> = steps

    init {
        // The steps argument is replaced here, so only ZAF_ID ends up with a step, which holds a
        // single identity-number field.
        this.steps = when (documentType) {
            DocumentType.ZAF_ID -> {
                listOf(
                    listOf(
                        FormField(
                            name = "identityNumber",
                            label = R.string.uq_lookup_zaf_id_placeholder_text_identity_number,
                            feedback = R.string.uq_lookup_zaf_id_feedback_text_identity_number,
                            type = FieldType.NUMBER,
                        )
                    )
                )
            }
            else -> {
                // With no steps, currentFields and first() throw IndexOutOfBoundsException.
                emptyList()
            }
        }
    }

    override val currentFields: List<FormField>
        get() = steps[currentStep]

    override fun first(): List<FormField> {
        currentStep = 0
        return steps[currentStep]
    }

    override fun next(): List<FormField> {
        // At the last step this returns an empty list and leaves currentStep unchanged, so an
        // empty result marks the end of the form.
        return if (currentStep + 1 < steps.size) {
            currentStep++
            steps[currentStep]
        } else {
            emptyList()
        }
    }

    // API path for the current step.
    override val endpoint: String
        get() {
            return when (documentType) {
                // The list holds one path per ZAF_ID step and is indexed by currentStep.
                DocumentType.ZAF_ID -> listOf(
                    "api/v2/id/lookup/zaf/id"
                )[currentStep]
                else -> {
                    ""
                }
            }
        }
}
