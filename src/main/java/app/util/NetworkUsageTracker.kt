/*
 * Measures one app's network traffic by UID and watches it until it settles. Each query produces a
 * UsageSnapshot holding the UID's received and sent bytes plus device-wide totals.
 * getUsageSnapshot takes a single snapshot, while pollUsage takes a baseline and repeats the query
 * at a fixed interval, comparing whole snapshots. Below Android N the UID counters come from
 * TrafficStats. From N they come from NetworkStatsManager, summed over wifi and mobile, when a
 * subscriber id is known or the release is Q or later. Progress and timeout toasts are posted to
 * the main looper, because the polling loop blocks its own thread with Thread.sleep.
 */
package app.util

import android.Manifest.permission.READ_PHONE_STATE
import android.annotation.SuppressLint
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import com.lb.contacts_sync.R
import java.util.concurrent.atomic.AtomicBoolean

object NetworkUsageTracker {

    private fun showShortToast(context: Context) {
        ToastHelper.makeToastFromResource(context, R.string.networkUsageInProgress, Toast.LENGTH_SHORT).show()
    }

    private fun showLongToast(context: Context) {
        ToastHelper.makeToastFromResource(context, R.string.networkUsageTooLong, Toast.LENGTH_LONG).show()
    }

    /**
     * Per-UID and device-wide byte counters of one query.
     */
    class UsageSnapshot {
        var rxBytes: Long = 0
        var txBytes: Long = 0
        var globalRxBytes: Long = 0
        var globalTxBytes: Long = 0

        /**
         * Compares all four counters, so traffic from any other app on the device also makes two
         * snapshots differ.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is UsageSnapshot) return false
            if (other === this) return true
            return other.rxBytes == rxBytes && other.txBytes == txBytes &&
                    other.globalRxBytes == globalRxBytes && other.globalTxBytes == globalTxBytes
        }

        override fun hashCode(): Int {
            // Folds the 64-bit sum of the counters into an Int; e.g. a sum of 2^32 + 5 gives (2^32
            // + 5) xor 1 = 2^32 + 4, whose low 32 bits are 4. Equal snapshots give equal sums,
            // which keeps this consistent with equals.
            val l = rxBytes + txBytes + globalRxBytes + globalTxBytes
            return (l xor (l ushr 32)).toInt()
        }

        override fun toString(): String =
            "rx:$rxBytes tx:$txBytes globalRx:$globalRxBytes globalTx:$globalTxBytes"
    }

    /**
     * Get current UID-level cumulative download/upload bytes, or null if the package is unknown.
     */
    fun getUsageSnapshot(context: Context, packageName: String): UsageSnapshot? {
        try {
            val applicationInfo =
                context.packageManager.getApplicationInfo(packageName, 0)
            val uid = applicationInfo.uid

            // Only the NameNotFoundException of an unknown package is caught here; an
            // IllegalStateException from checkNotNull on a missing system service propagates to
            // the caller.
            val snapshot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (context.checkSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    val manager: NetworkStatsManager =
                        checkNotNull(context.applicationContext.getSystemService<NetworkStatsManager>())
                    val telephonyManager =
                        checkNotNull(context.applicationContext.getSystemService<TelephonyManager>())
                    val subscriberId = getSubscriberId(telephonyManager)
                    if (subscriberId != null) {
                        queryUsage(
                            networkStatsManager = manager,
                            subscriberId = subscriberId,
                            uid = uid
                        )
                    } else {
                        queryUsage(
                            networkStatsManager = manager,
                            subscriberId = null,
                            uid = uid
                        )
                    }
                } else {
                    // Without READ_PHONE_STATE no manager is passed, so on Android N and later
                    // queryUsage fills only the device-wide counters and leaves the UID counters
                    // at zero.
                    queryUsage(
                        networkStatsManager = null,
                        subscriberId = null,
                        uid = uid
                    )
                }
            } else {
                queryUsage(
                    networkStatsManager = null,
                    subscriberId = null,
                    uid = uid
                )
            }

            return snapshot
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Any failure reading the subscriber id, including a refused permission, becomes null; both
     * callers here check READ_PHONE_STATE before calling.
     */
    @SuppressLint("MissingPermission") // check the caller method
    fun getSubscriberId(telephonyManager: TelephonyManager): String? =
        try {
            telephonyManager.subscriberId
        } catch (e: Throwable) {
            null
        }

    fun pollUsage(
        context: Context,
        packageName: String,
        pollIntervalMs: Long,
        takesTooLongThresholdMs: Long,
        markedToCancel: AtomicBoolean,
    ) {
        try {
            val applicationInfo =
                context.packageManager.getApplicationInfo(packageName, 0)
            val uid = applicationInfo.uid

            val networkStatsManager: NetworkStatsManager? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    checkNotNull(context.applicationContext.getSystemService<NetworkStatsManager>())
                } else {
                    null
                }

            // Unlike getUsageSnapshot, the manager is fetched even without READ_PHONE_STATE, so on
            // Q and later the UID counters are still queried with a null subscriber id.
            var subscriberId: String? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val telephonyManager =
                        checkNotNull(context.applicationContext.getSystemService<TelephonyManager>())
                    subscriberId = getSubscriberId(telephonyManager)
                }
            }

