package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

/**
 * Supported document types and their side configuration.
 */
internal interface DocumentCatalog {
    /**
     * Document types this catalog can handle.
     */
    val supportedDocumentTypes: Array<DocumentType>

    /**
     * Nullable, so callers must handle a catalog with no side configuration.
     */
    val documentSide: DocumentSide?
}
