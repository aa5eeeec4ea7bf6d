package app.identity

/**
 * Holds only the face repository; it adds no members to UseCase.
 */
class FaceValidateUseCase(
    val faceRepository: FaceNetworkService
) : UseCase<Unit, Any>() {
}
