/*
 * Holds eight byte-array files, the last of which may be null. equals and hashCode are overridden
 * to compare array contents rather than the array references a data class would use by default.
 */
package app.identity

data class NldDlData(
    val comFile: ByteArray,
    val sodFile: ByteArray,
    val dG1File: ByteArray,
    val dG5File: ByteArray,
    val dG6File: ByteArray,
    val dG12File: ByteArray,
    val dG13File: ByteArray,
    val dG14File: ByteArray?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NldDlData

        if (!comFile.contentEquals(other.comFile)) return false
        if (!sodFile.contentEquals(other.sodFile)) return false
        if (!dG1File.contentEquals(other.dG1File)) return false
        if (!dG5File.contentEquals(other.dG5File)) return false
        if (!dG6File.contentEquals(other.dG6File)) return false
        if (!dG12File.contentEquals(other.dG12File)) return false
        if (!dG13File.contentEquals(other.dG13File)) return false
        // Two null dG14File values count as equal, but null against any array, even an empty one,
        // does not.
        if (dG14File != null) {
            if (other.dG14File == null) return false
            if (!dG14File.contentEquals(other.dG14File)) return false
        } else if (other.dG14File != null) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds each content hash with a multiplier of 31, so objects that are equal by content
        // get equal hashes.
        var result = comFile.contentHashCode()
        result = 31 * result + sodFile.contentHashCode()
        result = 31 * result + dG1File.contentHashCode()
        result = 31 * result + dG5File.contentHashCode()
        result = 31 * result + dG6File.contentHashCode()
        result = 31 * result + dG12File.contentHashCode()
        result = 31 * result + dG13File.contentHashCode()
        // A null dG14File contributes 0 and an empty array contributes 1, so null and empty stay
        // apart here just as they do in equals.
        result = 31 * result + (dG14File?.contentHashCode() ?: 0)
        return result
    }
}
