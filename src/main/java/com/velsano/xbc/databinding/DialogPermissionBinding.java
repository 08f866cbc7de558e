/*
 * Binds the dialog_permission layout to typed fields for its title, message and two buttons.
 * inflate creates the view tree and then calls bind. bind finds each child by ID in a fixed order
 * and returns a binding only when all four exist; otherwise it throws a NullPointerException
 * naming the first missing ID. getRoot returns the RelativeLayout at the top of the layout.
 */
package com.velsano.xbc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velsano.xbc.R;

public final class DialogPermissionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final Button negativeButton;

  @NonNull
  public final Button positiveButton;

  /**
   * Private, so instances come only from bind, which has already checked that every view is
   * present.
   */
  private DialogPermissionBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView dialogMessage, @NonNull TextView dialogTitle,
      @NonNull Button negativeButton, @NonNull Button positiveButton) {
    this.rootView = rootView;
    this.dialogMessage = dialogMessage;
    this.dialogTitle = dialogTitle;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and then calling addView keeps the parent's layout params while attaching only
    // on request; attachToParent with a null parent cannot work here.
    View root = inflater.inflate(R.layout.dialog_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermissionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // IDs are checked in the order message, title, negative, positive, so if both buttons were
    // missing the exception would name negative_button.
    missingId: {
      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.negative_button;
      Button negativeButton = ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.positive_button;
      Button positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; any other root type would throw
      // ClassCastException here.
      return new DialogPermissionBinding((RelativeLayout) rootView, dialogMessage, dialogTitle,
          negativeButton, positiveButton);
    }
    // Looks up the resource name of the ID left in id, so the message names the missing view
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
