/*
 * Binds twenty-eight fields of an OrdersHistoryDetailView from one source view: map layers, the
 * scroll and refresh containers, compound child views, buttons and dividers. The constructor looks
 * each one up in turn and throws IllegalStateException at the first missing or mistyped id,
 * leaving the earlier fields assigned. unbind() nulls all twenty-eight in the same order and can
 * run only once per binding. After it, the view's fields hold null, so code that reads them must
 * not run until a new binding is made.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * Binds the views of R.layout.orders_history_detail_view into the view fields of
 * OrdersHistoryDetailView; unbind() clears them.
 */
public final class OrdersHistoryDetailView_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind(); null marks the binding as already cleared.
   */
  private OrdersHistoryDetailView target;

  public OrdersHistoryDetailView_ViewBinding(OrdersHistoryDetailView target, View source) {
    this.target = target;

    // R.id.map_view_container is also the id that the chat-map and track bindings look up, so
    // these layouts share one id name for their map holder.
    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.map_view_container, "field 'mapContainer'", FrameLayout.class);
    // Looked up by R.id.map_view_touch_intercept_layer as a plain View. The track and chat-map
    // bindings instead use R.id.map_view_touchable_layer and require a MapViewTouchableLayer.
    target.mapViewTouchableLayer = Utils.findRequiredView(source, R.id.map_view_touch_intercept_layer, "field 'mapViewTouchableLayer'");
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.order_history_detail_scroll_view, "field 'scrollView'", NestedScrollView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // The compound views from here down must appear in the layout under exactly these classes or
    // their subclasses. Several of them (the transporter link, tariff, cancel-state, tips,
    // add-feedback and transporter-info views) have their own binding classes in this package for
    // their inner views.
    target.agreementView = Utils.findRequiredViewAsType(source, R.id.order_history_agreement_view, "field 'agreementView'", AgreementView.class);
    target.transporterView = Utils.findRequiredViewAsType(source, R.id.order_history_detail_transporter_view, "field 'transporterView'", OrdersHistoryTransporterLinkView.class);
    target.tariffAttrView = Utils.findRequiredViewAsType(source, R.id.order_history_detail_tariff_attr_view, "field 'tariffAttrView'", OrdersHistoryTariffAttrView.class);
    target.cancelStateView = Utils.findRequiredViewAsType(source, R.id.order_history_cancel_state_view, "field 'cancelStateView'", OrdersHistoryCancelStateView.class);
    target.orderStatisticsView = Utils.findRequiredViewAsType(source, R.id.order_statistics_view, "field 'orderStatisticsView'", OrderStatisticsView.class);
    target.tipsView = Utils.findRequiredViewAsType(source, R.id.order_history_detail_tips_view, "field 'tipsView'", OrdersHistoryTipsView.class);
    target.historyAddressView = Utils.findRequiredViewAsType(source, R.id.order_history_detail_addresses_view, "field 'historyAddressView'", OrdersHistoryAddressView.class);
    target.crewInfoView = Utils.findRequiredViewAsType(source, R.id.order_history_crew_category_view, "field 'crewInfoView'", CrewInfoView.class);
    // Dividers, the shadow and the placeholder are bound as plain View, so only their ids must
    // exist; their class in the layout does not matter.
    target.crewInfoDividerView = Utils.findRequiredView(source, R.id.order_history_crew_category_divider_view, "field 'crewInfoDividerView'");
    target.orderRatingView = Utils.findRequiredViewAsType(source, R.id.order_history_rating_view, "field 'orderRatingView'", OrderHistoryRatingView.class);
    target.addRatingView = Utils.findRequiredViewAsType(source, R.id.order_history_add_rating_view, "field 'addRatingView'", OrdersHistoryAddFeedbackView.class);
    target.transporterContentView = Utils.findRequiredViewAsType(source, R.id.order_history_transporter_content_view, "field 'transporterContentView'", OrdersHistoryTransporterInfoView.class);
    target.transporterShadowView = Utils.findRequiredView(source, R.id.order_history_transporter_shadow_view, "field 'transporterShadowView'");
    // The three buttons must be Button or a subclass. Any other widget under these ids throws
    // IllegalStateException during binding.
    target.closeTransporterButton = Utils.findRequiredViewAsType(source, R.id.order_history_close_transporter_button, "field 'closeTransporterButton'", Button.class);
    target.moreOptionsButton = Utils.findRequiredViewAsType(source, R.id.order_history_detail_buttons_detail_view, "field 'moreOptionsButton'", Button.class);
    target.repeatOrderButton = Utils.findRequiredViewAsType(source, R.id.order_history_detail_buttons_repeat_view, "field 'repeatOrderButton'", Button.class);
    target.bottomPlaceHolder = Utils.findRequiredView(source, R.id.order_history_bottom_placeholder, "field 'bottomPlaceHolder'");
    target.optionSeparatorView = Utils.findRequiredView(source, R.id.order_history_option_separator_view, "field 'optionSeparatorView'");
    target.orderStatisticsDividerView = Utils.findRequiredView(source, R.id.order_history_order_statistics_divider_view, "field 'orderStatisticsDividerView'");
    target.orderAgreementDividerView = Utils.findRequiredView(source, R.id.order_history_agreement_divider_view, "field 'orderAgreementDividerView'");
    target.orderCancelDividerView = Utils.findRequiredView(source, R.id.order_history_cancel_divider_view, "field 'orderCancelDividerView'");
    target.orderRatingDividerView = Utils.findRequiredView(source, R.id.order_history_rating_divider_view, "field 'orderRatingDividerView'");
    target.transporterDividerView = Utils.findRequiredView(source, R.id.order_history_transporter_divider_view, "field 'transporterDividerView'");
    target.orderAnswersDividerView = Utils.findRequiredView(source, R.id.order_history_answers_divider_view, "field 'orderAnswersDividerView'");
  }

  @Override
  public void unbind() {
    OrdersHistoryDetailView target = this.target;
    // A second unbind() throws here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this reference first means the check above catches every later call.
    this.target = null;

    // Nulls exactly the twenty-eight fields set in the constructor, in the same order. A field
    // added to the constructor needs a matching line here, or it keeps its view after unbind().
    target.mapContainer = null;
    target.mapViewTouchableLayer = null;
    target.scrollView = null;
    target.swipeRefreshLayout = null;
    target.agreementView = null;
    target.transporterView = null;
    target.tariffAttrView = null;
    target.cancelStateView = null;
    target.orderStatisticsView = null;
    target.tipsView = null;
    target.historyAddressView = null;
    target.crewInfoView = null;
    target.crewInfoDividerView = null;
    target.orderRatingView = null;
    target.addRatingView = null;
    target.transporterContentView = null;
    target.transporterShadowView = null;
    target.closeTransporterButton = null;
    target.moreOptionsButton = null;
    target.repeatOrderButton = null;
    target.bottomPlaceHolder = null;
    target.optionSeparatorView = null;
    target.orderStatisticsDividerView = null;
    target.orderAgreementDividerView = null;
    target.orderCancelDividerView = null;
    target.orderRatingDividerView = null;
    target.transporterDividerView = null;
    target.orderAnswersDividerView = null;
  }
}
