package app.identity

internal class FaceScanViewModel(faceRepository: FaceNetworkService) : UseCase2<String, Any>() {
    /**
     * Typed as FaceApi, so only that interface's members are reachable here.
     */
    private val faceSource: FaceApi = faceRepository
}
