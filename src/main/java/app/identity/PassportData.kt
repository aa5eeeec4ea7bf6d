/*
 * Holds the raw bytes of a SOD file and two data group files. Equality and hashing go by array
 * content, so two instances with equal bytes are equal.
 */
package app.identity

data class PassportData(
    val sodFile: ByteArray,
    val dG1File: ByteArray,
    val dG2File: ByteArray
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PassportData

        if (!sodFile.contentEquals(other.sodFile)) return false
        if (!dG1File.contentEquals(other.dG1File)) return false
        if (!dG2File.contentEquals(other.dG2File)) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the three content hashes with the factor 31, field for field as equals compares
        // them.
        var result = sodFile.contentHashCode()
        result = 31 * result + dG1File.contentHashCode()
        result = 31 * result + dG2File.contentHashCode()
        return result
    }
}
