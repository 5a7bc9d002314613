/*
 * Binds the clickable area, title and icon of an OrdersHistoryTransporterLinkView and nulls them
 * in unbind(), which may run only once per binding.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.orders_history_transporter_view into the view fields of
 * OrdersHistoryTransporterLinkView; unbind() clears them.
 */
public final class OrdersHistoryTransporterLinkView_ViewBinding implements Unbinder {
  private OrdersHistoryTransporterLinkView target;

  public OrdersHistoryTransporterLinkView_ViewBinding(OrdersHistoryTransporterLinkView target, View source) {
    this.target = target;

    // Taken as a plain View, so the clickable area can be any view class. The title and icon
    // lookups also check for TextView and ImageView.
    target.clickableView = Utils.findRequiredView(source, R.id.clickable_view, "field 'clickableView'");
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title_text_view, "field 'titleTextView'", TextView.class);
    target.iconImageView = Utils.findRequiredViewAsType(source, R.id.icon_image_view, "field 'iconImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryTransporterLinkView target = this.target;
    // Because of this guard, each binding object supports exactly one unbind().
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clickableView = null;
    target.titleTextView = null;
    target.iconImageView = null;
  }
}
