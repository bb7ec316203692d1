/*
 * Screen that checks prerequisites, binds FetchService and mirrors the service's progress until it
 * can hand off to SyncActivity. onCreate redirects to MainActivity when its access or permission
 * checks fail; otherwise it wires the buttons, a settings menu item and an observer on
 * FetchService.stateStatic. Each state change goes through onFetchStateChanged to updateUi.
 * updateUi binds or unbinds the service through setServiceBound, shows or hides the floating
 * button and the settings item together, and switches the ViewAnimator page. The back callback is
 * enabled only while a fetch is running, so back presses are ignored during that time.
 */
package com.lb.contacts_sync.activities.fetch

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lb.contacts_sync.activities.activity_settings.SettingsActivity
import com.lb.contacts_sync.activities.fetch.FetchService.SyncState
import com.lb.contacts_sync.activities.main.MainActivity
import com.lb.contacts_sync.activities.sync.SyncActivity
import com.lb.contacts_sync.activities.sync_rules.SyncRulesActivity
import com.lb.contacts_sync.databinding.ActivityFetchBinding
import com.lb.contacts_sync.AppInitializer
import com.lb.contacts_sync.R
import app.system.BaseActivity
import system.show
import app.permissions.PermissionChecker
import app.ads.ConsentFlow
import app.util.AppUtils
import app.util.IntentUtils
import app.util.RootAccess
import app.util.isActivityGone
import app.util.ToastHelper
import app.util.WhatsAppPackages
import app.util.showChildById

/**
 * Allows the user to fetch the necessary information from WhatsApp and/or to launch of sync operation.
 */
class FetchActivity : BaseActivity<ActivityFetchBinding>(ActivityFetchBinding::inflate) {

    /**
     * This is the settings item created in onCreateMenu. It is null until the menu is built, which
     * is why updateFabState uses a safe call.
     */
    private var menuItem: MenuItem? = null

    /**
     * This is non-null exactly while a binding is held; setServiceBound uses it as the bound flag.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * A nested class with a no-argument constructor, so the fragment manager can recreate the
     * dialog after a configuration change.
     */
    class ForumLinkDialog : DialogFragment() {

        private fun onForumLinkClick(dialog: DialogInterface, which: Int) {
            // This throws if the fragment is no longer attached to an activity.
            val activity = activity!!
            val link =
                "http://forum.xda-developers.com/android/apps-games/app-contacts-sync-sync-contacts-photos-t3483461"
            IntentUtils.openWebsite(activity, link, true, "")
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = context!!
            val builder = MaterialAlertDialogBuilder(activity)
            builder.setTitle(R.string.FORUM_LINK_TITLE)
            builder.setMessage(R.string.FORUM_LINK_MESSAGE)
            // OK opens the forum link; Cancel has no listener and only dismisses.
            builder.setPositiveButton(android.R.string.ok, this::onForumLinkClick)
            builder.setNegativeButton(android.R.string.cancel, null)
            return builder.create()
        }
    }

    private fun onFabClick(view: View) {
        if (checkReadyToFetch(this@FetchActivity)) {
            updateFabState(false)
        }
    }

