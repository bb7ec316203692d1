/*
 * Looks up a preference of a preference screen by the string resource that holds its key.
 */
package app.system

import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * Throws when the screen has no preference with that key, or when it is not a T.
 */
inline fun <reified T : Preference> PreferenceFragmentCompat.find(@StringRes key: Int): T =
    findPreference<Preference>(getString(key)) as T
