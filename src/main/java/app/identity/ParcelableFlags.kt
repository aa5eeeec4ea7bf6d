/*
 * Carries two capture flags through a Parcel, writing each Boolean as the Int 1 or 0 in a fixed
 * order: id first, then face.
 */
package app.identity

import android.os.Parcel
import android.os.Parcelable

@Deprecated(message = "")
class ParcelableFlags(
    val isIdCaptured: Boolean,
    val isFaceCaptured: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (this.isIdCaptured) 1 else 0)
        out.writeInt(if (this.isFaceCaptured) 1 else 0)
    }

    class ParcelCreator : Parcelable.Creator<ParcelableFlags> {
        override fun createFromParcel(parcel: Parcel): ParcelableFlags {
            // Reads in the same order as writeToParcel, and any nonzero Int counts as true.
            return ParcelableFlags(parcel.readInt() != 0, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<ParcelableFlags?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableFlags> = ParcelCreator()
    }
}
