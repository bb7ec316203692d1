/*
 * One shared background executor for short tasks that must leave the calling thread, such as SDK
 * start-up and system listener callbacks.
 */
package app.util

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorHolder {
    /**
     * Threads are created as needed and reused while idle, so one task never waits behind another.
     */
    val executor: Executor = Executors.newCachedThreadPool()
}
