package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.specifications.ReadingSpecification

class ReadingConfigurationBuilder {

    @JvmField
    val readingSpecification = ReadingSpecification()

    /**
     * When reading is enabled, reading of the document chip is enforced until the device
     * reads the chip or the timeout elapses.
     */
    fun forceReading(value: Boolean): ReadingConfigurationBuilder {
        readingSpecification.forceReading = value

        return this
    }

    /**
     * Enforces NFC reading only if the device supports it.
     */
    fun forceReadingIfSupported(value: Boolean): ReadingConfigurationBuilder {
        readingSpecification.forceReadingIfSupported = value

        return this
    }

    /**
     * Timeout for the forced reading. Values that are not positive are ignored.
     *
     * @param timeout amount of seconds to be enforced for the forced reading of the document chip.
     */
    fun forceReadingTimeout(timeout: Int): ReadingConfigurationBuilder {
        // A timeout of zero or below, such as -5, is ignored and the previous timeout is kept.
        if (timeout > 0) {
            readingSpecification.timeoutInSeconds = timeout
        }

        return this
    }

    /**
     * Returns the builder's own specification instance, so later builder calls still change it.
     */
    fun build(): ReadingSpecification {
        return readingSpecification
    }
}
