package app.identity

import io.talbevo.sdk.core.domain.model.BackgroundCheckType

interface BackgroundCheckService {
    /**
     * Returns nothing. Callers treat normal completion as success and any exception as failure.
     */
    suspend fun postBackgroundCheckType(
        token: String,
        backgroundCheckType: BackgroundCheckType,
        sendMobileRetriesLimitReachedMessage: Boolean
    )
}
