package app.identity

/**
 * Use case backed by the reader repository
 */
class NldDlReaderUseCase(
    val readerRepository: NldDlReadClient
) : UseCase<Unit, Any>()
