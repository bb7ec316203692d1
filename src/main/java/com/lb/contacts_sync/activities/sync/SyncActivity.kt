/*
 * Shows the contacts sync screen and only proceeds on a rooted device that already holds the
 * contacts and storage permission groups; otherwise it returns to MainActivity. It wires the
 * static buttons, then binds to SyncService through a SyncServiceConnection, which drives the view
 * animator, the fab and the settings menu item from the service's state. The two classes share
 * settingsMenuItem and serviceConnection: the connection shows the menu item once the sync is
 * finished and may unbind itself and null serviceConnection, which is why onDestroy checks it
 * first.
 */
package com.lb.contacts_sync.activities.sync

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import com.lb.contacts_sync.R
import com.lb.contacts_sync.AppInitializer
import app.permissions.PermissionChecker
import app.permissions.PermissionGroup
import app.system.BaseActivity
import app.system.PreferenceUtil
import app.util.AppUtils
import app.util.IntentUtils
import app.util.RootAccess
import app.util.ToastHelper
import app.util.showChildById
import com.lb.contacts_sync.activities.activity_settings.SettingsActivity
import com.lb.contacts_sync.activities.fetch.FetchService
import com.lb.contacts_sync.activities.main.MainActivity
import com.lb.contacts_sync.activities.sync_rules.SyncRulesActivity
import com.lb.contacts_sync.databinding.ActivitySyncBinding
import java.util.EnumSet

internal class SyncActivity : BaseActivity<ActivitySyncBinding>(ActivitySyncBinding::inflate) {
    companion object {
        private const val EXTRA_START_SYNC_RIGHT_AWAY =
            "EXTRA_START_SYNC_RIGHT_AWAY"
    }

    /**
     * Hidden until SyncServiceConnection sees a finished sync; stays null until the menu
     * provider's onCreateMenu runs.
     */
    internal var settingsMenuItem: MenuItem? = null
    /**
     * Non-null only while bound; cleared by onDestroy, by the connection after a finished sync, or
     * on service disconnect, so unbindService is called at most once through this field.
     */
    internal var serviceConnection: ServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(binding.toolbar)


