package app.identity

/**
 * Holds only the injected IdCardReadService and declares no members of its own.
 */
class UaeIdReaderUseCase(
    val readerRepository: IdCardReadService,
) : UseCase<Unit, Any>()
