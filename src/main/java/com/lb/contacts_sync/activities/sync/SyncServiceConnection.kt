/*
 * Bridges SyncActivity and the bound SyncService: once connected, it observes the service's sync
 * state and the ad state, both with the activity as lifecycle owner. Any change to either one
 * re-renders the whole screen from their current values. The Running state shows progress, and
 * None shows the fab that starts a sync. The Finished state first waits for any ad still loading,
 * then shows the ad, unbinds and switches to the finished page. Starting a sync means checking the
 * contacts-write permission, possibly loading ads, starting the service in the foreground and
 * calling startSync.
 */
package com.lb.contacts_sync.activities.sync

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.ads.AdManager
import com.lb.contacts_sync.R
import app.util.ToastHelper
import app.util.showChildById

internal class SyncServiceConnection(
    private val bundle: Bundle?,
    private val activity: SyncActivity,
    private var startSyncRightAway: Boolean
) : ServiceConnection {

    private fun updateUiForState(
        activity: SyncActivity,
        connection: SyncServiceConnection,
        startSyncRightAway: Boolean,
        syncService: SyncService
    ) {
        // Reads both current values rather than the value that was emitted. This lets an ad-state
        // change alone re-render the sync state correctly.
        val syncState = SyncService.state.value
        val adState = AdManager.adState.value

        if (syncState is SyncService.SyncState.Running) {

            activity.binding.viewAnimator.showChildById(
                R.id.syncPage
            )

            AdManager.showAd(activity)

            activity.binding.apply {
                showAdVideoDuringSyncCheckbox.visibility = View.GONE
                editSyncRulesButton.visibility = View.GONE
                goToContactsAppButton.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                fab.visibility = View.GONE
            }

            val progress = syncState.progress
            val maxProgress = syncState.maxProgress
            // Null progress clears the subtitle; equal values show the completed text; otherwise
            // the subtitle shows something like "3/10" for progress 3 of 10.
            if (progress == null || maxProgress == null)
                activity.binding.subtitleText.text = null
            else if (progress == maxProgress) {
                activity.binding.subtitleText.setText(R.string.progressCompleted)
            } else
                activity.binding.subtitleText.text = "$progress/$maxProgress"
        } else if (syncState == SyncService.SyncState.Finished) {

            // While an ad is still loading after the sync, the progress view stays up and the
            // method returns. The ad-state observer calls it again when loading ends, and only
            // then does the finished page appear.
            when (adState) {
                AdManager.AdState.Loading -> {
                    activity.binding.viewAnimator.showChildById(
                        R.id.syncPage
                    )

                    activity.binding.apply {
                        showAdVideoDuringSyncCheckbox.visibility = View.GONE
                        editSyncRulesButton.visibility = View.GONE
                        goToContactsAppButton.visibility = View.GONE
                        progressBar.visibility = View.VISIBLE
                        fab.visibility = View.GONE
                    }
                    return
                }
                AdManager.AdState.Error, AdManager.AdState.Idle, AdManager.AdState.ReadyToShow, null -> {
                }
            }

            AdManager.showAd(activity)

            // Unbinds only on the first Finished render; later renders triggered by ad-state
            // changes find the field already null.
            activity.serviceConnection?.also {
                activity.unbindService(connection)
                activity.serviceConnection = null
            }



            activity.binding.viewAnimator.showChildById(
                R.id.syncFinishedPage
            )

            activity.settingsMenuItem?.isVisible = true

            activity.supportActionBar!!.setTitle(R.string.syncFinishedTitle)

        } else if (syncState == null || syncState == SyncService.SyncState.None) {

            activity.binding.viewAnimator.showChildById(
                R.id.syncPage
            )

            activity.binding.apply {
                showAdVideoDuringSyncCheckbox.visibility = View.GONE
                fab.visibility = View.VISIBLE
            }

            val onClickListener = View.OnClickListener {
                onSyncClicked(activity, syncService, it)
            }


            activity.binding.fab.setOnClickListener(onClickListener)

            // Simulates a fab tap so the launch extra starts the sync without user input, with ads
            // requested first. Both observers render None when they attach, so the extra is used
            // up by the first tap.
            if (startSyncRightAway) {
                this.startSyncRightAway = false
                AdManager.loadAds(activity)
                onClickListener.onClick(activity.binding.fab)
            }
        }
    }

    private fun onSyncClicked(
        activity: SyncActivity,
        syncService: SyncService,
        view: View
    ) {
        val context = activity.applicationContext
        // Rechecked at tap time because the permission can be revoked while this screen is open;
        // without it, nothing is started.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ToastHelper.makeToastFromResource(
                context,
                R.string.missingContactsPermission,
                Toast.LENGTH_SHORT
            ).show()
            return
        }


        // Ads are requested when the checkbox is not visible or is checked, so the user can opt
        // out only while the checkbox is shown.
        if (activity.binding.showAdVideoDuringSyncCheckbox.visibility != View.VISIBLE || activity.binding.showAdVideoDuringSyncCheckbox.isChecked) {
            AdManager.loadAds(activity)
        }

        activity.binding.apply {
            editSyncRulesButton.visibility = View.GONE
            goToContactsAppButton.visibility = View.GONE
            showAdVideoDuringSyncCheckbox.visibility = View.GONE
        }

        // Starting the service, not just binding it, keeps it running after the activity unbinds
        // or is destroyed.
        ContextCompat.startForegroundService(
            activity,
            Intent(activity, SyncService::class.java)
        )
        syncService.startSync()

        // Blocks further taps, then shrinks the fab to nothing; the pending animation is cancelled
        // first so it cannot override the shrink.
        activity.binding.fab.isClickable = false

        activity.binding.fab.animate().cancel()

        activity.binding.fab.animate().scaleX(0f).scaleY(0f).start()
    }

    override fun onServiceConnected(
        name: ComponentName,
        service: IBinder
    ) {
        val syncService = (service as SyncService.SyncBinder).service

        // A null bundle means the activity was freshly created, so any sync already running is
        // cancelled. After a configuration change the bundle is present, and the UI reattaches to
        // the running sync.
        if (bundle == null)
            syncService.cancelSync()

        val stateRunnable = Runnable {
            updateUiForState(
                activity,
                this@SyncServiceConnection,
                startSyncRightAway,
                syncService
            )
        }

        val lifecycleOwner = activity

        //the same update UI will happen when state will change:
        SyncService.state.observe(lifecycleOwner) { stateRunnable.run() }
        AdManager.adState.observe(lifecycleOwner) { stateRunnable.run() }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // Clears the shared field so neither onDestroy nor the finished branch tries to unbind
        // this connection.
        activity.serviceConnection = null
    }
}
