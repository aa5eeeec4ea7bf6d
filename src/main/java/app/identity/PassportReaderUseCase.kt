/*
 * Use case that exposes a PassportApiClient as its reader repository.
 */
package app.identity

class PassportReaderUseCase(val readerRepository: PassportApiClient) : UseCase<Unit, Any>()
