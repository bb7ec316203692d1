/*
 * Runs MainActivity on a device prepared through Device and records its first screen as printed
 * text lines and a PNG. The device parts are installed before the activity is built, so they are
 * in place from its first lifecycle call.
 */
package com.lb.contacts_sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lb.contacts_sync.activities.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: MainActivity as the launcher starts it, its texts printed and a PNG written. The device
 * around it first gets its contacts provider with one WhatsApp contact, and WhatsApp with that contact's pictures.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Device.installContactsProvider()
        Device.installNetworkStats()
        Device.installWhatsApp(context)
        Device.addContact(context, "Ann", "15550101")
        Device.putWhatsAppPicture(context, "15550101")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work that setup posted to the main looper before the window is measured.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // No real screen lays this window out, so the decor view is measured and placed by hand.
        // It gets exactly the bitmap's 1080 by 1920 size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("Title: ${activity.supportActionBar?.title}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. The target folder must already exist, or
        // opening the stream throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/start.png")
    }

    private fun printTexts(view: View) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole. The walk is depth-first, blank texts are dropped, and newlines become
        // spaces so that each text prints on one line.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("Text: ${view.text.toString().replace('\n', ' ')}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
