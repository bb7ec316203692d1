/*
 * Answers questions about the device for diagnostics: developer options, root manager apps, an su
 * binary, emulator traits, the system locales, the CPU architecture and the media performance
 * class. Each check only reads; none of them runs su.
 */
package app.system

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import java.io.File

object DeviceChecks {
    /**
     * The root manager apps RootAppDialog offers to open.
     */
    private val rootManagerPackages = arrayOf(
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.koushikdutta.superuser",
        "com.noshufou.android.su",
        "me.phh.superuser"
    )

    fun isDeveloperOptionsEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

    fun hasRootManagerApp(context: Context): Boolean = rootManagerPackages.any {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The user's locale list of the whole system, not the app's override.
     */
    fun getOsLocales(): LocaleListCompat = ConfigurationCompat.getLocales(Resources.getSystem().configuration)

    fun architecture(): String = System.getProperty("os.arch") ?: Build.SUPPORTED_ABIS.joinToString(",")

    /**
     * 0 when the device declares no class or the release predates the declaration (Android 12).
     */
    fun mediaPerformanceClass(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0

    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.startsWith("sdk") || Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))

    /**
     * Looks for an su file in every folder of PATH and in the folders root tools install it to.
     */
    fun hasSuFile(): Boolean =
        ((System.getenv("PATH") ?: "").split(':') + listOf("/system/xbin", "/system/bin", "/sbin", "/su/bin"))
            .filter { it.isNotEmpty() }
            .any { File(it, "su").exists() }
}
