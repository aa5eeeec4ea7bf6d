package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification

/**
 * Options can only be switched on; no method here resets a flag to false.
 */
class BackgroundCheckConfigurationBuilder {
    @JvmField
    val backgroundCheckSpecification = BackgroundCheckSpecification()

    /**
     * SDK is enriched with pre-built consent module for such purpose. The consent module hosts
     * merchant input logo, as well as merchant input consent text.
     * You can disable consent before background check by calling method disableConsent().
     */
    fun disableConsent(): BackgroundCheckConfigurationBuilder {
        backgroundCheckSpecification.disableConsent = true

        return this
    }

    /**
     * There are two possible sanction checks that can be performed, one being only
     * CHECK and other one BOTH where user is able to perform automation monitoring after background
     * sanction check is done.
     */
    fun enableMonitoring(): BackgroundCheckConfigurationBuilder {
        backgroundCheckSpecification.monitoringEnabled = true

        return this
    }

    /**
     *  There are two possible data set types BackgroundCheckType.CHECK and BackgroundCheckType.BOTH
     */
    fun setBackgroundCheckType(type: BackgroundCheckType): BackgroundCheckConfigurationBuilder {
        backgroundCheckSpecification.backgroundCheckType = type

        return this
    }

    /**
     * Result view is not shown. Only success and error callbacks are returned after flow.
     */
    fun skipView(): BackgroundCheckConfigurationBuilder {
        backgroundCheckSpecification.skipView = true

        return this
    }

    /**
     * Returns the builder's own specification instance, so calls made on the builder after build
     * still change it.
     */
    fun build() = backgroundCheckSpecification
}
