/*
 * Entry screen that uses root shell access to grant the app its runtime and special permissions,
 * then hands off to FetchActivity. Once the App instance reports ready, it either reruns
 * PermissionGrantLoader at once, when root was used before or a root manager app was just opened, or
 * shows the explanation layout and only reattaches to a loader that already exists. The loader
 * result drives a chain of checks. Root failure shows RootAppDialog, missing usage access goes
 * through settingsLauncher, missing overlay access goes through permissionLauncher, and otherwise
 * FetchActivity opens and this activity finishes. The floating button reruns the whole sequence,
 * and its scale and clickability show whether a check is running.
 */
package com.lb.contacts_sync.activities.main

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import androidx.lifecycle.Observer
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ads.ConsentFlow
import com.lb.contacts_sync.App
import com.lb.contacts_sync.activities.activity_settings.SettingsActivity
import com.lb.contacts_sync.activities.fetch.FetchActivity
import com.lb.contacts_sync.databinding.ActivityMainBinding
import com.lb.contacts_sync.databinding.SimpleLayoutBinding
import com.lb.contacts_sync.R
import com.lb.contacts_sync.AppInitializer
import app.permissions.PermissionChecker
import app.permissions.PermissionGroup
import shell.ShellCommand
import app.system.BaseActivity
import app.system.PreferenceUtil
import system.show
import app.util.AppUtils
import app.util.LayoutUtils
import app.util.LoaderCallbacksAdapter
import app.util.LoggingDialogFragment
import app.util.RootAccess
import app.util.TaskLoader
import app.util.ToastHelper
import app.util.showChildView
import java.util.EnumSet

class MainActivity : BaseActivity<ActivityMainBinding>(ActivityMainBinding::inflate) {

    /**
     * Results from the overlay or app-settings screens come back to onPermissionResult, which
     * ignores the result code and checks the permission state again itself.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onPermissionResult)
    /**
     * SettingsContract reports the current usage-access status when the user returns, and answers
     * without launching anything when access is already granted.
     */
    private val settingsLauncher = registerForActivityResult(SettingsContract(this), ::onSettingsResult)

    /**
     * Cached copy of the prefRootUsed preference, read once App is ready; while it is false,
     * startLoader's result writes the preference once root worked.
     */
    private var rootPrefEnabled = false
    /**
     * Set by RootAppDialog when it launches a root manager app, so onResume, or the restored state
     * in onCreate, starts a fresh loader run when the user comes back.
     */
    var hasOpenedAppForRoot = false

    /**
     * Checks run in a fixed order, overlay first and then usage access, and the user moves on only
     * when both pass. On a failure the FAB comes back and the explanation layout is shown so the
     * user can retry.
     */
    private fun onPermissionResult(result: ActivityResult) {
        if (isOverlayPermissionMissing(this)) {
            ToastHelper.makeToastFromResource(this, R.string.overlayPermissionNotGranted, Toast.LENGTH_SHORT).show()
            animateFab(isIn = true, animate = true)
            binding.viewAnimator.showChildView(binding.beforePermissionsLayout)

        } else if (PermissionChecker.getUsageAccessStatus(this) == PermissionChecker.PermissionStatus.DENIED) {
            ToastHelper.makeToastFromResource(this, R.string.usageAccessNotGranted, Toast.LENGTH_SHORT).show()
            animateFab(isIn = true, animate = true)
            binding.viewAnimator.showChildView(binding.beforePermissionsLayout)

        } else {
            openFetchActivity()
        }
    }

