package app.identity

/**
 * Gives the background-check view model its repository.
 */
class RepositoryUseCase(val repository: BackgroundCheckService) : UseCase<Unit, Any?>()
