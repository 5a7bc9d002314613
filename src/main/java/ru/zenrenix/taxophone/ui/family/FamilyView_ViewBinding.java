/*
 * Fills 25 view fields of a FamilyView from a root view: the scroll and root containers, a
 * progress bar, the payments, members and push sections, the invite form and the invite-result
 * views. The constructor looks up each field by resource id, with a string naming the field.
 * Unbind nulls every one of those fields and releases the target. A second unbind throws.
 */
package ru.zenrenix.taxophone.ui.family;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;

import binding.ViewFinder;

public final class FamilyView_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses its null state to reject a second call.
   */
  private FamilyView target;

  public FamilyView_ViewBinding(FamilyView target, View source) {
    this.target = target;

    // The scroll container and rootLayout come from two different ids, family_root_view and
    // root_view, so both must be present under the source.
    target.scrollView = ViewFinder.findRequiredViewAsType(source, R.id.family_root_view, "field 'scrollView'", NestedScrollView.class);
    target.rootLayout = ViewFinder.findRequiredViewAsType(source, R.id.root_view, "field 'rootLayout'", ConstraintLayout.class);
    target.actionInProgress = ViewFinder.findRequiredViewAsType(source, R.id.load_progress, "field 'actionInProgress'", ProgressBar.class);
    target.familyPaymentsTitleTextView = ViewFinder.findRequiredViewAsType(source, R.id.family_payments_title, "field 'familyPaymentsTitleTextView'", TextView.class);
    // The divider lookups take no type argument, so these fields get a plain View. The same holds
    // for whiteFlap and both delimiter views.
    target.familyPaymentsTitleDividerView = ViewFinder.findRequiredView(source, R.id.family_payments_title_divider_0, "field 'familyPaymentsTitleDividerView'");
    target.familyPaymentsSubtitleTextView = ViewFinder.findRequiredViewAsType(source, R.id.family_payments_subtitle, "field 'familyPaymentsSubtitleTextView'", TextView.class);
    // Bound from family_members_divider even though the field is named as a subtitle divider; the
    // id, not the field name, decides which view is used.
    target.familyPaymentsSubtitleDividerView = ViewFinder.findRequiredView(source, R.id.family_members_divider, "field 'familyPaymentsSubtitleDividerView'");
    target.paymentsContainerLayout = ViewFinder.findRequiredViewAsType(source, R.id.family_payments_items, "field 'paymentsContainerLayout'", LinearLayout.class);
    target.familyMembersTitleTextView = ViewFinder.findRequiredViewAsType(source, R.id.family_members_title, "field 'familyMembersTitleTextView'", TextView.class);
    target.familyMembersSubtitleTextView = ViewFinder.findRequiredViewAsType(source, R.id.family_members_subtitle, "field 'familyMembersSubtitleTextView'", TextView.class);
    target.familyMembersLayout = ViewFinder.findRequiredViewAsType(source, R.id.family_members, "field 'familyMembersLayout'", LinearLayout.class);
    target.inviteFamilyMemberButton = ViewFinder.findRequiredViewAsType(source, R.id.invite_family_members, "field 'inviteFamilyMemberButton'", Button.class);
    target.whiteFlap = ViewFinder.findRequiredView(source, R.id.white_flap, "field 'whiteFlap'");
    target.paymentsDelimiterView = ViewFinder.findRequiredView(source, R.id.family_payments_delimiter, "field 'paymentsDelimiterView'");
    target.pushDelimiterView = ViewFinder.findRequiredView(source, R.id.family_push_delimiter, "field 'pushDelimiterView'");
    target.familyPushTitleTextView = ViewFinder.findRequiredViewAsType(source, R.id.family_push_title, "field 'familyPushTitleTextView'", TextView.class);
    target.familyPushTitleDividerView = ViewFinder.findRequiredView(source, R.id.family_push_title_divider, "field 'familyPushTitleDividerView'");
    target.familyPushSubtitleTextView = ViewFinder.findRequiredViewAsType(source, R.id.family_push_subtitle, "field 'familyPushSubtitleTextView'", TextView.class);
    // Both push settings are bound as TaxophoneCheckbox views, one from the order-create id and
    // one from the order-finish id.
    target.familyOrderCreatePush = ViewFinder.findRequiredViewAsType(source, R.id.layout_settings_push_info_family_order_create, "field 'familyOrderCreatePush'", TaxophoneCheckbox.class);
    target.familyOrderFinishPush = ViewFinder.findRequiredViewAsType(source, R.id.layout_settings_push_info_family_order_finish, "field 'familyOrderFinishPush'", TaxophoneCheckbox.class);
    // The name and phone inputs and the send button below are all required by id within the same
    // source as the rest of the screen.
    target.nameTextInput = ViewFinder.findRequiredViewAsType(source, R.id.family_payments_name_value, "field 'nameTextInput'", TextInputEditText.class);
    target.phoneTextInput = ViewFinder.findRequiredViewAsType(source, R.id.family_payments_phone_value, "field 'phoneTextInput'", TextInputEditText.class);
    target.inviteFamilyMemberSendButton = ViewFinder.findRequiredViewAsType(source, R.id.family_payments_invite_send, "field 'inviteFamilyMemberSendButton'", Button.class);
    // Filled from family_invite_result_header, while its image partner on the next line comes from
    // family_invite_result_img.
    target.familyInviteResultComment = ViewFinder.findRequiredViewAsType(source, R.id.family_invite_result_header, "field 'familyInviteResultComment'", TextView.class);
    target.familyInviteResultImage = ViewFinder.findRequiredViewAsType(source, R.id.family_invite_result_img, "field 'familyInviteResultImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    FamilyView target = this.target;
    // Throws when this binding has already been cleared, so the body of unbind runs at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each of the 25 fields assigned in the constructor is nulled here. A view added to the
    // constructor needs a matching line in this list.
    target.scrollView = null;
    target.rootLayout = null;
    target.actionInProgress = null;
    target.familyPaymentsTitleTextView = null;
    target.familyPaymentsTitleDividerView = null;
    target.familyPaymentsSubtitleTextView = null;
    target.familyPaymentsSubtitleDividerView = null;
    target.paymentsContainerLayout = null;
    target.familyMembersTitleTextView = null;
    target.familyMembersSubtitleTextView = null;
    target.familyMembersLayout = null;
    target.inviteFamilyMemberButton = null;
    target.whiteFlap = null;
    target.paymentsDelimiterView = null;
    target.pushDelimiterView = null;
    target.familyPushTitleTextView = null;
    target.familyPushTitleDividerView = null;
    target.familyPushSubtitleTextView = null;
    target.familyOrderCreatePush = null;
    target.familyOrderFinishPush = null;
    target.nameTextInput = null;
    target.phoneTextInput = null;
    target.inviteFamilyMemberSendButton = null;
    target.familyInviteResultComment = null;
    target.familyInviteResultImage = null;
  }
}
