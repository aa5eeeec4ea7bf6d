package app.identity

/**
 * Holds only the face repository; it adds no members to UseCase2.
 */
internal class FaceDetectionUseCase(
    private val faceRepository: FaceNetworkService
) : UseCase2<Unit, Any>() {
}
