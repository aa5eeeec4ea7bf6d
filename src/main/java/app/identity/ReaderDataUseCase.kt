package app.identity

class ReaderDataUseCase(
   readerRepository: BhrIdReadClient
):UseCase2<Unit,Any>() {
   /**
    * The constructor takes a BhrIdReadClient, but the property is typed as BhrIdReaderRepository.
    */
   val readerRepository: BhrIdReaderRepository = readerRepository
}
