/*
 * Holds typed references to the views of the floating order item, so callers reach the accept
 * button and the passenger, points and route texts without searching for them. Both inflate
 * overloads end in bind, which looks up each required child once. It either returns a fully
 * populated binding or throws, naming the first id it could not find. The references are fixed at
 * construction and never change afterwards.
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

public final class ItemFloatingOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAccept;

  @NonNull
  public final LinearLayout orderCard;

  @NonNull
  public final TextView tvPassenger;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvRoute;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * present.
   */
  private ItemFloatingOrderBinding(@NonNull LinearLayout rootView, @NonNull Button btnAccept,
      @NonNull LinearLayout orderCard, @NonNull TextView tvPassenger, @NonNull TextView tvPoints,
      @NonNull TextView tvRoute) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.orderCard = orderCard;
    this.tvPassenger = tvPassenger;
    this.tvPoints = tvPoints;
    this.tvRoute = tvRoute;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFloatingOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no layout params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFloatingOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the parent supply layout params but leaves
    // adding the view to the next step.
    View root = inflater.inflate(R.layout.item_floating_order, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFloatingOrderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnAccept;
      Button btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      // The card is the root view itself rather than one of its children, so it is cast instead of
      // looked up and needs no null check. getRoot and orderCard therefore return the same object.
      LinearLayout orderCard = (LinearLayout) rootView;

      id = R.id.tvPassenger;
      TextView tvPassenger = ViewBindings.findChildViewById(rootView, id);
      if (tvPassenger == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvRoute;
      TextView tvRoute = ViewBindings.findChildViewById(rootView, id);
      if (tvRoute == null) {
        break missingId;
      }

      return new ItemFloatingOrderBinding((LinearLayout) rootView, btnAccept, orderCard,
          tvPassenger, tvPoints, tvRoute);
    }
    // This line is reached only through a break, so id holds the lookup that failed. Lookups after
    // that one never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
