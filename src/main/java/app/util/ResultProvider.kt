/*
 * A callback that produces a value, used to carry work and its result across threads.
 */
package app.util

fun interface ResultProvider<T> {
    fun get(): T
}
