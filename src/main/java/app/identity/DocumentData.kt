package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

interface DocumentData {
    var formValues: MutableMap<String, String>
    /**
     * The request path of the current step.
     */
    val endpoint: String
    val documentType: DocumentType
    fun first(): List<FormField>
    fun next(): List<FormField>
    val currentFields: List<FormField>
}
