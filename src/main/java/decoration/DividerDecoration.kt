/*
 * An item decoration that draws dividers between the items of a RecyclerView, including grids,
 * and adds itself to that RecyclerView when constructed. Lines of items (rows of a vertical list,
 * columns of a horizontal one) are separated by the line divider, items within a line by the
 * cross divider; the last line gets its own divider. The state-list dividers take the drawable
 * state of the item they follow, so a pressed or selected item's divider can change with it.
 * Horizontal dividers are inset from the left and right, vertical ones from the top and bottom.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DividerDecoration(
    recyclerView: RecyclerView,
    private val horizontalDivider: StateListDrawable,
    private val verticalDivider: Drawable,
    private val lastHorizontalDivider: StateListDrawable,
    private val lastVerticalDivider: Drawable,
    private val verticalInsetTop: Int,
    private val verticalInsetBottom: Int,
    private val horizontalInsetLeft: Int,
    private val isVertical: Boolean,
    private val horizontalInsetRight: Int,
) : RecyclerView.ItemDecoration() {

    init {
        recyclerView.addItemDecoration(this)
    }

    /**
     * The divider after the item's line: below it in a vertical list, right of it in a horizontal
     * one.
     */
    private fun lineDivider(isLastLine: Boolean): Drawable = when {
        isVertical -> if (isLastLine) lastHorizontalDivider else horizontalDivider
        else -> if (isLastLine) lastVerticalDivider else verticalDivider
    }

    /**
     * The divider between the item and the next one in its line; null for the line's last item.
     */
    private fun crossDivider(parent: RecyclerView, position: Int): Drawable? {
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return null
        val lookup = layoutManager.spanSizeLookup
        val spanCount = layoutManager.spanCount
        if (lookup.getSpanIndex(position, spanCount) + lookup.getSpanSize(position) >= spanCount) return null
        return if (isVertical) verticalDivider else horizontalDivider
    }

    private fun isLastLine(parent: RecyclerView, position: Int, itemCount: Int): Boolean {
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return position == itemCount - 1
        val lookup = layoutManager.spanSizeLookup
        val spanCount = layoutManager.spanCount
        return lookup.getSpanGroupIndex(position, spanCount) == lookup.getSpanGroupIndex(itemCount - 1, spanCount)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val line = lineDivider(isLastLine(parent, position, state.itemCount))
        val cross = crossDivider(parent, position)
        if (isVertical) {
            outRect.bottom = line.intrinsicHeight.coerceAtLeast(0)
            outRect.right = cross?.intrinsicWidth?.coerceAtLeast(0) ?: 0
        } else {
            outRect.right = line.intrinsicWidth.coerceAtLeast(0)
            outRect.bottom = cross?.intrinsicHeight?.coerceAtLeast(0) ?: 0
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val line = lineDivider(isLastLine(parent, position, state.itemCount))
            val cross = crossDivider(parent, position)
            if (isVertical) {
                drawBelow(canvas, child, line)
                cross?.let { drawRight(canvas, child, it) }
            } else {
                drawRight(canvas, child, line)
                cross?.let { drawBelow(canvas, child, it) }
            }
        }
    }

    private fun drawBelow(canvas: Canvas, child: View, divider: Drawable) {
        val top = child.bottom + child.translationY.toInt()
        divider.setState(child.drawableState)
        divider.setBounds(
            child.left + horizontalInsetLeft, top,
            child.right - horizontalInsetRight, top + divider.intrinsicHeight.coerceAtLeast(0)
        )
        divider.draw(canvas)
    }

    private fun drawRight(canvas: Canvas, child: View, divider: Drawable) {
        val left = child.right + child.translationX.toInt()
        divider.setState(child.drawableState)
        divider.setBounds(
            left, child.top + verticalInsetTop,
            left + divider.intrinsicWidth.coerceAtLeast(0), child.bottom - verticalInsetBottom
        )
        divider.draw(canvas)
    }
}
