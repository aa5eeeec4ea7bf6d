package io.talbevo.sdk.core

import java.io.Serializable

/**
 * Returned to the host under "key_session_status" when a session ends without success.
 */
class SessionStatus(
    val sessionStatusCode: SessionStatusCode,
    val sessionTask: SessionTask,
    var data: String? = null
) : Serializable
