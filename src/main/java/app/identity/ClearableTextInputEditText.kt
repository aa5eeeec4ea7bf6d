/*
 * A text field that empties itself when its right-hand compound drawable is tapped and, when a
 * released touch lands outside its on-screen bounds, drops focus and hides the soft keyboard. The
 * constructor registers a ClearIconTextWatcher bound to this field and sends every touch to the
 * companion's handleClearIconTouch, which acts only on ACTION_UP. Every keyboard editor action is
 * passed to the parent as IME_ACTION_DONE.
 */
package app.identity

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.textfield.TextInputEditText

class ClearableTextInputEditText(context: ContextThemeWrapper) : TextInputEditText(context, null, 0) {

    init {
        addTextChangedListener(ClearIconTextWatcher(this))
        setOnTouchListener { view, event ->
            handleClearIconTouch(this, context, view, event)
        }
    }

    companion object {
        private fun handleClearIconTouch(
            editText: ClearableTextInputEditText,
            context: Context,
            view: View,
            event: MotionEvent
        ): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                // Index 2 of compoundDrawables is the right drawable; when there is no right
                // drawable, the clear check is skipped.
                val drawableRight = editText.compoundDrawables[2]
                if (drawableRight != null) {
                    val drawableBounds = drawableRight.bounds
                    val touchX = event.x.toInt()
                    val touchY = event.y.toInt()
                    // Example: width 500, paddingRight 20 and an icon 48 wide give an x range of
                    // 432..480.
                    val drawableRightX = editText.width - drawableBounds.width() - editText.paddingRight
                    // The vertical hit range spans the padded content height, not the icon's own
                    // height.
                    val drawableRightY = editText.paddingTop
                    val drawableRightXEnd = editText.width - editText.paddingRight
                    val drawableRightYEnd = editText.height - editText.paddingBottom

                    if (touchX in drawableRightX..drawableRightXEnd && touchY in drawableRightY..drawableRightYEnd) {
                        editText.setText("")
                        // Returning true consumes the release, so the view's own touch handling
                        // does not run for a clear tap.
                        return true
                    }
                }

                // Handle keyboard dismiss when touching outside the EditText
                val rect = Rect()
                editText.getGlobalVisibleRect(rect)
                // rawX and rawY are screen coordinates, the same space that the global visible
                // rect uses.
                if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    editText.clearFocus()
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(editText.windowToken, 0)
                    val editTextImm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    editTextImm.hideSoftInputFromWindow(editText.windowToken, 0)
                }
            }
            // Returning false leaves normal touch handling, such as cursor placement, to the view.
            return false
        }
    }

    /**
     * Handles every keyboard editor action as IME_ACTION_DONE.
     *
     * @param actionCode code of the action sent by the keyboard; it is ignored.
     */
    override fun onEditorAction(actionCode: Int){
        super.onEditorAction(IME_ACTION_DONE)
    }
}
