/*
 * Why notifications on a channel can or cannot reach the user; getChannelStatus picks one.
 */
package app.util

enum class NotificationStatus {
    /** The app's notifications are turned off as a whole. */
    AllNotificationsDisabled,

    /** No channel with that id has been created. */
    NotFound,

    /** The channel, or the group holding it, is blocked. */
    Disabled,
    Enabled
}
