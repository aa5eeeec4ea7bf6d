package io.talbevo.sdk.core

import android.content.Context

import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException
import io.talbevo.sdk.core.specifications.ReadingSpecification

import app.identity.NfcSupport
import app.identity.ParcelableFlags
import app.identity.R

/**
 * Fluent builder for Document. Each setter mutates the same document and returns this, so calling
 * a setter again overwrites the earlier value.
 */
class DocumentBuilder(val context: Context) {

    /**
     * It contains information about the document to be processed
     */
    val document = Document()

    /**
     * Enable user data Review (front and back).
     *
     * @param frontSide set false to disable front side
     * @param backSide set false to disable back side
     */
    fun enableScanReview(frontSide: Boolean = true, backSide: Boolean = true): DocumentBuilder {
        document.isFrontSideReviewEnabled = frontSide
        document.isBackSideReviewEnabled = backSide
        return this
    }

    /**
     * Enable image upload instead of nfc reading functionality
     *
     * Read and Upload can't be used together. If both are enabled, upload takes the precedent
     */
    fun enableUpload(): DocumentBuilder {
        document.isUploadEnabled = true
        return this
    }

    /**
     * Set the Document type.
     *
     * Mandatory
     *
     * @param type see [DocumentType]
     */
    fun setDocumentType(type: DocumentType) : DocumentBuilder{
        document.documentType = type
        return this
    }

    /**
     * Enable reading of document.
     */
    fun enableReading(): DocumentBuilder {
        document.readingConfiguration = ReadingConfigurationBuilder().build()
        return this
    }

    /**
     * Enable reading of document.
     *
     * @param configuration specify specific reading configurations
     */
    fun enableReading(configuration: ReadingSpecification): DocumentBuilder {
        document.readingConfiguration = configuration
        return this
    }

    /**
     * Enable document age verification.
     *
     * If enabled, a minimum age value needs to be provided
     *
     * @param minAge set minimum age value
     */
    fun enableAgeVerification(minAge: Int) : DocumentBuilder {
        // Zero or negative ages are silently ignored, leaving any earlier minimum in place.
        if (minAge > 0)
            document.minimumAge = minAge
        return this
    }

    /**
     * Disable document expiry validation.
     */
    fun disableExpiryValidation(): DocumentBuilder {
        document.isExpiredDocumentAllowed = true
        return this
    }

    /**
     * Disable help page
     */
    fun disableHelpPage(): DocumentBuilder {
        document.isHelpPageVisible = false
        return this
    }

    /**
     * Set face scan minimum match level; the value must be greater than 0.
     */
    fun setFaceScanMinimumMatchLevel(value: Int) : DocumentBuilder {
        // Unlike the age setter, a non-positive level throws instead of being ignored.
        if (value <= 0)
            throw IllegalStateException("Face Match level Value must be greater than 0")
        document.faceScanMinimumMatchLevel = value
        return this
    }

    /**
     * Set face read minimum match level; the value must be greater than 0.
     */
    fun setFaceReadMinimumMatchLevel(value: Int) : DocumentBuilder {
        if (value <= 0)
            throw IllegalStateException("Face Match level Value must be greater than 0")
        document.faceReadMinimumMatchLevel= value
        return this
    }

    /**
     * DEPRECATED
     *
     * Has no effect
     */
    @Deprecated("DEPRECATED")
    fun disableUserDataReview(): DocumentBuilder {
        return this
    }

    /**
     * DEPRECATED
     *
     * Has no effect
     */
    @Deprecated("DEPRECATED")
    fun enablePhotoQualityDetection(): DocumentBuilder {
        return this
    }

    @Deprecated("DEPRECATED", replaceWith = ReplaceWith("enableReading(configuration: ReadingSpecification)"))
    fun enableReading(configuration: ParcelableFlags): DocumentBuilder {
        // The two flags map positionally onto the ReadingSpecification constructor.
        document.readingConfiguration = configuration.let {
            ReadingSpecification(
                it.isIdCaptured,
                it.isFaceCaptured
            )
        }
        return this
    }



    /**
     * Checks run in this order: the type is set, reading is supported for that type, and NFC is
     * present when reading is forced. Upload is applied only after these pass.
     */
    @Throws(UnsupportedDeviceException::class)
    fun build(): Document {
        if (document.documentType == null)
            throw IllegalStateException("Document type not defined")

        if (document.readingConfiguration != null && !document.documentType!!.readingSupported)
            throw IllegalStateException("Reading not supported for document type ${document.documentType}")

        document.readingConfiguration?.let {
            // This check sees the reading configuration before upload clears it. So forceReading
            // on a device without NFC throws even when upload is enabled.
            if (it.forceReading && !NfcSupport.isNfcAvailable(context)) {
                val error = context.getString(R.string.uq_error_nfc_not_found)
                throw UnsupportedDeviceException(error)
            }
        }

        // Upload takes precedence. The reading configuration is dropped after validation, so the
        // returned document carries none.
        if (document.isUploadEnabled)
            document.readingConfiguration = null
        return document
    }
}
