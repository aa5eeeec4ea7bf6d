package app.identity

class GhaIdReaderUseCase(
   readerRepository: GhaIdReadClient
):UseCase<Unit,Any>() {
   /**
    * The client the screen uploads the read files through.
    */
   val readerRepository: GhaIdReadClient = readerRepository
}
