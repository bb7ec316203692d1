/*
 * View binding of res/layout/activity_website_viewer.xml, written by hand in the shape that the view binding
 * generator produces (this build has no generator): one field per view the code uses, found by its id.
 */
package com.lb.contacts_sync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.MaterialToolbar;
import com.lb.contacts_sync.R;

/**
 * Binding for the website viewer layout. Unlike the other bindings, it holds a nested
 * WebViewLayoutBinding for the view found under id webView, so callers reach the web view through
 * webView.webView.
 */
public final class ActivityWebsiteViewerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ViewSwitcher viewSwitcher;

  /**
   * Typed as a binding, not a view; its getRoot returns the view found under id webView.
   */
  @NonNull
  public final WebViewLayoutBinding webView;

  private ActivityWebsiteViewerBinding(@NonNull CoordinatorLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull ViewSwitcher viewSwitcher, @NonNull WebViewLayoutBinding webView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.viewSwitcher = viewSwitcher;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebsiteViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebsiteViewerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_website_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebsiteViewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewSwitcher;
      ViewSwitcher viewSwitcher = rootView.findViewById(id);
      if (viewSwitcher == null) {
        break missingId;
      }

      id = R.id.webView;
      // Looked up as a plain View because only its presence is checked here; the nested bind casts
      // it to WebView and does its own lookup.
      View webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }
      // If the nested bind cannot find its own view, its NullPointerException escapes from this
      // call instead of the message built below.
      WebViewLayoutBinding binding_webView = WebViewLayoutBinding.bind(webView);

      return new ActivityWebsiteViewerBinding((CoordinatorLayout) rootView, toolbar, viewSwitcher, binding_webView);
    }
    // Names the missing id (toolbar, viewSwitcher or webView) by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
