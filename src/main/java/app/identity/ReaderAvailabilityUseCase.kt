package app.identity

class ReaderAvailabilityUseCase(readerRepository: SenIdReadRequest) : UseCase2<Unit, Any>() {
    /**
     * The constructor argument is kept under the wider DocumentReaderRepository type.
     */
    val readerRepository: SenIdReadRequest = readerRepository
}