    /**
     * The status argument is not used; usage access is queried again. With usage access granted
     * but overlay missing, the overlay screen is tried. Without usage access, PermissionDialog
     * offers a retry or exit.
     */
    private fun onSettingsResult(status: PermissionChecker.PermissionStatus) {
        if (PermissionChecker.getUsageAccessStatus(this) == PermissionChecker.PermissionStatus.GRANTED) {
            if (isOverlayPermissionMissing(this)) {
                with(AppUtils) {
                    // A false result from invokeForEach leads to the manual-grant fallback: a long
                    // toast and the general application settings list.
                    if (!permissionLauncher.invokeForEach(PermissionChecker.getOverlayPermissionIntent(this@MainActivity))) {
                        ToastHelper.makeToastFromResource(this@MainActivity, R.string.grantOverlayPermissionManually, Toast.LENGTH_LONG).show()
                        permissionLauncher.invokeForEach(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))

                    }
                }
            } else {
                openFetchActivity()
            }
        } else {
            PermissionDialog().show(this)
            animateFab(isIn = true, animate = true)
            binding.viewAnimator.showChildView(binding.beforePermissionsLayout)
        }
    }

    /**
     * restart=true always destroys and reruns the loader. restart=false resumes only when a loader
     * with loaderId already exists, for example after the activity is recreated; otherwise it just
     * shows the FAB without animation.
     */
    private fun startLoader(restart: Boolean) {
        val loaderManager = LoaderManager.getInstance(this)
        if (restart || loaderManager.getLoader<Boolean>(loaderId) != null) {
            animateFab(isIn = false, animate = false)
            if (restart)
                loaderManager.destroyLoader(loaderId)
            binding.viewAnimator.showChildView(binding.loader)
            // The callbacks create a PermissionGrantLoader and route its Boolean result through the
            // permission chain below.
            loaderManager.initLoader(loaderId, null, object : LoaderCallbacksAdapter<Boolean>() {
                override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean> {
                    return PermissionGrantLoader(this@MainActivity)
                }

                override fun onLoadFinished(
                    loader: Loader<Boolean>,
                    data: Boolean
                ) {
                    // false comes only from PermissionGrantLoader finding the device not rooted.
                    if (!data) {
                        ToastHelper.makeToastFromResource(this@MainActivity, R.string.rootAccessFailed, Toast.LENGTH_SHORT).show()
                        animateFab(isIn = true, animate = true)
                        binding.viewAnimator.showChildView(binding.beforePermissionsLayout)
                        RootAppDialog().show(this@MainActivity)
                    } else {
                        // Records root use once root worked, so that later launches go straight
                        // to reload().
                        if (!rootPrefEnabled) {
                            PreferenceUtil.putBoolean(this@MainActivity, R.string.prefRootUsed, true)
                        }

                        if (PermissionChecker.getUsageAccessStatus(this@MainActivity) == PermissionChecker.PermissionStatus.DENIED) {
                            ToastHelper.makeToastFromResource(
                                this@MainActivity,
                                R.string.grantUsageAccess,
                                Toast.LENGTH_SHORT
                            ).show()
                            // The candidate settings intents from SettingsContract go to
                            // invokeForEach in order, with its failure logging suppressed. The
                            // resulting status arrives in onSettingsResult.
                            val intents = SettingsContract.getSettingsIntents()
                            with(AppUtils) {
                                settingsLauncher.invokeForEach(*intents, logOnFailure = false)
                            }

                        } else if (isOverlayPermissionMissing(this@MainActivity)) {
                            with(AppUtils) {
                                if (!permissionLauncher.invokeForEach(PermissionChecker.getOverlayPermissionIntent(this@MainActivity))) {
                                    ToastHelper.makeToastFromResource(this@MainActivity, R.string.grantOverlayPermissionManually, Toast.LENGTH_LONG).show()
                                    permissionLauncher.invokeForEach(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
                                }
                            }

                        } else {
                            openFetchActivity()
                        }
                    }
                }
            })
        } else {
            animateFab(isIn = true, animate = false)
        }
    }

    /**
     * finish() takes this screen off the back stack, so pressing back in FetchActivity does not
     * return here.
     */
    private fun openFetchActivity() {
        startActivity(Intent(this, FetchActivity::class.java))
        finish()
    }

    private fun onFabClick(@Suppress("UNUSED_PARAMETER") v: View) {
        reload()
    }

    private fun reload() {
        startLoader(true)
    }

    /**
     * isIn=true shows the button at full scale and makes it clickable, and false shrinks it to
     * zero and blocks clicks. Any running animation is cancelled first so that an older animation
     * cannot override a direct set.
     */
    fun animateFab(isIn: Boolean, animate: Boolean) {
        binding.fab.isClickable = isIn
        binding.fab.animate().cancel()

        if (animate) {
            binding.fab.animate()
                .scaleX(if (isIn) 1f else 0f)
                .scaleY(if (isIn) 1f else 0f)
                .start()

        } else {
            binding.fab.scaleX = if (isIn) 1f else 0f
            binding.fab.scaleY = if (isIn) 1f else 0f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the binding layout is
        // inflated.
        setTheme(R.style.main)
        super.onCreate(savedInstanceState)

        AppInitializer.initialize(this)
        with(AppUtils) {
            applyConfigToView(binding.fab)
            applyConfigToAppBar(binding.appBarLayout)
            applyDefaultToView(binding.beforePermissionsLayout)
            applyDefaultToView(binding.loader)
        }
        ConsentFlow.waitForConsentBeforeDraw(this)

        // Restores the flag across recreation; with no saved state it is false.
        hasOpenedAppForRoot = savedInstanceState?.getBoolean("SAVED_STATE__HAS_OPENED_APP_FOR_ROOT", false) ?: false

        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setTitle(R.string.mainTitle)

        binding.fab.setOnClickListener(::onFabClick)
        LayoutUtils.setupLinkHandler(binding.permissionsDescTextView, this)
        binding.permissionsDescTextView.text = HtmlCompat.fromHtml(getString(R.string.permissionsDescription), HtmlCompat.FROM_HTML_MODE_LEGACY)

        addMenuProvider(object : MenuProvider {

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                val settingsItem = menu.add(R.string.settings).setIcon(R.drawable.settingsIcon)
                settingsItem.setOnMenuItemClickListener {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                    true
                }
                settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            override fun onMenuItemSelected(@Suppress("UNUSED_PARAMETER") menuItem: MenuItem): Boolean {
                return true
            }

        }, this)


        // Waits for App to report ready. The observer removes itself on the first true value, so
        // the start-up branch runs only once.
        App.readyState.observe(this, object : Observer<Boolean> {
            override fun onChanged(ready: Boolean) {
                if (!ready) return
                App.readyState.removeObserver(this)

                rootPrefEnabled = PreferenceUtil.getBoolean(this@MainActivity, R.string.prefRootUsed, false)
                // Example: on a launch after a successful root run, rootPrefEnabled is true, so
                // reload() runs at once and the explanation layout is never shown.
                if (rootPrefEnabled || hasOpenedAppForRoot) {
                    hasOpenedAppForRoot = false
                    reload()

                } else {
                    // First run: the explanation stays visible, and startLoader(false) either
                    // reattaches an existing loader or just shows the FAB.
                    binding.viewAnimator.showChildView(binding.beforePermissionsLayout)
                    startLoader(false)
                }
                reportFullyDrawn()
            }
        })
    }

    /**
     * Keeps hasOpenedAppForRoot for onCreate when the activity is recreated while the root
     * manager app is open.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("SAVED_STATE__HAS_OPENED_APP_FOR_ROOT", hasOpenedAppForRoot)
    }

    /**
     * Covers the user returning from a root manager app that RootAppDialog opened while this
     * activity stayed alive.
     */
    override fun onResume() {
        super.onResume()
        if (hasOpenedAppForRoot) {
            hasOpenedAppForRoot = false
            reload()
        }
    }

    /**
     * Background task that asks a root shell to grant each missing permission. It returns false
     * only when RootAccess reports no root, and true otherwise.
     */
    private class PermissionGrantLoader(context: Context) : TaskLoader<Boolean>(context) {

        private fun grantPermissionsAndRefresh(@Suppress("UNUSED_PARAMETER") context: Context) {}

        override fun loadInBackground(): Boolean? {
            if (!RootAccess.isRooted()) {
                return false
            }
            val packageName = context.packageName
            val commands = ArrayList<String>()
            // Runtime grants are checked only from API 23 (M) on, since older versions grant them
            // at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.GET_ACCOUNTS"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                commands.add("pm grant " + packageName + " android.permission.GET_ACCOUNTS")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.READ_CONTACTS"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                commands.add("pm grant " + packageName + " android.permission.READ_CONTACTS")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.WRITE_CONTACTS"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                commands.add("pm grant " + packageName + " android.permission.WRITE_CONTACTS")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.READ_PHONE_STATE"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                commands.add("pm grant " + packageName + " android.permission.READ_PHONE_STATE")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isOverlayPermissionMissing(context)) {
                commands.add("pm grant " + packageName + " android.permission.SYSTEM_ALERT_WINDOW")
            }
            // DUMP is checked on every API level, unlike the runtime permissions above.
            if (ContextCompat.checkSelfPermission(context, "android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
                commands.add("pm grant " + packageName + " android.permission.DUMP")
            }
            if (PermissionChecker.getUsageAccessStatus(context) == PermissionChecker.PermissionStatus.DENIED) {
                commands.add("pm grant $packageName android.permission.PACKAGE_USAGE_STATS")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionChecker.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
                commands.add("pm grant $packageName android.permission.POST_NOTIFICATIONS")
            }

            // All collected commands run through a single ShellCommand. When nothing is missing,
            // the list is empty.
            ShellCommand.create(*commands.toTypedArray()).execute()

            // Polls usage access up to 11 times at 100 ms, so about 1.1 s at most. The loader
            // returns true even if access never shows up, and the UI then sends the user to
            // settings.
            for (i in 0..10) {
                if (PermissionChecker.getUsageAccessStatus(context) == PermissionChecker.PermissionStatus.DENIED) {
                    Thread.sleep(100)
                } else {
                    break
                }
            }

            grantPermissionsAndRefresh(context)

            return true
        }
    }

    /**
     * Shown when usage access is still missing after settings returns. OK reruns the loader, and
     * cancel finishes MainActivity with RESULT_CANCELED.
     */
    class PermissionDialog : LoggingDialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = MaterialAlertDialogBuilder(activity!!)
            builder.setTitle(R.string.usageAccessNotGranted)
            val dialogLayout = SimpleLayoutBinding.inflate(LayoutInflater.from(activity)).root
            builder.setView(dialogLayout)

            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                (activity!! as MainActivity).startLoader(true)
            }

            builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                activity!!.setResult(Activity.RESULT_CANCELED)
                activity!!.finish()
            }

            return builder.create()
        }

    }

    companion object {
        /**
         * Shared with RootAppDialog, which destroys this loader after opening a root app.
         */
        val loaderId = TaskLoader.next()

        /**
         * True when drawing overlays is not allowed; always false below API 23.
         */
        fun isOverlayPermissionMissing(context: Context): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)
        }

        /**
         * True when any of the contacts, phone or storage groups is not granted.
         */
        fun hasMissingPermissions(context: Context): Boolean {
            return !PermissionChecker.hasPermissionGroups(context, EnumSet.of(
                PermissionGroup.CONTACTS,
                PermissionGroup.PHONE,
                PermissionGroup.STORAGE
            ))
        }
    }
}
