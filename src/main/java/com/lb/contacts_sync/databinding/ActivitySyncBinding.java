/*
 * View binding of res/layout/activity_sync.xml, written by hand in the shape that the view binding
 * generator produces (this build has no generator): one field per view the code uses, found by its id.
 */
package com.lb.contacts_sync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
 * Binding for the sync screen's layout, holding eighteen views besides the root. bind looks up
 * each view by id and throws on the first one missing, so a binding either has every field set or
 * is never created.
 */
public final class ActivitySyncBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * afterSyncLayout and beforeSyncLayoutNestedScrollView share the type NestedScrollView, so only
   * the ids used in bind tie each field to its view.
   */
  @NonNull
  public final NestedScrollView afterSyncLayout;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final NestedScrollView beforeSyncLayoutNestedScrollView;

  @NonNull
  public final Button editSyncRulesButton;

  /**
   * Eight fields share the Button type. The compiler cannot catch two of them being swapped, so
   * each assignment depends on argument order alone.
   */
  @NonNull
  public final Button eighthButton;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final Button fifthButton;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final Button fourthButton;

  @NonNull
  public final Button goToContactsAppButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button seventhButton;

  @NonNull
  public final CheckBox showAdVideoDuringSyncCheckbox;

  @NonNull
  public final Button showContactsButton;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ViewAnimator viewAnimator;

  /**
   * Parameters follow the alphabetical order of the id names, and the call at the end of bind
   * passes its locals in that same order. When adding or removing a view, keep both lists aligned,
   * because same-typed arguments in the wrong slot still compile.
   */
  private ActivitySyncBinding(@NonNull CoordinatorLayout rootView, @NonNull NestedScrollView afterSyncLayout, @NonNull AppBarLayout appBarLayout, @NonNull NestedScrollView beforeSyncLayoutNestedScrollView, @NonNull Button editSyncRulesButton, @NonNull Button eighthButton, @NonNull FloatingActionButton fab, @NonNull Button fifthButton, @NonNull Button firstButton, @NonNull Button fourthButton, @NonNull Button goToContactsAppButton, @NonNull ProgressBar progressBar, @NonNull Button seventhButton, @NonNull CheckBox showAdVideoDuringSyncCheckbox, @NonNull Button showContactsButton, @NonNull TextView subtitleText, @NonNull TextView titleText, @NonNull MaterialToolbar toolbar, @NonNull ViewAnimator viewAnimator) {
    this.rootView = rootView;
    this.afterSyncLayout = afterSyncLayout;
    this.appBarLayout = appBarLayout;
    this.beforeSyncLayoutNestedScrollView = beforeSyncLayoutNestedScrollView;
    this.editSyncRulesButton = editSyncRulesButton;
    this.eighthButton = eighthButton;
    this.fab = fab;
    this.fifthButton = fifthButton;
    this.firstButton = firstButton;
    this.fourthButton = fourthButton;
    this.goToContactsAppButton = goToContactsAppButton;
    this.progressBar = progressBar;
    this.seventhButton = seventhButton;
    this.showAdVideoDuringSyncCheckbox = showAdVideoDuringSyncCheckbox;
    this.showContactsButton = showContactsButton;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.viewAnimator = viewAnimator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root gets no layout params from its layout_ attributes.
   */
  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so a non-null parent only supplies layout params; attaching, if
    // wanted, happens below.
    View root = inflater.inflate(R.layout.activity_sync, parent, false);
    // Needs a non-null parent; a null parent with a true flag makes addView throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncBinding bind(@NonNull View rootView) {
    // Tracks the id of the current lookup so the error after a break can name the view that was
    // not found.
    int id;
    // Leaving the block at the first null lookup means only the first absent view, in alphabetical
    // id order, appears in the error.
    missingId: {
      id = R.id.afterSyncLayout;
      NestedScrollView afterSyncLayout = rootView.findViewById(id);
      if (afterSyncLayout == null) {
        break missingId;
      }

      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = rootView.findViewById(id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.beforeSyncLayoutNestedScrollView;
      NestedScrollView beforeSyncLayoutNestedScrollView = rootView.findViewById(id);
      if (beforeSyncLayoutNestedScrollView == null) {
        break missingId;
      }

      id = R.id.editSyncRulesButton;
      Button editSyncRulesButton = rootView.findViewById(id);
      if (editSyncRulesButton == null) {
        break missingId;
      }

      id = R.id.eighthButton;
      Button eighthButton = rootView.findViewById(id);
      if (eighthButton == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.fifthButton;
      Button fifthButton = rootView.findViewById(id);
      if (fifthButton == null) {
        break missingId;
      }

      id = R.id.firstButton;
      Button firstButton = rootView.findViewById(id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.fourthButton;
      Button fourthButton = rootView.findViewById(id);
      if (fourthButton == null) {
        break missingId;
      }

      id = R.id.goToContactsAppButton;
      Button goToContactsAppButton = rootView.findViewById(id);
      if (goToContactsAppButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.seventhButton;
      Button seventhButton = rootView.findViewById(id);
      if (seventhButton == null) {
        break missingId;
      }

      // findViewById is generic, so a view under this id that is not a CheckBox fails here with
      // ClassCastException rather than taking the missing-view path.
      id = R.id.showAdVideoDuringSyncCheckbox;
      CheckBox showAdVideoDuringSyncCheckbox = rootView.findViewById(id);
      if (showAdVideoDuringSyncCheckbox == null) {
        break missingId;
      }

      id = R.id.showContactsButton;
      Button showContactsButton = rootView.findViewById(id);
      if (showContactsButton == null) {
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

      // Reached only after all eighteen lookups found a view; the root cast throws
      // ClassCastException if the root is not a CoordinatorLayout.
      return new ActivitySyncBinding((CoordinatorLayout) rootView, afterSyncLayout, appBarLayout, beforeSyncLayoutNestedScrollView, editSyncRulesButton, eighthButton, fab, fifthButton, firstButton, fourthButton, goToContactsAppButton, progressBar, seventhButton, showAdVideoDuringSyncCheckbox, showContactsButton, subtitleText, titleText, toolbar, viewAnimator);
    }
    // getResourceName turns the failing id into its "package:id/name" form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
