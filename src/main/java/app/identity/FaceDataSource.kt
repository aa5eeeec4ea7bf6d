package app.identity

class FaceDataSource(
    faceRepository: FaceRepository,
) : UseCase2<String, Any>() {
    /**
     * Exposes the repository only through FaceRemoteDataSource, which FaceRepository must
     * implement.
     */
    private val repository: FaceRemoteDataSource = faceRepository
}
