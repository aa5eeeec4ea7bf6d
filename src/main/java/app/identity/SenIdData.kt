/*
 * Holds six raw byte-array files, an SOD and five data groups, with equals and hashCode written to
 * use the arrays' contents.
 */
package app.identity

data class SenIdData(
    val sodFile: ByteArray,
    val dG1File: ByteArray,
    val dG2File: ByteArray,
    val dG11File: ByteArray,
    val dG12File: ByteArray,
    val dG15File: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SenIdData

        // contentEquals compares the bytes, and the first mismatch returns false at once.
        if (!sodFile.contentEquals(other.sodFile)) return false
        if (!dG1File.contentEquals(other.dG1File)) return false
        if (!dG2File.contentEquals(other.dG2File)) return false
        if (!dG11File.contentEquals(other.dG11File)) return false
        if (!dG12File.contentEquals(other.dG12File)) return false
        if (!dG15File.contentEquals(other.dG15File)) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the content hashes of sodFile, dG1File and dG2File with a multiplier of 31, so
        // equal objects hash alike because equals compares those arrays too.
        var result = sodFile.contentHashCode()
        result = 31 * result + dG1File.contentHashCode()
        result = 31 * result + dG2File.contentHashCode()
        return result
    }
}
