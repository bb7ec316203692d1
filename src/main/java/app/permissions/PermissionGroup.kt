/*
 * The runtime permission groups the app needs, each with the manifest permissions it stands for.
 * A null entry is a permission the running release doesn't need; PermissionChecker skips it.
 */
package app.permissions

import android.Manifest
import android.os.Build

enum class PermissionGroup(vararg val permissions: String?) {
    CONTACTS(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS),
    PHONE(Manifest.permission.READ_PHONE_STATE),

    /**
     * Needed only before scoped storage (Android 10); from then on the app keeps its files in its
     * own folders.
     */
    STORAGE(
        Manifest.permission.READ_EXTERNAL_STORAGE.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q },
        Manifest.permission.WRITE_EXTERNAL_STORAGE.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q }
    )
}
