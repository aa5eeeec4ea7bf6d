/*
 * Copies the three camera planes into one packed I420 array, converts that array with OpenCV and
 * encodes the result as PNG. Every native Mat is released on each path.
 */
package app.identity

import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Turns a camera frame into encoded image bytes that `Imgcodecs.imdecode` reads: the YUV_420_888
 * planes (any row and pixel stride) become a four-channel BGRA PNG, so the analyzers decode BGRA.
 */
internal object ImageConverter {

    fun toByteArray(image: ImageProxy): ByteArray? {
        if (image.format != ImageFormat.YUV_420_888) return null
        val width = image.width
        val height = image.height
        // I420 holds a full-size Y plane and two quarter-size chroma planes, so a 640x480 frame
        // needs 307200 + 2 * 76800 = 460800 bytes.
        val i420 = ByteArray(width * height * 3 / 2)
        var offset = 0
        image.planes.forEachIndexed { index, plane ->
            val planeWidth = if (index == 0) width else width / 2
            val planeHeight = if (index == 0) height else height / 2
            val buffer = plane.buffer
            for (row in 0 until planeHeight) {
                for (col in 0 until planeWidth) {
                    // Planes are copied in index order (Y, U, V) as I420 expects, and indexing by
                    // the strides skips row padding and interleaved chroma bytes.
                    i420[offset++] = buffer.get(row * plane.rowStride + col * plane.pixelStride)
                }
            }
        }
        val yuv = Mat(height * 3 / 2, width, CvType.CV_8UC1)
        val bgra = Mat()
        val png = MatOfByte()
        try {
            yuv.put(0, 0, i420)
            Imgproc.cvtColor(yuv, bgra, Imgproc.COLOR_YUV2BGRA_I420)
            return if (Imgcodecs.imencode(".png", bgra, png)) png.toArray() else null
        } finally {
            yuv.release()
            bgra.release()
            png.release()
        }
    }
}
