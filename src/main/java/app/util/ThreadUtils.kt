/*
 * Provides main-thread helpers built on one shared main-looper Handler, plus version-dependent
 * wrappers for orientation requests, foreground services and package info. runOnMainThreadAndWait
 * and callOnMainThread run work directly on the main thread; from other threads they post it to
 * that Handler and block the caller on a CountDownLatch until the main thread has run it.
 */
@file:JvmName("ThreadUtils")

package app.util

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Window
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

private val mainHandler = Handler(Looper.getMainLooper())
fun getMainHandler() = mainHandler

/**
 * Looper.isCurrentThread exists from Android 6.0 on, and earlier releases compare thread objects
 * instead.
 */
fun isOnMainThread() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    Looper.getMainLooper().isCurrentThread
} else {
    Thread.currentThread() == Looper.getMainLooper().thread
}

@Throws(InterruptedException::class)
fun runOnMainThreadAndWait(runnable: Runnable) {
    if (isOnMainThread()) return runnable.run()
    val latch = CountDownLatch(1)
    mainHandler.post {
        try {
            runnable.run()
        } finally {
            latch.countDown()
        }
    }
    latch.await()
}

/**
 * Runs the callback directly when already on the main thread. Otherwise the AtomicReference
 * carries the result from the main thread back to the caller once the latch opens.
 */
fun <T : Any?> callOnMainThread(callback: ResultProvider<T?>): T? {
    if (isOnMainThread()) return callback.get()
    val resultRef = AtomicReference<T?>()
    val latch = CountDownLatch(1)
    mainHandler.post {
        resultRef.set(callback.get())
        latch.countDown()
    }
    latch.await()
    return resultRef.get()
}

@Suppress("DEPRECATION")
fun Activity.setOrientationSafe(screenOrientation: Int): Boolean {
    // Every release except Android 8.0 (API 26) applies the orientation and returns true. On 8.0
    // it applies only when style flags 4 and 5 are false and swipe-to-dismiss is not inherited
    // from the window feature; otherwise nothing changes and the method returns false.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
        requestedOrientation = screenOrientation
        return true
    }
    // indices into the window's style attributes
    val windowStyle = window.windowStyle
    val isTranslucent = windowStyle.getBoolean(5, false)
    val isSwipeToDismiss =
        !windowStyle.hasValue(5) && window.hasFeature(Window.FEATURE_SWIPE_TO_DISMISS)
    if (!windowStyle.getBoolean(4, false) && !isTranslucent && !isSwipeToDismiss) {
        requestedOrientation = screenOrientation
        return true
    }
    return false
}

fun Service.startForegroundCompat(
    id: Int,
    notification: Notification,
    foregroundServiceType: Int
) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    startForeground(id, notification, foregroundServiceType)
} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
    foregroundServiceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
) {
    startForeground(id, notification, 0)
} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    startForeground(id, notification, foregroundServiceType)
} else {
    startForeground(id, notification)
}

@Suppress("DEPRECATION")
fun Context.getAppPackageInfo(flag: Int = 0): PackageInfo =
    packageManager.getPackageInfo(packageName, flag)!!

/**
 * A null activity counts as gone.
 */
fun isActivityGone(activity: Activity?) = activity?.run {
    isFinishing || isDestroyed
} ?: true
