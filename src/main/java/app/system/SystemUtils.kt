/*
 * File helpers for results of File.listFiles, which is null for a missing or unreadable folder.
 */
package app.system

import java.io.File

object SystemUtils {
    /**
     * Counts every entry of the listing; a null listing counts as empty.
     */
    fun countFiles(files: Array<File>?): Int = files?.size ?: 0
}
