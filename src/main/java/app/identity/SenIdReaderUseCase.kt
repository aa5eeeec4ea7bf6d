package app.identity

class SenIdReaderUseCase(readerRepository: SenIdReadRequest) : UseCase2<Unit, Any>() {
    /**
     * The client the screen uploads the read files through.
     */
    val readerRepository: SenIdReadRequest = readerRepository
}
