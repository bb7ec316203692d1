/*
 * Adds a long-press context menu to a preference row that copies one of its texts to the clipboard
 * and confirms with a toast. Each bind attaches a fresh CopyMenuListener when isCopyingEnabled is
 * true and clears the listener otherwise. The listener builds the menu header and a single Copy
 * item, and the same object handles that item's click.
 */
package com.lb.contacts_sync.activities.activity_settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import androidx.preference.R
import app.util.ToastHelper

class AppVersionPreference : Preference {

    /**
     * These four constructors mirror Preference's, so the class can be inflated from preference
     * XML with any style arguments.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    /** Context menu that lets the user copy the preference's text to the clipboard. */
    private class CopyMenuListener(private val preference: Preference) : View.OnCreateContextMenuListener,
        MenuItem.OnMenuItemClickListener {

        override fun onCreateContextMenu(
            menu: ContextMenu,
            v: View,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            val summary = preference.summary
            // The summary is preferred; the title is used only when the summary is null or empty;
            // the same choice is repeated in onMenuItemClick.
            val menuTitle = if (summary == null || summary.isEmpty()) preference.title else preference.summary
            // When isCopyingEnabled is false or both texts are empty, nothing is added, so the menu
            // stays empty.
            if (preference.isCopyingEnabled && !(menuTitle == null || menuTitle.isEmpty())) {
                menu.setHeaderTitle(menuTitle)
                val copy = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, android.R.string.copy)
                copy.setOnMenuItemClickListener(this)
            }
        }

        override fun onMenuItemClick(item: MenuItem): Boolean {
            // The application context is used to look up the clipboard service; the !! throws if
            // the service is unavailable.
            val cm = ContextCompat.getSystemService(preference.context.applicationContext, ClipboardManager::class.java)!!
            val summary = preference.summary
            val copyText =
                if (summary == null || summary.isEmpty()) preference.title else preference.summary
            // "Preference" is only the clip's label, not its content.
            val data = ClipData.newPlainText("Preference", copyText)
            cm.setPrimaryClip(data)
            ToastHelper.makeToast(
                preference.context,
                preference.context.getString(R.string.preference_copied, copyText),
                Toast.LENGTH_SHORT
            ).show()
            // Returning true marks the click as consumed.
            return true
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The listener is set on every bind because view holders are reused between preferences;
        // null removes a stale listener when isCopyingEnabled is false.
        holder.itemView.setOnCreateContextMenuListener(
            if (isCopyingEnabled) CopyMenuListener(this) else null
        )
    }
}
