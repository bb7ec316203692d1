/*
 * Dialog shown after root access fails, offering to open an installed root manager app. OK walks
 * the package list in order and launches only the first package that has a launch intent. Before
 * launching it sets MainActivity.hasOpenedAppForRoot and destroys the loader, so the check reruns
 * when the user returns.
 */
package com.lb.contacts_sync.activities.main

import android.app.Dialog
import android.os.Bundle
import androidx.loader.app.LoaderManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lb.contacts_sync.R
import app.util.IntentUtils
import app.util.LoggingDialogFragment
import app.util.startActivitySafely

class RootAppDialog : LoggingDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = MaterialAlertDialogBuilder(activity!!)
        builder.setTitle(R.string.rootAppsDialogTitle)
        builder.setMessage(R.string.rootAppsDialogText)
        // Root manager packages, tried in this order.
        val rootAppsPackageNames = arrayOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "me.phh.superuser"
        )
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            for (packageName in rootAppsPackageNames) {
                // Packages that are not installed or have no launch intent yield null and are
                // skipped.
                val intent = IntentUtils.createLaunchIntent(activity!!, packageName)
                    ?: continue

                (activity!! as MainActivity).hasOpenedAppForRoot = true

                // Only this package gets an extra that asks it to open its superuser section.
                if (packageName == "com.topjohnwu.magisk") {
                    intent.putExtra("section", "superuser")
                }
                // If the app itself cannot be started, its system settings page is opened instead.
                if (!activity!!.startActivitySafely(intent)) {
                    activity!!.startActivitySafely(IntentUtils.createAppSettingsIntent(packageName, true))
                }
                // Dropping the finished loader means a later startLoader(false) finds nothing to
                // reattach, so it cannot reattach the failed result.
                LoaderManager.getInstance(activity!!).destroyLoader(MainActivity.loaderId)
                // Only one root app is opened; when none of the packages is installed, the loop
                // ends without doing anything.
                break
            }
        }
        return builder.create()
    }
}
