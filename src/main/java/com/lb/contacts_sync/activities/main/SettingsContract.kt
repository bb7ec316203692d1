/*
 * Activity-result contract that launches a given settings intent unchanged and reports the
 * usage-access status afterwards. When access is already granted, getSynchronousResult returns the
 * status at once and nothing launches. parseResult ignores the result code and queries the status
 * again, so the caller always gets the live state. getSettingsIntents builds the ordered list of
 * screens for callers to try.
 */
package com.lb.contacts_sync.activities.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import app.permissions.PermissionChecker
import app.permissions.PermissionChecker.PermissionStatus

/**
 * The constructor context is kept for parseResult, which is not given one.
 */
internal class SettingsContract(private val context: Context) : ActivityResultContract<Intent, PermissionStatus>() {

    override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }

    override fun getSynchronousResult(context: Context, input: Intent): SynchronousResult<PermissionStatus>? {
        val status = PermissionChecker.getUsageAccessStatus(context)
        return if (status == PermissionStatus.DENIED) { //returning null lets the launcher open the settings screen
            null

        } else {
            SynchronousResult(status)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PermissionStatus {
        return PermissionChecker.getUsageAccessStatus(context)
    }

    companion object {

        /**
         * Ordered from the most specific usage-access screen to the general Settings app, for a
         * caller that tries each until one opens.
         */
        fun getSettingsIntents(): Array<Intent> {
            val intents = arrayOf(
                PermissionChecker.getUsageAccessIntent(),
                Intent().setComponent(
                    ComponentName(
                        "com.android.settings",
                        "com.android.settings.Settings\$UsageAccessSettingsActivity"
                    )
                ),
                Intent(Settings.ACTION_SETTINGS),
                Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.Settings"))
            )
            for (intent in intents) {
                // Every candidate gets the same flags, so whichever one opens behaves alike;
                // NO_HISTORY keeps the settings screen from staying on the back stack. It opens in
                // this task, so its result comes back only when the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }
            return intents
        }
    }
}
