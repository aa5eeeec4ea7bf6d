package app.identity

/**
 * Holds only the document repository; it adds no members to UseCase2.
 */
internal class DzaIdReaderUseCase(
    val readerRepository: DocumentReadRepository
) : UseCase2<Unit, Any>() {
}
