/*
 * View binding of res/layout/activity_main.xml, written by hand in the shape that the view binding
 * generator produces (this build has no generator): one field per view the code uses, found by its id.
 */
package com.lb.contacts_sync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lb.contacts_sync.R;

/**
 * Holds the main screen's views as typed fields so callers do not repeat findViewById calls. The
 * constructor is private, so instances come only from inflate or bind. bind creates one only when
 * every field can be filled, which is why all fields are marked non-null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and read through getRoot, whose return type is narrowed from View to
   * CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final NestedScrollView beforePermissionsLayout;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ProgressBar loader;

  @NonNull
  public final TextView permissionsDescTextView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ViewAnimator viewAnimator;

  /**
   * Stores the arguments without checks, because bind has already confirmed that each one was
   * found.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBarLayout, @NonNull NestedScrollView beforePermissionsLayout, @NonNull FloatingActionButton fab, @NonNull ProgressBar loader, @NonNull TextView permissionsDescTextView, @NonNull MaterialToolbar toolbar, @NonNull ViewAnimator viewAnimator) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.beforePermissionsLayout = beforePermissionsLayout;
    this.fab = fab;
    this.loader = loader;
    this.permissionsDescTextView = permissionsDescTextView;
    this.toolbar = toolbar;
    this.viewAnimator = viewAnimator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater cannot turn the root's layout_ attributes into layout params,
   * so the returned root has none until a container supplies them.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false still lets a non-null parent produce matching layout
    // params for the root, while the addView below decides whether the root joins the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag needs a non-null parent; with a null parent, addView is called on null and
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress so that, after a break, the message names the view
    // that was missing.
    int id;
    // The labeled block ends at the first null lookup and skips the later ids. If several views
    // are missing, only the first one in this order (alphabetical by id name) is reported.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = rootView.findViewById(id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.beforePermissionsLayout;
      NestedScrollView beforePermissionsLayout = rootView.findViewById(id);
      if (beforePermissionsLayout == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.loader;
      ProgressBar loader = rootView.findViewById(id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.permissionsDescTextView;
      TextView permissionsDescTextView = rootView.findViewById(id);
      if (permissionsDescTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewAnimator;
      ViewAnimator viewAnimator = rootView.findViewById(id);
      if (viewAnimator == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root of another type passes every id check and then
      // throws ClassCastException.
      return new ActivityMainBinding((CoordinatorLayout) rootView, appBarLayout, beforePermissionsLayout, fab, loader, permissionsDescTextView, toolbar, viewAnimator);
    }
    // getResourceName gives the full "package:type/entry" name, so an absent fab, for example, is
    // reported with a name ending in id/fab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
