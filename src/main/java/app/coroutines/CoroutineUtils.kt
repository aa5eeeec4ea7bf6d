package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

object CoroutineUtils {
    fun <R, T> createCoroutineUnintercepted(
        suspendFunction1: suspend R.() -> T,
        r: R,
        continuation: Continuation<T>,
    ): Continuation<Unit> {
        // The coroutine is created suspended and starts only when the returned continuation is
        // resumed.
        return suspendFunction1.createCoroutineUnintercepted(r, continuation)
    }

    fun <T> intercepted(continuation: Continuation<T>): Continuation<T> {
        return continuation.intercepted()
    }
}
