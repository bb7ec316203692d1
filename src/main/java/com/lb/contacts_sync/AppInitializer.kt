/*
 * Work every screen starts right after super.onCreate: it asks for the ad consent information,
 * which ConsentFlow skips when the answer is already known.
 */
package com.lb.contacts_sync

import android.app.Activity
import app.ads.ConsentFlow
import java.lang.ref.WeakReference

object AppInitializer {
    fun initialize(activity: Activity) {
        ConsentFlow.loadConsentIfNeeded(WeakReference(activity))
    }
}
