package app.identity

class FaceMatchUseCase(faceRepository: FaceNetworkService) : UseCase<String, Any>() {
    /**
     * Typed as FaceRemoteDataSource, so only that interface's members are reachable here.
     */
    val faceSource: FaceRemoteDataSource = faceRepository
}
