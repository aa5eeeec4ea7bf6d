package app.identity

import app.identity.R.string as DocumentResources

/**
 * Each side carries the resource id shown for that side of the document.
 */
enum class DocumentSide(val resourceId: Int) {
    FRONT(DocumentResources.uq_document_front),
    BACK(DocumentResources.uq_document_back)
}
