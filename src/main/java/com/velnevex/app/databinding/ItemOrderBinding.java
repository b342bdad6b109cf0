/*
 * Binds the order item layout to typed fields: eight buttons, an unread-dot view, six LinearLayout
 * sections and ten TextViews, under a LinearLayout root. Callers get an instance from inflate,
 * which builds the tree from item_order, or call bind on a view they already have. bind resolves
 * the twenty-five children in field order and builds the object only when every one exists. The
 * first absent id stops the search and ends in a NullPointerException naming it. All fields are
 * final and set once, so a binding always reflects the tree it was made from.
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

public final class ItemOrderBinding implements ViewBinding {
  /**
   * The same object that bind casts from the view it was given; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The eight buttons are looked up first, in declaration order, so a layout missing several
   * buttons reports btnAccept before btnCall, and so on.
   */
  @NonNull
  public final Button btnAccept;

  @NonNull
  public final Button btnCall;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnChat;

  @NonNull
  public final Button btnComplaint;

  @NonNull
  public final Button btnComplete;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final Button btnVoice;

  /**
   * Typed as plain View, so any widget class in the layout satisfies the lookup.
   */
  @NonNull
  public final View chatUnreadDot;

  /**
   * The six sections are found like every other view. The lookup searches each child's whole
   * subtree, so views nested inside these sections are reachable from the root as well.
   */
  @NonNull
  public final LinearLayout layoutAccept;

  @NonNull
  public final LinearLayout layoutAccepted;

  @NonNull
  public final LinearLayout layoutContactButtons;

  @NonNull
  public final LinearLayout layoutDriverLocation;

  @NonNull
  public final LinearLayout layoutMyOrder;

  @NonNull
  public final LinearLayout layoutTags;

  /**
   * The ten text views are checked last, so the error names one of them only when every button,
   * the dot and every section were found.
   */
  @NonNull
  public final TextView tvAcceptedInfo;

  @NonNull
  public final TextView tvDriverLocation;

  @NonNull
  public final TextView tvFrom;

  @NonNull
  public final TextView tvMyOrderStatus;

  @NonNull
  public final TextView tvPassenger;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvRemainTime;

  @NonNull
  public final TextView tvRemark;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTo;

  /**
   * Parameters follow field order, and bind passes its locals by position. Two views of the same
   * type placed in the wrong order would compile but land in each other's fields.
   */
  private ItemOrderBinding(@NonNull LinearLayout rootView, @NonNull Button btnAccept,
      @NonNull Button btnCall, @NonNull Button btnCancel, @NonNull Button btnChat,
      @NonNull Button btnComplaint, @NonNull Button btnComplete, @NonNull Button btnRecord,
      @NonNull Button btnVoice, @NonNull View chatUnreadDot, @NonNull LinearLayout layoutAccept,
      @NonNull LinearLayout layoutAccepted, @NonNull LinearLayout layoutContactButtons,
      @NonNull LinearLayout layoutDriverLocation, @NonNull LinearLayout layoutMyOrder,
      @NonNull LinearLayout layoutTags, @NonNull TextView tvAcceptedInfo,
      @NonNull TextView tvDriverLocation, @NonNull TextView tvFrom, @NonNull TextView tvMyOrderStatus,
      @NonNull TextView tvPassenger, @NonNull TextView tvPrice, @NonNull TextView tvRemainTime,
      @NonNull TextView tvRemark, @NonNull TextView tvTime, @NonNull TextView tvTo) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnCall = btnCall;
    this.btnCancel = btnCancel;
    this.btnChat = btnChat;
    this.btnComplaint = btnComplaint;
    this.btnComplete = btnComplete;
    this.btnRecord = btnRecord;
    this.btnVoice = btnVoice;
    this.chatUnreadDot = chatUnreadDot;
    this.layoutAccept = layoutAccept;
    this.layoutAccepted = layoutAccepted;
    this.layoutContactButtons = layoutContactButtons;
    this.layoutDriverLocation = layoutDriverLocation;
    this.layoutMyOrder = layoutMyOrder;
    this.layoutTags = layoutTags;
    this.tvAcceptedInfo = tvAcceptedInfo;
    this.tvDriverLocation = tvDriverLocation;
    this.tvFrom = tvFrom;
    this.tvMyOrderStatus = tvMyOrderStatus;
    this.tvPassenger = tvPassenger;
    this.tvPrice = tvPrice;
    this.tvRemainTime = tvRemainTime;
    this.tvRemark = tvRemark;
    this.tvTime = tvTime;
    this.tvTo = tvTo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root, so callers can use LinearLayout methods without a cast.
    return rootView;
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached item with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout params here; the attach happens below, so the view is added
    // at most once.
    View root = inflater.inflate(R.layout.item_order, parent, false);
    // When true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Because bind throws on any missing id, a layout that lacks a view fails here, at inflation,
    // rather than at first use of the field.
    return bind(root);
  }

  @NonNull
  public static ItemOrderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every break leaves this labelled block with id set to the failing lookup. A successful pass
    // never falls out of the block, because the return leaves the method first.
    missingId: {
      id = R.id.btnAccept;
      // A non-null result means the view sits somewhere below the root, not necessarily as a
      // direct child.
      Button btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnCall;
      Button btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnChat;
      Button btnChat = ViewBindings.findChildViewById(rootView, id);
      if (btnChat == null) {
        break missingId;
      }

      id = R.id.btnComplaint;
      Button btnComplaint = ViewBindings.findChildViewById(rootView, id);
      if (btnComplaint == null) {
        break missingId;
      }

      id = R.id.btnComplete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      Button btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      // This check looks for any view with this id, whatever its widget type.
      id = R.id.chatUnreadDot;
      View chatUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (chatUnreadDot == null) {
        break missingId;
      }

      // The sections are checked after all the buttons, even where a button lives inside a
      // section, so a missing section is reported only once every button has been found.
      id = R.id.layoutAccept;
      LinearLayout layoutAccept = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccept == null) {
        break missingId;
      }

      id = R.id.layoutAccepted;
      LinearLayout layoutAccepted = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccepted == null) {
        break missingId;
      }

      id = R.id.layoutContactButtons;
      LinearLayout layoutContactButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutContactButtons == null) {
        break missingId;
      }

      id = R.id.layoutDriverLocation;
      LinearLayout layoutDriverLocation = ViewBindings.findChildViewById(rootView, id);
      if (layoutDriverLocation == null) {
        break missingId;
      }

      id = R.id.layoutMyOrder;
      LinearLayout layoutMyOrder = ViewBindings.findChildViewById(rootView, id);
      if (layoutMyOrder == null) {
        break missingId;
      }

      id = R.id.layoutTags;
      LinearLayout layoutTags = ViewBindings.findChildViewById(rootView, id);
      if (layoutTags == null) {
        break missingId;
      }

      // Start of the text-view group.
      id = R.id.tvAcceptedInfo;
      TextView tvAcceptedInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvAcceptedInfo == null) {
        break missingId;
      }

      id = R.id.tvDriverLocation;
      TextView tvDriverLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverLocation == null) {
        break missingId;
      }

      id = R.id.tvFrom;
      TextView tvFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvFrom == null) {
        break missingId;
      }

      id = R.id.tvMyOrderStatus;
      TextView tvMyOrderStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMyOrderStatus == null) {
        break missingId;
      }

      id = R.id.tvPassenger;
      TextView tvPassenger = ViewBindings.findChildViewById(rootView, id);
      if (tvPassenger == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tvRemainTime;
      TextView tvRemainTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRemainTime == null) {
        break missingId;
      }

      id = R.id.tvRemark;
      TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // For example, if tvTime and tvTo are both missing, tvTime breaks out first. tvTo is never
      // checked, and the message names tvTime.
      id = R.id.tvTo;
      TextView tvTo = ViewBindings.findChildViewById(rootView, id);
      if (tvTo == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; otherwise a ClassCastException is
      // thrown here after all twenty-five lookups pass.
      return new ItemOrderBinding((LinearLayout) rootView, btnAccept, btnCall, btnCancel, btnChat,
          btnComplaint, btnComplete, btnRecord, btnVoice, chatUnreadDot, layoutAccept,
          layoutAccepted, layoutContactButtons, layoutDriverLocation, layoutMyOrder, layoutTags,
          tvAcceptedInfo, tvDriverLocation, tvFrom, tvMyOrderStatus, tvPassenger, tvPrice,
          tvRemainTime, tvRemark, tvTime, tvTo);
    }
    // The name has the form package:type/entry. For example, a missing tvTo gives
    // "com.velnevex.app:id/tvTo".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so it also propagates out of both inflate overloads without
    // being declared.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
