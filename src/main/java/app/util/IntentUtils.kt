/*
 * Builds and resolves the intents the screens start: web pages (a Custom Tab when a browser
 * offers one, otherwise WebsiteViewerActivity), the store page for rating, contacts apps, another
 * app's launch intent and its system settings page. Intents that nothing on the device handles come
 * back as null or are left out.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import app.system.queryIntentActivitiesCompat
import com.lb.contacts_sync.activities.website_viewer.WebsiteViewerActivity
import com.lb.contacts_sync.custom_chrome_tabs.KeepAliveService

object IntentUtils {
    /**
     * Custom Tabs extra naming a service of this app that the browser binds while it shows the
     * tab, which keeps this app's process alive behind it.
     */
    private const val EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE"

    /**
     * With preferCustomTabs, the page opens in a Custom Tab of the browser that offers the Custom
     * Tabs service (the default browser first). Without such a browser, or when it can't be
     * started, WebsiteViewerActivity shows the page under the given title.
     */
    fun openWebsite(activity: Activity, url: String, preferCustomTabs: Boolean, title: String) {
        val customTabsPackage = if (preferCustomTabs) CustomTabsClient.getPackageName(activity, null) else null
        if (customTabsPackage != null) {
            val customTabsIntent = CustomTabsIntent.Builder().setShowTitle(true).build()
            customTabsIntent.intent.setPackage(customTabsPackage)
                .putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, Intent(activity, KeepAliveService::class.java))
            try {
                customTabsIntent.launchUrl(activity, Uri.parse(url))
                return
            } catch (e: ActivityNotFoundException) {
                // fall back to the in-app viewer
            }
        }
        val intent = Intent(activity, WebsiteViewerActivity::class.java)
        WebsiteViewerActivity.putUrlAndTitle(intent, url, title)
        activity.startActivity(intent)
    }

    /**
     * The store app's page of this app, else the store's web page; null when neither resolves.
     */
    fun createRateAppIntent(context: Context): Intent? =
        listOf("market://details?id=", "https://play.google.com/store/apps/details?id=")
            .map { Intent(Intent.ACTION_VIEW, Uri.parse(it + context.packageName)) }
            .firstOrNull { context.packageManager.queryIntentActivitiesCompat(it).isNotEmpty() }

    /**
     * The contacts app's main screen and the contacts list, keeping those some app handles.
     */
    fun findContactsIntents(context: Context): Collection<Intent> =
        listOf(
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CONTACTS),
            Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI)
        ).filter { context.packageManager.queryIntentActivitiesCompat(it.selector ?: it).isNotEmpty() }

    /**
     * defaultOnly keeps only activities that startActivity can reach (those in CATEGORY_DEFAULT).
     */
    fun queryActivities(context: Context, intent: Intent, defaultOnly: Boolean): List<ResolveInfo> =
        context.packageManager.queryIntentActivitiesCompat(
            intent,
            if (defaultOnly) PackageManager.MATCH_DEFAULT_ONLY.toLong() else 0L
        )

    fun createLaunchIntent(context: Context, packageName: String): Intent? =
        context.packageManager.getLaunchIntentForPackage(packageName)

    /**
     * newTask opens the settings page in its own task, so returning from it lands on the app's
     * screen that started it.
     */
    fun createAppSettingsIntent(packageName: String, newTask: Boolean): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")).apply {
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
}
