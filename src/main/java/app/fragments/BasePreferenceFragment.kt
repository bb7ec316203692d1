/*
 * Base of the settings screen's fragment. It names the preference XML to inflate and keeps
 * postponedRunnables: checks that must be repeated whenever the screen comes back to the user.
 * They run on every resume and again when the hosting activity regains the top-resumed position.
 */
package app.fragments

import androidx.annotation.XmlRes
import androidx.preference.PreferenceFragmentCompat
import com.lb.contacts_sync.R

abstract class BasePreferenceFragment : PreferenceFragmentCompat() {

    val postponedRunnables: MutableCollection<Runnable> = ArrayList()

    @XmlRes
    fun getSettingsPreferencesResId(): Int = R.xml.settings

    /**
     * Called by the hosting activity; only regaining the top-resumed position reruns the checks.
     */
    fun onTopResumedChanged(isTopResumed: Boolean) {
        if (isTopResumed) runPostponedRunnables()
    }

    override fun onResume() {
        super.onResume()
        runPostponedRunnables()
    }

    private fun runPostponedRunnables() {
        for (runnable in postponedRunnables) runnable.run()
    }
}
