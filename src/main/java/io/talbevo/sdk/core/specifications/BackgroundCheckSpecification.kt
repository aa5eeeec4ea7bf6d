package io.talbevo.sdk.core.specifications

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import java.io.Serializable

class BackgroundCheckSpecification(
    var disableConsent: Boolean = false,
    var monitoringEnabled: Boolean = false,
    var backgroundCheckType: BackgroundCheckType = BackgroundCheckType.RDC,
    var skipView: Boolean = false
) : Parcelable, Serializable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (disableConsent) 1 else 0)
        out.writeInt(if (monitoringEnabled) 1 else 0)
        out.writeString(backgroundCheckType.name)
        out.writeInt(if (skipView) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ParcelCreator : Parcelable.Creator<BackgroundCheckSpecification> {
        override fun createFromParcel(parcel: Parcel): BackgroundCheckSpecification {
            return BackgroundCheckSpecification(
                parcel.readInt() != 0, parcel.readInt() != 0,
                BackgroundCheckType.valueOf(parcel.readString()!!), parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<BackgroundCheckSpecification?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BackgroundCheckSpecification> = ParcelCreator()
    }
}
