/*
 * Binds the ten views of a FeedbacksView: a LinearLayout container and nine FeedbackItemView
 * entries, each under its own resource id. Each lookup goes through ViewFinder with the resource
 * id, a label naming the field it fills and the expected class, and the result is written straight
 * to the target field. unbind reverses this field by field and can run only once per binder,
 * because it drops the target before clearing.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView;

import binding.ViewFinder;

public final class FeedbacksView_ViewBinding implements Unbinder {
  private FeedbacksView target;

  public FeedbacksView_ViewBinding(FeedbacksView target, View source) {
    this.target = target;

    target.feedbackContainerLayout = ViewFinder.findViewAsType(source, R.id.feedback_view_container, "field 'feedbackContainerLayout'", LinearLayout.class);
    // All nine item fields share the type FeedbackItemView, so only the ids tell them apart; a
    // swapped id would bind the wrong row with no type mismatch to reveal it.
    target.callFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_call_item, "field 'callFeedbackItemView'", FeedbackItemView.class);
    target.mailFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_mail_item, "field 'mailFeedbackItemView'", FeedbackItemView.class);
    target.whatsappFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_whatsapp_item, "field 'whatsappFeedbackItemView'", FeedbackItemView.class);
    target.viberFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_viber_item, "field 'viberFeedbackItemView'", FeedbackItemView.class);
    target.vkFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_vk_item, "field 'vkFeedbackItemView'", FeedbackItemView.class);
    target.telegramFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_telegram_item, "field 'telegramFeedbackItemView'", FeedbackItemView.class);
    target.okFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_ok_item, "field 'okFeedbackItemView'", FeedbackItemView.class);
    target.instaFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_instagram_item, "field 'instaFeedbackItemView'", FeedbackItemView.class);
    target.facebookFeedbackItemView = ViewFinder.findViewAsType(source, R.id.feedback_view_facebook_item, "field 'facebookFeedbackItemView'", FeedbackItemView.class);
  }

  @Override
  public void unbind() {
    FeedbacksView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are reset, and the resets below go through the local
    // copy, so the binder is spent even though the target's fields are still cleared.
    this.target = null;

    target.feedbackContainerLayout = null;
    target.callFeedbackItemView = null;
    target.mailFeedbackItemView = null;
    target.whatsappFeedbackItemView = null;
    target.viberFeedbackItemView = null;
    target.vkFeedbackItemView = null;
    target.telegramFeedbackItemView = null;
    target.okFeedbackItemView = null;
    target.instaFeedbackItemView = null;
    target.facebookFeedbackItemView = null;
  }
}
