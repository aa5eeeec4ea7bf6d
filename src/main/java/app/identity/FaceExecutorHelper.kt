/*
 * Prepares three TensorFlow Lite face models in the background and publishes their executors
 * through companion properties. Constructing the helper launches an IO coroutine that, for each
 * model in turn, copies the asset into the cache directory, loads it with loadModel and stores the
 * resulting executor. Callers should read faceDetector, faceQualityDetector and eyesMouthDetector
 * only after that work finishes, since reading an unassigned lateinit property throws.
 */
package app.identity

import android.content.Context
import android.util.Log
import io.talbevo.sdk.sp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tensorflow.lite.Interpreter

class FaceExecutorHelper(context: Context) {
    companion object {
        /**
         * Assigned only by the init coroutine; stays unassigned if loading fails before it.
         */
        lateinit var faceDetector: FaceDetectionExecutor
        lateinit var faceQualityDetector: FaceQualityExecutor
        lateinit var eyesMouthDetector: EyesMouthDetector
        fun loadModel(context: Context, model: String): Interpreter {
            // Lowercases the name with Locale.US so it matches the path copyModelFromAssets
            // writes, e.g. PE_FD becomes pe_fd.
            val filename = context.cacheDir.path + File.separator + model.lowercase(Locale.US)
            val file = File(filename)
            if (!file.exists() || file.length() == 0L) throw IOException("Model $model not found or empty")
            // The raw file bytes go through sp.d, and its output, not the file itself, feeds the
            // interpreter.
            val bytes = sp.d(
                file.readBytes()
            )
            // A direct buffer in native byte order holds the model bytes for the interpreter.
            val buffer = ByteBuffer.allocateDirect(bytes.size)
            buffer.order(ByteOrder.nativeOrder())
            buffer.put(bytes)
            val options = Interpreter.Options()
            options.setUseXNNPACK(true)
            return Interpreter(buffer, options)
        }

        // Copies the bundled model asset into the cache directory, replacing any previous copy
        fun copyModelFromAssets(
            context: Context,
            model: String
        ) {
            context.assets.open("uq_face" + File.separator + model).use { inputStream ->
                val filename =
                    context.cacheDir.path + File.separator + model.lowercase(Locale.US)
                val file = File(filename)
                if (file.exists()) file.delete()
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(
                        outputStream
                    )
                }
            }
        }
    }

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
            .launch {
                // One try covers all three models, so a failure on the first leaves the later two
                // unloaded.
                try {
                    //face detection model
                    copyModelFromAssets(context, "PE_FD")
                    val detectorModel = loadModel(context, "PE_FD")
                    faceDetector = FaceDetectionExecutor(detectorModel)

                    //face quality model
                    copyModelFromAssets(context, "PE_QD")
                    val qualityModel =
                        loadModel(context, "PE_QD")
                    faceQualityDetector = FaceQualityExecutor(qualityModel)

                    //eye opened or mouth opened
                    copyModelFromAssets(context, "PE_SD")
                    val eyesMouthModel =
                        loadModel(context, "PE_SD")
                    eyesMouthDetector = EyesMouthDetector(eyesMouthModel)
                    Logger.logInfo("face ml initialisation done with success")
                } catch (e: Exception) {
                    // Failures are only logged; nothing is rethrown to the caller.
                    Log.i("-----ScannerSDK", "face ml initialisation done with error ${e.message}", e)
                }
            }
    }
}
