/*
 * Inflates the fragment_register layout and collects twenty of its views into final public fields:
 * five buttons, eight TextInputEditText inputs, two LinearLayout containers, two TextInputLayouts,
 * two Spinners and one TextView. Views for a login group and a register group come from this one
 * layout and are bound together, so both groups are present on every instance. Control runs from
 * either inflate overload through bind to the private constructor. bind is the only creator, so an
 * instance exists only if every view was found.
 */
package com.velnevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnevex.app.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * References are set once in the constructor and never reassigned. The views themselves stay
 * mutable and are changed by whoever holds the binding.
 */
public final class FragmentRegisterBinding implements ViewBinding {
  /**
   * Typed as ScrollView so getRoot returns the concrete root class without a cast at the call
   * site.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final Button btnSendCodeRegister;

  @NonNull
  public final Button btnTabLogin;

  @NonNull
  public final Button btnTabRegister;

  /**
   * The eight TextInputEditText fields are matched by ID alone. Each must be a TextInputEditText
   * or a subclass at runtime, because bind assigns the generic lookup result to this type.
   */
  @NonNull
  public final TextInputEditText etConfirmPasswordRegister;

  @NonNull
  public final TextInputEditText etNicknameRegister;

  @NonNull
  public final TextInputEditText etPasswordLogin;

  @NonNull
  public final TextInputEditText etPasswordRegister;

  @NonNull
  public final TextInputEditText etPhoneLogin;

  @NonNull
  public final TextInputEditText etPhoneRegister;

  @NonNull
  public final TextInputEditText etVerificationCodeRegister;

  @NonNull
  public final TextInputEditText etWechatIdRegister;

  /**
   * The two LinearLayout containers are looked up like any other view, so a layout change that
   * swaps them for another ViewGroup type breaks bind with a ClassCastException.
   */
  @NonNull
  public final LinearLayout layoutLogin;

  @NonNull
  public final LinearLayout layoutRegister;

  /**
   * TextInputLayout references bound independently of the TextInputEditText fields. Nothing here
   * links a layout to its input.
   */
  @NonNull
  public final TextInputLayout layoutVerificationCodeRegister;

  @NonNull
  public final TextInputLayout layoutWechatIdRegister;

  /**
   * Only references are held; nothing in this class sets an adapter or a selection on either
   * Spinner.
   */
  @NonNull
  public final Spinner spinnerCountryCodeLogin;

  @NonNull
  public final Spinner spinnerCountryCodeRegister;

  @NonNull
  public final TextView tvForgotPassword;

  private FragmentRegisterBinding(@NonNull final ScrollView rootView, @NonNull final Button btnLogin,
      @NonNull final Button btnRegister, @NonNull final Button btnSendCodeRegister,
      @NonNull final Button btnTabLogin, @NonNull final Button btnTabRegister,
      @NonNull final TextInputEditText etConfirmPasswordRegister,
      @NonNull final TextInputEditText etNicknameRegister,
      @NonNull final TextInputEditText etPasswordLogin,
      @NonNull final TextInputEditText etPasswordRegister,
      @NonNull final TextInputEditText etPhoneLogin,
      @NonNull final TextInputEditText etPhoneRegister,
      @NonNull final TextInputEditText etVerificationCodeRegister,
      @NonNull final TextInputEditText etWechatIdRegister,
      @NonNull final LinearLayout layoutLogin, @NonNull final LinearLayout layoutRegister,
      @NonNull final TextInputLayout layoutVerificationCodeRegister,
      @NonNull final TextInputLayout layoutWechatIdRegister,
      @NonNull final Spinner spinnerCountryCodeLogin,
      @NonNull final Spinner spinnerCountryCodeRegister,
      @NonNull final TextView tvForgotPassword) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.btnSendCodeRegister = btnSendCodeRegister;
    this.btnTabLogin = btnTabLogin;
    this.btnTabRegister = btnTabRegister;
    this.etConfirmPasswordRegister = etConfirmPasswordRegister;
    this.etNicknameRegister = etNicknameRegister;
    this.etPasswordLogin = etPasswordLogin;
    this.etPasswordRegister = etPasswordRegister;
    this.etPhoneLogin = etPhoneLogin;
    this.etPhoneRegister = etPhoneRegister;
    this.etVerificationCodeRegister = etVerificationCodeRegister;
    this.etWechatIdRegister = etWechatIdRegister;
    this.layoutLogin = layoutLogin;
    this.layoutRegister = layoutRegister;
    this.layoutVerificationCodeRegister = layoutVerificationCodeRegister;
    this.layoutWechatIdRegister = layoutWechatIdRegister;
    this.spinnerCountryCodeLogin = spinnerCountryCodeLogin;
    this.spinnerCountryCodeRegister = spinnerCountryCodeRegister;
    this.tvForgotPassword = tvForgotPassword;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the root's layout_ attributes get no
    // LayoutParams until the caller adds the root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the root receive LayoutParams from parent.
    // It also keeps the returned View as the layout's root, since inflate would return parent when
    // attaching.
    View root = inflater.inflate(R.layout.fragment_register, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the freshly inflated root whether or not it was attached.
    return bind(root);
  }

