package io.talbevo.sdk.core.specifications

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class ReadingSpecification(
    var forceReading: Boolean = false,
    var forceReadingIfSupported: Boolean = false,
    var timeoutInSeconds: Int = 0
) : Parcelable, Serializable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (forceReading) 1 else 0)
        out.writeInt(if (forceReadingIfSupported) 1 else 0)
        out.writeInt(timeoutInSeconds)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ParcelCreator : Parcelable.Creator<ReadingSpecification> {
        override fun createFromParcel(parcel: Parcel): ReadingSpecification {
            return ReadingSpecification(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt())
        }

        override fun newArray(size: Int): Array<ReadingSpecification?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReadingSpecification> = ParcelCreator()
    }
}
