/*
 * Stand-in for androidx.viewbinding.ViewBinding (the view binding runtime of the Android Gradle plugin, which
 * no registry reachable here serves): the one interface the hand-written binding classes in
 * com.lb.contacts_sync.databinding implement.
 */
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

/** A type which binds the views in a layout XML to fields. */
public interface ViewBinding {
  /** Returns the outermost View in the associated layout file. */
  @NonNull
  View getRoot();
}
