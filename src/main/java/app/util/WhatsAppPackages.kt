/*
 * Works out which WhatsApp package is installed and which of its activities can show a contact,
 * then derives data paths and a contact MIME type from the chosen package name.
 * findWhatsAppActivity sets the package name and exactly one of the two activity strings. The
 * directory getters and getContactMimeType read that name, so calling findWhatsAppActivity first
 * points them at the matched package. Each directory is cached in the object after its first
 * successful lookup and is never reset, so a later package switch leaves cached paths unchanged.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object WhatsAppPackages {
    /**
     * Defaults to "com.whatsapp" until findWhatsAppActivity matches another package.
     */
    private var _packageName = "com.whatsapp"
    private var _profilePhotoActivity = ""
    private var _contactInfoActivity = ""
    private var _profilePicturesDir: String? = null
    private var _avatarsDir: String? = null

    val contactInfoActivity: String
        get() = _contactInfoActivity

    val profilePhotoActivity: String
        get() = _profilePhotoActivity

    val packageName: String
        get() = _packageName

    /**
     * Tries three sources in order: the package context's cache dir (API 24+), then PackageInfo's
     * dataDir plus "/cache", then a fixed /data/data path. Only the first two are cached, so the
     * fallback is rebuilt on every call.
     */
    fun getProfilePicturesDir(context: Context): String {
        if (_profilePicturesDir != null) {
            return _profilePicturesDir!!
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val waContext = context.createPackageContext(_packageName, 0)
                val dir = waContext.cacheDir.toString() + "/Profile Pictures/"
                _profilePicturesDir = dir
                return dir
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            val info = context.packageManager.getPackageInfo(_packageName, 0)!!
            val dir = info.applicationInfo!!.dataDir!! + "/cache/Profile Pictures/"
            _profilePicturesDir = dir
            return dir
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return "/data/data/$_packageName/cache/Profile Pictures/"
    }

    /**
     * Uses the same three-step lookup as getProfilePicturesDir, but under "files/Avatars/".
     * Context.dataDir only exists from API 24, which is why that branch is gated.
     */
    fun getAvatarsDir(context: Context): String {
        if (_avatarsDir != null) {
            return _avatarsDir!!
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val waContext = context.createPackageContext(_packageName, 0)
                val dir = waContext.dataDir.toString() + "/files/Avatars/"
                _avatarsDir = dir
                return dir
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            val info = context.packageManager.getPackageInfo(_packageName, 0)
            val dir = info.applicationInfo!!.dataDir + "/files/Avatars/"
            _avatarsDir = dir
            return dir
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return "/data/data/$_packageName/files/Avatars/"
    }

    /**
     * For "com.whatsapp.w4b" this gives "vnd.android.cursor.item/vnd.com.whatsapp.w4b.profile".
     * ContactFetcher selects Data rows by this value.
     */
    fun getContactMimeType(): String {
        return "vnd.android.cursor.item/vnd.$_packageName.profile"
    }

    /**
     * Packages that aren't installed make getPackageInfo throw, and runCatching drops them. The
     * profile photo activity is searched across all packages before any contact info activity. For
     * example, ViewProfilePhoto in w4b beats ContactInfo in com.whatsapp.
     */
    fun findWhatsAppActivity(context: Context): Boolean {
        val packages = listOf("com.whatsapp", "com.whatsapp.w4b")
        val waPackages = packages.mapNotNull { pkg ->
            runCatching {
                context.packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            }.getOrNull()
        }

        // Try profile photo activity first
        for (pkg in waPackages) {
            val targets = setOf("com.whatsapp.profile.ViewProfilePhoto")
            val pkgName = pkg.packageName
            val matched = pkg.activities?.find { targets.contains(it.name) }
            if (matched != null) {
                _packageName = pkgName
                // Stored in "package/activity" component form. The other string is emptied, so
                // callers can tell which kind matched by which one is non-empty.
                _profilePhotoActivity = "$pkgName/${matched.name}"
                _contactInfoActivity = ""
                return true
            }
        }

        // Fall back to contact info activity
        for (pkg in waPackages) {
            val targets = setOf(
                "com.whatsapp.ContactInfo",
                "com.whatsapp.ContactInfoActivity",
                "com.whatsapp.chatinfo.ContactInfoActivity"
            )
            val pkgName = pkg.packageName
            val matched = pkg.activities?.find { targets.contains(it.name) }
            if (matched != null) {
                _packageName = pkgName
                _profilePhotoActivity = ""
                _contactInfoActivity = "$pkgName/${matched.name}"
                return true
            }
        }
        // No match leaves the previous package and activity values as they were.
        return false
    }
}
