package app.identity

/**
 * Use case backed by the reader repository
 */
class ReaderStepUseCase(
    private val readerRepository: NldDlReadClient
) : UseCase<Unit, Any>()
