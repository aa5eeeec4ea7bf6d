/*
 * Runs trace delivery on a background pool of two threads through a replaceable tracer. The
 * companion creates one shared instance on first use, with a tracer that drops traces, so nothing
 * is delivered until another Tracer is assigned.
 */
package app.identity

import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.Tracer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TraceExecutor {

    var tracer: Tracer? = null

    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    object NoOpTracer : Tracer {
        override fun trace(trace: Trace) {
            // no-op
        }
    }

    fun submit(trace: Trace) {
        executor.execute {
            // The tracer is read when the task runs, not when it is submitted, so a null tracer
            // skips the trace silently.
            tracer?.trace(trace)
        }
    }

    companion object {
        var tracingExecutor: TraceExecutor? = null

        /**
         * Lazy creation; a tracingExecutor assigned beforehand is returned as is, whatever its
         * tracer.
         */
        fun getInstance(): TraceExecutor {
            if (tracingExecutor == null) {
                val executor = TraceExecutor()
                executor.tracer = NoOpTracer
                tracingExecutor = executor
            }
            return tracingExecutor!!
        }
    }
}
