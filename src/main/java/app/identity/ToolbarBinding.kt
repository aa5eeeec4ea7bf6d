package app.identity

import android.view.View
import android.widget.ImageButton

/**
 * Binds the toolbar layout (uq_core_toolbar) and its back button.
 */
class ToolbarBinding(val root: View, val backButton: ImageButton) {
    companion object {
        fun bind(view: View) = ToolbarBinding(view, view.findViewById(R.id.backButton))
    }
}
