package app.identity

/**
 * Base class for the use cases of the SDK.
 *
 * @param T the result type of the use case
 * @param Params the type of the parameters of the use case
 */
abstract class UseCase<out T, in Params>
