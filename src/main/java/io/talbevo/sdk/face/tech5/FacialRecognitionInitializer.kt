package io.talbevo.sdk.face.tech5

import android.content.Context

/**
 * Started by TalbevoSDK.init to prepare the face step.
 */
internal class FacialRecognitionInitializer(context: Context)
