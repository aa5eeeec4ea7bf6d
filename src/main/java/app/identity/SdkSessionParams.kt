/*
 * Carries one SDK session's settings between Android components. It is Parcelable through a
 * hand-written writeToParcel and the CREATOR/SdkSessionParamsCreator pair, and it is also marked
 * Serializable. Both sides use the same field order: document count and documents, token, nonce,
 * retry flag, three optional specs each behind a 0/1 presence int, session id, user identifier,
 * verbose flag. A change on one side must be mirrored on the other, or later fields are read at
 * the wrong offsets.
 */
package app.identity

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.specifications.LookupSpecification
import java.io.Serializable
import java.util.ArrayList

class SdkSessionParams(
    val documentList: ArrayList<Document>,
    val authorizationToken: String,
    val nonce: String,
    val isRetryAllowed: Boolean,
    val facialRecognitionSpec: FacialRecognitionSpecification?,
    val backgroundCheckSpec: BackgroundCheckSpecification?,
    val lookupSpec: LookupSpecification?,
    val sessionId: String,
    val userIdentifier: String,
    val isVerbose: Boolean
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count comes first so that createFromParcel knows how many Document entries to read;
        // an empty list writes just 0.
        out.writeInt(documentList.size)
        for (document in documentList) {
            document.writeToParcel(out, flags)
        }
        out.writeString(authorizationToken)
        out.writeString(nonce)
        // Booleans travel as ints, with true written as 1 and false as 0; the reader treats any
        // nonzero value as true.
        out.writeInt(if (isRetryAllowed) 1 else 0)
        // Each optional spec is preceded by a presence marker: 0 means null and nothing follows,
        // and 1 means the spec's own fields follow. For example, a null facial spec writes only 0.
        if (facialRecognitionSpec == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            facialRecognitionSpec.writeToParcel(out, flags)
        }
        if (backgroundCheckSpec == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            backgroundCheckSpec.writeToParcel(out, flags)
        }
        if (lookupSpec == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            lookupSpec.writeToParcel(out, flags)
        }
        out.writeString(sessionId)
        out.writeString(userIdentifier)
        out.writeInt(if (isVerbose) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SdkSessionParams> = SdkSessionParamsCreator()
    }

    class SdkSessionParamsCreator : Parcelable.Creator<SdkSessionParams> {
        override fun createFromParcel(parcel: Parcel): SdkSessionParams {
            val length = parcel.readInt()
            val documents = ArrayList<Document>(length)
            for (i in 0 until length) {
                val document = Document.CREATOR.createFromParcel(parcel)
                documents.add(document)
            }
            val authorizationToken = parcel.readString()
            val nonce = parcel.readString()
            val isRetryAllowed = parcel.readInt() != 0
            var facialRecognitionSpecification: FacialRecognitionSpecification? = null
            val facialRecognitionAvailable = parcel.readInt()
            if (facialRecognitionAvailable != 0) {
                facialRecognitionSpecification =
                    FacialRecognitionSpecification.CREATOR.createFromParcel(parcel)
            }
            var backgroundCheckSpecification: BackgroundCheckSpecification? = null
            val bgCheckAvailable = parcel.readInt()
            if (bgCheckAvailable != 0) {
                backgroundCheckSpecification =
                    BackgroundCheckSpecification.CREATOR.createFromParcel(parcel)
            }
            var lookupSpecification: LookupSpecification? = null
            val lookupAvailable = parcel.readInt()
            if (lookupAvailable != 0) {
                lookupSpecification = LookupSpecification.CREATOR.createFromParcel(parcel)
            }
            val sessionId = parcel.readString()
            val userIdentifier = parcel.readString()
            val isVerbose = parcel.readInt() != 0
            // readString gives null for a string written as null, and the !! then throws
            // NullPointerException rather than building a session without a token, nonce, id or
            // identifier.
            return SdkSessionParams(
                documents,
                authorizationToken!!,
                nonce!!,
                isRetryAllowed,
                facialRecognitionSpecification,
                backgroundCheckSpecification,
                lookupSpecification,
                sessionId!!,
                userIdentifier!!,
                isVerbose
            )
        }

        override fun newArray(size: Int): Array<SdkSessionParams?> {
            return arrayOfNulls(size)
        }
    }
}
