/*
 * Loads seven TensorFlow Lite models on an IO coroutine that the constructor starts, and publishes
 * them with a load status through shared companion fields. Each model is copied from the uq_scan
 * assets into the cache directory, read back, passed through sp.d and wrapped in an Interpreter.
 * Callers must wait for status DONE or a listener callback before using the executor fields. Any
 * Exception sets status ERROR and initError, notifies the listener on the main thread and deletes
 * the cached model copies.
 */
package app.identity

import android.content.Context
import android.util.Log
import io.talbevo.sdk.sp
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TraceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

class ScannerExecutorHelper(context: Context) {

    /**
     * This state is shared by every instance, and each new helper reruns the whole load and
     * reassigns these fields.
     */
    companion object ModelFiles {

        /**
         * It is volatile because the IO coroutine writes it while other threads read it, and it
         * starts as LOADING.
         */
        @Volatile var status: ScannerStatus = ScannerStatus.LOADING
        var initError: Throwable? = null
        /**
         * This code reads the listener only when loading ends, so a listener set later should also
         * check status.
         */
        var scannerListener: ScannerStatusListener? = null
        /**
         * These are assigned in declaration order, so if one model fails, the earlier ones stay
         * assigned and the later ones stay uninitialised, and reading those throws.
         */
        lateinit var cardSegmentationModel: CardSegmentationModelExecutor
        lateinit var cardSideClassifier: CardSideClassifierModelExecutor
        lateinit var blurDetectionModel: BlurDetectionModelExecutor
        lateinit var faceDetectionModel: CardFaceDetectionModelExecutor
        lateinit var glareDetectionModel: GlareDetectionModelExecutor
        lateinit var idClassifier: IdClassifierModelExecutor
        lateinit var mrzClassifier: MrzClassifierModelExecutor

        /**
         * For example, ID_CS maps to the cache directory path, a separator, then id_cs, and
         * Locale.US keeps the lowercasing independent of the device locale.
         */
        fun getModelPath(context: Context, model: String): String {
            return context.cacheDir.path + File.separator + model.lowercase(Locale.US)
        }

        fun resetListener() {
            Logger.logInfo("scanner ml listener set and status is $status")
            scannerListener = null
        }
    }

    enum class ScannerStatus {
        LOADING,
        DONE,
        ERROR
    }

    init {
        // The scope is not stored, so this load cannot be cancelled here and runs on after
        // whatever created the helper.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // The copy must come before the load, because loadModel reads only the cached
                // file.
                copyAssetModel(context, "ID_CS")
                cardSegmentationModel = CardSegmentationModelExecutor(loadModel(context, "ID_CS"))

                copyAssetModel(context, "ID_SC")
                cardSideClassifier = CardSideClassifierModelExecutor(loadModel(context, "ID_SC"))

                copyAssetModel(context, "ID_BD")
                blurDetectionModel = BlurDetectionModelExecutor(loadModel(context, "ID_BD"))

                copyAssetModel(context, "ID_FD")
                faceDetectionModel = CardFaceDetectionModelExecutor(loadModel(context, "ID_FD"))

                copyAssetModel(context, "ID_GD")
                glareDetectionModel = GlareDetectionModelExecutor(loadModel(context, "ID_GD"))

                copyAssetModel(context, "ID_CLS")
                idClassifier = IdClassifierModelExecutor(loadModel(context, "ID_CLS"))

                copyAssetModel(context, "MRZ_CLS")
                mrzClassifier = MrzClassifierModelExecutor(loadModel(context, "MRZ_CLS"))

                Logger.logInfo("scanner ml initialisation done with success")
                // Status is set before the switch to the main thread, so a listener that reads it
                // in its callback already sees DONE.
                status = ScannerStatus.DONE
                withContext(Dispatchers.Main) {
                    scannerListener?.onStatusChanged(ScannerStatus.DONE, null)
                    TraceExecutor.getInstance().submit(Trace("", TraceCategory.SDK, TraceEvent.INIT, TraceStatus.SUCCESS))
                }
            } catch (error: Exception) {
                // Only Exception is caught, so an Error thrown while loading skips this block and
                // leaves status at LOADING.
                Log.i("-----TalbevoSDK", "scanner ml initialisation done with error ${error.message}", error)
                status = ScannerStatus.ERROR
                initError = error
                withContext(Dispatchers.Main) {
                    scannerListener?.onStatusChanged(ScannerStatus.ERROR, error)
                }
                // The cached model copies are only removed when loading fails
                deleteModel(context, "ID_CS")
                // Deleting models that were never copied does no harm, because deleteModel checks
                // that the file exists first.
                deleteModel(context, "ID_BD")
                deleteModel(context, "ID_SC")
                deleteModel(context, "ID_FD")
                deleteModel(context, "ID_GD")
                deleteModel(context, "ID_CLS")
                deleteModel(context, "MRZ_CLS")
            }
        }
    }

    /**
     * A missing or empty cache file throws IOException, which the init block's catch turns into
     * status ERROR.
     */
    private fun loadModel(context: Context, modelName: String): Interpreter {
        val file = File(getModelPath(context, modelName))
        if (!file.exists() || file.length() == 0L) {
            throw IOException("Model $modelName not found or empty")
        }
        val bytes = sp.d(file.readBytes())
        // TensorFlow Lite needs a model passed as a ByteBuffer to be a direct buffer in native
        // byte order.
        val buffer = ByteBuffer.allocateDirect(bytes.size)
        buffer.order(ByteOrder.nativeOrder())
        buffer.put(bytes)
        val options = Interpreter.Options()
        options.setUseXNNPACK(true)
        return Interpreter(buffer, options)
    }

    private fun deleteModel(context: Context, modelName: String) {
        val cachedFile = File(getModelPath(context, modelName))
        if (cachedFile.exists())
            cachedFile.delete()
    }

    private fun copyAssetModel(context: Context, modelName: String) {
        // The asset is opened before the old copy is deleted, so a missing asset throws and leaves
        // any existing cached copy in place.
        val assetStream = context.assets.open("uq_scan${File.separator}$modelName")
        assetStream.use { input ->
            val cachedFile = File(getModelPath(context, modelName))
            if (cachedFile.exists())
                cachedFile.delete()
            cachedFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }
}
