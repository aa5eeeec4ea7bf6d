/*
 * Watches a ClearableTextInputEditText and removes its compound drawables once the text becomes
 * empty.
 */
package app.identity

import android.text.Editable
import android.text.TextWatcher

class ClearIconTextWatcher(private val textView: ClearableTextInputEditText) : TextWatcher {

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.length <= 0) {
            // A resource ID of zero on all four sides clears every side's drawable.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    override fun afterTextChanged(s: Editable) { }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
}
