/*
 * Writes two flags to a Parcel as ints, 1 for true and 0 for false, and the CREATOR reads them
 * back in the same order, taking any nonzero int as true.
 */
package app.identity

import android.os.Parcel
import android.os.Parcelable

@Deprecated("")
class BooleanPair(val firstFlag: Boolean, val secondFlag: Boolean) : Parcelable {

    companion object {

        /**
         * JvmField makes CREATOR a static field, which is the form the Android Parcelable contract
         * requires.
         */
        @JvmField
        val CREATOR = BooleanPairCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (firstFlag) 1 else 0)
        dest.writeInt(if (secondFlag) 1 else 0)
    }

    class BooleanPairCreator : Parcelable.Creator<BooleanPair> {

        override fun createFromParcel(source: Parcel): BooleanPair? {
            return BooleanPair(source.readInt() != 0, source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<BooleanPair?>? {
            return arrayOfNulls(size)
        }
    }
}
