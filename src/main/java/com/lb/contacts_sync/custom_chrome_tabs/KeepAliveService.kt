/*
 * A lifecycle-aware service whose only job is to be bound. Every bind returns the same Binder,
 * held in the companion object.
 */
package com.lb.contacts_sync.custom_chrome_tabs

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService

class KeepAliveService : LifecycleService() {

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    companion object{

        private val binder = Binder()
    }
}
