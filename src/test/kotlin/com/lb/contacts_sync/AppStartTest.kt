/*
 * Builds MainActivity the way the launcher starts it and checks the first screen. The application
 * object must be App, and App's readyState must be true once the main looper has run its queued
 * work. The action bar must carry the main title, the view animator must show the
 * before-permissions layout, and the fab must be visible.
 */
package com.lb.contacts_sync

import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lb.contacts_sync.activities.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @Test
    fun launcherActivityStartsThroughApp() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is App)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, App.readyState.value)
        assertEquals(activity.getString(R.string.mainTitle), activity.supportActionBar!!.title)
        assertEquals(activity.binding.beforePermissionsLayout, activity.binding.viewAnimator.currentView)
        assertEquals(View.VISIBLE, activity.binding.fab.visibility)
    }
}
