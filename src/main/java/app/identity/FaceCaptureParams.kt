/*
 * Carries the nonce, session id, capture and liveness flags and a facial recognition specification
 * into a face capture flow, either as a Parcelable or as Serializable. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order, and the booleans travel as
 * ints.
 */
package app.identity

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import java.io.Serializable

class FaceCaptureParams(
    val nonce: String,
    val sessionId: String,
    val captureEnabled: Boolean,
    val facialRecognitionSpecification: FacialRecognitionSpecification,
    val livenessEnabled: Boolean
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(nonce)
        out.writeString(sessionId)
        // True is written as 1; createFromParcel treats any nonzero int as true.
        out.writeInt(if (captureEnabled) 1 else 0)
        // The specification writes its own fields inline, between the two flag ints, so its
        // CREATOR must consume exactly what it wrote or the liveness flag is read from the wrong
        // position.
        facialRecognitionSpecification.writeToParcel(out, flags)
        out.writeInt(if (livenessEnabled) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<FaceCaptureParams> {
        override fun createFromParcel(parcel: Parcel): FaceCaptureParams {
            return FaceCaptureParams(
                nonce = parcel.readString()!!,
                sessionId = parcel.readString()!!,
                captureEnabled = parcel.readInt() != 0,
                facialRecognitionSpecification = FacialRecognitionSpecification.CREATOR.createFromParcel(parcel),
                livenessEnabled = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FaceCaptureParams?> {
            return arrayOfNulls(size)
        }
    }
}
