/*
 * The Application class. onCreate records the start time, initialises Firebase from the values in
 * the app's resources unless that has already happened, starts diagnostics, tracks
 * whether any activity is started (foregroundState), creates the notification channels, starts
 * the wait for ad consent before MobileAds initialises, and finally reports ready through
 * readyState, which MainActivity waits for. It also supplies WorkManager's configuration, since
 * WorkManager's own initializer is not registered.
 */
package com.lb.contacts_sync

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import app.ads.AdsInitializer
import app.system.ActivityLifecycleAdapter
import app.util.DiagnosticsReporter
import app.util.NotificationChannelSetup
import com.google.firebase.FirebaseApp

class App : Application(), Configuration.Provider {

    /**
     * True while at least one activity is started, false once the last one stops, null before the
     * first activity starts.
     */
    val foregroundState = MutableLiveData<Boolean?>()

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        startElapsedTime = SystemClock.elapsedRealtime()
        // A Firebase that fails to start leaves analytics and diagnostics without a client; their
        // calls then do nothing.
        runCatching {
            if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        }
        DiagnosticsReporter.onAppCreate(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            private var startedActivities = 0

            override fun onActivityStarted(activity: Activity) {
                ++startedActivities
                foregroundState.value = true
            }

            override fun onActivityStopped(activity: Activity) {
                --startedActivities
                foregroundState.value = startedActivities > 0
            }
        })
        NotificationChannelSetup.createNotificationChannels(this)
        AdsInitializer.startInitialization(this)
        readyState.value = true
    }

    companion object {
        lateinit var instance: App

        /**
         * SystemClock.elapsedRealtime() when onCreate began.
         */
        var startElapsedTime = 0L

        /**
         * Becomes true at the end of onCreate, once everything above has been started.
         */
        val readyState = MutableLiveData<Boolean>()
    }
}
