/*
 * Collects device, install and process diagnostics and sends them to Crashlytics as custom keys,
 * breadcrumbs and non-fatal issues. Every Crashlytics call goes through crashlytics() inside a
 * runCatching or try block, so a missing or failing Crashlytics instance never throws into
 * callers. onAppCreate is the entry point at application start: it registers a lifecycle callback
 * that records the first fresh activity's referrer and, on API 35 and up, a listener that records
 * the start type and reason. recordError calls reportAppInfo before each report, so keys are
 * refreshed per error, while the build block is sent once per process through systemInfoSent.
 */
package app.util

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationStartInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import app.system.ActivityLifecycleAdapter
import app.system.DeviceChecks
import app.system.queryIntentActivitiesCompat
import app.system.wasKilledForLowMemory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lb.contacts_sync.App
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import java.util.zip.CRC32

/**
 * Reports breadcrumbs, handled errors and diagnostic custom keys to Crashlytics.
 *
 * All diagnostic calls go through this class so the reported keys live in one place.
 */
object DiagnosticsReporter {

    /**
     * Flipped from false to true by the first reportSystemInformation call; compareAndSet keeps
     * concurrent recordError calls from sending that block twice.
     */
    private val systemInfoSent = AtomicBoolean(false)

    /**
     * Returns null instead of throwing when getInstance fails, so every caller uses ?. and
     * silently skips reporting.
     */
    private fun crashlytics(): FirebaseCrashlytics? =
        runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()

    /**
     * Adds a breadcrumb (log) entry to the context that will be attached to
     * crash reports and exceptions.
     * */
    fun logBreadcrumb(message: String) {
        runCatching { crashlytics()?.log(message) }
    }

