/*
 * Orders face detections by descending score by passing the right face's score first.
 */
package app.identity

class FaceDetectionScoreComparator : Comparator<FaceDetection> {
    override fun compare(leftFace: FaceDetection, rightFace: FaceDetection): Int {
        return compareValues(rightFace.score, leftFace.score)
    }
}
