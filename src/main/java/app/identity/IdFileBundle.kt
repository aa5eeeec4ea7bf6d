/*
 * Holds six raw byte arrays, the sod file and the dG1, dG2, dG11, dG12 and dG14 files, and gives
 * them value semantics by comparing array contents instead of array references.
 */
package app.identity

data class IdFileBundle(
    val sodFile: ByteArray,
    val dG1File: ByteArray,
    val dG2File: ByteArray,
    val dG11File: ByteArray,
    val dG12File: ByteArray,
    val dG14File: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The javaClass check makes an instance of any other class unequal; after it, the cast
        // below is safe to rely on.
        if (javaClass != other?.javaClass) return false

        other as IdFileBundle

        if (!sodFile.contentEquals(other.sodFile)) return false
        if (!dG1File.contentEquals(other.dG1File)) return false
        if (!dG2File.contentEquals(other.dG2File)) return false
        if (!dG11File.contentEquals(other.dG11File)) return false
        if (!dG12File.contentEquals(other.dG12File)) return false
        if (!dG14File.contentEquals(other.dG14File)) return false

        return true
    }

    // Only the first three files take part in the hash
    override fun hashCode(): Int {
        // Hashing a subset stays consistent with equals, since two equal bundles share the
        // contents of these three arrays; bundles that differ only in dG11, dG12 or dG14 simply
        // collide.
        var result = sodFile.contentHashCode()
        result = 31 * result + dG1File.contentHashCode()
        result = 31 * result + dG2File.contentHashCode()
        return result
    }

    /**
     * contentToString prints every byte of each array, so the output grows with the size of the
     * files.
     */
    override fun toString(): String =
        "IdData(sodFile=${sodFile.contentToString()}, dG1File=${dG1File.contentToString()}, " +
            "dG2File=${dG2File.contentToString()}, dG11File=${dG11File.contentToString()}, " +
            "dG12File=${dG12File.contentToString()}, dG14File=${dG14File.contentToString()})"
}
