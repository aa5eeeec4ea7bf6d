package app.identity

/**
 * Use case with no result value, taking parameters of any type.
 */
class ReaderUseCase(val readerRepository: PassportApiClient) : UseCase2<Unit, Any>()
