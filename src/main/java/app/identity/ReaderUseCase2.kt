package app.identity

class ReaderUseCase2(val readerRepository: IdDataServiceImpl) : UseCase2<Unit, Any?>()
