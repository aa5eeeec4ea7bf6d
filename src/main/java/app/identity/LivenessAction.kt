package app.identity

/**
 * Face actions a liveness check can ask for: mouth, or one eye opened or closed.
 */
enum class LivenessAction {
    MOUTH,
    RIGHT_EYE_OPEN,
    LEFT_EYE_OPEN,
    RIGHT_EYE_CLOSE,
    LEFT_EYE_CLOSE,
}