  @NonNull
  public static FragmentRegisterBinding bind(@NonNull View rootView) {
    // Left outside the labeled block so that after a break it names the ID whose lookup came back
    // null.
    int id;
    // Each step stores the ID before searching, then breaks on the first null, so the error
    // reports only the earliest missing view in this order. For example, if etPhoneLogin is
    // missing, id stays R.id.etPhoneLogin and the ten lookups from etPhoneRegister to
    // tvForgotPassword are skipped.
    missingId: {
      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnSendCodeRegister;
      Button btnSendCodeRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCodeRegister == null) {
        break missingId;
      }

      id = R.id.btnTabLogin;
      Button btnTabLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnTabLogin == null) {
        break missingId;
      }

      id = R.id.btnTabRegister;
      Button btnTabRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnTabRegister == null) {
        break missingId;
      }

      id = R.id.etConfirmPasswordRegister;
      // The generic lookup result is cast at this assignment. A view with this ID that is not a
      // TextInputEditText throws ClassCastException here instead of taking the break path.
      TextInputEditText etConfirmPasswordRegister = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPasswordRegister == null) {
        break missingId;
      }

      id = R.id.etNicknameRegister;
      TextInputEditText etNicknameRegister = ViewBindings.findChildViewById(rootView, id);
      if (etNicknameRegister == null) {
        break missingId;
      }

      id = R.id.etPasswordLogin;
      TextInputEditText etPasswordLogin = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordLogin == null) {
        break missingId;
      }

      id = R.id.etPasswordRegister;
      TextInputEditText etPasswordRegister = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordRegister == null) {
        break missingId;
      }

      id = R.id.etPhoneLogin;
      TextInputEditText etPhoneLogin = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneLogin == null) {
        break missingId;
      }

      id = R.id.etPhoneRegister;
      TextInputEditText etPhoneRegister = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneRegister == null) {
        break missingId;
      }

      id = R.id.etVerificationCodeRegister;
      TextInputEditText etVerificationCodeRegister = ViewBindings.findChildViewById(rootView, id);
      if (etVerificationCodeRegister == null) {
        break missingId;
      }

      id = R.id.etWechatIdRegister;
      TextInputEditText etWechatIdRegister = ViewBindings.findChildViewById(rootView, id);
      if (etWechatIdRegister == null) {
        break missingId;
      }

      // Container lookups run in the same chain as the inputs. A missing container is reported the
      // same way as a missing field.
      id = R.id.layoutLogin;
      LinearLayout layoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogin == null) {
        break missingId;
      }

      id = R.id.layoutRegister;
      LinearLayout layoutRegister = ViewBindings.findChildViewById(rootView, id);
      if (layoutRegister == null) {
        break missingId;
      }

      id = R.id.layoutVerificationCodeRegister;
      TextInputLayout layoutVerificationCodeRegister = ViewBindings.findChildViewById(rootView, id);
      if (layoutVerificationCodeRegister == null) {
        break missingId;
      }

      id = R.id.layoutWechatIdRegister;
      TextInputLayout layoutWechatIdRegister = ViewBindings.findChildViewById(rootView, id);
      if (layoutWechatIdRegister == null) {
        break missingId;
      }

      id = R.id.spinnerCountryCodeLogin;
      Spinner spinnerCountryCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCountryCodeLogin == null) {
        break missingId;
      }

      id = R.id.spinnerCountryCodeRegister;
      Spinner spinnerCountryCodeRegister = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCountryCodeRegister == null) {
        break missingId;
      }

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast requires the layout's root to be a
      // ScrollView.
      return new FragmentRegisterBinding((ScrollView) rootView, btnLogin, btnRegister,
          btnSendCodeRegister, btnTabLogin, btnTabRegister, etConfirmPasswordRegister,
          etNicknameRegister, etPasswordLogin, etPasswordRegister, etPhoneLogin, etPhoneRegister,
          etVerificationCodeRegister, etWechatIdRegister, layoutLogin, layoutRegister,
          layoutVerificationCodeRegister, layoutWechatIdRegister, spinnerCountryCodeLogin,
          spinnerCountryCodeRegister, tvForgotPassword);
    }
    // Turns the failing integer ID into its package:type/entry resource name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception ends binding; no instance with missing views is created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
