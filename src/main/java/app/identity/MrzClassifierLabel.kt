package app.identity

import io.talbevo.sdk.core.domain.model.DocumentType

/**
 * The classes of the MRZ classifier (MRZ_CLS, 2 outputs): 0 is a machine-readable zone, which MRZ
 * (single-sided) scans on its front; 1 is anything else and has no label, so it counts as a wrong
 * MRZ.
 */
internal enum class MrzClassifierLabel(
    val index: Int,
    override val supportedDocumentTypes: Array<DocumentType>,
    override val documentSide: DocumentSide
) : DocumentCatalog {
    MRZ(0, arrayOf(DocumentType.MRZ), DocumentSide.FRONT)
}
