/*
 * LoaderManager callbacks for callers that have nothing to release when their loader is reset.
 */
package app.util

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

abstract class LoaderCallbacksAdapter<T> : LoaderManager.LoaderCallbacks<T> {
    override fun onLoaderReset(loader: Loader<T>) {}
}
