/*
 * Starts an activity without letting a missing or refused target crash the caller.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/**
 * Returns false when no activity handles the intent or the target refuses this app.
 */
fun Activity.startActivitySafely(intent: Intent): Boolean = try {
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
} catch (e: SecurityException) {
    false
}
