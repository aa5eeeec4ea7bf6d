package app.identity

class RepositoryUseCase(private val repository: BackgroundCheckApi) : UseCase2<Unit, Any?>() {
    /**
     * params is ignored; the only effect is reportIdentity.
     */
    override suspend fun buildUseCaseObservable(params: Any?) {
        repository.reportIdentity()
    }
}
