/*
 * Reads the label an activity shows to the user, without the fallback to its class name that
 * ActivityInfo.loadLabel ends with.
 */
package app.system

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

object PackageLabelUtil {
    /**
     * Tries the activity's own label, then its application's label; returns null when neither
     * exists (the class name is no label) or the package's resources cannot be read.
     */
    fun getLabel(pm: PackageManager, packageName: String, info: ActivityInfo, name: String): CharSequence? =
        runCatching {
            info.nonLocalizedLabel
                ?: info.labelRes.takeIf { it != 0 }?.let { pm.getText(packageName, it, info.applicationInfo) }
                ?: info.applicationInfo?.loadLabel(pm)
        }.getOrNull()?.takeIf { it.toString() != name && it.toString() != packageName }
}
