package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

interface DocumentData {
    fun setExtractedFields(fields: Map<String, String>)
    fun getDocumentNumber() : String
    fun getDocumentType(): DocumentType
    fun getExtractedFields(): Map<String, String>
    fun first(): List<FormField>
    /**
     * next and getPages may hold null entries, while first cannot.
     */
    fun next(): List<FormField?>
    fun getPages(): List<FormField?>
}