    /**
     * Reports a handled exception as a Crashlytics non-fatal issue.
     *
     * @param message The crash message.
     * @param throwable The exception to be reported or null.
     * */
    fun recordError(message: String, throwable: Throwable? = null) {
        // Captures the current frames so the recorded exception points at the code that called
        // recordError, not at this object.
        val frames = Thread.currentThread().stackTrace
        // indexOfLast finds the outermost frame of this object, so every frame of it is dropped,
        // including the default-argument overload and internal callers such as recordStartInfo.
        // Example: [getStackTrace, recordError, Caller.foo, ...] gives index 1 and the trace
        // starts at Caller.foo; with no match the index is -1 and the whole array is kept.
        val indexOfSelf = frames.indexOfLast { it.className == this::class.java.name }
        val stackTrace = frames.copyOfRange(indexOfSelf + 1, frames.size)

        try {
            // Refreshes the app and device keys first so they are attached to this report; this
            // runs package-manager queries and file reads on every call.
            reportAppInfo()
            // With a throwable it becomes the cause and Crashlytics shows both; without one, a new
            // Exception carries only the message. Either way its stack trace is replaced by the
            // caller frames.
            when {
                throwable == null ->
                    crashlytics()?.recordException(Exception(message).apply { this.stackTrace = stackTrace })

                else ->
                    crashlytics()?.recordException(
                        Exception(message, throwable).apply { this.stackTrace = stackTrace }
                    )
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Registers callbacks that report the referrer of the first created activity and,
     * where supported, the app start info.
     * */
    fun onAppCreate(app: App) {
        logBreadcrumb("App onCreate")

        // Activity.referrer exists only from API 22, so the referrer callbacks are registered only
        // there.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            app.registerActivityLifecycleCallbacks(ReferrerCallbacks(app))
        }

        if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerStartInfoListener(app)
        }
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun registerStartInfoListener(app: App) {
        // ApplicationStartInfo and its completion listener exist only from API 35, so on API 34
        // this returns without registering.
        if (SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return
        }
        // The listener is called on the ExecutorHolder executor, not necessarily the main thread.
        val activityManager = ContextCompat.getSystemService(app.applicationContext, ActivityManager::class.java)!!
        activityManager.addApplicationStartInfoCompletionListener(
            ExecutorHolder.executor,
            StartInfoListener(),
        )
    }

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private class StartInfoListener : Consumer<ApplicationStartInfo> {
        override fun accept(applicationStartInfo: ApplicationStartInfo) {
            recordStartInfo(applicationStartInfo)
        }
    }

    /**
     * Unregisters itself on the first activity created without saved state, so REFERRER is set at
     * most once per registration; activities recreated from saved state leave it registered.
     */
    private class ReferrerCallbacks(private val app: App) : ActivityLifecycleAdapter() {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
            if (savedInstanceState == null) {
                // only the first freshly created activity reports the referrer
                app.unregisterActivityLifecycleCallbacks(this)

                // An activity without a referrer stores an empty string, so the key is still set.
                setStringKey("REFERRER", activity.referrer?.toString() ?: "")
            }
        }

    }

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private fun recordStartInfo(applicationStartInfo: ApplicationStartInfo) {

        val key = "startInfo__"

        setBooleanKey(key + "wasForceStopped", applicationStartInfo.wasForceStopped())

        // Each known constant maps to its own name; any other value is stored as Unknown plus the
        // raw number and also sent as a non-fatal through recordError, e.g. a start type of 7
        // becomes Unknown:7.
        val startTypeStr = when (val startType = applicationStartInfo.startType) {
            ApplicationStartInfo.START_TYPE_UNSET -> "START_TYPE_UNSET"
            ApplicationStartInfo.START_TYPE_COLD -> "START_TYPE_COLD"
            ApplicationStartInfo.START_TYPE_WARM -> "START_TYPE_WARM"
            ApplicationStartInfo.START_TYPE_HOT -> "START_TYPE_HOT"
            else -> "Unknown".also { recordError("unknown applicationStartInfo startType:$startType") } + ":$startType"
        }
        setStringKey(key + "startType", startTypeStr)

        // Same mapping as startType: known reasons become their names, anything else becomes
        // Unknown:<n> plus an error report.
        val startReasonStr = when (val startReason = applicationStartInfo.reason) {
            ApplicationStartInfo.START_REASON_ALARM -> "START_REASON_ALARM"
            ApplicationStartInfo.START_REASON_BACKUP -> "START_REASON_BACKUP"
            ApplicationStartInfo.START_REASON_BOOT_COMPLETE -> "START_REASON_BOOT_COMPLETE"
            ApplicationStartInfo.START_REASON_BROADCAST -> "START_REASON_BROADCAST"
            ApplicationStartInfo.START_REASON_CONTENT_PROVIDER -> "START_REASON_CONTENT_PROVIDER"
            ApplicationStartInfo.START_REASON_JOB -> "START_REASON_JOB"
            ApplicationStartInfo.START_REASON_LAUNCHER -> "START_REASON_LAUNCHER"
            ApplicationStartInfo.START_REASON_LAUNCHER_RECENTS -> "START_REASON_LAUNCHER_RECENTS"
            ApplicationStartInfo.START_REASON_OTHER -> "START_REASON_OTHER"
            ApplicationStartInfo.START_REASON_PUSH -> "START_REASON_PUSH"
            ApplicationStartInfo.START_REASON_SERVICE -> "START_REASON_SERVICE"
            ApplicationStartInfo.START_REASON_START_ACTIVITY -> "START_REASON_START_ACTIVITY"
            else -> "Unknown".also { recordError("unknown applicationStartInfo reason:$startReason") } + ":$startReason"
        }
        setStringKey(key + "reason", startReasonStr)
    }

    /**
     * Sets custom keys about the install, device and process. The package-dependent block is
     * skipped when App.instance is null, but the uptime, root and locale keys are always set.
     */
    fun reportAppInfo() {
        reportSystemInformation()

        App.instance?.let { app ->
            val packageName = app.packageName
            // APP_PACKAGE_NAME is set only when the name fails to match a fixed hash and length; a
            // matching name leaves the key unset.
            if (packageName.hashCode() != 1891476828 || packageName.length != 20) {
                setStringKey("APP_PACKAGE_NAME", packageName)
            }

            app.packageManager.getPackageInfo(packageName, 0).let {
                // firstInstallTime is in epoch milliseconds.
                setLongKey("INSTALLATION_TIME", it.firstInstallTime)
            }

            setBooleanKey("INSTALLATION_SOURCE_IS_OF_PLAY_STORE",
                AppUtils.getInstallerPackage(app) == "com.android.vending")

            setBooleanKey("IS_VALID_INSTALL", isSignatureValid(app))

            // Each flag is true only when the package is found and AppUtils reports it as a system
            // app; a missing package gives null, which == true turns into false.
            setBooleanKey("IS_PLAY_STORE_INSTALLED",
                AppUtils.getPackageInfoOrNull(app, "com.android.vending")?.let { AppUtils.isSystemApp(it) } == true)
            setBooleanKey("IS_PLAY_SERVICES_INSTALLED",
                AppUtils.getPackageInfoOrNull(app, "com.google.android.gms")?.let { AppUtils.isSystemApp(it) } == true)

            setBooleanKey("isDeveloperOptionsEnabled", DeviceChecks.isDeveloperOptionsEnabled(app))

            setBooleanKey("hasRootManagerApp", DeviceChecks.hasRootManagerApp(app))

            app.applicationInfo.apply {

                setBooleanKey("isDebuggable", ((flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0))

                // Locale.ROOT symbols keep a comma as the grouping separator on any device locale,
                // e.g. 12345678 bytes becomes 12,345,678.
                DecimalFormat("#,###", DecimalFormatSymbols(Locale.ROOT)).let { formatter ->
                    fun describeFile(splitApkFilePath: String): String {
                        val file = File(splitApkFilePath)
                        return "(${file.name}:${formatter.format(file.length())})"
                    }

                    // File.length returns 0 for a missing or unreadable path, so such a base APK
                    // is reported as 0.
                    val baseFileSize = File(publicSourceDir).length()
                    val baseFileSizeStr = formatter.format(baseFileSize)
                    setStringKey("baseApkFileSize", baseFileSizeStr)

                    // splitApksList is set only when split APKs exist; each is written as
                    // (name:size) and joined by commas, e.g. (split_a.apk:1,234),(split_b.apk:56).
                    splitPublicSourceDirs?.joinToString(separator = ",") {
                        describeFile(it)
                    }?.let { splitApksList ->
                        setStringKey("splitApksList", splitApksList)
                    }
                }

                val packageManager = app.packageManager
                // Finds every activity that accepts sending multiple items of any type; the loop
                // scans their packages for the ru. prefix.
                val multipleSendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setType("*/*")

                // Set by the loop below; once both are true the remaining entries are skipped.
                var patcherProbablyInstalled = false
                var patcherInstallerProbablyInstalled = false

                packageManager
                    .queryIntentActivitiesCompat(multipleSendIntent)
                    .forEach { resolveInfo ->
                        val resolvedApplicationInfo = resolveInfo.activityInfo.applicationInfo

                        val packageName = resolvedApplicationInfo.packageName

                        when {
                            // Order matters: the both-found check stops work early, packages
                            // without the ru. prefix are skipped, and only the rest get a
                            // breadcrumb with their installer.
                            patcherProbablyInstalled && patcherInstallerProbablyInstalled -> return@forEach
                            !packageName.startsWith("ru.") -> return@forEach
                            else -> {
                                logBreadcrumb("found suspicious ru. packageName:$packageName installerPackageName:${getInstallerPackage(app, packageName)}")
                            }
                        }

                        // A ru. package containing .installer only sets the installer flag; its
                        // label is not examined.
                        if (packageName.contains(".installer")) {
                            patcherInstallerProbablyInstalled = true
                            return@forEach
                        }

                        // Every trimmed label of exactly 13 characters is logged; the flag is set
                        // only for the positional pattern below: Lu at 0-1, letters at 2-4, a non
                        // letter-or-digit at 5, letters at 6-7, tch at 8-10 and letters at 11-12.
                        resolvedApplicationInfo.loadLabel(packageManager).trim().let {

                            if (it.length == 13) {
                                logBreadcrumb("found suspicious app name:$it")
                                when {
                                    it.startsWith("Lu")
                                            && (it[2].isLetter() && it[3].isLetter() && it[4].isLetter())
                                            &&  !it[5].isLetterOrDigit()
                                            && (it[6].isLetter() && it[7].isLetter())
                                            && it.subSequence(8, 11).toString() == "tch"
                                            && (it[11].isLetter() && it[12].isLetter())
                                    -> {
                                        patcherProbablyInstalled = true
                                    }
                                }
                            }
                        }
                    }

                // Both flags are written even when nothing matched, so false means the scan ran
                // and found nothing.
                setBooleanKey("isPatcherInstallerProbablyInstalled", patcherInstallerProbablyInstalled)
                setBooleanKey("isPatcherProbablyInstalled", patcherProbablyInstalled)
            }

            val activityManager = ContextCompat.getSystemService(app.applicationContext, ActivityManager::class.java)!!

            // isBackgroundRestricted exists from API 28; on older releases the key is left unset.
            if (SDK_INT >= Build.VERSION_CODES.P) {
                setBooleanKey("IS_BACKGROUND_RESTRICTED", activityManager.isBackgroundRestricted)
            }

            if (SDK_INT >= Build.VERSION_CODES.R) {
                val activityManager =
                    ContextCompat.getSystemService(app.applicationContext, ActivityManager::class.java)!!
                // pid 0 and maxNum 0 ask for every recorded exit of this package, newest first, so
                // element 0 is the latest exit; an empty list leaves LAST_EXIT_REASON unset.
                activityManager
                    .getHistoricalProcessExitReasons(app.packageName, 0, 0)
                    .getOrNull(0)
                    ?.let { exitInfo ->
                        val wasKilledByLowMemory = exitInfo.wasKilledForLowMemory()
                        // The age is the wall clock minus the exit timestamp, e.g. an exit 5000 ms
                        // ago appends (5000 ms ago).
                        setStringKey("LAST_EXIT_REASON", "reason:" + exitInfo.reason +
                                " desc:" + exitInfo.description +
                                " timestamp:" + exitInfo.timestamp +
                                " (" + (System.currentTimeMillis() - exitInfo.timestamp) + " ms ago)" +
                                " importance:" + exitInfo.importance +
                                " wasKilledByLowMemory?" + wasKilledByLowMemory)
                    }
            }

        }

        // Uses elapsedRealtime, which keeps counting during deep sleep, measured from
        // App.startElapsedTime.
        setLongKey("appTimeInMs", SystemClock.elapsedRealtime() - App.startElapsedTime)

        setBooleanKey("HAS_GRANTED_ROOT", RootAccess.isRooted())

        Locale.getDefault().apply {
            // Display names are rendered in the default locale itself.
            setStringKey("LOCALE", "locale:$this;language:$language;country:$country;variant:$variant;displayName:$displayName" +
                    ";displayLanguage:$displayLanguage;displayCountry:$displayCountry;displayVariant:$displayVariant")
        }
        setStringKey("OS_LOCALES", DeviceChecks.getOsLocales().toString())
    }

    /**
     * True if any signing certificate has exactly the expected byte length and CRC32 value; a null
     * encoding counts as a mismatch and an empty signature list gives false.
     */
    fun isSignatureValid(context: Context): Boolean {
        return PackageInfoCompat.getSignatures(context.packageManager, context.packageName).any { packageInfoSignature ->
            val byteArray = packageInfoSignature.toByteArray() ?: return@any false
            val size = byteArray.size
            val crc32 = CRC32().apply {
                update(byteArray, 0, byteArray.size)
            }.value
            size == 707 && crc32 == 3867795945L
        }
    }

    /**
     * Sends build fields once per process; every later call returns at the compareAndSet.
     */
    private fun reportSystemInformation() {
        if (!systemInfoSent.compareAndSet(false, true)) {
            return
        }

        val architecture: String = DeviceChecks.architecture()
        val mediaPerformanceClass = DeviceChecks.mediaPerformanceClass()

        // All fields go into one key as NAME:value pairs separated by semicolons.
        val systemInformation = "MODEL:${Build.MODEL};" +
                "BRAND:${Build.BRAND};" +
                "DISPLAY:${Build.DISPLAY};" +
                "DEVICE:${Build.DEVICE};" +
                "BOARD:${Build.BOARD};" +
                "HARDWARE:${Build.HARDWARE};" +
                "MANUFACTURER:${Build.MANUFACTURER};" +
                "ID:${Build.ID};" +
                "PRODUCT:${Build.PRODUCT};" +
                "RELEASE:${Build.VERSION.RELEASE};" +
                "SDK_INT:${Build.VERSION.SDK_INT};" +
                "INCREMENTAL:${Build.VERSION.INCREMENTAL};" +
                "CODENAME:${Build.VERSION.CODENAME};" +
                "architecture:$architecture;" +
                "MEDIA_PERFORMANCE_CLASS:$mediaPerformanceClass"

        setStringKey("SYSTEM_INFORMATION", systemInformation)

        setBooleanKey("IS_DEBUG", false)
        setBooleanKey("IS_EMULATOR", DeviceChecks.isEmulator())
        setBooleanKey("hasSuFile", DeviceChecks.hasSuFile())
    }

    /**
     * Uses getInstallSourceInfo from API 30 and getInstallerPackageName below it; a null
     * packageName means this app. Any exception, such as an unknown package, yields null.
     */
    private fun getInstallerPackage(context: Context, packageName: String?): String? {
        return runCatching {
            if (SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(packageName ?: context.packageName)
                    .installingPackageName
            } else {
                context.packageManager.getInstallerPackageName(packageName ?: context.packageName)
            }
        }.getOrNull()
    }

    /**
     * The three setters differ only in value type; like every call here, failures are swallowed.
     */
    fun setBooleanKey(key: String, value: Boolean) {
        runCatching { crashlytics()?.setCustomKey(key, value) }
    }

    fun setLongKey(key: String, value: Long) {
        runCatching { crashlytics()?.setCustomKey(key, value) }
    }

    fun setStringKey(key: String, value: String) {
        runCatching { crashlytics()?.setCustomKey(key, value) }
    }
}
