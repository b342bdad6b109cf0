/*
 * Inflates the fragment_publish_order layout and gathers twenty of its views into one object:
 * fifteen buttons, three text inputs and two text views, each held in a final public field. Both
 * inflate overloads lead into bind. bind looks up each view by ID in a fixed order and is the only
 * caller of the private constructor, so an instance exists only when every view was found. The
 * root is kept as a ScrollView and handed back by getRoot.
 */
package com.velnevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnevex.app.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Every reference is fixed at construction. Callers read these fields directly instead of
 * searching the view tree again.
 */
public final class FragmentPublishOrderBinding implements ViewBinding {
  /**
   * Kept with its concrete ScrollView type so getRoot can narrow the ViewBinding return type and
   * callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAirportDiscount;

  @NonNull
  public final Button btnCar5;

  @NonNull
  public final Button btnCar6;

  @NonNull
  public final Button btnCarHybrid;

  @NonNull
  public final Button btnCarOld4;

  @NonNull
  public final Button btnEPayment;

  @NonNull
  public final Button btnGoldPrice;

  @NonNull
  public final Button btnLocate;

  @NonNull
  public final Button btnPlus1;

  @NonNull
  public final Button btnPlus10;

  @NonNull
  public final Button btnPlus2;

  @NonNull
  public final Button btnPlus5;

  @NonNull
  public final Button btnPublish;

  @NonNull
  public final Button btnResetPoints;

  @NonNull
  public final Button btnVoiceInput;

  /**
   * etFrom and etTo are TextInputEditText while etPhone below is a plain EditText. bind assigns
   * each lookup straight to these types, so the layout must use matching view classes.
   */
  @NonNull
  public final TextInputEditText etFrom;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final TextInputEditText etTo;

  @NonNull
  public final TextView tvCurrentPoints;

  @NonNull
  public final TextView tvPointsHint;

  private FragmentPublishOrderBinding(@NonNull final ScrollView rootView,
      @NonNull final Button btnAirportDiscount, @NonNull final Button btnCar5,
      @NonNull final Button btnCar6, @NonNull final Button btnCarHybrid,
      @NonNull final Button btnCarOld4, @NonNull final Button btnEPayment,
      @NonNull final Button btnGoldPrice, @NonNull final Button btnLocate,
      @NonNull final Button btnPlus1, @NonNull final Button btnPlus10,
      @NonNull final Button btnPlus2, @NonNull final Button btnPlus5,
      @NonNull final Button btnPublish, @NonNull final Button btnResetPoints,
      @NonNull final Button btnVoiceInput, @NonNull final TextInputEditText etFrom,
      @NonNull final EditText etPhone, @NonNull final TextInputEditText etTo,
      @NonNull final TextView tvCurrentPoints, @NonNull final TextView tvPointsHint) {
    this.rootView = rootView;
    this.btnAirportDiscount = btnAirportDiscount;
    this.btnCar5 = btnCar5;
    this.btnCar6 = btnCar6;
    this.btnCarHybrid = btnCarHybrid;
    this.btnCarOld4 = btnCarOld4;
    this.btnEPayment = btnEPayment;
    this.btnGoldPrice = btnGoldPrice;
    this.btnLocate = btnLocate;
    this.btnPlus1 = btnPlus1;
    this.btnPlus10 = btnPlus10;
    this.btnPlus2 = btnPlus2;
    this.btnPlus5 = btnPlus5;
    this.btnPublish = btnPublish;
    this.btnResetPoints = btnResetPoints;
    this.btnVoiceInput = btnVoiceInput;
    this.etFrom = etFrom;
    this.etPhone = etPhone;
    this.etTo = etTo;
    this.tvCurrentPoints = tvCurrentPoints;
    this.tvPointsHint = tvPointsHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPublishOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent nothing is attached, and the layout_ attributes of the layout's root are
    // not turned into LayoutParams. The caller places getRoot() in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPublishOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false but still passes parent, so the root gets
    // LayoutParams generated by parent. Attaching is done separately below so that inflate returns
    // the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.fragment_publish_order, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPublishOrderBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID whose lookup
    // failed. The code after the block turns that ID into the error message.
    int id;
    // Each step sets id first, then searches below rootView. The first null result breaks out and
    // skips the rest, so only the earliest missing view in this order is reported. For example, if
    // btnAirportDiscount and btnCar5 are found but btnCar6 is not, id is left as R.id.btnCar6 and
    // the lookups from btnCarHybrid onward never run.
    missingId: {
      id = R.id.btnAirportDiscount;
      Button btnAirportDiscount = ViewBindings.findChildViewById(rootView, id);
      if (btnAirportDiscount == null) {
        break missingId;
      }

      id = R.id.btnCar5;
      Button btnCar5 = ViewBindings.findChildViewById(rootView, id);
      if (btnCar5 == null) {
        break missingId;
      }

      id = R.id.btnCar6;
      Button btnCar6 = ViewBindings.findChildViewById(rootView, id);
      if (btnCar6 == null) {
        break missingId;
      }

      id = R.id.btnCarHybrid;
      Button btnCarHybrid = ViewBindings.findChildViewById(rootView, id);
      if (btnCarHybrid == null) {
        break missingId;
      }

      id = R.id.btnCarOld4;
      Button btnCarOld4 = ViewBindings.findChildViewById(rootView, id);
      if (btnCarOld4 == null) {
        break missingId;
      }

      id = R.id.btnEPayment;
      Button btnEPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnEPayment == null) {
        break missingId;
      }

      id = R.id.btnGoldPrice;
      Button btnGoldPrice = ViewBindings.findChildViewById(rootView, id);
      if (btnGoldPrice == null) {
        break missingId;
      }

      id = R.id.btnLocate;
      Button btnLocate = ViewBindings.findChildViewById(rootView, id);
      if (btnLocate == null) {
        break missingId;
      }

      id = R.id.btnPlus1;
      Button btnPlus1 = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus1 == null) {
        break missingId;
      }

