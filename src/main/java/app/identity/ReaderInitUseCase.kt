package app.identity

class ReaderInitUseCase(readerRepository: IdReadRemote) : UseCase2<Unit, Any>() {
    /**
     * The constructor argument is kept under the IdReaderRepository type.
     */
    private val readerRepository: IdReaderRepository = readerRepository
}
