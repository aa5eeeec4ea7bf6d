package app.identity

/**
 * Holds only the injected IdCardApi and declares no members of its own.
 */
class ReaderRepositoryUseCase(
    private val readerRepository: IdCardApi,
) : UseCase<Unit, Any>()
