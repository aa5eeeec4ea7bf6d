package app.identity

/**
 * Use case for document lookups.
 */
class LookupUseCase(
    private val lookupRepository: IdLookupRepository
) : UseCase<String, Any>()
