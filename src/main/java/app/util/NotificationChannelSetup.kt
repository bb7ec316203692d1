/*
 * Registers the app's three notification channels and hands out a NotificationManagerCompat after
 * triggering that registration. A process-wide flag makes registration run once unless forced.
 * Registration itself asks getNotificationManager for its manager, which re-enters
 * createNotificationChannels; the flag, set beforehand, turns that nested call into an immediate
 * return.
 */
package app.util

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.lb.contacts_sync.R

object NotificationChannelSetup {
    private var channelsCreated = false

    fun getNotificationManager(context: Context): NotificationManagerCompat {
        // Channel creation always runs on the main thread; calls from other threads hand it to
        // ThreadUtils.callOnMainThread.
        if (isOnMainThread()) {
            createNotificationChannels(context)
        } else {
            callOnMainThread {
                createNotificationChannels(context)
            }
        }

        return NotificationManagerCompat.from(context)
    }

    fun createNotificationChannels(context: Context, force: Boolean = false) {
        // Below Android O channels do not exist, so nothing is done; force reruns the whole
        // registration even after a first run.
        if ((channelsCreated && !force) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        // Set before getNotificationManager is called further down, so its nested call back into
        // this method returns at once instead of recursing.
        channelsCreated = true

        // Keyed by channel id, so the map doubles as the set of ids to keep during the cleanup
        // below.
        val channels: MutableMap<String, NotificationChannelCompat> = HashMap()

        // All three channels share low importance with no badge, sound or vibration; only their
        // string resources differ.
        var notificationChannel =
            NotificationChannelCompat.Builder(
                context.getString(R.string.firstChannelId),
                NotificationManagerCompat.IMPORTANCE_LOW
            )
                .setName(context.getString(R.string.firstChannelName))
                .setDescription(context.getString(R.string.firstChannelDescription))
                .setShowBadge(false)
                .setSound(null, null)
                .setVibrationEnabled(false)
                .build()

        channels[notificationChannel.id] = notificationChannel

        notificationChannel =
            NotificationChannelCompat.Builder(
                context.getString(R.string.secondChannelId),
                NotificationManagerCompat.IMPORTANCE_LOW
            )
                .setName(context.getString(R.string.secondChannelName))
                .setDescription(context.getString(R.string.secondChannelDescription))
                .setShowBadge(false)
                .setSound(null, null)
                .setVibrationEnabled(false)
                .build()

        channels[notificationChannel.id] = notificationChannel

        notificationChannel =
            NotificationChannelCompat.Builder(
                context.getString(R.string.thirdChannelId),
                NotificationManagerCompat.IMPORTANCE_LOW
            )
                .setName(context.getString(R.string.thirdChannelName))
                .setDescription(context.getString(R.string.thirdChannelDescription))
                .setShowBadge(false)
                .setSound(null, null)
                .setVibrationEnabled(false)
                .build()

        channels[notificationChannel.id] = notificationChannel

        val notificationManager = getNotificationManager(context)

        // Any registered channel whose id is not among the three is deleted before the three are
        // created or updated.
        for (existingChannel in notificationManager.notificationChannels) {
            if (channels[existingChannel.id] == null) notificationManager.deleteNotificationChannel(existingChannel.id)
        }

        for (channel in channels.values) {
            notificationManager.createNotificationChannel(channel)
        }
    }
}
