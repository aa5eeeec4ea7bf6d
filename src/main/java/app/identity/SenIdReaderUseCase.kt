package app.identity

class SenIdReaderUseCase(readerRepository: SenIdReadRequest) : UseCase<Unit, Any>() {
    /**
     * The client the screen uploads the read files through.
     */
    val readerRepository: SenIdReadRequest = readerRepository
}
