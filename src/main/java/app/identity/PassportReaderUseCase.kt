package app.identity

class PassportReaderUseCase(
   readerRepository: GhaIdReadClient
):UseCase2<Unit,Any>() {
   /**
    * The constructor takes a GhaIdReadClient, but the property is typed as GhaIdReaderRepository.
    */
   val readerRepository: GhaIdReadClient = readerRepository
}
