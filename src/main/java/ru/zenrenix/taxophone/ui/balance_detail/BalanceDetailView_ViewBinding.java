/*
 * Connects the eight widgets of the balance detail view to its fields. The constructor resolves
 * each id under the given source and assigns it in order. unbind drops the target reference first
 * and then nulls every field. After a successful construction and until unbind, every bound field
 * is non-null, because a missing or mistyped view makes the constructor throw.
 */
package ru.zenrenix.taxophone.ui.balance_detail;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.view.main_menu.RtlCustomViewPager;

/**
 * Binds the views of R.layout.layout_balance_detail_view into the view fields of BalanceDetailView;
 * unbind() clears them.
 */
public final class BalanceDetailView_ViewBinding implements Unbinder {
  private BalanceDetailView target;

  public BalanceDetailView_ViewBinding(BalanceDetailView target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.balance_detail_root, "field 'rootLayout'", ConstraintLayout.class);
    target.loadInProgress = Utils.findRequiredViewAsType(source, R.id.balance_detail_load_progress, "field 'loadInProgress'", ProgressBar.class);
    target.emptyListTextView = Utils.findRequiredViewAsType(source, R.id.balance_detail_empty_text, "field 'emptyListTextView'", TextView.class);
    // Bound as a plain View through findRequiredView, so no class check is made.
    target.whiteFlap = Utils.findRequiredView(source, R.id.balance_detail_white_flap, "field 'whiteFlap'");
    target.filterChips = Utils.findRequiredViewAsType(source, R.id.balance_detail_chips, "field 'filterChips'", CustomChips.class);
    target.itemsRecyclerView = Utils.findRequiredViewAsType(source, R.id.balance_detail_list, "field 'itemsRecyclerView'", RecyclerView.class);
    // Bound as RtlCustomViewPager; a view of another class at that id makes the lookup throw.
    target.accountsPager = Utils.findRequiredViewAsType(source, R.id.balance_detail_accounts_pager, "field 'accountsPager'", RtlCustomViewPager.class);
    target.pagerIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.balance_detail_pager_indicator, "field 'pagerIndicatorLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    BalanceDetailView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so a repeated call fails the check above instead of
    // touching the view again.
    this.target = null;

    target.rootLayout = null;
    target.loadInProgress = null;
    target.emptyListTextView = null;
    target.whiteFlap = null;
    target.filterChips = null;
    target.itemsRecyclerView = null;
    target.accountsPager = null;
    target.pagerIndicatorLayout = null;
  }
}
