/*
 * Reads the timeout in milliseconds from a string preference, and falls back to the default
 * resource when the preference is unset or not a number.
 */
package app.util

import android.content.Context
import app.system.PreferenceUtil
import com.lb.contacts_sync.R

object TimeoutConfig {
    fun getTimeoutMillis(context: Context): Long {
        return PreferenceUtil.getString(context, R.string.timeout_pref_key, null)
            ?.toLongOrNull() ?: context.resources.getString(R.string.timeout_default).toLong()
    }
}
