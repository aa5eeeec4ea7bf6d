/*
 * Holds six raw byte arrays read from an identity document and gives them value semantics.
 * Equality compares the contents of the arrays rather than their references, and toString prints
 * the bytes of every array.
 */
package app.identity

data class DzaIdData(
    val sodFile: ByteArray,
    val dG1File: ByteArray,
    val dG2File: ByteArray,
    val dG11File: ByteArray,
    val dG12File: ByteArray,
    val dG15File: ByteArray
) {
    /**
     * Two instances are equal only when all six arrays match byte for byte. The class check
     * returns false for null and for any other runtime class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DzaIdData

        if (!sodFile.contentEquals(other.sodFile)) return false
        if (!dG1File.contentEquals(other.dG1File)) return false
        if (!dG2File.contentEquals(other.dG2File)) return false
        if (!dG11File.contentEquals(other.dG11File)) return false
        if (!dG12File.contentEquals(other.dG12File)) return false
        if (!dG15File.contentEquals(other.dG15File)) return false

        return true
    }

    // Only the first three files contribute to the hash
    override fun hashCode(): Int {
        // Equal objects still get equal hashes, because equals checks every array that feeds this
        // hash.
        var result = sodFile.contentHashCode()
        result = 31 * result + dG1File.contentHashCode()
        result = 31 * result + dG2File.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "IdData(sodFile=" + sodFile.contentToString() +
            ", dG1File=" + dG1File.contentToString() +
            ", dG2File=" + dG2File.contentToString() +
            ", dG11File=" + dG11File.contentToString() +
            ", dG12File=" + dG12File.contentToString() +
            ", dG15File=" + dG15File.contentToString() + ')'
    }
}
