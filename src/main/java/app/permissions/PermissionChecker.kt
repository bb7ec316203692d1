/*
 * Answers whether the app holds runtime permissions and usage access, and builds the settings
 * intents that let the user grant overlay and usage access. The manifest-requested permissions are
 * read from the package manager once and kept for the process. Permissions seen granted are
 * remembered in a concurrent set, so later checks skip the system call. checkPermissions is the
 * shared path: the two group helpers call it with the manifest filter on, and it hands each single
 * check to hasPermission. Everything reports granted on API 22 and lower, where no runtime
 * permissions exist.
 */
package app.permissions

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import app.util.DiagnosticsReporter
import java.util.EnumSet
import java.util.concurrent.ConcurrentSkipListSet

@SuppressLint("InlineApi")
object PermissionChecker {
    private var cachedPermissions: Set<String>? = null // requested permissions, computed once
    /**
     * Only ever gains entries, so once a permission has been seen granted, hasPermission returns
     * true for it for the rest of the process without asking the system again.
     */
    private val grantedPermissions = ConcurrentSkipListSet<String>()

    /**
     * A package without any requested permissions yields an empty set rather than null, and the
     * first successful result is cached.
     */
    fun getRequestedPermissions(context: Context): Set<String> {
        cachedPermissions?.let {
            return it
        }

        val packageManager = context.packageManager

        return try {
            (packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            ).requestedPermissions?.toHashSet() ?: HashSet<String>(0)).also {
                cachedPermissions = it
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // should never happen
            throw RuntimeException("cannot find current app?!")
        }
    }

    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * Double-checked locking: the volatile field is read without a lock, and only early callers
     * synchronize, so the preferences object is opened a single time.
     */
    fun getPrefs(context: Context): SharedPreferences {
        return prefs
            ?: synchronized(this) {
                prefs
                    ?: context.getSharedPreferences(
                        "permissions_count",
                        Context.MODE_PRIVATE
                    ).also { prefs = it }
            }
    }

    @SuppressLint("ObsoleteSdkInt", "MissingPermission")
    fun getUsageAccessStatus(context: Context): PermissionStatus {
        // Both services must be present; a missing one, or any exception while fetching them, is
        // reported and turns into CANNOT_BE_GRANTED rather than DENIED.
        val appOpsManager = try {
            // fails when usage stats are unavailable on this device
            checkNotNull(
                context.applicationContext.getSystemService<UsageStatsManager>()
            )
            checkNotNull(context.applicationContext.getSystemService<AppOpsManager>())
        } catch (e: Throwable) {
            DiagnosticsReporter.recordError("cannot get access to UsageStatsManager", e)
            return PermissionStatus.CANNOT_BE_GRANTED
        }
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOpsManager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
            )
        } else {
            // On older releases a SecurityException from the app-op check is mapped to
            // MODE_ERRORED, which the comparison below treats as not granted.
            @Suppress("DEPRECATION")
            try {
                appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
                )
            } catch (e: SecurityException) {
                AppOpsManager.MODE_ERRORED
            }
        }

        val granted =
            if (mode == AppOpsManager.MODE_DEFAULT) {
                // the default mode leaves the decision to the permission itself
                context.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED
            } else {
                mode == AppOpsManager.MODE_ALLOWED
            }

        return if (granted) PermissionStatus.GRANTED else PermissionStatus.DENIED
    }

    fun hasPermissionGroups(context: Context, permissionGroups: Collection<PermissionGroup>?) =
        checkPermissions(context, true, permissionGroups)

    fun hasPermissionGroup(context: Context, permissionsGroups: PermissionGroup) =
        checkPermissions(context, true, EnumSet.of(permissionsGroups))

    fun checkPermissions(
        context: Context,
        checkManifest: Boolean, // only permissions requested in the manifest are checked
        permissionGroups: Collection<PermissionGroup>?,
    ): Boolean {
        // Null or empty groups mean nothing is required, so the answer is true.
        if (permissionGroups.isNullOrEmpty() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // runtime permissions start with Android M
            return true
        }

        // In manifest mode only the first permission of each group that is non-null and requested
        // in the manifest decides that group, and groups with no requested permission are skipped.
        // Example: for a group of A and B where only B is requested, A is skipped and B alone is
        // checked.
        if (checkManifest) {
            val requestedPermissions = getRequestedPermissions(context)

            for (group in permissionGroups) {
                for (permission in group.permissions) {
                    if (permission == null || !requestedPermissions.contains(permission)) continue

                    if (!hasPermission(context, permission)) return false

                    break
                }
            }

            return true
        }

        group@ for (group in permissionGroups) {
            for (permission in group.permissions) {
                if (permission != null && hasPermission(context, permission)) continue@group
            }

            return false
        }

        return true
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true
        }

        if (permission in grantedPermissions) return true

        val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        if (granted) grantedPermissions += permission

        return granted
    }

    fun getOverlayPermissionIntent(context: Context): Intent {
        // The package URI points the overlay settings screen at this app's own entry.
        return Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
    }

    fun getUsageAccessIntent(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    enum class PermissionStatus {
        GRANTED,
        DENIED,
        CANNOT_BE_GRANTED
    }
}
