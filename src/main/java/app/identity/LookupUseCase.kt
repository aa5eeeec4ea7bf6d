package app.identity

/**
 * Use case for document lookups.
 */
class LookupUseCase(
    val lookupRepository: IdLookupRepository
) : UseCase2<String, Any>()
