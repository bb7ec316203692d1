/*
 * An AsyncTaskLoader whose background work is optional: subclasses override loadInBackground
 * and may call super, which loads nothing.
 */
package loader

import android.content.Context
import androidx.loader.content.AsyncTaskLoader

open class BackgroundLoader<T>(context: Context) : AsyncTaskLoader<T>(context) {
    override fun loadInBackground(): T? = null
}
