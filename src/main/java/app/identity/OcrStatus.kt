/*
 * States of an OCR upload. OcrOutputFetcher posts DONE or ERROR.
 */
package app.identity

enum class OcrStatus {
    LOADING, DONE, ERROR
}
