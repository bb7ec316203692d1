/*
 * View binding of res/layout/activity_fetch.xml, written by hand in the shape that the view binding
 * generator produces (this build has no generator): one field per view the code uses, found by its id.
 */
package com.lb.contacts_sync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lb.contacts_sync.R;

/**
 * Holds the fetch screen's views; every field is set before any caller sees the object, because
 * bind throws before the constructor runs if any view is missing.
 */
public final class ActivityFetchBinding implements ViewBinding {
  /**
   * The layout's top view; bind casts it to CoordinatorLayout, so a layout whose root is another
   * type makes bind throw ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout beforeFetchPhotosLayout;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final Button installWhatsAppButton;

  @NonNull
  public final Button moddedWhatsAppButton;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ViewAnimator viewAnimator;

  /**
   * Private, so instances come only from bind, which looks up all eleven views first; the
   * arguments must stay in the same order as the values bind passes.
   */
  private ActivityFetchBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBarLayout, @NonNull LinearLayout beforeFetchPhotosLayout, @NonNull CheckBox checkBox, @NonNull Button confirmButton, @NonNull FloatingActionButton fab, @NonNull Button installWhatsAppButton, @NonNull Button moddedWhatsAppButton, @NonNull TextView subtitleText, @NonNull TextView titleText, @NonNull MaterialToolbar toolbar, @NonNull ViewAnimator viewAnimator) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.beforeFetchPhotosLayout = beforeFetchPhotosLayout;
    this.checkBox = checkBox;
    this.confirmButton = confirmButton;
    this.fab = fab;
    this.installWhatsAppButton = installWhatsAppButton;
    this.moddedWhatsAppButton = moddedWhatsAppButton;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.viewAnimator = viewAnimator;
  }

  /**
   * This is the view BaseActivity passes to setContentView.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * The form BaseActivity receives as ActivityFetchBinding::inflate: with no parent, the root is
   * neither attached nor given layout params from a parent.
   */
  @NonNull
  public static ActivityFetchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFetchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates unattached and adds the root itself only when asked; attachToParent true
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_fetch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFetchBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the id of the view that was not
    // found.
    int id;
    // The first null lookup leaves the labeled block and skips the constructor; for example, a
    // layout without checkBox breaks with id equal to R.id.checkBox.
    missingId: {
      id = R.id.appBarLayout;
      // findViewById searches the root and all of its descendants, so a view may sit at any depth
      // of the layout.
      AppBarLayout appBarLayout = rootView.findViewById(id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.beforeFetchPhotosLayout;
      LinearLayout beforeFetchPhotosLayout = rootView.findViewById(id);
      if (beforeFetchPhotosLayout == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      Button confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.installWhatsAppButton;
      Button installWhatsAppButton = rootView.findViewById(id);
      if (installWhatsAppButton == null) {
        break missingId;
      }

      id = R.id.moddedWhatsAppButton;
      Button moddedWhatsAppButton = rootView.findViewById(id);
      if (moddedWhatsAppButton == null) {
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

      // This is reached only when all eleven lookups found their view.
      return new ActivityFetchBinding((CoordinatorLayout) rootView, appBarLayout, beforeFetchPhotosLayout, checkBox, confirmButton, fab, installWhatsAppButton, moddedWhatsAppButton, subtitleText, titleText, toolbar, viewAnimator);
    }
    // getResourceName gives the full resource name, ending in ":id/" and the entry name, such as
    // ":id/checkBox", so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
