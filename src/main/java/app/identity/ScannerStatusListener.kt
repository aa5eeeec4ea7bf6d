package app.identity

/**
 * Receives a status together with the error that occurred.
 */
fun interface ScannerStatusListener {
    /**
     * As a fun interface with one method, it can be passed as a Kotlin lambda.
     */
    fun onStatusChanged(
        status: ScannerExecutorHelper.ScannerStatus,
        error: Throwable?,
    )
}
