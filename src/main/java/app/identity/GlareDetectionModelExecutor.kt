/*
 * Holds a TensorFlow Lite interpreter and timestamp, and converts a float model output into an
 * OpenCV gray image. toMat reads 65536 floats as a 256x256 image, packs each into an opaque ARGB
 * int, wraps the ints as a 4-channel Mat and converts it in place to one channel.
 */
package app.identity

import android.graphics.Color
import android.os.Build
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.Interpreter

class GlareDetectionModelExecutor(val interpreter: Interpreter) {
    var timestamp: Long = 0

    companion object {
        @JvmStatic
        fun toMat(buffer: ByteBuffer): Mat? {
            // Reading starts from position zero, so the caller's buffer position is ignored; a
            // non-empty buffer must still hold 65536 floats or buffer.float throws.
            buffer.rewind()

            if (buffer.remaining() == 0)
                    return null

            val intArray = IntArray(65536)

            for (i in 0 until 65536) {
                // Rescale the float gray value to an opaque ARGB int - 1.0 is white, 0.0 is black
                val value = buffer.float

                val intValue: Int
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intValue = Color.valueOf(value, value, value).toArgb()
                else {
                    // Manual packing for older APIs; for example, 0.5 gives (127.5 + 0.5) = 128,
                    // so the pixel is 0xFF808080.
                    val gray = (value * 255.0f + 0.5f).toInt()
                    intValue = gray or (gray shl 16) or 0xff000000.toInt() or (gray shl 8)
                }
                intArray[i] = intValue
            }

            // 256x256 pixels, 4 bytes each
            val bb = ByteBuffer.allocateDirect(262144)
            bb.order(ByteOrder.nativeOrder())
            bb.asIntBuffer().put(intArray).rewind()
            val rgbaMat = Mat(256, 256, CvType.CV_8UC4, bb)

            // Since red, green and blue are equal, channel order does not change the gray result;
            // the returned Mat is 256x256 single-channel 8-bit.
            Imgproc.cvtColor(rgbaMat, rgbaMat, Imgproc.COLOR_BGRA2GRAY)

            return rgbaMat
        }
    }
}
