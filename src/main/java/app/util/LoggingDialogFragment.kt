/*
 * Wraps DialogFragment lifecycle callbacks, plus dismissAllowingStateLoss, with a breadcrumb
 * before and after the super call, tagged with the runtime subclass name. The two entries show
 * whether a crash happened inside the framework step or after it. Construction is logged too, and
 * only a first creation, without saved state, reports a screen view through AnalyticsLogger.
 * Subclasses get this by extending the class; overriding these methods without calling super drops
 * both the breadcrumbs and the framework step.
 */
package app.util

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Dialog fragment that logs its lifecycle events as breadcrumbs.
 * */
open class LoggingDialogFragment : DialogFragment() {

    init {
        // Runs for every instance, including those the framework recreates from saved state, so a
        // restored dialog logs this without a screen event. canonicalName is null for anonymous
        // and local classes, giving the text null.
        DiagnosticsReporter.logBreadcrumb("DialogFragment CTOR : " + javaClass.canonicalName)
    }

    override fun dismissAllowingStateLoss() {
        DiagnosticsReporter.logBreadcrumb("DialogFragment dismissAllowingStateLoss : " + javaClass.canonicalName)
        super.dismissAllowingStateLoss()
        DiagnosticsReporter.logBreadcrumb("DialogFragment dismissAllowingStateLoss done : " + javaClass.canonicalName)
    }

    override fun onAttach(context: Context) {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onAttach : " + javaClass.canonicalName)
        super.onAttach(context)
        DiagnosticsReporter.logBreadcrumb("DialogFragment onAttach done : " + javaClass.canonicalName)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onConfigurationChanged : " + javaClass.canonicalName)
        super.onConfigurationChanged(newConfig)
        DiagnosticsReporter.logBreadcrumb("DialogFragment onConfigurationChanged done : " + javaClass.canonicalName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onCreate : " + javaClass.canonicalName)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // The screen event is skipped for restored instances, so a configuration change is not
            // counted as a new view; activity!! relies on onCreate running after onAttach.
            AnalyticsLogger.logScreen(activity!!, this)
        }
        DiagnosticsReporter.logBreadcrumb("DialogFragment onCreate done : " + javaClass.canonicalName)
    }

    override fun onDestroy() {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onDestroy : " + javaClass.canonicalName)
        super.onDestroy()
        DiagnosticsReporter.logBreadcrumb("DialogFragment onDestroy done : " + javaClass.canonicalName)
    }

    override fun onDetach() {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onDetach : " + javaClass.canonicalName)
        super.onDetach()
        DiagnosticsReporter.logBreadcrumb("DialogFragment onDetach done : " + javaClass.canonicalName)
    }

    override fun onDismiss(dialog: DialogInterface) {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onDismiss : " + javaClass.canonicalName)
        super.onDismiss(dialog)
        DiagnosticsReporter.logBreadcrumb("DialogFragment onDismiss done : " + javaClass.canonicalName)
    }

    override fun onPause() {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onPause : " + javaClass.canonicalName)
        super.onPause()
        DiagnosticsReporter.logBreadcrumb("DialogFragment onPause done : " + javaClass.canonicalName)
    }

    override fun onResume() {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onResume : " + javaClass.canonicalName)
        super.onResume()
        DiagnosticsReporter.logBreadcrumb("DialogFragment onResume done : " + javaClass.canonicalName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onSaveInstanceState : " + javaClass.canonicalName)
        super.onSaveInstanceState(outState)
        DiagnosticsReporter.logBreadcrumb("DialogFragment onSaveInstanceState done : " + javaClass.canonicalName)
    }

    override fun onStart() {
        DiagnosticsReporter.logBreadcrumb("DialogFragment onStart : " + javaClass.canonicalName)
        super.onStart()
        DiagnosticsReporter.logBreadcrumb("DialogFragment onStart done : " + javaClass.canonicalName)
    }
}
