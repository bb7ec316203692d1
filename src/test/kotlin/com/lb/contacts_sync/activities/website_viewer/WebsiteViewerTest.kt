/*
 * A Robolectric test of WebsiteViewerActivity. It builds the intent with putUrlAndTitle and drives
 * the shadow WebView's client callbacks by hand. It checks the title and loaded url, and the
 * switch from loader to page on onPageFinished. It also checks back presses: while the WebView can
 * go back, back calls goBack; otherwise it finishes the activity.
 */
package com.lb.contacts_sync.activities.website_viewer

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lb.contacts_sync.App
import com.lb.contacts_sync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WebsiteViewerTest {
    @Test
    fun showsLoaderUntilPageFinishesAndBackStepsThroughHistory() {
        // as IntentUtils.openWebsite sends it when no browser offers Custom Tabs
        val intent = Intent(ApplicationProvider.getApplicationContext<App>(), WebsiteViewerActivity::class.java)
        WebsiteViewerActivity.putUrlAndTitle(intent, "https://example.com/a", "Terms")
        val activity = Robolectric.buildActivity(WebsiteViewerActivity::class.java, intent).setup().get()
        val binding = activity.binding
        val web = shadowOf(binding.webView.webView)
        assertEquals("Terms", activity.title)
        assertEquals("https://example.com/a", web.lastLoadedUrl)
        assertEquals(R.id.loader, binding.viewSwitcher.currentView.id)
        // Only this callback moves the switcher from the loader to the page.
        web.webViewClient.onPageFinished(binding.webView.webView, "https://example.com/a")
        assertEquals(binding.webView.root, binding.viewSwitcher.currentView)

        // canGoBack is set and a history update reported; back then calls goBack once and the
        // activity stays.
        web.setCanGoBack(true)
        web.webViewClient.doUpdateVisitedHistory(binding.webView.webView, "https://example.com/b", false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no history left, the next back finishes the activity.
        web.setCanGoBack(false)
        web.webViewClient.doUpdateVisitedHistory(binding.webView.webView, "https://example.com/a", false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // back while the first page still loads, before any history, leaves too
        val loading = Robolectric.buildActivity(WebsiteViewerActivity::class.java, intent).setup().get()
        loading.onBackPressedDispatcher.onBackPressed()
        assertTrue(loading.isFinishing)
    }
}
