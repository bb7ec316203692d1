/*
 * Builds toasts from text or string resources and logs each one as a diagnostics breadcrumb,
 * together with the first three elements of the current stack trace. It uses ToastCompat instead
 * of Toast.makeText on Android 7.1 (N_MR1) only.
 */
package app.util

import android.content.Context
import android.os.Build
import android.widget.Toast
import me.drakeet.support.toast.ToastCompat

object ToastHelper {
    fun makeToastFromResource(context: Context, resId: Int, duration: Int) =
        makeToast(context, context.resources.getText(resId), duration)

    fun makeToast(context: Context, text: CharSequence?, duration: Int): Toast {
        DiagnosticsReporter.logBreadcrumb(
            "showing toast: \"$text\" stackTrace:" +
                    Thread.currentThread().stackTrace.asSequence().take(3).joinToString()
        )

        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            ToastCompat.makeText(context, text, duration)
        } else {
            Toast.makeText(context, text, duration)
        }
    }
}
