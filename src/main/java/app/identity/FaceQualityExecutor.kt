/*
 * Maps a score array to an ImageCondition by taking the index of the highest score. The
 * interpreter and executionTime live on the instance, but the mapping is a static helper that uses
 * neither.
 */
package app.identity

import org.tensorflow.lite.Interpreter

/**
 * Class responsible for executing image quality classification on Face Image
 * using TFLite model engine.
 */
class FaceQualityExecutor(val interpreter: Interpreter) {

    //region Fields
    var executionTime: Long = 0L

    //region Public Methods
    companion object {
        @JvmStatic
        fun classify(results: FloatArray): ImageCondition {
            // Starting below zero lets any non-negative score win, and the strict comparison keeps
            // the first index on ties; for example, [0.1, 0.7, 0.2] picks index 1, which gives
            // BLURRED.
            var maxScore = -1.0f
            var bestIndex = 0
            for (i in results.indices) {
                val score = results[i]
                if (score > maxScore) {
                    bestIndex = i
                    maxScore = score
                }
            }
            // An empty array leaves index 0 and yields CLEAR, while a maximum at index 8 or above
            // throws UnsupportedOperationException.
            return when (bestIndex) {
                0 -> ImageCondition.CLEAR
                1 -> ImageCondition.BLURRED
                2 -> ImageCondition.NOISE
                3 -> ImageCondition.BLURRED_NOISE
                4 -> ImageCondition.HAZED
                5 -> ImageCondition.BLURRED_HAZED
                6 -> ImageCondition.NOISE_HAZED
                7 -> ImageCondition.BLURRED_NOISE_HAZED
                else -> throw UnsupportedOperationException()
            }
        }
    }
    //endregion

}
