package app.identity

/**
 * Holds only the face repository; it adds no members to UseCase2.
 */
class FaceDetectionUseCase(
    val faceRepository: FaceNetworkService
) : UseCase2<Unit, Any>() {
}
