package app.identity

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

abstract class MaskedTextWatcher(
    private val editText: EditText,
    private val textInputLayout: TextInputLayout,
    private val mask: String?
) : TextWatcher {

    /**
     * Holds the last formatted text, so the watcher skips input that already matches it.
     */
    private var current = ""

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        if (mask != null && s.toString() != current) {
            // Detached during setText so that the watcher's own change does not re-enter
            // afterTextChanged.
            editText.removeTextChangedListener(this)
            val clean = s.toString().replace("\\D".toRegex(), "")
            var i = 0
            var m = 0
            val cleanC = clean.toCharArray()
            val maskC = mask.toCharArray()
            val builder = StringBuilder()
            while (i < cleanC.size) {
                // When the mask runs out, a space is added and the mask restarts. For example,
                // mask "##-##" with digits 123456 gives "12-34 56".
                if (m == maskC.size) {
                    builder.append(' ')
                    m = 0
                }
                if (maskC[m] == '#') {
                    builder.append(cleanC[i])
                    i++
                } else {
                    builder.append(maskC[m])
                }
                m++
            }
            current = builder.toString()
            editText.setText(current)
            editText.setSelection(current.length)
            editText.addTextChangedListener(this)
        }
        // Every edit clears the errors and icons, even when mask is null.
        textInputLayout.error = null
        textInputLayout.isErrorEnabled = false
        editText.error = null
        editText.setCompoundDrawables(null, null, null, null)
    }
}
