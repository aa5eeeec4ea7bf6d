package io.talbevo.sdk.core.specifications

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.ObfuscationType
import java.io.Serializable

class FacialRecognitionSpecification(
    var enrollFace: Boolean = false,
    var auditTrailImageObfuscationType: ObfuscationType? = null,
    var allowClosedEyes: Boolean = false,
    var maxAttempts: Int = 3,
    var scanMinimumMatchLevel: Int = 0,
    var readMinimumMatchLevel: Int = 0,
    var lookupMinimumMatchLevel: Int = 0,
    var isLookup: Boolean = false
) : Parcelable, Serializable {

    /** The strictest level set, for the one-level face calls (match, verify); 0 when none is set. */
    val minimumMatchLevel: Int
        get() = maxOf(scanMinimumMatchLevel, readMinimumMatchLevel, lookupMinimumMatchLevel)

    /** The levels set, as the query of the validate call, e.g. "scanMinimumMatchLevel=2&readMinimumMatchLevel=3". */
    val matchLevels: String
        get() = listOf("scanMinimumMatchLevel" to scanMinimumMatchLevel, "readMinimumMatchLevel" to readMinimumMatchLevel,
            "lookupMinimumMatchLevel" to lookupMinimumMatchLevel).filter { it.second > 0 }.joinToString("&") { "${it.first}=${it.second}" }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (enrollFace) 1 else 0)
        out.writeString(auditTrailImageObfuscationType?.name)
        out.writeInt(if (allowClosedEyes) 1 else 0)
        out.writeInt(maxAttempts)
        out.writeInt(scanMinimumMatchLevel)
        out.writeInt(readMinimumMatchLevel)
        out.writeInt(lookupMinimumMatchLevel)
        out.writeInt(if (isLookup) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ParcelCreator : Parcelable.Creator<FacialRecognitionSpecification> {
        override fun createFromParcel(parcel: Parcel): FacialRecognitionSpecification {
            return FacialRecognitionSpecification(
                parcel.readInt() != 0, parcel.readString()?.let { ObfuscationType.valueOf(it) },
                parcel.readInt() != 0, parcel.readInt(), parcel.readInt(), parcel.readInt(),
                parcel.readInt(), parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FacialRecognitionSpecification?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacialRecognitionSpecification> = ParcelCreator()
    }
}
