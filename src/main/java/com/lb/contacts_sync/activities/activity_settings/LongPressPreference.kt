/*
 * A preference whose row forwards long presses to an optional Runnable and reports the press as
 * handled only when one is set.
 */
package com.lb.contacts_sync.activities.activity_settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class LongPressPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    private var longPressAction: Runnable? = null

    private fun onLongPress(view: View): Boolean {
        longPressAction?.run()
        // Returning false when no action is set lets the long press continue to the view's other
        // handling.
        return longPressAction != null
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.itemView.setOnLongClickListener(this::onLongPress)
    }
}
