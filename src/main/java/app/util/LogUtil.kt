/*
 * Writes handled failures to the system log under one tag.
 */
package app.util

import android.util.Log

object LogUtil {
    private const val TAG = "ContactsSync"

    @Suppress("FunctionName")
    fun log_error(message: String, e: Throwable) {
        Log.e(TAG, message, e)
    }
}
