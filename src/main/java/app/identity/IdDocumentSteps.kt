package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

/**
 * [DocumentData] for document types that use a lookup flow
 * (currently the UGA voter ID). The steps passed in are replaced by
 * the steps of the document type.
 *
 * Each inner list is one screen of fields; [next] advances the cursor one
 * screen at a time.
 */
class IdDocumentSteps(
    override val documentType: DocumentType,
    steps: List<List<FormField>>,
    formData: MutableMap<String, String>
) : DocumentData {

    override var formValues: MutableMap<String, String> = formData

    override val endpoint: String
        get() = when (documentType) {
            // The list holds one entry; with a single screen next() never advances currentIndex,
            // so index 0 is always read.
            DocumentType.UGA_VOTER_ID ->
                listOf("api/v2/id/lookup/uga/voter/id")[currentIndex]
            else -> ""
        }

    var steps: List<List<FormField>> = steps

    private var currentIndex = 0

    init {
        // Passed-in steps are always replaced; types other than UGA_VOTER_ID get an empty list.
        this.steps = when (documentType) {
            DocumentType.UGA_VOTER_ID -> listOf(
                listOf(
                    FormField("documentNumber",
                        R.string.uq_lookup_uga_voter_id_placeholder_text_document_number,
                        R.string.uq_lookup_uga_voter_id_feedback_text_document_number,
                        FieldType.STRING),
                    FormField("firstName",
                        R.string.uq_lookup_uga_voter_id_id_placeholder_text_first_name,
                        R.string.uq_lookup_uga_voter_id_id_feedback_text_first_name,
                        FieldType.STRING),
                    FormField("lastName",
                        R.string.uq_lookup_uga_voter_id_placeholder_text_last_name,
                        R.string.uq_lookup_uga_voter_id_feedback_text_last_name,
                        FieldType.STRING)
                )
            )
            else -> emptyList()
        }
    }

    /**
     * Throws when there are no steps, since index 0 does not exist.
     */
    override val currentFields: List<FormField>
        get() = steps[currentIndex]

    /**
     * Resets the cursor; throws for document types with no steps.
     */
    override fun first(): List<FormField> {
        currentIndex = 0
        return steps[currentIndex]
    }

    /**
     * At the last screen the cursor stays put and an empty list is returned; with the single UGA
     * screen this always returns empty.
     */
    override fun next(): List<FormField> {
        return if (currentIndex + 1 < steps.size) {
            steps[++currentIndex]
        } else {
            emptyList()
        }
    }
}
