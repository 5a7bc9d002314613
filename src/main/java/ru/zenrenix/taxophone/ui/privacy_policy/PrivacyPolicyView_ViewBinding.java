/*
 * Binds the scroll view, header, content text and accept button of a PrivacyPolicyView and nulls
 * all four in unbind(). The constructor throws at the first missing or mistyped id.
 */
package ru.zenrenix.taxophone.ui.privacy_policy;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_privacy_policy_view into the view fields of PrivacyPolicyView;
 * unbind() clears them.
 */
public final class PrivacyPolicyView_ViewBinding implements Unbinder {
  private PrivacyPolicyView target;

  public PrivacyPolicyView_ViewBinding(PrivacyPolicyView target, View source) {
    this.target = target;

    // Needs an androidx NestedScrollView under R.id.scroll_view. A plain ScrollView there fails
    // the type check.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", NestedScrollView.class);
    target.policyHeader = Utils.findRequiredViewAsType(source, R.id.policy_header, "field 'policyHeader'", TextView.class);
    target.policyContent = Utils.findRequiredViewAsType(source, R.id.policy_content, "field 'policyContent'", TextView.class);
    // Must be a Button or a subclass.
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.accept_button, "field 'acceptButton'", Button.class);
  }

  @Override
  public void unbind() {
    PrivacyPolicyView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this first lets the null check above reject repeat calls.
    this.target = null;

    target.scrollView = null;
    target.policyHeader = null;
    target.policyContent = null;
    target.acceptButton = null;
  }
}
