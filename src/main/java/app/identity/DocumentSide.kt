/*
 * Names the two document sides, each tied to a string resource id.
 */
package app.identity

enum class DocumentSide(val resourceId: Int) {
    FRONT(R.string.uq_document_front),
    BACK(R.string.uq_document_back)
}
