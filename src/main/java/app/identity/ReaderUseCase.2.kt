package app.identity

internal class ReaderUseCase(
    readerRepository: SauIdRepository
) : UseCase2<Unit, Any>() {
    /**
     * readerRepository is kept under the DocumentUploadApi type, so SauIdRepository must implement
     * it.
     */
    private val repository: DocumentUploadApi = readerRepository
}
