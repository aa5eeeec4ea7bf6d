/*
 * Converts a float grey-level output buffer into an OpenCV Mat. bufferToMat reads 65536 floats
 * from the start of the buffer, packs each into an opaque grey ARGB int, and wraps those ints as a
 * 256x256 four-channel 8-bit Mat.
 */
package app.identity

import android.graphics.Color
import android.os.Build
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.tensorflow.lite.Interpreter

class CardSegmentationModelExecutor(val interpreter: Interpreter) {
    var inferenceTime: Long = 0L

    companion object {
        // Turns a 256x256 buffer of grey levels (0..1 floats) into an ARGB pixel Mat.
        fun bufferToMat(buffer: ByteBuffer): Mat? {
            buffer.rewind()
            // An empty buffer gives null. A non-empty buffer holding fewer than 65536 floats
            // throws BufferUnderflowException inside the loop.
            if (buffer.remaining() == 0) return null
            val pixels = IntArray(65536)
            for (i in 0 until 65536) {
                val pixelValue = buffer.float
                pixels[i] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Color.valueOf(pixelValue, pixelValue, pixelValue).toArgb()
                } else {
                    // Rounds to the nearest level: 0.5 gives 0.5*255+0.5 = 128, so the pixel is
                    // 0xFF808080.
                    val value = (pixelValue * 255F + 0.5F).toInt()
                    -0x1000000 or (value shl 16) or (value shl 8) or value
                }
            }
            val buff = ByteBuffer.allocateDirect(pixels.size * Int.SIZE_BYTES)
            // On a little-endian device each int is stored as B, G, R, A bytes, which puts alpha
            // in the fourth channel.
            buff.order(ByteOrder.nativeOrder())
            buff.asIntBuffer().put(pixels).rewind()
            return Mat(256, 256, CvType.CV_8UC4, buff)
        }
    }
}
