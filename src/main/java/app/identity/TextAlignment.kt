package app.identity

enum class TextAlignment {
    LEFT,
    RIGHT,
    CENTER,
    /**
     * NONE means no alignment, unlike the three positional values.
     */
    NONE
}
