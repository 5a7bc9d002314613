/*
 * Connects TransporterInfoView's fields to the views in its layout by id, and clears them again on
 * unbind. Every lookup is required, so a layout missing any of the ids fails at construction and
 * no field is left half bound. Fields are set straight on the target, so they must be reachable
 * from this class in the same package.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class TransporterInfoView_ViewBinding implements Unbinder {
  /**
   * Holds the bound view until unbind; null marks the bindings as cleared.
   */
  private TransporterInfoView target;

  /**
   * source is the root view searched for each id. The quoted field name in each call only appears
   * in the error raised when an id is missing.
   */
  public TransporterInfoView_ViewBinding(TransporterInfoView target, View source) {
    this.target = target;

    target.header = Utils.findRequiredViewAsType(source, R.id.transporter_header, "field 'header'", TextView.class);
    target.paymentDivider = Utils.findRequiredView(source, R.id.transporter_header_divider, "field 'paymentDivider'");
    target.driverInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_title, "field 'driverInfoTitle'", TextView.class);
    target.driverInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_content, "field 'driverInfoContent'", TextView.class);
    target.driverInfoDivider = Utils.findRequiredView(source, R.id.transporter_driver_info_divider, "field 'driverInfoDivider'");
    target.partnerInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_title, "field 'partnerInfoTitle'", TextView.class);
    target.partnerInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_content, "field 'partnerInfoContent'", TextView.class);
    target.partnerInfoDivider = Utils.findRequiredView(source, R.id.transporter_partner_info_divider, "field 'partnerInfoDivider'");
    // The offer container is bound as a plain View because only its generic view features are
    // needed here.
    target.offerContainerView = Utils.findRequiredView(source, R.id.transporter_partner_info_offer, "field 'offerContainerView'");
    target.offerDivider = Utils.findRequiredView(source, R.id.transporter_partner_info_offer_title_divider, "field 'offerDivider'");
    target.downloadOfferTextView = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_offer_title, "field 'downloadOfferTextView'", TextView.class);
    target.downloadOfferImageView = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_offer_icon, "field 'downloadOfferImageView'", ImageView.class);
    target.downloadOfferProgressBar = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_offer_progress, "field 'downloadOfferProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TransporterInfoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
    target.paymentDivider = null;
    target.driverInfoTitle = null;
    target.driverInfoContent = null;
    target.driverInfoDivider = null;
    target.partnerInfoTitle = null;
    target.partnerInfoContent = null;
    target.partnerInfoDivider = null;
    target.offerContainerView = null;
    target.offerDivider = null;
    target.downloadOfferTextView = null;
    target.downloadOfferImageView = null;
    target.downloadOfferProgressBar = null;
  }
}
