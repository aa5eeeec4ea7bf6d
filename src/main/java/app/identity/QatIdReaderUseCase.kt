package app.identity

class QatIdReaderUseCase(val readerRepository: IdDataServiceImpl) : UseCase2<Unit, Any?>()
