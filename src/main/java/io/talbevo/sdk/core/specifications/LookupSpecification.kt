package io.talbevo.sdk.core.specifications

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.DocumentType
import java.io.Serializable

/**
 * The document types whose lookups the session reports at its end.
 */
class LookupSpecification(
    val documents: List<DocumentType>
) : Parcelable, Serializable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeStringList(documents.map { it.name })
    }

    override fun describeContents(): Int {
        return 0
    }

    class ParcelCreator : Parcelable.Creator<LookupSpecification> {
        override fun createFromParcel(parcel: Parcel): LookupSpecification {
            return LookupSpecification(parcel.createStringArrayList()!!.map { DocumentType.valueOf(it) })
        }

        override fun newArray(size: Int): Array<LookupSpecification?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LookupSpecification> = ParcelCreator()
    }
}
