package app.identity

class SauIdReaderUseCase(
    readerRepository: SauIdRepository
) : UseCase<Unit, Any>() {
    /**
     * readerRepository is kept under the DocumentUploadApi type, so SauIdRepository must implement
     * it.
     */
    val repository: DocumentUploadApi = readerRepository
}
