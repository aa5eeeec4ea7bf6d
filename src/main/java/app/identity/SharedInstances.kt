package app.identity

object SharedInstances {
    /**
     * One SharedConfig is created on first access and shared process-wide.
     */
    val instance: SharedConfig = SharedConfig()
}
