/*
 * Holds one multipart part, meaning field name, file name, raw bytes and content type, with
 * equality, hashing and text based on byte contents rather than array identity.
 */
package app.identity

import com.google.gson.annotations.SerializedName

class MultipartFile (
    @SerializedName("fieldName") val fieldName: String,
    @SerializedName("fileName") val fileName: String,
    @SerializedName("file") val file: ByteArray,
    @SerializedName("contentType") val contentType: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as MultipartFile

        if (fieldName != other.fieldName) return false
        if (fileName != other.fileName) return false
        // A ByteArray's own equals compares references, so contentEquals is needed for two parts
        // with the same bytes to be equal.
        if (!file.contentEquals(other.file)) return false
        if (contentType != other.contentType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fieldName.hashCode()
        result = 31 * result + fileName.hashCode()
        // contentHashCode keeps the hash consistent with the content-based equals above.
        result = 31 * result + file.contentHashCode()
        result = 31 * result + contentType.hashCode()
        return result
    }

    override fun toString(): String {
        return "MultipartFile(" +
                "fieldName=$fieldName, " +
                "fileName=$fileName, " +
                "file=${file.contentToString()}, " +
                "contentType=$contentType)"
    }
}
