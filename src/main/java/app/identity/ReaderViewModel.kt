package app.identity

class ReaderViewModel(
    readerRepository: ReaderRepository
):UseCase2<Unit, Any>() {
    /**
     * Exposes the repository only through its IdReadApi type.
     */
    val repository: IdReadApi = readerRepository
}
