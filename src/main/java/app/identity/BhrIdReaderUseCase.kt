package app.identity

class BhrIdReaderUseCase(
   readerRepository: BhrIdReadClient
):UseCase<Unit,Any>() {
   /**
    * The client the screen uploads the read files through.
    */
   val readerRepository: BhrIdReadClient = readerRepository
}
