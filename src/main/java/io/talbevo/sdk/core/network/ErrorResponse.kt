package io.talbevo.sdk.core.network

/**
 * The JSON body of an error answer.
 */
class ErrorResponse(val error: String, val message: String)
