package app.identity

import io.talbevo.sdk.core.domain.model.BackgroundCheckType

interface BackgroundCheckService {
    /**
     * Returns nothing. Callers treat normal completion as success and any exception as failure.
     */
    suspend fun submitBackgroundCheck(
        token: String,
        checkType: BackgroundCheckType,
        monitoringEnabled: Boolean
    )
}
