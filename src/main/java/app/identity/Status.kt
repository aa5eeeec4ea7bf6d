/*
 * Pairs an OCR step with the error it hit, or null when there is none.
 */
package app.identity

data class Status(
    val step: OcrStatus,
    val error: Throwable? = null
)
