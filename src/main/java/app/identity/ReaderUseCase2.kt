package app.identity

class ReaderUseCase2(private val readerRepository: ScanRequestApi) : UseCase2<Unit, Any?>() {
    /**
     * params is ignored; the read is a side effect of readIdentityDocument.
     */
    override suspend fun buildUseCaseObservable(params: Any?) {
        readerRepository.readIdentityDocument()
    }
}
