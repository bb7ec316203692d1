/*
 * Lets a coroutine suspend on a Google Play services Task and get its result. await delegates to
 * awaitOrCancel. A task that is already complete is answered at once, without suspending.
 * Otherwise a completion listener, registered with ImmediateExecutor, resumes the suspended
 * continuation with the result, the exception or a cancellation.
 */
package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspend extension that allows to use `Task<T>` in coroutines.
 */
internal suspend fun <T> Task<T>.await(): T {
    return awaitOrCancel()
}

/**
 * Awaits for completion of the task without blocking a thread.
 *
 * This suspending function is cancellable.
 * If the [Job] of the current coroutine is cancelled while this suspending function is waiting, this function
 * resumes immediately with a cancellation exception.
 * If a [cancellationTokenSource] is provided, its [CancellationTokenSource.cancel] is called when the waiting is cancelled.
 */
private suspend fun <T> Task<T>.awaitOrCancel(cancellationTokenSource: CancellationTokenSource? = null): T {
    // Fast path for an already finished task: the outcome is read directly and no listener is
    // registered.
    if (isComplete) {
        val e = exception
        return if (e == null) {
            if (isCanceled) {
                // A task that was cancelled without an exception surfaces to the caller as a
                // CancellationException.
                throw CancellationException("Task $this was cancelled normally.")
            } else {
                @Suppress("UNCHECKED_CAST")
                result
            }
        } else {
            throw e
        }
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(ImmediateExecutor, { task ->
            val e = task.exception
            if (e == null) {
                @Suppress("UNCHECKED_CAST")
                if (task.isCanceled) cont.cancel() else cont.resume(task.result)
            } else {
                cont.resumeWithException(e)
            }
        })

        // await passes no token source, so this hook is only installed when awaitOrCancel is given
        // one.
        if (cancellationTokenSource != null) cont.invokeOnCancellation { cancellationTokenSource.cancel() }
    }
}
