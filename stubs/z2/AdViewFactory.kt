/*
 * Stand-in for z2.AdViewFactory, outside code under an unknown name that no registry serves, with
 * only the members the app calls. A factory carries default configurations (withDefaults adds
 * one); withConfig and createWith add a configuration (createWith also a number) and give a
 * binder, and bind records that result for the view. Nothing else happens to the view: the
 * records are only kept, weakly, so a view that is gone takes its record with it.
 */
package z2

import android.view.View
import java.util.WeakHashMap

class AdViewFactory private constructor(private val defaults: List<AdRequestConfig>) {

    fun withDefaults(config: AdRequestConfig) = AdViewFactory(defaults + config)

    fun withConfig(config: AdRequestConfig) = ViewBinder(defaults + config, 0)

    fun createWith(config: AdRequestConfig, flags: Int = 0) = ViewBinder(defaults + config, flags)

    class ViewBinder internal constructor(private val configs: List<AdRequestConfig>, private val flags: Int) {
        fun bind(view: View) {
            boundViews[view] = this
        }
    }

    companion object {
        private val instance = AdViewFactory(emptyList())

        /**
         * The binder last bound to each view.
         */
        private val boundViews = WeakHashMap<View, ViewBinder>()

        fun instance() = instance
    }
}
