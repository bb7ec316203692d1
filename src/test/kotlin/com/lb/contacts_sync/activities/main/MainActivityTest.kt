/*
 * MainActivity as the launcher starts it, with the floating button tapped: the path to
 * FetchActivity with everything granted and each failure branch. Robolectric plays the device's
 * permissions, usage access (app ops), overlay setting and installed apps; the machine's su plays
 * the device's su. ShadowShellCommand records what is handed to su and, for the no-root branch,
 * takes su away: su is found through the PATH the JVM started with, which nothing in a test can
 * change, so the shadow sits where ShellCommand meets the process and answers as a missing su does.
 */
package com.lb.contacts_sync.activities.main

import android.Manifest.permission.GET_ACCOUNTS
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lb.contacts_sync.App
import com.lb.contacts_sync.R
import com.lb.contacts_sync.activities.activity_settings.SettingsActivity
import com.lb.contacts_sync.activities.fetch.FetchActivity
import com.lb.contacts_sync.TestProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import shell.ShellCommand
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shadow is registered for the whole class, so each ShellCommand.create call in any test is
 * recorded in runs.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [MainActivityTest.ShadowShellCommand::class])
class MainActivityTest {

    /** Records each command list; with suMissing, su cannot start, so the output is empty. */
    @Implements(ShellCommand::class)
    class ShadowShellCommand {
        @Implementation
        fun create(vararg commands: String): ShellCommand.Command {
            // Recorded even when suMissing is set, so the no-root tests still see the id -u probe.
            runs += commands.toList()
            return ShellCommand.Command(if (suMissing) emptyList() else commands.toList())
        }

        companion object {
            /**
             * The shadow may be called off the test thread, since tests wait for its effects
             * through TestProcess.waitFor; hence a volatile flag and a copy-on-write list.
             */
            @Volatile
            var suMissing = false
            /**
             * One entry per create call, in call order; setUp clears it together with the flag,
             * because both are static.
             */
            val runs = CopyOnWriteArrayList<List<String>>()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so each use names the controller's current activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        ShadowShellCommand.suMissing = false
        ShadowShellCommand.runs.clear()
        // Everything MainActivity checks is granted, with DUMP given by its plain string; each
        // test denies only what it needs to be missing.
        shadowOf(app).grantPermissions(GET_ACCOUNTS, READ_CONTACTS, WRITE_CONTACTS, READ_PHONE_STATE, "android.permission.DUMP", POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Sets the usage-stats app op for this app's uid and package; MODE_IGNORED makes usage access
     * read as denied.
     */
    private fun setUsageAccess(allowed: Boolean) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )

    private fun startAndTapFab() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tapFab()
    }

    private fun tapFab() {
        activity.binding.fab.performClick()
        // The tap must switch the animator to the loader at once, before any check result comes
        // back.
        assertEquals(activity.binding.loader, activity.binding.viewAnimator.currentView)
    }

    private fun nextStartedForResult(): Intent {
        var intent: Intent? = null
        // The intent is kept once seen, because nextStartedActivityForResult removes it from the
        // shadow's queue; later polls return null, and the elvis keeps them from overwriting it.
        TestProcess.waitFor { intent = intent ?: shadowOf(activity).nextStartedActivityForResult?.intent; intent != null }
        return intent!!
    }

    /**
     * Dialog fragments are looked up with their class name as the tag; the result is null while
     * the dialog is not shown or not yet created.
     */
    private fun dialog(type: Class<out DialogFragment>) =
        (activity.supportFragmentManager.findFragmentByTag(type.name) as DialogFragment?)?.dialog as AlertDialog?

