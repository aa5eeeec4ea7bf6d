package app.identity

class OmnIdReaderUseCase(readerRepository: IdReadRemote) : UseCase<Unit, Any>() {
    /**
     * The constructor argument, kept for the reader screen.
     */
    val readerRepository: IdReadRemote = readerRepository
}
