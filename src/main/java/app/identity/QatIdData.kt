/*
 * Holds info and photo parts, each as an index array and a data array of bytes, with equality
 * based on the arrays' contents.
 */
package app.identity

data class QatIdData(
    val infoIndexPart: ByteArray,
    val infoDataPart: ByteArray,
    val photoIndexPart: ByteArray,
    val photoDataPart: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as QatIdData

        // Arrays compare by contents here, because the default data-class equals would compare
        // array identity.
        if (!infoIndexPart.contentEquals(other.infoIndexPart)) return false
        if (!infoDataPart.contentEquals(other.infoDataPart)) return false
        if (!photoIndexPart.contentEquals(other.photoIndexPart)) return false
        if (!photoDataPart.contentEquals(other.photoDataPart)) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from infoIndexPart's content hash and folds in each following array with a
        // multiplier of 31.
        var result = infoIndexPart.contentHashCode()
        result = 31 * result + infoDataPart.contentHashCode()
        result = 31 * result + photoDataPart.contentHashCode()
        return result
    }
}
