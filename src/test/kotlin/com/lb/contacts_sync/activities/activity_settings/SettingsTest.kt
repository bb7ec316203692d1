/*
 * Drives SettingsActivity's preference screen through Robolectric. Each test opens the activity,
 * finds preferences in its first fragment by string-resource key, and clicks or changes them. It
 * then checks the intent started next, a toast, the clipboard, a notification or WorkManager
 * state. Entries that depend on other apps are checked against the shadow package manager: tests
 * register activities, filters and services before opening the screen, so the fragment sees them
 * as it builds. setUp gives every test a test WorkManager and fresh notification channels.
 */
package com.lb.contacts_sync.activities.activity_settings

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.Settings
import android.view.Window
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsService
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.ads.ConsentFlow
import app.permissions.PermissionChecker
import app.util.NotificationChannelSetup
import app.util.TimeoutConfig
import com.android.internal.view.menu.ContextMenuBuilder
import com.lb.contacts_sync.App
import com.lb.contacts_sync.R
import com.lb.contacts_sync.activities.sync_rules.SyncRulesActivity
import com.lb.contacts_sync.activities.website_viewer.WebsiteViewerActivity
import com.lb.contacts_sync.custom_chrome_tabs.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val app: App = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Swaps in the test WorkManager so that WorkManager.getInstance works. The unique work
        // enqueued by the frequency preference can then be read back in
        // frequencyTakesDigitsOnlyAndReschedules.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // App.onCreate made them in an earlier test's notification manager
        NotificationChannelSetup.createNotificationChannels(app, force = true)
    }

    /**
     * Runs everything queued on the main looper, including work posted by observers and receivers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // as MainActivity, FetchActivity and SyncActivity open it
    private fun open(): SettingsActivity = Robolectric.buildActivity(
        SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)
    ).setup().get().also { idle() }

    /**
     * Assumes the preference fragment is the first fragment. The !! throws when the key has no
     * preference.
     */
    private fun <T : Preference> SettingsActivity.pref(key: Int): T =
        (supportFragmentManager.fragments.first() as PreferenceFragmentCompat).findPreference(getString(key))!!

    /**
     * Each call takes the next recorded intent off the shadow's queue, so calls must match clicks
     * one to one. When nothing was started, the non-null return type makes the call throw.
     */
    private fun SettingsActivity.started(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Registers an activity with an optional label and an intent filter, so that intent resolution
     * on the shadow package manager finds it.
     */
    private fun addActivity(name: ComponentName, filter: IntentFilter, label: String? = null) =
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(name).nonLocalizedLabel = label
            addIntentFilterForActivity(name, filter)
        }

    @Test
    fun aboutEntriesShareAndOpenPagesAndUpCloses() {
        val a = open()
        a.pref<Preference>(R.string.share_app).performClick()
        val chooser = a.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is the store page link built from this package name.
        assertEquals("https://play.google.com/store/apps/details?id=${a.packageName}",
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // With no browser offering Custom Tabs here, each of these entries starts
        // WebsiteViewerActivity and passes its URL in the urlToOpen extra.
        mapOf(R.string.contact_us to R.string.contact_us_url, R.string.get_support to R.string.get_support_url,
            R.string.terms_of_use to R.string.terms_of_use_url, R.string.privacy_policy to R.string.privacy_policy_url
        ).forEach { (key, url) ->
            a.pref<Preference>(key).performClick()
            val page = a.started()
            assertEquals(WebsiteViewerActivity::class.java.name, page.component!!.className)
            assertEquals(a.getString(url), page.getStringExtra("urlToOpen"))
        }
        // nothing handles the store links here
        assertFalse(a.pref<Preference>(R.string.rate_app).isVisible)
        // Selecting the home item through onMenuItemSelected is what finishes the activity.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun rateAndLanguageShownWhenSomethingHandlesThem() {
        addActivity(ComponentName("com.android.vending", "Details"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        // A handler for the app-language action, with its label, makes the language entry visible,
        // and the entry's title is that label.
        addActivity(ComponentName("com.android.settings", "AppLocale"),
            IntentFilter("android.settings.APP_LOCALE_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") },
            "App languages")
        val a = open()
        a.pref<Preference>(R.string.rate_app).apply { assertTrue(isVisible) }.performClick()
        assertEquals("market://details?id=${a.packageName}", a.started().dataString)
        val language = a.pref<Preference>(R.string.choose_language)
        assertTrue(language.isVisible)
        assertEquals("App languages", language.title)
        language.performClick()
        assertEquals("android.settings.APP_LOCALE_SETTINGS", a.started().action)
    }

    @Test
    fun pagesOpenInCustomTabWhenABrowserOffersIt() {
        // A browser that handles http and https, together with a service that answers the Custom
        // Tabs connection action, makes pages open in that browser's tab instead of
        // WebsiteViewerActivity.
        val browser = ComponentName("com.browser", "Browser")
        addActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https") })
        val tabs = ComponentName("com.browser", "Tabs")
        shadowOf(app.packageManager).addServiceIfNotPresent(tabs)
        shadowOf(app.packageManager).addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        val a = open()
        a.pref<Preference>(R.string.privacy_policy).performClick()
        val tab = a.started()
        assertEquals("com.browser", tab.`package`)
        assertEquals(a.getString(R.string.privacy_policy_url), tab.dataString)
        // The tab intent carries an intent that names KeepAliveService under the keep-alive extra.
        assertEquals(KeepAliveService::class.java.name, tab.getParcelableExtra(
            "android.support.customtabs.extra.KEEP_ALIVE", Intent::class.java)!!.component!!.className)
    }

    @Test
    fun syncRulesFollowContactsPermission() {
        val contacts = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS)
        shadowOf(app).denyPermissions(*contacts)
        // as in a new process: PermissionChecker remembers grants seen in earlier tests
        (PermissionChecker::class.java.getDeclaredField("grantedPermissions").apply { isAccessible = true }
            .get(PermissionChecker) as MutableSet<*>).clear()
        val a = open()
        val rules = a.pref<Preference>(R.string.manage_sync_rules)
        assertFalse(rules.isVisible)
        shadowOf(app).grantPermissions(*contacts)
        // After the grant, the top-resumed callback runs as it would when the user comes back from
        // the permission screen, and the entry is then visible.
        a.onTopResumedActivityChanged(true)
        assertTrue(rules.isVisible)
        rules.performClick()
        assertEquals(SyncRulesActivity::class.java.name, a.started().component!!.className)
    }

    @Test
    fun listOptionStoresTheFetchTimeout() {
        val a = open()
        val option = a.pref<ListPreference>(R.string.list_option)
        // The stored value is in milliseconds: 20000 is shown as 20 seconds, and 60000 is read
        // back by TimeoutConfig as 60000L.
        assertEquals("20000", option.value)
        assertEquals("20 seconds", option.summary)
        option.value = "60000"
        assertEquals(60000L, TimeoutConfig.getTimeoutMillis(a))
    }

    @Test
    fun generalCategoryFollowsAdPrivacyStatus() {
        val a = open()
        val privacy = a.pref<Preference>(R.string.ad_privacy_options)
        val general = a.pref<Preference>(R.string.general_settings_category)
        // The test thread is the main thread, so the screen's observer applies each change before
        // the next assertion, with no idle needed.
        ConsentFlow.privacyOptionsStatus.value = true
        assertTrue(privacy.isVisible && general.isVisible)
        privacy.performClick()
        // After the privacy-options click, the requested orientation is unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        // the language entry is hidden here too, so the whole category goes
        ConsentFlow.privacyOptionsStatus.value = false
        assertFalse(privacy.isVisible || general.isVisible)
    }

    @Test
    fun notificationEntriesFollowTheUpdateChannel() {
        val a = open()
        val frequency = a.pref<Preference>(R.string.auto_check_update_frequency)
        val warning = a.pref<Preference>(R.string.notification_warning)
        assertTrue(frequency.isVisible)
        assertFalse(warning.isVisible)
        // Notifications are turned off and the block-state broadcast is sent. idle lets the
        // receiver run, which swaps the frequency entry for the warning entry.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        app.sendBroadcast(Intent(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED))
        idle()
        assertFalse(frequency.isVisible)
        assertTrue(warning.isVisible)
        warning.performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, a.started().action)
    }

    @Test
    fun frequencyTakesDigitsOnlyAndReschedules() {
        val a = open()
        val frequency = a.pref<EditTextPreference>(R.string.auto_check_update_frequency)
        // Only ENQUEUED entries are counted, so work that was cancelled under the same unique name
        // does not count.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.lb.contacts_sync__UpdateCheckerWorkerJob").get()
            .filter { it.state == WorkInfo.State.ENQUEUED } }
        assertEquals(a.getString(R.string.auto_check_update_frequency_never), frequency.summary) // none chosen yet
        // callChangeListener only asks the listener. Here it rejects 2x and leaves the text null.
        // It accepts 007, and the text that ends up stored is 7.
        assertFalse(frequency.callChangeListener("2x"))
        assertEquals(null, frequency.text)
        frequency.callChangeListener("007")
        assertEquals("7", frequency.text)
        assertEquals(a.getString(R.string.auto_check_update_frequency_summary, 7), frequency.summary)
        // A positive frequency leaves one enqueued job. 0 means never and leaves none.
        assertEquals(1, work().size)
        frequency.callChangeListener("0")
        assertEquals("0", frequency.text)
        assertEquals(a.getString(R.string.auto_check_update_frequency_never), frequency.summary)
        assertEquals(0, work().size)
    }

    @Test
    fun versionTitleTapsAndCopy() {
        val a = open()
        val version = a.pref<Preference>(R.string.version_info)
        assertEquals("Version 1.0 (1)", version.title)
        // Three taps in a row give the shrug toast and start MLandActivity.
        repeat(3) { version.performClick() }
        assertEquals("¯\\_(ツ)_/¯", ShadowToast.getTextOfLatestToast())
        assertEquals("com.android.systemui.egg.MLandActivity", a.started().component!!.className)
        // the long press opens the row's context menu, whose one item copies the title
        val adapter = (a.supportFragmentManager.fragments.first() as PreferenceFragmentCompat).listView.adapter as PreferenceGroupAdapter
        val position = adapter.getPreferenceAdapterPosition(version)
        val holder = adapter.onCreateViewHolder(FrameLayout(a), adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        val menu = ContextMenuBuilder(a)
        holder.itemView.createContextMenu(menu)
        menu.performItemAction(menu.getItem(0), 0)
        assertEquals("Version 1.0 (1)", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun scanNowRunsTheCheckAndToasts() {
        val a = open()
        // The entry is hidden, but performClick still runs its handler.
        a.pref<Preference>(R.string.scan_now).apply { assertFalse(isVisible) }.performClick()
        assertEquals("scanning...", ShadowToast.getTextOfLatestToast())
        // Polls for up to 60 seconds. Each pass sleeps and then idles, so the background check can
        // post its closing toast to the main looper.
        val end = System.currentTimeMillis() + 60_000
        while (ShadowToast.getTextOfLatestToast() != "done scanning" && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertEquals("done scanning", ShadowToast.getTextOfLatestToast())
        // the forced check ran: no contacts permission, so it notifies without a count
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.titleWithoutCount), notification.extras.getString(Notification.EXTRA_TITLE))
    }
}
