/*
 * Butter Knife binding for JaldaToCrewInfoView2: the constructor stores a CustomViewPager, a
 * material TabLayout and a status TextView from source in the target, and unbind() nulls all three
 * after clearing its target reference.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.CustomViewPager;

/**
 * Binds the views of R.layout.layout_bundle_crew_info_view into the view fields of
 * JaldaToCrewInfoView2; unbind() clears them.
 */
public final class JaldaToCrewInfoView2_ViewBinding implements Unbinder {
  private JaldaToCrewInfoView2 target;

  public JaldaToCrewInfoView2_ViewBinding(JaldaToCrewInfoView2 target, View source) {
    this.target = target;

    target.ordersPager = Utils.findRequiredViewAsType(source, R.id.orders_pager, "field 'ordersPager'", CustomViewPager.class);
    // The TabLayout has the id tabs but fills the field ordersIndicator; the lookup's error
    // message reports the quoted field name, not the id.
    target.ordersIndicator = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'ordersIndicator'", TabLayout.class);
    target.statusTextView = Utils.findRequiredViewAsType(source, R.id.bundle_status, "field 'statusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    JaldaToCrewInfoView2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ordersPager = null;
    target.ordersIndicator = null;
    target.statusTextView = null;
  }
}
