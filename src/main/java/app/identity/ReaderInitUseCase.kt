package app.identity

class ReaderInitUseCase(readerRepository: IdReadRemote) : UseCase2<Unit, Any>() {
    /**
     * The constructor argument, kept for the reader screen.
     */
    val readerRepository: IdReadRemote = readerRepository
}
