/*
 * Extension functions choose the PackageManager overload by SDK level. On API 33 and above, the
 * Long flags are wrapped in ComponentInfoFlags or ResolveInfoFlags; below that, they are passed as
 * Int.
 */
package app.system

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.system.OsConstants

/**
 * 兼容不同SDK版本的方法
 */
fun PackageManager.getActivityInfoCompat(componentName: ComponentName, flags: Long): ActivityInfo? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        getActivityInfo(componentName, PackageManager.ComponentInfoFlags.of(flags))
    else
        getActivityInfo(componentName, flags.toInt())
} catch (e: PackageManager.NameNotFoundException) {
    // A component that cannot be found yields null instead of an exception.
    null
}

fun PackageManager.queryIntentActivitiesCompat(intent: Intent, flags: Long = 0L): List<ResolveInfo> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags))
    else
        queryIntentActivities(intent, flags.toInt())

fun PackageManager.resolveActivityCompat(intent: Intent, flags: Long = 0L): ResolveInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags))
    else @Suppress("DEPRECATION")
        resolveActivity(intent, flags.toInt())

/**
 * Where explicit low-memory kill reports are unsupported, any exit by SIGKILL signal is counted as
 * a low-memory kill.
 */
fun ApplicationExitInfo.wasKilledForLowMemory(): Boolean =
    if (ActivityManager.isLowMemoryKillReportSupported())
        reason == ApplicationExitInfo.REASON_LOW_MEMORY
    else
        reason == ApplicationExitInfo.REASON_SIGNALED && this.status == OsConstants.SIGKILL