      id = R.id.btnPlus10;
      Button btnPlus10 = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus10 == null) {
        break missingId;
      }

      id = R.id.btnPlus2;
      Button btnPlus2 = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus2 == null) {
        break missingId;
      }

      id = R.id.btnPlus5;
      Button btnPlus5 = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus5 == null) {
        break missingId;
      }

      id = R.id.btnPublish;
      Button btnPublish = ViewBindings.findChildViewById(rootView, id);
      if (btnPublish == null) {
        break missingId;
      }

      id = R.id.btnResetPoints;
      Button btnResetPoints = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPoints == null) {
        break missingId;
      }

      id = R.id.btnVoiceInput;
      Button btnVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceInput == null) {
        break missingId;
      }

      id = R.id.etFrom;
      TextInputEditText etFrom = ViewBindings.findChildViewById(rootView, id);
      if (etFrom == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.etTo;
      TextInputEditText etTo = ViewBindings.findChildViewById(rootView, id);
      if (etTo == null) {
        break missingId;
      }

      id = R.id.tvCurrentPoints;
      TextView tvCurrentPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPoints == null) {
        break missingId;
      }

      id = R.id.tvPointsHint;
      TextView tvPointsHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsHint == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The cast requires rootView to be a
      // ScrollView; any other root fails here with a ClassCastException, not with the missing-ID
      // error.
      return new FragmentPublishOrderBinding((ScrollView) rootView, btnAirportDiscount, btnCar5,
          btnCar6, btnCarHybrid, btnCarOld4, btnEPayment, btnGoldPrice, btnLocate, btnPlus1,
          btnPlus10, btnPlus2, btnPlus5, btnPublish, btnResetPoints, btnVoiceInput, etFrom, etPhone,
          etTo, tvCurrentPoints, tvPointsHint);
    }
    // getResourceName gives the full package:type/entry name of the failing ID, so the message
    // names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is a hard failure, and no partially filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
