package app.identity

/**
 * Use case backed by the reader repository
 */
class ReaderStepUseCase(
    val readerRepository: NldDlReadClient
) : UseCase2<Unit, Any>()
