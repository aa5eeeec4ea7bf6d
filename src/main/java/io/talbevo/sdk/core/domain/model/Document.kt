/*
 * Holds the settings for one document capture and flattens them into an Android Parcel so they can
 * pass between components. writeToParcel writes each field in a fixed order, and each nullable
 * field is preceded by a 0/1 presence flag. ParcelCreator reads the fields back in exactly that
 * order, and Android finds it through the static CREATOR field. Booleans travel as ints, 1 for
 * true and 0 for false.
 */
package io.talbevo.sdk.core.domain.model

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.specifications.ReadingSpecification
import java.io.Serializable

/**
 * Every property is a mutable var with a default, so Document() has no type, no reading
 * configuration, both match levels at 0 and minimumAge -1.
 */
class Document(
    var documentType: DocumentType? = null,
    var isHelpPageVisible: Boolean = true,
    var readingConfiguration: ReadingSpecification? = null,
    var faceScanMinimumMatchLevel: Int = 0,
    var faceReadMinimumMatchLevel: Int = 0,
    var isExpiredDocumentAllowed: Boolean = false,
    var isFrontSideReviewEnabled: Boolean = false,
    var isBackSideReviewEnabled: Boolean = false,
    var isUploadEnabled: Boolean = false,
    var isQualityPhotoDetectionEnabled: Boolean = true,
    var minimumAge: Int = -1
) : Parcelable, Serializable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A 0 flag means null and nothing else is written for this field. A 1 flag is followed by
        // the value, so the reader must check the flag before it reads a string.
        if (documentType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The enum name is stored, not its ordinal, so reordering DocumentType constants keeps
            // parcels readable, but renaming one makes valueOf throw IllegalArgumentException when
            // the parcel is read.
            out.writeString(documentType!!.name)
        }
        out.writeInt(if (isHelpPageVisible) 1 else 0)

        if (readingConfiguration == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The nested object writes its fields inline with no length prefix, so its creator
            // must consume exactly what it wrote before the next int is read.
            readingConfiguration!!.writeToParcel(out, flags)
        }

        out.writeInt(faceScanMinimumMatchLevel)
        out.writeInt(faceReadMinimumMatchLevel)
        out.writeInt(if (isExpiredDocumentAllowed) 1 else 0)
        out.writeInt(if (isFrontSideReviewEnabled) 1 else 0)
        out.writeInt(if (isBackSideReviewEnabled) 1 else 0)
        out.writeInt(if (isUploadEnabled) 1 else 0)
        out.writeInt(if (isQualityPhotoDetectionEnabled) 1 else 0)
        out.writeInt(minimumAge)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ParcelCreator : Parcelable.Creator<Document> {
        /**
         * Any read out of sequence shifts every later field, for example a flag int read as
         * faceScanMinimumMatchLevel.
         */
        override fun createFromParcel(parcel: Parcel): Document {
            // Arguments are read in the same order writeToParcel wrote them
            return Document(
                documentType = if (parcel.readInt() == 0) null else {
                    DocumentType.valueOf(parcel.readString()!!)
                }, isHelpPageVisible = parcel.readInt() != 0, readingConfiguration = if (parcel.readInt() == 0) null else {
                    ReadingSpecification.CREATOR.createFromParcel(parcel)
                }, faceScanMinimumMatchLevel = parcel.readInt(), faceReadMinimumMatchLevel = parcel.readInt(),
                isExpiredDocumentAllowed = parcel.readInt() != 0, isFrontSideReviewEnabled = parcel.readInt() != 0, isBackSideReviewEnabled = parcel.readInt() != 0, isUploadEnabled = parcel.readInt() != 0, isQualityPhotoDetectionEnabled = parcel.readInt() != 0,
                minimumAge = parcel.readInt())
        }

        override fun newArray(size: Int): Array<Document?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Document> = ParcelCreator()
    }
}
