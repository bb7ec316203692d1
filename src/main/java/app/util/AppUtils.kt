/*
 * Gathers stand-alone helpers for reading the contact photo size limit, WebP encoding, locking
 * screen orientation, package and installer lookups, theme attribute resolution and binding
 * AdViewFactory configurations to views. The helpers share no state. lockScreenOrientation passes
 * getScreenOrientation's result to setOrientationSafe from ThreadUtils, which can decline the
 * change on Android 8.0. Most failures come back as 0, null or false instead of being thrown.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Build
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.Surface
import android.view.View
import com.google.android.material.appbar.AppBarLayout
import androidx.activity.result.ActivityResultLauncher
import java.io.ByteArrayOutputStream
import z2.AdRequestConfig
import z2.AdViewFactory

object AppUtils {
    /**
     * Returns the thumbnail size limit reported by the contacts provider, or 0 when the query
     * throws, gives no cursor or has no row.
     */
    fun getDisplayPhotoMaxDimension(context: Context): Int {
        try {
            val cursor = context.contentResolver.query(
                ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                arrayOf(ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM),
                null,
                null,
                null
            )
            // use closes the cursor on every path, including the early return inside the block.
            cursor?.use {
                if (it.moveToFirst()) {
                    val index =
                        it.getColumnIndex(ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM)
                    return it.getInt(index)
                }
            }
        } catch (e: Exception) {
            // query failed: fall back to 0
        }
        return 0
    }

    fun compressToWebp(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use {
        // Android 11 and later use lossless WebP, and older releases use the deprecated WEBP
        // format, both at quality 100; use closes the stream after toByteArray has copied the
        // bytes.
        bitmap.compress(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSLESS
            else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP,
            100,
            it
        )
        it.toByteArray()
    }

    fun lockScreenOrientation(activity: Activity) {
        activity.setOrientationSafe(getScreenOrientation(activity))
    }

    /**
     * Combines rotation with the current width and height, so the result also holds on devices
     * whose natural orientation is landscape. For example, rotation 90 at 1920x1080 gives
     * LANDSCAPE, rotation 90 at 1080x1920 gives REVERSE_PORTRAIT, and rotation 0 at 1920x1080
     * gives LANDSCAPE.
     */
    fun getScreenOrientation(activity: Activity): Int {
        @Suppress("DEPRECATION")
        val display = activity.windowManager.defaultDisplay
        val rotation = display.rotation
        val size = Point()
        @Suppress("DEPRECATION")
        display.getSize(size)
        return if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (size.x <= size.y) {
                if (rotation == Surface.ROTATION_0) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else if (rotation == Surface.ROTATION_0) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        } else {
            if (size.x <= size.y) {
                if (rotation == Surface.ROTATION_90) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (rotation == Surface.ROTATION_90) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    }

    /**
     * Tries each param in order and stops at the first whose launch call completes without
     * throwing and yields a non-null value. Returns true if one did, and false if every attempt
     * failed or the array was empty. Each failure is logged with its position, such as index:1/3,
     * unless logOnFailure is false.
     */
    fun <I> ActivityResultLauncher<I>.invokeForEach(vararg params: I, logOnFailure: Boolean = true) =
        params.withIndex().firstNotNullOfOrNull { (i, it) ->
            runCatching { launch(it) }.onFailure { e ->
                if (logOnFailure) LogUtil.log_error("index:$i/${params.size} intent:$it", e)
            }.getOrNull()
        } != null

    fun getPackageInfoOrNull(context: Context, packageName: String): PackageInfo? {
        val packageManager = context.packageManager
        return try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getThemeAttributeValue(activity: Activity, attr: Int): Int {
        // Attribute id 0 returns 0 without consulting the theme.
        if (attr == 0) return 0
        val value = TypedValue()
        activity.theme.resolveAttribute(attr, value, true)
        val resourceId = value.resourceId
        // plain values have no resource id, so their data is returned instead
        return if (resourceId == 0) value.data else resourceId
    }

    fun isSystemApp(packageInfo: PackageInfo): Boolean {
        // The !! throws a NullPointerException when applicationInfo is null.
        return (packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    }

    fun getInstallerPackage(context: Context, packageName: String? = null): String? {
        // A null packageName means the calling app's own package.
        val packageName = packageName ?: context.packageName
        // runCatching turns any failure, such as an unknown package, into null. Android 11 and
        // later read the installer from getInstallSourceInfo.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                context.packageManager.getInstallSourceInfo(packageName).let { it.installingPackageName }
            else
                @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(packageName)
        }.getOrNull()
    }

    fun applyDefaultToView(root: View) {
        // Uses the same config as applyConfigToView, but passes it through withConfig instead of
        // createWith.
        AdViewFactory.instance().withConfig(
            AdRequestConfig.create(setCollapsibleTop = true, setCollapsibleBottom = true)
        ).bind(root)
    }

    fun applyConfigToView(root: View) {
        AdViewFactory.instance().createWith(
            AdRequestConfig.create(setCollapsibleTop = true, setCollapsibleBottom = true)
        ).bind(root)
    }

    fun applyConfigToAppBar(root: AppBarLayout) {
        // Layers two configs: withDefaults gets a collapsible-top config with
        // setDoNotOriginateRequest, and createWith then adds a collapsible-bottom config plus the
        // argument 5 before binding to the app bar.
        AdViewFactory.instance().withDefaults(
            AdRequestConfig.create(setCollapsibleTop = true, setDoNotOriginateRequest = true)
        ).createWith(AdRequestConfig.create(setCollapsibleBottom = true), 5).bind(root)
    }
}
