package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

interface DocumentData {
    var extractedFields: MutableMap<String, String>
    /**
     * The request path of the current step.
     */
    val documentNumber: String
    val documentType: DocumentType
    fun first(): List<FormField>
    fun next(): List<FormField>
    val pages: List<FormField>
}
