package app.identity

/**
 * Use case for document lookups.
 */
class LookupUseCase(
    val lookupRepository: IdLookupRepository
) : UseCase<String, Any>()
