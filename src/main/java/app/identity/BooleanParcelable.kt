/*
 * Wraps a single boolean so it can travel through a Parcel, storing it as an int and rebuilding it
 * through CREATOR.
 */
package app.identity

import android.os.Parcel
import android.os.Parcelable

@Deprecated("")
class BooleanParcelable(private val flag: Boolean) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // True is written as 1 and false as 0, and createFromParcel turns any nonzero int back
        // into true.
        out.writeInt(if (flag) 1 else 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<BooleanParcelable> = object : Parcelable.Creator<BooleanParcelable> {
            override fun createFromParcel(parcel: Parcel): BooleanParcelable {
                return BooleanParcelable(parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<BooleanParcelable?> {
                return arrayOfNulls(size)
            }
        }
    }
}
