/*
 * Lists image quality states: clear, undefined, and each combination of blur, noise and haze.
 */
package app.identity

enum class ImageCondition {
    CLEAR,
    BLURRED,
    NOISE,
    BLURRED_NOISE,
    HAZED,
    BLURRED_HAZED,
    NOISE_HAZED,
    BLURRED_NOISE_HAZED,
    UNDEFINED
}
