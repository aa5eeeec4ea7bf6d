package app.identity

class IncompleteFaceVerifyUseCase(
    faceRepository: FaceRemoteDataSource,
) : UseCase<String, Any>() {
    /**
     * Exposes the repository only through FaceRemoteDataSource, which the given repository must
     * implement.
     */
    val repository: FaceRemoteDataSource = faceRepository
}
