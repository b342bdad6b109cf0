/*
 * Gives typed access to the views of the message item: a delete button, content, icon, time and
 * title texts, and an unread dot. inflate builds the view tree from the item_message layout and
 * passes it to bind. bind looks up all six children in a fixed order and stops at the first one
 * that is absent. A complete set produces a binding whose root is the inflated LinearLayout. An
 * incomplete set ends in a NullPointerException that carries the resource name of the missing id.
 */
package com.velnevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnevex.app.R;

public final class ItemMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDeleteMessage;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvIcon;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  /**
   * Typed as plain View, so bind accepts whatever widget class the layout uses for the dot.
   */
  @NonNull
  public final View vUnreadDot;

  /**
   * Private; bind null-checks every argument before calling this.
   */
  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull Button btnDeleteMessage,
      @NonNull TextView tvContent, @NonNull TextView tvIcon, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull View vUnreadDot) {
    this.rootView = rootView;
    this.btnDeleteMessage = btnDeleteMessage;
    this.tvContent = tvContent;
    this.tvIcon = tvIcon;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.vUnreadDot = vUnreadDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating a detached item that has no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; adding happens below, so the item is never
    // added twice.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    // When true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnDeleteMessage;
      Button btnDeleteMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteMessage == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvIcon;
      TextView tvIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vUnreadDot;
      // This is the last lookup, so reaching the return below means all six views were found.
      View vUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (vUnreadDot == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout. Any other root type throws
      // ClassCastException here, after all lookups have succeeded.
      return new ItemMessageBinding((LinearLayout) rootView, btnDeleteMessage, tvContent, tvIcon,
          tvTime, tvTitle, vUnreadDot);
    }
    // id still holds the value from the lookup that broke out, so the message names exactly the
    // first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
