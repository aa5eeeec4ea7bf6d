/*
 * Submits a background check as a PUT with no body, choosing the route by check type and putting
 * the monitoring flag in the query string.
 */
package app.identity

import io.talbevo.sdk.core.domain.model.BackgroundCheckType

class BackgroundCheckApi(
    private val networkRequestManager: NetworkRequestManager
) : BackgroundCheckService {
    override suspend fun submitBackgroundCheck(
        token: String,
        checkType: BackgroundCheckType,
        monitoringEnabled: Boolean
    ) {
        // Only RDC picks the rdc route; any other type falls through to dowjones.
        val url = if (checkType == BackgroundCheckType.RDC)
            "api/v2/bc/rdc?enableMonitoring=${monitoringEnabled}"
        else
            "api/v2/bc/dowjones?enableMonitoring=${monitoringEnabled}"
        networkRequestManager.makeRequest(
            route = url,
            httpMethod = NetworkRequestManager.HttpMethod.PUT,
            headers = mapOf("Authorization" to token),
            data = null,
            responseClass = Unit::class.java
        )
    }
}
