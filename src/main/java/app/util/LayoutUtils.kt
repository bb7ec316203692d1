/*
 * Holds view-setup helpers: a grid span count based on screen width, a link handler that opens
 * clicked URLs through IntentUtils, a RecyclerView divider decoration built from resource
 * drawables and insets, and dp-to-pixel conversion.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lb.contacts_sync.R
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import decoration.DividerDecoration

object LayoutUtils {
    /**
     * Returning true reports the click as handled; textView is not used.
     */
    private fun openLink(activity: Activity, textView: TextView, url: String): Boolean
    {
        IntentUtils.openWebsite(activity, url, true, "")
        return true
    }

    /**
     * Widths up to 540dp give one column, and wider screens add one column per 480dp. For example,
     * 600dp gives 600/480+1 = 2.25, truncated to 2, and 1000dp gives 3. A null config falls back
     * to the activity's current configuration.
     */
    fun getGridSpanCount(activity: Activity, config: Configuration?): Int {
        val width = config?.screenWidthDp ?: activity.resources.configuration.screenWidthDp
        return if (width <= 540) 1
        else (width / 480f + 1).toInt()
    }
    fun setupLinkHandler(textView: TextView, activity: Activity) {
        // The !! throws if the listener receives a null url.
        BetterLinkMovementMethod.linkifyHtml(textView).setOnLinkClickListener { view, url -> openLink(activity, view, url!!) }
    }

    fun addDividerDecoration(context: Context, parent: RecyclerView, isVertical: Boolean) {
        val resources = context.resources
        // The cast throws ClassCastException unless the horizontal divider resource is a
        // StateListDrawable.
        val horizontal = ContextCompat.getDrawable(context, R.drawable.divider_horizontal) as StateListDrawable
        val vertical = ContextCompat.getDrawable(context, R.drawable.divider_vertical)!!
        val verticalInset = resources.getDimensionPixelSize(R.dimen.vertical_inset)
        val verticalInsetBottom = resources.getDimensionPixelSize(R.dimen.vertical_inset_bottom)
        val horizontalInsetLeft = resources.getDimensionPixelSize(R.dimen.horizontal_inset_left)
        val horizontalInsetRight = resources.getDimensionPixelSize(R.dimen.horizontal_inset_right)
        // Arguments are positional: each drawable is passed twice, and isVertical sits between the
        // left and right insets, so the order must match the DividerDecoration constructor.
        DividerDecoration(
            parent, horizontal, vertical,
            horizontal, vertical,
            verticalInset, verticalInsetBottom, horizontalInsetLeft, isVertical,
            horizontalInsetRight,
        )
    }

    /**
     * For example, 16dp at density 2.0 gives 32px.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }
}
