/*
 * Use case that keeps the given IdReadApi as its repository.
 */
package app.identity

class TurIdReaderUseCase(
    readerRepository: IdReadApi
):UseCase<Unit, Any>() {
    val repository: IdReadApi = readerRepository
}
