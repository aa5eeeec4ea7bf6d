/*
 * Turns a buffer of 65536 floats (a 256x256 image) into a single-channel 8-bit OpenCV Mat, and
 * measures what percentage of that Mat's pixels fall inside a value range. bufferToMat's result is
 * meant as inRangeRatio's input. The class itself holds an interpreter and a mutable
 * inferenceTime.
 */
package app.identity

import android.graphics.Color
import android.os.Build
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.Interpreter

class BlurDetectionModelExecutor(val interpreter: Interpreter) {

    var inferenceTime: Long = 0

    companion object {

        // Percentage of the 256x256 image whose values fall inside the given range
        fun inRangeRatio(
            srcArray: Mat?,
            lowerb: Double,
            upperb: Double
        ): Double {
            // srcArray!! throws NullPointerException on null input, such as bufferToMat's result
            // for an empty buffer.
            val mask = Mat.zeros(srcArray!!.size(), srcArray.type())
            try {
                Core.inRange(
                    srcArray,
                    Scalar(lowerb),
                    Scalar(upperb),
                    mask
                )
                val matchesCount = Core.countNonZero(mask)
                // For example, 16384 matching pixels give 16384 / 65536 * 100 = 25.0.
                return matchesCount / 65536.0 * 100
            } finally {
                // Released in finally so the mask's native memory is freed even if inRange throws.
                mask.release()
            }
        }

        fun bufferToMat(inputBuffer: ByteBuffer): Mat? {

            // Rewinding makes reading start at position 0 whatever the caller read before.
            inputBuffer.rewind()

            if (inputBuffer.remaining() == 0) {
                return null
            }

            // Each of the 65536 reads consumes 4 bytes, so a buffer holding fewer than 65536
            // floats throws BufferUnderflowException.
            val array = IntArray(65536)

            for (i in array.indices) {
                val value = inputBuffer.float
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    array[i] = Color.valueOf(value, value, value).toArgb()
                } else {
                    val rgb = (value * 255f + 0.5f).toInt()
                    // For value 0.5, rgb is (127.5 + 0.5).toInt() = 128, giving opaque gray
                    // 0xFF808080.
                    array[i] = -0x1000000 or (rgb shl 16) or (rgb shl 8) or rgb
                }
            }

            val buffer = ByteBuffer.allocateDirect(array.size * Int.SIZE_BYTES)
            // On a little-endian device each int is stored as bytes B, G, R, A, which matches the
            // BGRA order used at the cvtColor step.
            buffer.order(ByteOrder.nativeOrder())
            buffer.asIntBuffer().put(array).rewind()

            val inputSrcArray = Mat(
                256,
                256,
                CvType.CV_8UC4,
                buffer
            )

            // R, G and B are equal, so the gray result keeps the original 0..255 value in one
            // channel.
            Imgproc.cvtColor(inputSrcArray, inputSrcArray, Imgproc.COLOR_BGRA2GRAY)

            return inputSrcArray
        }
    }
}
