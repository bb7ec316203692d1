/*
 * Adds ViewAnimator extensions that switch the displayed child by id or by instance, with or
 * without animation, and an Activity extension that returns the theme's action bar size in pixels.
 */
@file:JvmName("ViewAnimatorUtils")

package app.util

import android.app.Activity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ViewAnimator
import androidx.appcompat.R

// Switches to the child with the given id; returns false if it is already shown or missing.
fun ViewAnimator.showChildById(id: Int, withTransition: Boolean = true): Boolean {
    if (currentView.id == id) return false
    // The return false inside run exits the whole function when no child matches; when several
    // children share the id, the first one wins.
    val index = run {
        for (i in 0 until childCount) if (getChildAt(i).id == id) return@run i
        return false
    }
    if (withTransition) displayedChild = index
    else {
        // The animations are detached, the child is switched, and the animations are restored, so
        // this switch is instant while later switches still animate.
        val outAnimation = outAnimation
        val inAnimation = inAnimation
        this.outAnimation = null
        this.inAnimation = null
        displayedChild = index
        this.outAnimation = outAnimation
        this.inAnimation = inAnimation
    }
    return true
}

// Switches to the given child view; returns false if it is already shown or missing.
fun ViewAnimator.showChildView(viewToSwitchTo: View, withTransition: Boolean = true): Boolean {
    // Compares by reference, not with equals.
    if (currentView === viewToSwitchTo) return false
    val index = run {
        for (i in 0 until childCount) if (getChildAt(i) === viewToSwitchTo) return@run i
        return false
    }
    if (withTransition) displayedChild = index
    else {
        val outAnimation = outAnimation
        val inAnimation = inAnimation
        this.outAnimation = null
        this.inAnimation = null
        displayedChild = index
        this.outAnimation = outAnimation
        this.inAnimation = inAnimation
    }
    return true
}

fun Activity.getActionBarSize(): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)
    val metrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    windowManager.defaultDisplay.getMetrics(metrics)
    // getDimension converts the resolved value to pixels using the display metrics, and toInt
    // drops the fraction.
    return typedValue.getDimension(metrics).toInt()
}
