/*
 * Links a form field to the TextInputLayout that shows it.
 */
package app.identity

import com.google.android.material.textfield.TextInputLayout

data class FieldInput(
    val field: FormField,
    val inputLayout: TextInputLayout
)
