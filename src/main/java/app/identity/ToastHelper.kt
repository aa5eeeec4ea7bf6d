/*
 * Shows toasts centered horizontally, but only below Android R. showToast returns the Toast it has
 * shown, and showResourceToast resolves a string resource and shows it with LENGTH_LONG.
 */
package app.identity

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {

    fun showToast(context: Context, message: String, duration: Int): Toast {
        val toast = Toast.makeText(context, message, duration)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
        }
        toast.show()

        return toast
    }

    fun showResourceToast(context: Context, @StringRes textRes: Int) {
        showToast(
            context, context.getString(textRes),
            Toast.LENGTH_LONG
        )
    }
}
