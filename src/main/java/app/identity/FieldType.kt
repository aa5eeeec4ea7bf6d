/*
 * Enumerates six kinds of field value, from plain text to hidden.
 */
package app.identity

enum class FieldType {
    STRING,
    NUMBER,
    DATE,
    GENDER,
    OTP,
    HIDDEN
}