        // All three conditions must hold: root access, the CONTACTS group and the STORAGE group.
        // If any fails, it exits before binding, so onDestroy finds serviceConnection null and has
        // nothing to unbind.
        if (!RootAccess.isRooted() || !PermissionChecker.hasPermissionGroups(
                this,
                EnumSet.of(PermissionGroup.CONTACTS)
            ) || !PermissionChecker.hasPermissionGroups(this, EnumSet.of(PermissionGroup.STORAGE))
        ) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
            return
        }

        AppInitializer.initialize(this)

        AppUtils.applyConfigToView(binding.fab)
        AppUtils.applyConfigToAppBar(binding.appBarLayout)
        AppUtils.applyDefaultToView(binding.beforeSyncLayoutNestedScrollView)
        AppUtils.applyDefaultToView(binding.afterSyncLayout)


        // The preference defaults to false, so the alternative title appears only once the flag
        // has been stored as true.
        val useAlternativeTitle = PreferenceUtil.getBoolean(this, R.string.alternativeTitlePreferenceKey, false)
        if (useAlternativeTitle) {
            binding.titleText.setText(R.string.alternativeTitle)
        }

        // Set by whoever launches this screen; it is passed to the connection, which starts the
        // sync as soon as the service reports no state.
        val startSyncRightAway =
            intent.getBooleanExtra(
                EXTRA_START_SYNC_RIGHT_AWAY,
                false
            )

        binding.subtitleText.setText(HtmlCompat.fromHtml(getString(R.string.syncDescription), HtmlCompat.FROM_HTML_MODE_LEGACY))

        val openContactsAppIntents =
            IntentUtils.findContactsIntents(this)

        // With no contacts-app intents found, both buttons that would open one are hidden rather
        // than left to fail.
        if (openContactsAppIntents.isEmpty())
            binding.apply {
                goToContactsAppButton.visibility = View.GONE
                showContactsButton.visibility = View.GONE
            }
        else {
            // Tries each intent in order and stops at the first that launches. For example, with
            // two intents where the first throws ActivityNotFoundException and the second starts,
            // no toast appears. The toast shows only when every intent failed.
            val openContactsAppButtonListener = View.OnClickListener {
                for (intent in openContactsAppIntents)
                    try {
                        startActivity(intent)
                        return@OnClickListener
                    } catch (e: ActivityNotFoundException) {
                        // try the next contacts app
                    }
                ToastHelper.makeToastFromResource(
                    this,
                    R.string.couldNotOpenContactsApp,
                    Toast.LENGTH_SHORT
                ).show()
            }
            binding.apply {
                goToContactsAppButton.setOnClickListener(openContactsAppButtonListener)
                showContactsButton.setOnClickListener(openContactsAppButtonListener)
            }
        }

        // Opens a chooser to share the app's store link as plain text; FLAG_ACTIVITY_NEW_DOCUMENT
        // opens the share target as its own task.
        binding.fifthButton.setOnClickListener {
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                        .putExtra(
                            Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=com.lb.contacts_sync"
                        ),
                    null
                )
            )
        }

        binding.eighthButton.setOnClickListener {
            IntentUtils.openWebsite(
                this,
                "http://forum.xda-developers.com/android/apps-games/app-contacts-sync-sync-contacts-photos-t3483461",
                true,
                getString(R.string.forumPageTitle)
            )
        }

        binding.firstButton.setOnClickListener {
            IntentUtils.openWebsite(
                this,
                getString(R.string.websiteUrl),
                true,
                getString(R.string.websiteTitle)
            )
        }

        // createRateAppIntent may return null, which is reported with a toast instead of
        // launching.
        binding.fourthButton.setOnClickListener {
            val rateAppIntent = IntentUtils.createRateAppIntent(this)
            if (rateAppIntent == null)
                ToastHelper.makeToastFromResource(
                    this,
                    R.string.couldNotOpenRateApp,
                    Toast.LENGTH_SHORT
                ).show()
            else
                startActivity(rateAppIntent)
        }

        // Resets both services' shared static state to their initial values and drops the fetched
        // contact map before returning to MainActivity. This way a later visit starts from
        // None/Idle instead of showing the finished page again.
        binding.seventhButton.setOnClickListener {
            SyncService.state.value = SyncService.SyncState.None
            FetchService.stateStatic.value = FetchService.SyncState.Idle
            FetchService.contactMapStatic = null
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }

        settingsMenuItem?.isVisible = false

        // Starts on the sync page; the connection switches pages later according to the service
        // state.
        binding.viewAnimator.showChildById(
            R.id.syncPage
        )

        // The boolean extra marks that the rules screen is being opened before a sync has been
        // run.
        binding.editSyncRulesButton.setOnClickListener {
            val intent = Intent(this, SyncRulesActivity::class.java)
            intent.putExtra(
                "EXTRA_SHOW_BEFORE_SYNC",
                true
            )
            startActivity(intent)
        }

        // savedInstanceState is null only on a fresh creation; the connection uses that to cancel
        // any sync already in progress. On recreation, a running sync is left alone.
        serviceConnection = SyncServiceConnection(savedInstanceState, this, startSyncRightAway)

        // BIND_AUTO_CREATE creates the service if it is not running. The `!!` holds because the
        // field was assigned on the line above.
        bindService(
            Intent(
                this,
                SyncService::class.java
            ), serviceConnection!!, Context.BIND_AUTO_CREATE
        )

        addMenuProvider(object : MenuProvider {
            // Every selection is reported as handled; the settings item's own click listener does
            // the actual navigation.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return true
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {

                settingsMenuItem = menu.add(R.string.settings)
                    .setIcon(R.drawable.settingsIcon)
                    .setOnMenuItemClickListener {
                        startActivity(Intent(this@SyncActivity, SettingsActivity::class.java))
                        true
                    }
                // Created hidden and set to always show as an action, so it appears in the toolbar
                // once the connection makes it visible.
                settingsMenuItem!!.isVisible = false
                settingsMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }, this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Skips unbinding when the connection already unbound itself or the service disconnected,
        // since unbinding twice would throw.
        serviceConnection?.also {
            unbindService(it)
            serviceConnection = null
        }
    }

}
