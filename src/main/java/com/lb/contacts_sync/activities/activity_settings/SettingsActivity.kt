/*
 * Hosts the app's settings screen. The activity sets up the toolbar and up navigation, adds one
 * SettingsFragment, and tells that fragment when the activity gains or loses top-resumed status.
 * The fragment inflates the preference XML and wires each entry to an action: sharing, web pages,
 * rating, sync rules, language, ad privacy, notification settings or an update check. Several
 * entries show or hide with runtime state: the contacts permission, the notification channel
 * status, whether a language screen resolves and the ad privacy status. The general category hides
 * itself when all its children are hidden. Checks that must repeat later are stored in
 * postponedRunnables or run from a block-state receiver registered between onResume and onPause.
 */
package com.lb.contacts_sync.activities.activity_settings

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.MenuProvider
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceDialogFragmentCompat
import app.ads.ConsentFlow
import app.fragments.BasePreferenceFragment
import app.permissions.PermissionGroup
import app.permissions.PermissionChecker
import app.system.BaseActivity
import app.system.PackageLabelUtil
import app.system.PreferenceUtil
import app.system.find
import app.util.AppUtils
import app.util.IntentUtils
import app.util.NotificationStatus
import app.util.ToastHelper
import app.util.getChannelStatus
import app.util.getAppPackageInfo
import app.util.startActivitySafely
import com.lb.contacts_sync.AppInitializer
import com.lb.contacts_sync.R
import com.lb.contacts_sync.activities.sync_rules.SyncRulesActivity
import com.lb.contacts_sync.databinding.ActivitySettingsBinding
import com.lb.contacts_sync.work_manager_jobs.UpdateCheckerWorkerJob
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The binding is inflated by BaseActivity through ActivitySettingsBinding::inflate and reached
 * with binding.
 */
