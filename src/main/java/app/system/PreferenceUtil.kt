/*
 * Reads and writes the app's default shared preferences, with keys given as string resource ids,
 * and sets up list preferences from array resources. The default preferences are also where UMP
 * stores the IABTCF_ consent values.
 */
package app.system

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

object PreferenceUtil {
    fun getPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(context: Context, @StringRes key: Int, defaultValue: String?): String? =
        getPreferences(context).getString(context.getString(key), defaultValue)

    fun getBoolean(context: Context, @StringRes key: Int, defaultValue: Boolean): Boolean =
        getPreferences(context).getBoolean(context.getString(key), defaultValue)

    fun putBoolean(context: Context, @StringRes key: Int, value: Boolean) {
        getPreferences(context).edit().putBoolean(context.getString(key), value).apply()
    }

    /**
     * Fills the list preference's entries and values from the two arrays, stores the default value
     * when nothing is stored yet, and shows the chosen entry as its summary.
     */
    fun setupListPreference(
        fragment: PreferenceFragmentCompat,
        @StringRes key: Int,
        @ArrayRes entries: Int,
        @ArrayRes values: Int,
        @StringRes defaultValue: Int,
        onPreferenceChangeListener: Preference.OnPreferenceChangeListener?,
    ) {
        val resources = fragment.resources
        fragment.find<ListPreference>(key).apply {
            this.entries = resources.getStringArray(entries)
            entryValues = resources.getStringArray(values)
            setDefaultValue(resources.getString(defaultValue))
            if (value == null) value = resources.getString(defaultValue)
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            this.onPreferenceChangeListener = onPreferenceChangeListener
        }
    }
}
