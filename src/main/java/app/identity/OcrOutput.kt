package app.identity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Parcel layout is the flag as an int, then for each map its size followed by its key and value
 * pairs. The Parcel constructor must read in exactly this order.
 */
data class OcrOutput(
    @SerializedName("requireManualReview")
    val requireManualReview: Boolean,

    @SerializedName("front")
    val front: Map<String, Any?>,

    @SerializedName("back")
    val back: Map<String, Any?>
) : Parcelable {

    // Parcelable constructor
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt().let { size ->
            LinkedHashMap<String?, Any?>(size).apply {
                // Reads exactly size entries. A null key is stored as it is, because the map
                // allows null keys before the unchecked cast.
                repeat(size) {
                    put(
                        parcel.readString(),
                        parcel.readValue(
                            OcrOutput::class.java.classLoader
                        )
                    )
                }
            }
        } as Map<String, Any?>,
        parcel.readInt().let { size ->
            LinkedHashMap<String?, Any?>(size).apply {
                repeat(size) {
                    put(
                        parcel.readString(),
                        parcel.readValue(
                            OcrOutput::class.java.classLoader
                        )
                    )
                }
            }
        } as Map<String, Any?>
    )

    // Default constructor
    constructor() : this(false, HashMap(), HashMap())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (requireManualReview) 1 else 0)
        parcel.writeInt(front.size)
        // Entries are written in map iteration order. Each value goes through writeValue, which
        // throws for types a Parcel cannot write.
        front.forEach {
            parcel.writeString(it.key)
            parcel.writeValue(it.value)
        }
        parcel.writeInt(back.size)
        back.forEach {
            parcel.writeString(it.key)
            parcel.writeValue(it.value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OcrOutput> {
        override fun createFromParcel(parcel: Parcel): OcrOutput {
            return OcrOutput(parcel)
        }

        override fun newArray(size: Int): Array<OcrOutput?> {
            return arrayOfNulls(size)
        }
    }
}
