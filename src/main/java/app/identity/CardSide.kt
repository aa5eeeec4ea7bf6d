/*
 * Lists which side of a card applies, with NONE for neither.
 */
package app.identity

enum class CardSide {
    FRONT,
    BACK,
    NONE;
}
