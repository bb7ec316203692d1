/*
 * Tells whether the app can run commands as root: the device's su must start and run id -u as
 * user 0. Every call asks su again, so a grant revoked in the root manager shows at once; on a
 * device whose root manager asks the user, the call waits for that answer.
 */
package app.util

import shell.ShellCommand

object RootAccess {
    /**
     * False when su is missing, refuses this app or runs the command as another user.
     */
    fun isRooted(): Boolean = ShellCommand.create("id -u").execute().any { it.trim() == "0" }
}
