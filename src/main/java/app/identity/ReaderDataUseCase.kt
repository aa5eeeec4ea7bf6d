package app.identity

class ReaderDataUseCase(
   readerRepository: BhrIdReadClient
):UseCase2<Unit,Any>() {
   /**
    * The client the screen uploads the read files through.
    */
   val readerRepository: BhrIdReadClient = readerRepository
}
