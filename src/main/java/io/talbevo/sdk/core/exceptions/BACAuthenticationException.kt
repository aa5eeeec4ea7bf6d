package io.talbevo.sdk.core.exceptions

/**
 * The chip refused the access key taken from the scanned document, or its data differs from the scan.
 */
class BACAuthenticationException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
