package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification

class FacialRecognitionConfigurationBuilder {
    @JvmField
    val facialRecognitionSpecification = FacialRecognitionSpecification()

    /**
     *  Enables enrolling the face portrait once the user has successfully
     *  recognized his / her face.
     */
    fun enrollFace(): FacialRecognitionConfigurationBuilder {
        facialRecognitionSpecification.enrollFace = true

        return this
    }

    /**
     * Enables obfuscation of the audit trail image.
     *
     * @param obfuscationType screenshot obfuscation method
     */
    fun enableAuditTrailImageObfuscation(obfuscationType: ObfuscationType): FacialRecognitionConfigurationBuilder {
        facialRecognitionSpecification.auditTrailImageObfuscationType = obfuscationType

        return this
    }

    /**
     * This gives option for user to allow facial matching when eyes in the photo are closed.
     */
    fun allowClosedEyes(): FacialRecognitionConfigurationBuilder {
        facialRecognitionSpecification.allowClosedEyes = true

        return this
    }

    /**
     * Sets the maximum number of attempts. Only values from 1 to 3 are applied.
     */
    fun setMaxAttempts(maxAttempts: Int): FacialRecognitionConfigurationBuilder {
        // Values outside 1..3, such as 0 or 5, are ignored and the previous value is kept.
        if (maxAttempts in 1..3) {
            facialRecognitionSpecification.maxAttempts = maxAttempts
        }

        return this
    }

    /**
     * @param value threshold for a valid face match when scanning; must be greater than 0.
     */
    fun setScanMinimumMatchLevel(value: Int): FacialRecognitionConfigurationBuilder {
        // Unlike setMaxAttempts, a value of zero or below throws IllegalStateException instead of
        // being ignored.
        if (value > 0) {
            facialRecognitionSpecification.scanMinimumMatchLevel = value
        } else {
            error("Match level value must be grater than 0")
        }

        return this
    }

    /**
     * @param value threshold for a valid face match when reading; must be greater than 0.
     */
    fun setReadMinimumMatchLevel(value: Int): FacialRecognitionConfigurationBuilder {
        if (value > 0) {
            facialRecognitionSpecification.readMinimumMatchLevel = value
        } else {
            error("Match level value must be grater than 0")
        }

        return this
    }

    /**
     * @param value threshold for a valid face match when lookup is running; must be greater than 0.
     */
    fun setLookupMinimumMatchLevel(value: Int): FacialRecognitionConfigurationBuilder {
        if (value > 0) {
            facialRecognitionSpecification.lookupMinimumMatchLevel = value
        } else {
            error("Match level value must be grater than 0")
        }

        return this
    }

    /**
     * @deprecated Help page is not supported anymore. This method has no effect.
     */
    @Deprecated("This method will be removed. Help page is not supported anymore, because of update")
    fun disableHelpPage(): FacialRecognitionConfigurationBuilder {
        // Kept so existing callers compile; it changes nothing in the specification.
        return this
    }

    /**
     * Returns the builder's own specification instance rather than a copy.
     */
    fun build() = facialRecognitionSpecification
}
