/*
 * Starts enabled with an empty handler; FetchActivity toggles isEnabled to decide when back
 * presses reach normal handling.
 */
package com.lb.contacts_sync.activities.fetch

import androidx.activity.OnBackPressedCallback

class BackPressCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // back presses are swallowed while this callback is enabled
    }
}
