/*
 * Suspends until the future completes, then resumes with its value or throws its exception. If the
 * coroutine is cancelled, the future is closed, which disposes running native work and stops
 * pending callbacks.
 */
package ru.alneria.sdk

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Future<T>.await(): T = suspendCancellableCoroutine { continuation ->
    onComplete(DirectExecutor, { continuation.resume(it) }, { continuation.resumeWithException(it) })
    continuation.invokeOnCancellation {
        close()
    }
}
