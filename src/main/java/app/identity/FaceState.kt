package app.identity

/**
 * Represents the state of a specific facial features
 * @param coordinates represents bounding box, which is containing an object or element within the input image. Coordinates are relative to the source input size
 * @param score represents the score or probability that the detected object or element belongs to the specified class. A higher score indicates a higher level of confidence.
 */
data class FaceState(
    val facePart: FacePart,
    val coordinates: BoundingBox,
    val score: Float,
    val sourceInputSize: Double = 224.0
)