    private fun onInstallWhatsAppClick(view: View) {
        try {
            this@FetchActivity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.whatsapp")
                )
            )
        } catch (t: ActivityNotFoundException) {
            this@FetchActivity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")
                )
            )
        }
    }

    private fun onForumButtonClick(view: View) {
        val dialog: DialogFragment = ForumLinkDialog()
        dialog.show(
            this
        )
    }

    private fun onSyncRulesClick(view: View) {
        startActivity(
            Intent(
                this@FetchActivity,
                SyncRulesActivity::class.java
            )
        )
    }

    /**
     * Returns true so the menu treats the click as handled.
     */
    private fun onSettingsClick(activity: FetchActivity, item: MenuItem): Boolean {
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
        return true
    }

    private fun onFetchStateChanged(
        onBackPressedCallback: BackPressCallback,
        syncState: SyncState?
    ) {
        updateUi(syncState)
        // Running states (Scanning, GettingThumbs, Progress) enable the callback so back is
        // swallowed; Idle, Finished and null let back work normally. Because there is no else
        // branch, the compiler flags any new SyncState here.
        val isBackEnabled = when (syncState) {
            is SyncState.Scanning,
            SyncState.GettingThumbs,
            is SyncState.Progress -> true

            SyncState.Idle,
            SyncState.Finished,
            null -> false
        }
        onBackPressedCallback.isEnabled = isBackEnabled
    }

    /**
     * The checks run in order: network first, then WhatsApp, then binding. A network failure
     * re-shows the button. A WhatsApp failure reveals the install and forum buttons and leaves the
     * button as it was.
     */
    private fun checkReadyToFetch(activity: Activity): Boolean {
        if (!isNetworkAvailable(activity)) {
            ToastHelper.makeToastFromResource(activity, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show()
            updateFabState(true, true)
            return false
        }
        if (!WhatsAppPackages.findWhatsAppActivity(this@FetchActivity)) {
            ToastHelper.makeToastFromResource(activity, R.string.WHATSAPP_NOT_INSTALLED, Toast.LENGTH_SHORT)
                .show()
            binding.installWhatsAppButton.visibility = View.VISIBLE
            binding.moddedWhatsAppButton.visibility = View.VISIBLE
            return false
        }
        // BIND_AUTO_CREATE creates FetchService if it is not running; the button is hidden while
        // the service works.
        setServiceBound(true)
        updateFabState(
            false,
            true
        )
        return true
    }

    private fun setServiceBound(bound: Boolean) {
        // This returns early when the binding already matches the request. That lets updateUi call
        // it on every state update, and lets onDestroy call it even if nothing was ever bound.
        if ((serviceConnection != null) == bound) {
            return
        }

        if (bound) {
            val serviceConnection = object : ServiceConnection {
                // The binder is not used; the binding only keeps the service alive while this
                // screen holds it.
                override fun onServiceConnected(name: ComponentName, service: IBinder) {}

                // If the connection is lost, this unbinds and clears the field, so a later
                // setServiceBound(true) binds again.
                override fun onServiceDisconnected(name: ComponentName) {
                    this@FetchActivity.serviceConnection?.let {
                        this@FetchActivity.unbindService(it)
                        this@FetchActivity.serviceConnection = null
                    }
                }
            }
            val intent = Intent(
                this@FetchActivity,
                FetchService::class.java
            )
            // The field is set before bindService, so the bound flag reflects the request before
            // the connection arrives.
            this@FetchActivity.serviceConnection = serviceConnection
            bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        } else {
            // The !! holds because the early return guarantees a connection exists here.
            unbindService(serviceConnection!!)
            serviceConnection = null
        }
    }

    /**
     * The settings item's visibility and the button's clickability follow enableFab together. A
     * scale of 0 hides the button and a scale of 1 shows it.
     */
    private fun updateFabState(enableFab: Boolean, animateFab: Boolean = true) {
        menuItem?.setVisible(enableFab)
        binding.fab.isClickable = enableFab
        // Cancelling first keeps an unfinished animation from overriding a newer state, including
        // an instant one set below.
        binding.fab.animate().cancel()
        if (animateFab) {
            binding.fab.animate().scaleX(if (enableFab) 1f else 0f)
                .scaleY(if (enableFab) 1f else 0f).start()
        } else {
            binding.fab.scaleX = if (enableFab) 1f else 0f
            binding.fab.scaleY = if (enableFab) 1f else 0f
        }
    }

    private fun updateUi(syncState: SyncState?) {
        // Once the activity is reported gone, late state updates are ignored, so no views are
        // touched and no service is bound.
        if (isActivityGone(this@FetchActivity)) {
            return
        }
        when (syncState) {
            is SyncState.Scanning -> {
                // Binding in every running state lets a screen reopened mid-fetch attach to the
                // service again.
                setServiceBound(true)
                updateFabState(false, false)
                binding.viewAnimator.showChildById(R.id.PROGRESS)
                // For example, Scanning with index 3 and total 10 formats SCANNING_PROGRESS with 3
                // and 10.
                binding.subtitleText.text = getString(
                    R.string.SCANNING_PROGRESS,
                    syncState.index,
                    syncState.total
                )
            }

            SyncState.GettingThumbs -> {
                setServiceBound(true)
                updateFabState(false, false)
                binding.viewAnimator.showChildById(R.id.PROGRESS)
                binding.subtitleText.setText(R.string.GETTING_THUMBS)
            }

            is SyncState.Progress -> {
                setServiceBound(true)
                updateFabState(false, false)
                // When index equals total, the all-fetched text replaces the counter; for example,
                // 10 of 10, or 0 of 0.
                if (syncState.index == syncState.total) {
                    binding.subtitleText.setText(R.string.ALL_PHOTOS_FETCHED)
                } else {
                    binding.subtitleText.text =
                        getString(
                            R.string.FETCH_PROGRESS,
                            syncState.index,
                            syncState.total
                        )
                }
                binding.viewAnimator.showChildById(R.id.PROGRESS)
                updateFabState(false, false)
            }

            SyncState.Finished -> {
                // The fetch is over, so the binding is released before either branch runs.
                setServiceBound(false)
                // A non-empty phone map hands off to SyncActivity. A null or empty map resets this
                // screen to idle.
                if (FetchService.contactMapStatic?.phoneToContactInfoMap?.isNotEmpty() == true) {
                    updateFabState(false, false)
                    this@FetchActivity.finish()
                    val intent =
                        Intent(this@FetchActivity, SyncActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // EXTRA_START_SYNC_RIGHT_AWAY carries the checkbox state to SyncActivity.
                    intent.putExtra(
                        "EXTRA_START_SYNC_RIGHT_AWAY",
                        binding.checkBox.isChecked
                    )
                    startActivity(intent)
                } else {
                    // Writing Idle back means Finished is not delivered again to a later observer,
                    // such as after recreation. The observer then runs the else branch.
                    FetchService.stateStatic.value = SyncState.Idle
                    binding.viewAnimator.showChildById(R.id.IDLE)
                    updateFabState(true, true)
                    // A null map shows NO_DATA_FETCHED; a map that exists but is empty shows
                    // FETCH_COMPLETE.
                    val msg = if (FetchService.contactMapStatic == null)
                        getString(R.string.NO_DATA_FETCHED)
                    else
                        getString(R.string.FETCH_COMPLETE)
                    ToastHelper.makeToast(
                        this@FetchActivity, msg, Toast.LENGTH_SHORT
                    ).show()
                }
            }

            else -> {
                // This branch covers Idle and null.
                binding.viewAnimator.showChildById(R.id.IDLE)
                updateFabState(true, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Redirects to MainActivity when root access is unavailable, usage access is denied,
        // MainActivity.isOverlayPermissionMissing returns true, or hasMissingPermissions returns true.
        if (!(RootAccess.isRooted() && PermissionChecker.getUsageAccessStatus(this@FetchActivity) != PermissionChecker.PermissionStatus.DENIED) || MainActivity.isOverlayPermissionMissing(
                this@FetchActivity
            ) || MainActivity.hasMissingPermissions(this@FetchActivity)
        ) {
            startActivity(
                Intent(
                    this@FetchActivity,
                    MainActivity::class.java
                )
            )
            finish()
            return
        }
        ConsentFlow.observeConsentState(this)
        AppInitializer.initialize(this@FetchActivity)
        AppUtils.applyConfigToView(binding.fab)
        AppUtils.applyConfigToAppBar(binding.appBarLayout)
        AppUtils.applyDefaultToView(
            binding.beforeFetchPhotosLayout
        )
        setupToolbar(
            binding.toolbar
        )
        binding.fab.setOnClickListener(this::onFabClick)
        binding.installWhatsAppButton.setOnClickListener(this::onInstallWhatsAppClick)
        binding.moddedWhatsAppButton.setOnClickListener(this::onForumButtonClick)
        binding.confirmButton.setOnClickListener(this::onSyncRulesClick)
        // FETCH_EXPLANATION is parsed as HTML in legacy mode so its markup renders.
        binding.titleText.text = HtmlCompat.fromHtml(
            getString(R.string.FETCH_EXPLANATION),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        addMenuProvider(
            object : MenuProvider {

                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    // The item is kept in menuItem so updateFabState can hide it along with the
                    // button.
                    menuItem = menu.add(
                        R.string.settings
                    ).setIcon(R.drawable.settingsIcon)
                        .setOnMenuItemClickListener { item ->
                            onSettingsClick(
                                this@FetchActivity,
                                item
                            )
                        }
                    menuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }

                // This returns true for every item; the settings action itself is handled by the
                // item's own click listener.
                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return true
                }
            },
            this
        )
        // One callback instance is shared with the observer, so each state change can toggle its
        // enabled flag.
        val onBackPressedCallback = BackPressCallback()
        // The observer follows the activity's lifecycle, and LiveData delivers the current state
        // as soon as it starts, so a running fetch is shown right away.
        FetchService.stateStatic.observe(
            this,
            Observer { onFetchStateChanged(onBackPressedCallback, it) })
        onBackPressedDispatcher.addCallback(
            this,
            onBackPressedCallback
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the binding when the screen is destroyed; this does nothing if the screen never
        // bound.
        setServiceBound(false)
    }

    override fun onResume() {
        super.onResume()
        // Checking again on resume hides the install and forum buttons after the user returns with
        // WhatsApp installed.
        val isWhatsAppInstalled =
            WhatsAppPackages.findWhatsAppActivity(this@FetchActivity)
        binding.installWhatsAppButton.visibility =
            if (isWhatsAppInstalled) View.GONE else View.VISIBLE
        binding.moddedWhatsAppButton.visibility =
            if (isWhatsAppInstalled) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * On API 23 and above, this is true if any network reports the INTERNET capability. On
         * older versions, it is true if any NetworkInfo is connected.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val cm =
                ContextCompat.getSystemService(
                    context.applicationContext,
                    ConnectivityManager::class.java
                )!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (network in cm.allNetworks) {
                    val networkCapabilities = cm.getNetworkCapabilities(network)
                    if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        return true
                    }
                }
                return false
            }
            for (networkInfo in cm.allNetworkInfo) {
                if (networkInfo.isConnected) return true
            }
            return false
        }
    }
}
