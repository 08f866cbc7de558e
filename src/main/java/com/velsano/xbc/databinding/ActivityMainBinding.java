/*
 * Binds the activity_main layout to typed fields: inflate builds the view tree, and bind finds the
 * splash image and web view by ID, throwing if either is absent.
 */
package com.velsano.xbc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velsano.xbc.R;
import com.tencent.smtt.sdk.WebView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same view as rootView, because bind casts the root itself instead of looking up
   * a child.
   */
  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final ImageView splashImage;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout frameLayout,
      @NonNull ImageView splashImage, @NonNull WebView webView) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.splashImage = splashImage;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout params still come from parent, then adds the view
    // only when attachToParent is true; parent must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its ID before the null check, so breaking out of this block leaves id
    // naming the first missing view.
    missingId: {
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.splashImage;
      ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
      if (splashImage == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, frameLayout, splashImage, webView);
    }
    // Turns the numeric ID into its resource name, so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
