package io.talbevo.sdk.core.exceptions

/**
 * A non-2xx answer: the HTTP status, the server's error code and its message.
 */
class ApiException(val errorCode: Int, val errorMessage: String, val errorReason: String) : Exception(errorReason)
