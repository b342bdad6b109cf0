/*
 * Inflates the fragment_settings layout and binds eight of its views into final public fields:
 * five buttons, two TextInputEditText inputs and a TextView. Either inflate overload passes the
 * root to bind, which looks up every ID in order and alone calls the private constructor. An
 * instance therefore exists only when all eight views are present.
 */
package com.velnevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnevex.app.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Fields are assigned once and never changed. Callers read them directly instead of repeating view
 * lookups.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnContactAdmin;

  @NonNull
  public final Button btnDeleteAccount;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnRedeemPoints;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final TextInputEditText etNickname;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final TextView tvPoints;

  /**
   * Private, so bind is the only path to an instance, and every argument has been checked for null
   * first.
   */
  private FragmentSettingsBinding(@NonNull final ScrollView rootView,
      @NonNull final Button btnContactAdmin, @NonNull final Button btnDeleteAccount,
      @NonNull final Button btnLogout, @NonNull final Button btnRedeemPoints,
      @NonNull final Button btnSave, @NonNull final TextInputEditText etNickname,
      @NonNull final TextInputEditText etPhone, @NonNull final TextView tvPoints) {
    this.rootView = rootView;
    this.btnContactAdmin = btnContactAdmin;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnLogout = btnLogout;
    this.btnRedeemPoints = btnRedeemPoints;
    this.btnSave = btnSave;
    this.etNickname = etNickname;
    this.etPhone = etPhone;
    this.tvPoints = tvPoints;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means nothing is attached and the root's layout_ attributes produce no
    // LayoutParams yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching gives the root parent-generated LayoutParams and keeps
    // the returned View as the layout root. A true attachToParent then needs a non-null parent for
    // the addView below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup so that, after a break, it names the view that was not
    // found.
    int id;
    // The first null lookup breaks out and later ones are skipped. For example, if the first seven
    // views are found but tvPoints is not, id is left as R.id.tvPoints and the message names that
    // view.
    missingId: {
      id = R.id.btnContactAdmin;
      Button btnContactAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnContactAdmin == null) {
        break missingId;
      }

      id = R.id.btnDeleteAccount;
      Button btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRedeemPoints;
      Button btnRedeemPoints = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeemPoints == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etNickname;
      TextInputEditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      // R.id.etPhone is the same ID the publish-order binding uses, but here the result is typed
      // TextInputEditText. The search is limited to this rootView, so this layout's own view is
      // the one found.
      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      // Reached only with all eight views found. The cast requires the layout's root to be a
      // ScrollView.
      return new FragmentSettingsBinding((ScrollView) rootView, btnContactAdmin, btnDeleteAccount,
          btnLogout, btnRedeemPoints, btnSave, etNickname, etPhone, tvPoints);
    }
    // Resolves the failing ID to its full package:type/entry resource name for the exception
    // message, so no partial binding is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
