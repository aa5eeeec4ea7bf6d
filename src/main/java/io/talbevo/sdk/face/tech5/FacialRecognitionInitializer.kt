package io.talbevo.sdk.face.tech5

import android.content.Context

import app.identity.FaceExecutorHelper

/**
 * Started by TalbevoSDK.init to prepare the face step.
 */
internal class FacialRecognitionInitializer(context: Context) {

    init {
        // Loads the native library before the helper; throws UnsatisfiedLinkError if it is absent.
        System.loadLibrary("opencv_java4")
        FaceExecutorHelper(context)
    }
}
