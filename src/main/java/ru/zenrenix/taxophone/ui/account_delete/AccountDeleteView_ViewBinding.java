/*
 * Binds an AccountDeleteView's phone hint, phone input layout, phone edit text and delete button
 * to views under source, and clears them in unbind. The assignments write straight into the
 * target's fields, so those fields must be visible in this package and must not be final.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class AccountDeleteView_ViewBinding implements Unbinder {
  private AccountDeleteView target;

  public AccountDeleteView_ViewBinding(AccountDeleteView target, View source) {
    this.target = target;

    target.phoneHintTextView = Utils.findRequiredViewAsType(source, R.id.account_delete_phone_hint, "field 'phoneHintTextView'", TextView.class);
    target.phoneTextInputLayout = Utils.findRequiredViewAsType(source, R.id.account_delete_phone_info, "field 'phoneTextInputLayout'", TextInputLayout.class);
    // The edit text and its TextInputLayout are two separate lookups by id, and nothing here
    // checks that one sits inside the other.
    target.phoneTextInputEditText = Utils.findRequiredViewAsType(source, R.id.account_delete_phone_value, "field 'phoneTextInputEditText'", TextInputEditText.class);
    target.accountDeleteButton = Utils.findRequiredViewAsType(source, R.id.account_delete_button, "field 'accountDeleteButton'", Button.class);
  }

  @Override
  public void unbind() {
    AccountDeleteView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneHintTextView = null;
    target.phoneTextInputLayout = null;
    target.phoneTextInputEditText = null;
    target.accountDeleteButton = null;
  }
}
