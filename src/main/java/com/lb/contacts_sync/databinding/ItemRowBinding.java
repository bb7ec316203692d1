/*
 * View binding of res/layout/item_row.xml, written by hand in the shape that the view binding
 * generator produces (this build has no generator): one field per view the code uses, found by its id.
 */
package com.lb.contacts_sync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.lb.contacts_sync.R;

/**
 * Binding for a row layout rooted in a LinearLayout, exposing three TextViews, two ImageViews and
 * a FrameLayout. Like the others, it comes only from inflate or bind and is either complete or not
 * created.
 */
public final class ItemRowBinding implements ViewBinding {
  /**
   * Private; getRoot narrows the root's type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final ImageView iconView;

  /**
   * iconView and imageView are both ImageView, so only the id used in bind ties each field to its
   * view.
   */
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final FrameLayout toContainerView;

  private ItemRowBinding(@NonNull LinearLayout rootView, @NonNull TextView captionText, @NonNull ImageView iconView, @NonNull ImageView imageView, @NonNull TextView subtitleText, @NonNull TextView titleText, @NonNull FrameLayout toContainerView) {
    this.rootView = rootView;
    this.captionText = captionText;
    this.iconView = iconView;
    this.imageView = imageView;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.toContainerView = toContainerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent with attachToParent false gives the row layout params that match the parent
   * without adding it. A true flag adds it at once and needs a non-null parent.
   */
  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRowBinding bind(@NonNull View rootView) {
    // Keeps the id of the current lookup; the first one that returns null ends the block and is
    // the one reported.
    int id;
    missingId: {
      id = R.id.captionText;
      TextView captionText = rootView.findViewById(id);
      if (captionText == null) {
        break missingId;
      }

      id = R.id.iconView;
      ImageView iconView = rootView.findViewById(id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = rootView.findViewById(id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toContainerView;
      FrameLayout toContainerView = rootView.findViewById(id);
      if (toContainerView == null) {
        break missingId;
      }

      // Reached once all six views are found; the cast throws ClassCastException if the row's root
      // is not a LinearLayout.
      return new ItemRowBinding((LinearLayout) rootView, captionText, iconView, imageView, subtitleText, titleText, toContainerView);
    }
    // Turns the failing id into its "package:id/name" form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
