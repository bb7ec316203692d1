/*
 * Hands a list to an action in consecutive chunks of a maximum size, e.g. to stay within SQLite's
 * limit of bound parameters per statement.
 */
package app.util

/**
 * For example, 2500 items in chunks of 999 give three calls with 999, 999 and 502 items; an empty
 * list gives none. The action's result is ignored.
 */
fun <T> List<T>.forEachChunk(chunkSize: Int, action: (List<T>) -> Any?) {
    for (start in indices step chunkSize) {
        action(subList(start, minOf(start + chunkSize, size)))
    }
}
