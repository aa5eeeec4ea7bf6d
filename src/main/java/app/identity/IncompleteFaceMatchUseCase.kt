/*
 * A use case holding a face network service, with no members beyond those of UseCase.
 */
package app.identity

class IncompleteFaceMatchUseCase(val faceRepository: FaceNetworkService) :
    UseCase<String, Any>()
