/*
 * Reports whether notifications on one channel can reach the user, checking app-wide, channel and
 * channel-group blocking in that order. getChannelStatus names the reason, while isChannelEnabled
 * applies the same checks and returns true exactly when getChannelStatus would return Enabled.
 */
package app.util

import android.os.Build
import androidx.core.app.NotificationManagerCompat

fun NotificationManagerCompat.getChannelStatus(notificationChannelId: String): NotificationStatus {
    // Disabling notifications app-wide overrides every channel setting, so it is checked first.
    if (!areNotificationsEnabled()) return NotificationStatus.AllNotificationsDisabled

    // Before Android O there are no channels, so any id counts as enabled as long as app
    // notifications are on, even one never created.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = getNotificationChannel(notificationChannelId)
            ?: return NotificationStatus.NotFound

        if (notificationChannel.importance == NotificationManagerCompat.IMPORTANCE_NONE) {
            return NotificationStatus.Disabled
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P a whole channel group can be blocked; a group id that resolves to no
            // group leaves the channel enabled.
            notificationChannel.group?.let { notificationChannelGroupId ->
                getNotificationChannelGroup(notificationChannelGroupId)?.let {
                    if (it.isBlocked) {
                        return NotificationStatus.Disabled
                    }
                }
            }
        }

        return NotificationStatus.Enabled
    } else {
        return NotificationStatus.Enabled
    }
}

fun NotificationManagerCompat.isChannelEnabled(notificationChannelId: String): Boolean {
    if (!areNotificationsEnabled()) return false

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = getNotificationChannel(notificationChannelId)
            ?: return false

        if (notificationChannel.importance == NotificationManagerCompat.IMPORTANCE_NONE) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            notificationChannel.group?.let { notificationChannelGroupId ->
                getNotificationChannelGroup(notificationChannelGroupId)?.let {
                    if (it.isBlocked) {
                        return false
                    }
                }
            }
        }

        return true
    } else {
        return true
    }
}