            var snapshot = queryUsage(
                networkStatsManager = networkStatsManager,
                subscriberId = subscriberId, uid = uid
            )

            var timeElapsedMs: Long = 0
            var changeCount = 0
            val uiHandler = Handler(Looper.getMainLooper())
            // poll until the usage stops changing, the threshold is reached or the caller cancels
            while (true) {
                // The flag is read once per round, before sleeping, so a cancel takes effect after
                // at most one more interval and query.
                if (markedToCancel.get()) {
                    return
                }
                Thread.sleep(pollIntervalMs)

                timeElapsedMs += pollIntervalMs
                val currentSnapshot = queryUsage(
                    networkStatsManager = networkStatsManager,
                    subscriberId = subscriberId, uid = uid
                )
                // An unchanged snapshot means the traffic has settled, and a threshold of zero
                // ends polling after the first comparison whatever its result.
                if (currentSnapshot == snapshot || takesTooLongThresholdMs == 0L) return
                // Example: with a 500 ms interval and a 3000 ms threshold, the fifth changed round
                // at 2500 ms posts the short toast, and the sixth at 3000 ms posts the long one
                // and stops. A negative threshold never falls in the range, so only settling or
                // cancelling ends the loop.
                if (takesTooLongThresholdMs in 1..timeElapsedMs) {
                    uiHandler.post { showLongToast(context) }
                    return
                }
                // Every fifth round with changed traffic posts the in-progress toast, then the
                // count starts over.
                if (++changeCount == 5) {
                    uiHandler.post { showShortToast(context) }
                    changeCount = 0
                }
                snapshot = currentSnapshot
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            // An interrupt during the sleep ends polling after the stack trace is printed.
            e.printStackTrace()
        }
    }

    private val networkTypes = intArrayOf(
        ConnectivityManager.TYPE_WIFI,
        ConnectivityManager.TYPE_MOBILE
    )

    private fun queryUsage(
        networkStatsManager: NetworkStatsManager?,
        subscriberId: String?,
        uid: Int,
    ): UsageSnapshot {
        val snapshot = UsageSnapshot()
        // device-wide counters are stored next to the per-UID ones
        val totalTxBytes = TrafficStats.getTotalTxBytes()
        val totalRxBytes = TrafficStats.getTotalRxBytes()
        snapshot.globalRxBytes = totalRxBytes
        snapshot.globalTxBytes = totalTxBytes

        when {
            // Below Android N the per-UID counters come straight from TrafficStats, which count
            // since boot.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> {
                snapshot.rxBytes = TrafficStats.getUidRxBytes(uid)
                snapshot.txBytes = TrafficStats.getUidTxBytes(uid)
            }

            // With a manager available, NetworkStatsManager is queried on Q and later even without
            // a subscriber id, and on earlier releases only with one; when neither condition holds
            // on Android N or later, the UID counters stay zero.
            networkStatsManager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || subscriberId != null) -> {
                for (networkType in networkTypes) {
                    try {
                        // the UID's traffic over wifi and mobile networks is summed up
                        val networkStats = networkStatsManager.queryDetailsForUid(
                            networkType, subscriberId, 0, System.currentTimeMillis(), uid
                        )

                        // sum every bucket returned for this UID and network type
                        val bucket = NetworkStats.Bucket()
                        do {
                            networkStats.getNextBucket(bucket)
                            val rxBytes = bucket.rxBytes
                            // Negative bucket values are skipped so they cannot lower the sum.
                            if (rxBytes >= 0) {
                                snapshot.rxBytes += rxBytes
                            }

                            val txBytes = bucket.txBytes
                            if (txBytes >= 0) {
                                snapshot.txBytes += txBytes
                            }
                        } while (networkStats.hasNextBucket())
                        networkStats.close()
                    } catch (e: Exception) {
                        // A failure on one network type is printed and the loop moves on to the
                        // next, keeping whatever that type had already added.
                        e.printStackTrace()
                    }
                }
            }
        }

        return snapshot
    }
}
