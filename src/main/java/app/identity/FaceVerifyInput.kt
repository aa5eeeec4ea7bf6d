/*
 * Request body for a face verification call, with JSON names set by the Gson annotations. equals
 * and hashCode are written out because the data-class defaults compare ByteArray fields by
 * reference, while these compare the image arrays by content.
 */
package app.identity

import com.google.gson.annotations.SerializedName

data class FaceVerifyInput(
    @field:SerializedName("enrollmentIdentifier") val enrollmentIdentifier: String,
    @field:SerializedName("liveImage1") val liveImage1: ByteArray,
    @field:SerializedName("auditTrailImage") val auditTrailImage: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FaceVerifyInput
        if (enrollmentIdentifier != other.enrollmentIdentifier) return false
        if (!liveImage1.contentEquals(other.liveImage1)) return false
        // A null audit-trail image equals only another null.
        auditTrailImage?.let {
            return it.contentEquals(other.auditTrailImage ?: return false)
        } ?: return other.auditTrailImage == null
    }

    override fun hashCode(): Int {
        return (enrollmentIdentifier.hashCode() * 31 + liveImage1.contentHashCode()) * 31 + (auditTrailImage?.contentHashCode() ?: 0)
    }
}
