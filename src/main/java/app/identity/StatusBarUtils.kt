/*
 * Sets the status bar icon contrast from the activity's night mode and applies the same status bar
 * color resource in both modes; below API 23 it does nothing.
 */
package app.identity

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

/**
 * Matches the status bar icons to the current night mode and applies the status bar color.
 */
fun applyStatusBarStyle(activity: Activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val window: Window = activity.window
        val decorview: View = window.decorView
        // A null resources or configuration yields null, which matches no branch, so the window is
        // left unchanged.
        when (activity.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
            // A light appearance means dark icons over a light bar; night mode switches to light
            // icons.
            Configuration.UI_MODE_NIGHT_NO , Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                // Light mode
                ViewCompat.getWindowInsetsController(decorview)?.setAppearanceLightStatusBars(true)
                window.statusBarColor = ContextCompat.getColor(activity, R.color.uq_status_bar_color)
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                // Night mode
                ViewCompat.getWindowInsetsController(decorview)?.setAppearanceLightStatusBars(false)
                window.statusBarColor = ContextCompat.getColor(activity, R.color.uq_status_bar_color)
            }
        }
    }
}
