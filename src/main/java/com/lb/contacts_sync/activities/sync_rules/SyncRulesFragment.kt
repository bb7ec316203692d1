/*
 * Holds a bitmap cache in a fragment that survives configuration changes, so cached bitmaps
 * outlive activity recreation. The cache capacity is a share of the heap limit in kilobytes, and
 * each entry is charged by its allocation size in kilobytes.
 */
package com.lb.contacts_sync.activities.sync_rules

import android.graphics.Bitmap
import android.os.Bundle
import androidx.collection.LruCache
import androidx.core.graphics.BitmapCompat
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

class SyncRulesFragment : Fragment() {

    /**
     * Both the capacity and the entry sizes use kilobytes, so the two are measured in the same
     * unit.
     */
    private class BitmapLruCache(maxSize: Int) : LruCache<String,Bitmap>(maxSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            val bitmapAllocationByteCount = BitmapCompat.getAllocationByteCount(bitmap)
            @Suppress("RedundantIf")
            return (bitmapAllocationByteCount / 1024) // Size in kilobytes (must be > 0)
                .run {
                    // A bitmap under 1024 bytes divides to 0, so it is charged 1. For example, 500
                    // bytes gives 500/1024 = 0, which becomes 1, so every entry still counts
                    // against the cache size.
                    if (this == 0)
                        1 // must be > 0
                    else
                        this
                }
        }
    }

    val bitmapCache: LruCache<String,Bitmap> =
        BitmapLruCache(
            calculateMemCacheSize(0.1F)
        )

    companion object {
        private val className = SyncRulesFragment::class.java.canonicalName!!
        // Converts a share of the maximum heap into kilobytes and rejects shares outside
        // 0.05..0.8. For example, 0.1 of a 268435456-byte heap gives 26843545.6 / 1024 = 26214.4,
        // which rounds to 26214 KB.
        fun calculateMemCacheSize(percent: Float): Int {
            if (percent < 0.05f || percent > 0.8f) {
                throw IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)")
            }
            return (percent * Runtime.getRuntime().maxMemory() / 1024).roundToInt()
        }
        fun getTagName() = className
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and so the bitmap cache, across configuration changes instead of
        // rebuilding it.
        retainInstance = true
    }
}
