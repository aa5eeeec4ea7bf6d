/*
 * Describes one form input by name, integer label and feedback values, field type, date pattern,
 * optional length bounds, expiry and format.
 */
package app.identity

data class FormField(
    val name: String,
    val label: Int,
    val feedback: Int,
    val type: FieldType = FieldType.STRING,
    val dateFormat: String = "yyyy-MM-dd",
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val expiresIn: Int? = null,
    val feedbackTimeRemaining: Int? = null,
    val feedbackTimeExpired: Int? = null,
    val format: String? = null,
)