class SettingsActivity : BaseActivity<ActivitySettingsBinding>(ActivitySettingsBinding::inflate) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar)

        AppInitializer.initialize(this)

        // Only on first creation: after recreation the fragment manager restores the existing
        // SettingsFragment, so replacing it again would build a second instance and lose its
        // state.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, SettingsFragment())
                .commit()
        }

        AppUtils.applyConfigToAppBar(binding.appBarLayout)


        // The !! relies on setSupportActionBar above having installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Registered with this activity as lifecycle owner, so the provider is removed when the
        // activity is destroyed.
        addMenuProvider(object: MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                if (item.itemId == android.R.id.home){
                    finish()
                }
                // Returns true for every item, so any selection is reported as consumed, not just
                // up navigation.
                return true
            }
        }, this)
    }

    /**
     * Forwards top-resumed changes to every attached BasePreferenceFragment; fragments of other
     * types are skipped.
     */
    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        super.onTopResumedActivityChanged(isTopResumedActivity)
        for (fragment in supportFragmentManager.fragments){
            if (fragment is BasePreferenceFragment) {
                fragment.onTopResumedChanged(isTopResumedActivity)
            }
        }
    }





    class SettingsFragment : BasePreferenceFragment() {


        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Cleared first because this method can run again for the same fragment, and old
            // runnables would act on preference objects replaced by the new inflation.
            postponedRunnables.clear()

            setPreferencesFromResource(getSettingsPreferencesResId(), rootKey)

            // The cast throws ClassCastException if this fragment is attached to any activity
            // other than SettingsActivity.
            val settingsActivity = activity!! as SettingsActivity

            val appPackageName = settingsActivity.packageName


            setupNotificationPreferences()

            setupVersionPreference()


            // Opens a chooser to share plain text: a store listing link built from this app's
            // package name. NEW_DOCUMENT lets the chosen target open as its own document task.
            find<Preference>(R.string.share_app).setOnPreferenceClickListener {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").addFlags(
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT).putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$appPackageName"),
                        null))
                true
            }


            find<Preference>(R.string.contact_us).setOnPreferenceClickListener {
                IntentUtils.openWebsite(settingsActivity, getString(R.string.contact_us_url), true, getString(R.string.contact_us_title))
                true
            }
            find<Preference>(R.string.get_support).setOnPreferenceClickListener {
                IntentUtils.openWebsite(settingsActivity, getString(R.string.get_support_url), true, getString(R.string.get_support_title))
                true
            }

            // The entry is hidden when no rate intent exists, and a hidden preference can't be
            // clicked, so the !! below is reached only with a non-null intent.
            IntentUtils.createRateAppIntent(settingsActivity).also { rateIntent ->
                find<Preference>(R.string.rate_app).apply {
                    isVisible = rateIntent != null
                    setOnPreferenceClickListener {
                        startActivity(rateIntent!!)
                        true
                    }
                }
            }

            find<Preference>(R.string.manage_sync_rules).also { syncRulesPreference ->
                syncRulesPreference.setOnPreferenceClickListener {
                    // Permission is checked again on click because it can be revoked while the
                    // screen is open; in that case the entry is hidden instead of opening a screen
                    // that needs contacts access.
                    if (!PermissionChecker.hasPermissionGroup(activity!!, PermissionGroup.CONTACTS))
                        syncRulesPreference.isVisible = false
                    else {
                        startActivity(Intent(context!!, SyncRulesActivity::class.java))
                    }
                    true
                }

                // re-check the permission whenever the postponed runnables run
                postponedRunnables.add(Runnable {
                    syncRulesPreference.isVisible = PermissionChecker.hasPermissionGroup(activity!!, PermissionGroup.CONTACTS)
                })


                // Initial visibility; the postponed runnable above refreshes it later.
                syncRulesPreference.isVisible = PermissionChecker.hasPermissionGroup(settingsActivity, PermissionGroup.CONTACTS)
            }

            PreferenceUtil.setupListPreference(this, R.string.list_option, R.array.list_option_entries, R.array.list_option_values, R.string.list_option_default, null)

            setupGeneralSettings()

            find<Preference>(R.string.terms_of_use).setOnPreferenceClickListener {
                IntentUtils.openWebsite(settingsActivity, settingsActivity.getString(R.string.terms_of_use_url), true, getString(R.string.terms_of_use_title))
                true
            }
            find<Preference>(R.string.privacy_policy).setOnPreferenceClickListener {
                IntentUtils.openWebsite(settingsActivity, getString(R.string.privacy_policy_url), true, getString(R.string.privacy_policy_title))
                true
            }
        }

        /**
         * Gives app version info, and when pushed 3 times will run a small easter egg surprise.
         */
        private fun setupVersionPreference() {
            val versionPreference = find<Preference>(R.string.version_info)
            activity!!.getAppPackageInfo().also { pInfo ->
                versionPreference.setTitle(getString(R.string.app_version_format, pInfo.versionName, PackageInfoCompat.getLongVersionCode(pInfo)))
            }
            // tapCount is captured by the listener and lives as long as it, so it starts again at
            // 0 whenever the preferences are recreated.
            AtomicInteger(0).let { tapCount ->
                versionPreference.setOnPreferenceClickListener {
                    // taps keeps the count this click produced, so the delayed reset below can
                    // tell whether another click came after it.
                    val taps = tapCount.incrementAndGet()
                    when {
                        // Example: clicks at 0, 400 and 800 ms give counts 1, 2 and 3, so the
                        // third click reaches this branch; the count is not reset here, so every
                        // later click takes this branch too.
                        tapCount.get() >= 3 -> {
                            ToastHelper.makeToast(activity!!, "¯\\_(ツ)_/¯", Toast.LENGTH_SHORT)
                                .show()
                            // Tries three system UI component intents in order. The first one that
                            // starts returns from the listener, and an exception while starting
                            // one moves on to the next.
                            listOf(
                                Intent().setComponent(
                                    ComponentName(
                                        "com.android.systemui",
                                        "com.android.systemui.egg.MLandActivity"
                                    )
                                ),
                                Intent().setComponent(
                                    ComponentName(
                                        "com.android.systemui",
                                        "com.android.systemui.DessertCase"
                                    )
                                ),
                                Intent().setComponent(
                                    ComponentName(
                                        "com.android.systemui",
                                        "com.android.systemui.BeanBag"
                                    )
                                )
                            ).forEach {
                                try {
                                    startActivity(it)
                                    return@setOnPreferenceClickListener true
                                } catch (e: Exception) {
                                    // continue
                                }
                            }

                            // Reached when none of the intents could be started; the click is
                            // still reported as handled.
                            true
                        }
                        else -> {
                            // One second after a click, the count goes back to 0 only if it still
                            // equals that click's value. Example: clicks at 0 and 1500 ms; at 1000
                            // ms 1 becomes 0, so the second click counts as 1 again.
                            Handler(Looper.getMainLooper()).postDelayed({
                                tapCount.compareAndSet(taps, 0)
                            }, 1000)

                            true
                        }
                    }
                }
            }
        }

        private fun setupGeneralSettings() {
            val generalSettingsPreference = find<PreferenceCategory>(R.string.general_settings_category)
            // Shared by the ad privacy observer and the final call below, so the category's
            // visibility is recomputed after a child changes visibility.
            val updateGeneralSettingsPreferenceRunnable = Runnable {
                updateGeneralCategory(generalSettingsPreference)
            }

            val chooseLanguagePreference = find<Preference>(R.string.choose_language)
            chooseLanguagePreference.apply {
                var visible = false

                // The per-app language screen action is checked only from API 33; on older
                // versions the entry stays hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // only offered if Settings has a per-app language screen
                    val intent = Intent(
                        "android.settings.APP_LOCALE_SETTINGS",
                        Uri.parse("package:${activity!!.packageName}")
                    )

                    // Only the first resolved activity is used; an empty result leaves the entry
                    // hidden.
                    val appInfo = IntentUtils.queryActivities(activity!!, intent, true)
                        .getOrNull(0)

                    if (appInfo != null) {
                        // The resolved activity's label replaces the XML title unless it is null
                        // or blank.
                        PackageLabelUtil.getLabel(
                            activity!!.packageManager,
                            appInfo.activityInfo.packageName,
                            appInfo.activityInfo,
                            appInfo.activityInfo.name
                        ).also {
                            if (!it.isNullOrBlank())
                                chooseLanguagePreference.title = it
                        }

                        setOnPreferenceClickListener {
                            startIntentOnClick(intent, it)
                        }

                        visible = true
                    }

                }

                isVisible = visible
            }

            val adPrivacyOptionsPreference = find<Preference>(R.string.ad_privacy_options)
            // Observed with the fragment as lifecycle owner, so values arrive only while it is at
            // least started. Each value toggles the ad privacy entry and then rechecks the
            // category.
            ConsentFlow.privacyOptionsStatus
                .observe(this){
                    updateAdPrivacyPreference(adPrivacyOptionsPreference, updateGeneralSettingsPreferenceRunnable, it)
                }
            adPrivacyOptionsPreference.setOnPreferenceClickListener {
                ConsentFlow.showPrivacyOptionsForm(activity!!)
                true
            }


            // Runs once now so the category reflects the language entry even before the ad privacy
            // status emits.
            updateGeneralSettingsPreferenceRunnable.run()
        }

        /**
         * Responsible for showing an updated reference to the status of AdPrivacyOptions
         */
        private fun updateAdPrivacyPreference(adPrivacyOptionsPreference: Preference, updateGeneralSettingsPreferenceRunnable: Runnable, privacyOptionsStatus: Boolean?){
            // Only an explicit true shows the entry; false and null both hide it.
            adPrivacyOptionsPreference.isVisible = privacyOptionsStatus == true
            updateGeneralSettingsPreferenceRunnable.run()
        }

        /**
         * Only shown if there is at least one visible preference in [generalSettingsPreference]
         */
        private fun updateGeneralCategory(generalSettingsPreference: PreferenceCategory){
            var viableSettings = false
            // Stops at the first visible child. Example: language hidden and ad privacy visible
            // gives true; both hidden, or no children at all, gives false and hides the whole
            // category.
            for (i in 0..<generalSettingsPreference.preferenceCount){
                if (generalSettingsPreference.getPreference(i).isVisible) {
                    viableSettings = true
                    break
                }
            }
            generalSettingsPreference.isVisible = viableSettings
        }


        private fun setupNotificationPreferences() {
            /**
             * Hidden by default. When clicked, runs an update check right away.
             */
            find<Preference>(R.string.scan_now).apply {
                isVisible = false
                setOnPreferenceClickListener(onScanClicked())
            }
            // The cast throws if the XML declares this key with another preference type.
            val autoCheckFrequencyPreference = find<EditTextPreference>(R.string.auto_check_update_frequency)
            val notificationChannelId = getString(R.string.notification_channel)
            find<Preference>(R.string.notification_warning).also { notificationWarningPreference ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Notification channels exist from API 26, so below that this preference gets
                    // no click listener and no visibility updates here.
                    notificationWarningPreference.setOnPreferenceClickListener {
                        onNotificationChannelClicked(
                                notificationChannelId,
                                notificationWarningPreference,
                                autoCheckFrequencyPreference,
                                it
                        )
                    }

                    val updateNotificationWarningPreferenceRunnable = Runnable {
                        updateNotificationWarning(
                            notificationChannelId,
                            autoCheckFrequencyPreference,
                            notificationWarningPreference
                        )
                    }

                    // The block-state broadcasts exist from API 28; on API 26 and 27 updates rely
                    // on postponedRunnables instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val blockStateIntentFilter = IntentFilter().apply {
                            addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED)
                            addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
                        }
                        // Registered in onResume and unregistered in onPause so calls stay paired;
                        // changes made while paused are picked up by the immediate run in
                        // onResume.
                        val receiver = RunnableReceiver(updateNotificationWarningPreferenceRunnable)
                        lifecycle.addObserver(object : DefaultLifecycleObserver {
                            override fun onResume(owner: LifecycleOwner) {
                                context!!.registerReceiver(receiver, blockStateIntentFilter)
                                updateNotificationWarningPreferenceRunnable.run()
                            }

                            override fun onPause(owner: LifecycleOwner) {
                                context!!.unregisterReceiver(receiver)
                            }
                        })
                        // Also runs at creation, since onResume comes later.
                        updateNotificationWarningPreferenceRunnable.run()
                    } else {
                        postponedRunnables.add(Runnable {
                            updateNotificationWarningPreferenceRunnable.run()
                        })
                    }
                }
            }


            val enableScheduledUpdateCheckups = PreferenceUtil.getBoolean(
                activity!!,
                R.string.enable_scheduled_update_checkups,
                false
            )
            // with no stored value, the default depends on whether scheduled update checkups are enabled
            PreferenceUtil.getString(
                activity!!,
                R.string.auto_check_update_frequency,
                if (enableScheduledUpdateCheckups) "1" else null
            ).also {
                // Example: null keeps 0 and shows the never text; "12" gives 12; a non-numeric
                // string such as "x" falls back to 0.
                var updateFrequency = 0
                val isDefault = it == null
                if (!isDefault)
                    updateFrequency = it!!.toIntOrNull() ?: updateFrequency

                updateFrequencySummary(autoCheckFrequencyPreference, updateFrequency)
            }

            // Restricts the dialog keyboard to numbers and selects the old value, so typing
            // replaces it.
            autoCheckFrequencyPreference.setOnBindEditTextListener {
                it.inputType = InputType.TYPE_CLASS_NUMBER
                it.selectAll()
            }


            // The new value is parsed and clamped before anything is stored: non-numeric input
            // rejects the change, negatives become 0 ("-3" gives 0), and "007" gives 7.
            autoCheckFrequencyPreference.setOnPreferenceChangeListener { _, newValue ->
                val updateFrequency = (newValue?.toString()?.toIntOrNull() ?: return@setOnPreferenceChangeListener false).coerceAtLeast(0)
                // An unchanged normalized value, such as 7 when the text is already "7", skips
                // rescheduling.
                if (updateFrequency.toString() == autoCheckFrequencyPreference.text)
                    return@setOnPreferenceChangeListener false
                // The normalized text is set here and the listener returns false, so the framework
                // never stores the raw input as typed.
                autoCheckFrequencyPreference.text = updateFrequency.toString()
                updateFrequencySummary(autoCheckFrequencyPreference, updateFrequency)
                // Work is rescheduled only after the new text has been stored.
                UpdateCheckerWorkerJob.scheduleWork(activity!!)
                false
            }

        }
        private fun onNotificationChannelClicked(
                notificationChannelId: String,
                notificationWarningPreference: Preference,
                autoCheckFrequencyPreference: EditTextPreference,
                preference: Preference
        ): Boolean {
            val packageName = activity!!.packageName
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannelId)
            val fallbackIntent1 = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            val fallbackIntent2 = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"))
            val fallbackIntent3 = Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS)
            val fallbackIntent4 = Intent(Settings.ACTION_SETTINGS)

            // the user needs to enable notifications manually, so the first settings screen that opens is used
            when (val status = NotificationManagerCompat.from(activity!!).getChannelStatus(notificationChannelId)) {
                // With all notifications off, the channel screen is skipped and the app
                // notification screen is tried first. any stops at the first intent that
                // startActivitySafely reports as started.
                NotificationStatus.AllNotificationsDisabled -> {
                    arrayOf(fallbackIntent1, fallbackIntent2, fallbackIntent3, fallbackIntent4).any {
                        activity!!.startActivitySafely(it)
                    }
                }
                NotificationStatus.Disabled -> {
                    arrayOf(intent, fallbackIntent1, fallbackIntent2, fallbackIntent3, fallbackIntent4).any {
                        activity!!.startActivitySafely(it)
                    }
                }
                // Nothing is blocked here, so the warning is hidden and the frequency entry shows
                // as updateNotificationWarning shows it: only while the channel is enabled.
                NotificationStatus.NotFound, NotificationStatus.Enabled -> {
                    notificationWarningPreference.isVisible = false
                    autoCheckFrequencyPreference.isVisible = status == NotificationStatus.Enabled
                }
            }


            // The click is always reported as handled, even when no screen could be opened.
            return true
        }

        /**
         * Shows the frequency preference only while the channel is enabled, and the warning while notifications are blocked.
         */
        private fun updateNotificationWarning(
            notificationChannelId: String,
            autoCheckFrequencyPreference: EditTextPreference,
            notificationWarningPreference: Preference
        ) {
            // Enabled shows only the frequency entry; Disabled or AllNotificationsDisabled show
            // only the warning; NotFound hides both.
            val channelStatus = NotificationManagerCompat.from(activity!!).getChannelStatus(notificationChannelId)
            autoCheckFrequencyPreference.isVisible = channelStatus == NotificationStatus.Enabled
            notificationWarningPreference.isVisible = channelStatus == NotificationStatus.Disabled || channelStatus == NotificationStatus.AllNotificationsDisabled

            // if the frequency can't be changed, then close its dialog if it's opened
            if (!autoCheckFrequencyPreference.isVisible) {
                (activity!! as SettingsActivity).supportFragmentManager.fragments.forEach {
                    // The open dialog for this preference is found by matching its key.
                    // dismissAllowingStateLoss lets this run from a broadcast even after the
                    // fragment's state has been saved.
                    if (it is PreferenceDialogFragmentCompat &&
                        it.preference.key == getString(
                            R.string.auto_check_update_frequency
                        )
                    ) {
                        it.dismissAllowingStateLoss()
                    }
                }
            }
        }

        /**
         * Shows the chosen update check frequency as the summary of [preference].
         */
        private fun updateFrequencySummary(preference: EditTextPreference, updateFrequency: Int) {
            // Example: 0 shows the never text; 6 is formatted into the summary string.
            preference.apply {
                summary =
                    if (updateFrequency == 0)
                        getString(R.string.auto_check_update_frequency_never)
                    else
                        getString(R.string.auto_check_update_frequency_summary, updateFrequency)
            }
        }

        /**
         * The check runs on a new background thread so the click returns at once; the finishing
         * toast is posted back to the main looper so it is shown from the UI thread.
         */
        private fun onScanClicked(): (Preference) -> Boolean = {
            ToastHelper.makeToast(activity!!, "scanning...", Toast.LENGTH_SHORT).show()
            thread {
                UpdateCheckerWorkerJob.runUpdateCheck(activity!!, true)

                Handler(Looper.getMainLooper()).post{
                    ToastHelper.makeToast(activity!!, "done scanning", Toast.LENGTH_SHORT).show()
                }
            }
            true
        }

        /**
         * A receiver that runs [runnable] on every broadcast it receives.
         */
        private class RunnableReceiver(private val runnable: Runnable): BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                // Runs on the main thread, since the receiver is registered without a handler.
                runnable.run()
            }
        }


        private fun startIntentOnClick(intent: Intent, preference: Preference): Boolean {
            // Starts the intent and reports the click as handled.
            startActivity(intent)
            return true
        }
    }
}
