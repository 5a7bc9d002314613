/*
 * Butter Knife binding for AgreementView: an ImageView, a ProgressBar and a TextView, all under
 * download_offer ids, are found in source and stored in the target, and unbind() sets the three
 * fields back to null.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.orders_history_agreement_view into the view fields of AgreementView;
 * unbind() clears them.
 */
public final class AgreementView_ViewBinding implements Unbinder {
  private AgreementView target;

  public AgreementView_ViewBinding(AgreementView target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the quoted field if the id is absent from
    // source or holds another view class.
    target.downloadOfferImageView = Utils.findRequiredViewAsType(source, R.id.download_offer_image_view, "field 'downloadOfferImageView'", ImageView.class);
    target.downloadOfferProgressBar = Utils.findRequiredViewAsType(source, R.id.download_offer_progress_bar, "field 'downloadOfferProgressBar'", ProgressBar.class);
    target.downloadOfferTextView = Utils.findRequiredViewAsType(source, R.id.download_offer_text_view, "field 'downloadOfferTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    AgreementView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A second unbind() stops at the null check above.
    this.target = null;

    target.downloadOfferImageView = null;
    target.downloadOfferProgressBar = null;
    target.downloadOfferTextView = null;
  }
}
