/*
 * Request body carrying a live image and an optional audit trail image, serialized under the names
 * liveImage1 and auditTrailImage.
 */
package app.identity

import com.google.gson.annotations.SerializedName

data class FaceValidateRequest(
    @SerializedName("liveImage1")
    val liveImage1: ByteArray,
    @SerializedName("auditTrailImage")
    val auditTrailImage: ByteArray?
) {
    /**
     * Compares both byte arrays by content rather than by reference, and treats two null audit
     * images as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FaceValidateRequest

        if (!liveImage1.contentEquals(other.liveImage1)) return false
        if (auditTrailImage != null) {
            if (other.auditTrailImage == null) return false
            if (!auditTrailImage.contentEquals(other.auditTrailImage)) return false
        } else if (other.auditTrailImage != null) return false

        return true
    }

    /**
     * Hashes the same contents that equals compares, so equal requests hash alike. A null audit
     * image adds 0, giving 31 × the content hash of liveImage1.
     */
    override fun hashCode(): Int {
        var result = liveImage1.contentHashCode()
        result = 31 * result + (auditTrailImage?.contentHashCode() ?: 0)
        return result
    }
}
