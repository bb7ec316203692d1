/*
 * Arms a per-token timeout for started work. schedule posts a delayed runnable that calls the
 * launcher with the token, and cancel withdraws it before it fires. The lock guards only the
 * token-to-runnable map, and scheduler calls run outside it.
 */
package app.timer

import androidx.work.RunnableScheduler
import androidx.work.WorkInfo
import androidx.work.impl.WorkLauncher
import androidx.work.impl.StartStopToken
import java.util.concurrent.TimeUnit

class WorkTimer @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90L),
) {
    private val lock = Any()
    private val tokenRunnables = mutableMapOf<StartStopToken, Runnable>()

    // Stops the work once its time limit has passed
    private fun onTimeout(token: StartStopToken) {
        launcher.stopWork(token, WorkInfo.STOP_REASON_TIMEOUT)
    }

    fun cancel(token: StartStopToken) {
        // Removing under the lock means only one of two concurrent cancels for a token gets the
        // runnable; an unknown token does nothing.
        val runnable = synchronized(lock) { tokenRunnables.remove(token) } ?: return
        runnableScheduler.cancel(runnable)
    }

    fun schedule(token: StartStopToken) {
        val runnable = Runnable { onTimeout(token) }
        synchronized(lock) {
            tokenRunnables[token] = runnable
        }
        runnableScheduler.scheduleWithDelay(timeoutMillis, runnable)
    }
}
