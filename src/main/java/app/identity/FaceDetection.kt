/*
 * Pairs a face's bounding box and score with an input size, 224 by default.
 */
package app.identity

data class FaceDetection(
    val coordinates: BoundingBox,
    val score: Float,
    val sourceInputSize: Double = 224.0
)
