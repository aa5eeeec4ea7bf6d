/*
 * Carries face match parameters between Android components as a Parcelable, and is also
 * Serializable. writeToParcel and CREATOR must handle the six values in the same order. The nested
 * specification sits fourth and uses its own parcel methods.
 */
package app.identity

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import java.io.Serializable

class FaceMatchParams(
    val nonce: String,
    val sessionId: String,
    val withLiveness: Boolean,
    val facialRecognitionSpecification: FacialRecognitionSpecification,
    val enrollmentIdentifier: String,
    val retry: Boolean
) : Parcelable, Serializable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(nonce)
        out.writeString(sessionId)
        // Booleans are written as 1 or 0, and reading treats any non-zero int as true.
        out.writeInt(if (withLiveness) 1 else 0)
        facialRecognitionSpecification.writeToParcel(out, flags)
        out.writeString(enrollmentIdentifier)
        out.writeInt(if (retry) 1 else 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<FaceMatchParams> = object : Parcelable.Creator<FaceMatchParams> {
            // A null string in the parcel makes the !! throw NullPointerException.
            override fun createFromParcel(input: Parcel) = FaceMatchParams(
                nonce = input.readString()!!,
                sessionId = input.readString()!!,
                withLiveness = input.readInt() != 0,
                facialRecognitionSpecification = FacialRecognitionSpecification.CREATOR.createFromParcel(input),
                enrollmentIdentifier = input.readString()!!,
                retry = input.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<FaceMatchParams>(size)
        }
    }
}
