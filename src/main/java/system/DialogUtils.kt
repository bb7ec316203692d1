/*
 * Shows a dialog fragment in an activity, tagged with the dialog's class name.
 */
package system

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

fun DialogFragment.show(activity: FragmentActivity) {
    show(activity.supportFragmentManager, javaClass.name)
}
