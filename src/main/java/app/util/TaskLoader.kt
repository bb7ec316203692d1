/*
 * A base loader that keeps its last delivered result, hands it to onResultDelivered on reset, and
 * loads only after a content change. The constructor marks the content as changed, so the first
 * onStartLoading forces a load.
 */
package app.util

import android.content.Context
import loader.BackgroundLoader
import java.util.concurrent.atomic.AtomicInteger

abstract class TaskLoader<T>(context: Context) : BackgroundLoader<T>(context) {
    companion object {
        private val idCounter = AtomicInteger(0)

        /**
         * Returns 0, 1, 2 and so on across all instances, and the atomic counter keeps the ids
         * unique across threads.
         */
        fun next() = idCounter.getAndIncrement()
    }
    private var hasPendingResult = false
    private var pendingResult: T? = null
    private var loaderThread: Thread? = null

    init {
        onContentChanged()
    }

    override fun loadInBackground(): T? {
        // Records the thread running the load before delegating.
        loaderThread = Thread.currentThread()
        return super.loadInBackground()
    }

    protected open fun onResultDelivered(result: T?) {}

    override fun deliverResult(result: T?) {
        pendingResult = result
        hasPendingResult = true
        super.deliverResult(result)
    }

    override fun onReset() {
        super.onReset()
        onStopLoading()
        // Deliver pending result if any
        if (hasPendingResult) {
            onResultDelivered(pendingResult)
            pendingResult = null
            hasPendingResult = false
        }
    }

    override fun onStartLoading() {
        // reload only when the content has changed
        if (takeContentChanged()) forceLoad()
    }
}
