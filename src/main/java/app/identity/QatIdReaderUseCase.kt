/*
 * Exposes an IdDataServiceImpl as its public readerRepository, adding no members beyond it.
 */
package app.identity

class QatIdReaderUseCase(val readerRepository: IdDataServiceImpl) : UseCase<Unit, Any?>()
