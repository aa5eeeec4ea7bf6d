package app.identity

/**
 * Holds only the document repository; it adds no members to UseCase.
 */
internal class DzaIdReaderUseCase(
    val readerRepository: DocumentReadRepository
) : UseCase<Unit, Any>() {
}
