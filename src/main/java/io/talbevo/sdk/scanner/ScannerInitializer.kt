/*
 * On construction, loads the opencv_java4 native library and then creates a ScannerExecutorHelper
 * with the context.
 */
package io.talbevo.sdk.scanner

import android.content.Context

import app.identity.ScannerExecutorHelper

internal class ScannerInitializer(context: Context) {

    init {
        System.loadLibrary("opencv_java4")
        ScannerExecutorHelper(context)
    }
}
