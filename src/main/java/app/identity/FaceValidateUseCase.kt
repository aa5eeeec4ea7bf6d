package app.identity

/**
 * Holds only the face repository; it adds no members to UseCase2.
 */
class FaceValidateUseCase(
    val faceRepository: FaceNetworkService
) : UseCase2<Unit, Any>() {
}
