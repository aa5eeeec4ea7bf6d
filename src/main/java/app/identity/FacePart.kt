package app.identity

/**
 * Face parts the eyes/mouth model tells apart: the mouth, or one eye open or closed.
 */
enum class FacePart {
    MOUTH,
    RIGHT_EYE_OPEN,
    LEFT_EYE_OPEN,
    RIGHT_EYE_CLOSE,
    LEFT_EYE_CLOSE,
}