    private fun click(type: Class<out DialogFragment>, button: Int) {
        // Idling first lets a pending fragment transaction create the dialog; idling afterwards
        // lets the button's action run.
        shadowOf(Looper.getMainLooper()).idle()
        dialog(type)!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertExplanationShown(toast: Int) {
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
        // The explanation puts the permissions layout back and leaves the fab clickable, so the
        // user can try again.
        assertEquals(activity.binding.beforePermissionsLayout, activity.binding.viewAnimator.currentView)
        assertTrue(activity.binding.fab.isClickable)
    }

    @Test
    fun allGrantedOpensFetchActivityAndSettingsItemOpensSettings() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val menu = activity.binding.toolbar.menu
        // The first toolbar item is the settings entry.
        assertTrue(menu.performIdentifierAction(menu.getItem(0).itemId, 0))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        tapFab()
        // MainActivity finishes after it starts FetchActivity.
        TestProcess.waitFor { activity.isFinishing }
        assertEquals(FetchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // su answered "id -u" with 0, and nothing was left to grant
        assertEquals(listOf(listOf("id -u"), emptyList<String>()), ShadowShellCommand.runs)
    }

    @Test
    fun missingPermissionsAreGrantedInOneRunThenUsageAccessIsAskedFor() {
        // Three permissions are denied and both overlay and usage access are off, so one shell run
        // must grant all five.
        shadowOf(app).denyPermissions(GET_ACCOUNTS, READ_PHONE_STATE, "android.permission.DUMP")
        ShadowSettings.setCanDrawOverlays(false)
        setUsageAccess(false)
        startAndTapFab()
        val intent = nextStartedForResult()
        val pkg = app.packageName
        // All the grants go in a single command list, one pm grant line each, in the order
        // asserted here; runs.last() skips the earlier id -u probe.
        assertEquals(
            listOf(GET_ACCOUNTS, READ_PHONE_STATE, "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.DUMP", "android.permission.PACKAGE_USAGE_STATS")
                .map { "pm grant $pkg $it" },
            ShadowShellCommand.runs.last()
        )
        assertEquals(app.getString(R.string.grantUsageAccess), ShadowToast.getTextOfLatestToast())
        // The shell grant does not touch the app op set above, so usage access still reads as
        // denied, and its settings screen is opened for a result.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)

        // back from settings without usage access: PermissionDialog's OK runs the check again
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        // OK sends the user to the settings screen again, which yields a second intent started for
        // a result.
        click(MainActivity.PermissionDialog::class.java, DialogInterface.BUTTON_POSITIVE)
        shadowOf(activity).receiveResult(nextStartedForResult(), Activity.RESULT_CANCELED, null)
        // The negative button gives up, and the activity finishes with RESULT_CANCELED.
        click(MainActivity.PermissionDialog::class.java, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun missingOverlayOpensItsScreenElseTheApplicationsList() {
        ShadowSettings.setCanDrawOverlays(false)
        startAndTapFab()
        val intent = nextStartedForResult()
        // The overlay screen is opened for this package only, through a package: URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)

        // Returning without the grant shows the explanation instead of a new attempt.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertExplanationShown(R.string.overlayPermissionNotGranted)

        // a device without the overlay screen: the manual-grant toast and the applications list
        shadowOf(app).checkActivities(true)
        val appsList = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
        // Only the applications list is made resolvable.
        shadowOf(app.packageManager).addResolveInfoForIntent(appsList, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "ManageApplications" }
        })
        tapFab()
        assertEquals(appsList.action, nextStartedForResult().action)
        assertEquals(app.getString(R.string.grantOverlayPermissionManually), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noRootShowsRootAppDialogThatDoesNothingWithoutRootManagerApp() {
        // With su missing, the id -u probe gets no commands to run and so no answer.
        ShadowShellCommand.suMissing = true
        startAndTapFab()
        TestProcess.waitFor { dialog(RootAppDialog::class.java) != null }
        assertExplanationShown(R.string.rootAccessFailed)
        // Only the probe ran; without root, no pm grant list follows.
        assertEquals(listOf(listOf("id -u")), ShadowShellCommand.runs)

        // With no root manager app installed, OK starts nothing and hasOpenedAppForRoot stays
        // false.
        click(RootAppDialog::class.java, DialogInterface.BUTTON_POSITIVE)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.hasOpenedAppForRoot)
    }

    @Test
    fun rootAppDialogOpensMagiskAndTheCheckRunsAgainOnReturn() {
        val magisk = ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.ui.MainActivity")
        // The root manager app becomes launchable once a MAIN and LAUNCHER filter is registered
        // for its activity.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(magisk)
            addIntentFilterForActivity(magisk, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        ShadowShellCommand.suMissing = true
        startAndTapFab()
        TestProcess.waitFor { dialog(RootAppDialog::class.java) != null }

        click(RootAppDialog::class.java, DialogInterface.BUTTON_POSITIVE)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(magisk, opened.component)
        // The app is opened on its superuser section, and the dialog is dismissed.
        assertEquals("superuser", opened.getStringExtra("section"))
        assertNull(dialog(RootAppDialog::class.java))

        // the flag outlives a recreation while Magisk is open, and coming back reruns the check
        val state = Bundle()
        // The resume is the return from that app, and it reruns the root check.
        controller.pause().saveInstanceState(state).resume()
        assertTrue(state.getBoolean("SAVED_STATE__HAS_OPENED_APP_FOR_ROOT"))
        TestProcess.waitFor { dialog(RootAppDialog::class.java) != null }
        // Two runs: the first probe and the one triggered by the return, and the second also fails
        // because su is still missing.
        assertEquals(2, ShadowShellCommand.runs.size)
    }
}
