package app.identity

/**
 * OcrOutputFetcher posts DONE or ERROR when a fetch ends.
 */
enum class LoadState {
    LOADING, DONE, ERROR
}
