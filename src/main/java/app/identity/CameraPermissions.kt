/*
 * Single-element permission array that holds only the Android CAMERA permission.
 */
package app.identity

import android.Manifest

object CameraPermissions {
    val CAMERA_PERMISSIONS: Array<String> = arrayOf(Manifest.permission.CAMERA)
}
