/*
 * Shows the status of the crew assigned to an order, with a pager holding one fragment page per
 * order and a tab indicator. setOrders stores the list and expands or collapses the pager.
 * setupPager rebuilds the adapter and registers the page listener, which reports the selected
 * order id to OrderSelectionListener. selectOrder moves the pager to an order by id, and the
 * stored list is read again on each page selection.
 */
package app.ui.special_transport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionManager;
import androidx.transition.AutoTransition;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.crew4.CrewInfoFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.adapters.JaldaToPagerAdapter;
import ru.zenrenix.taxophone.view.view.CustomViewPager;

import ui.widgets.OverScrollView;

/**
 * Данный отображает информацию состояния назначенного экипажа для заданного заказа. При
 * необходимости данный класс предоставляет возможность переключения между различными заказами даже
 * если для каждого из них не был назначен экипаж.
 *
 * Для обеспечения переключения между заказами в view необходимо указать {@link
 * OrderSelectionListener}. Для принудительного переключения между заказами также допустимо
 * воспользоваться методом {@link #selectOrder(long)}.
 */
@SuppressLint("ViewConstructor")
public class CrewInfoView extends OverScrollView {

    private CustomViewPager pager;
    private JaldaToPagerAdapter pagerAdapter;
    private TabLayout indicator;
    /**
     * Kept so that setupPager can unregister the previous listener before adding a new one;
     * otherwise each setup would add another listener, and each selection would be reported
     * several times.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TextView statusView;
    /**
     * The list last passed to setOrders, held by reference; selectOrder and the page listener
     * index into it.
     */
    private List<JaldaToOrder> orders;
    private OrderSelectionListener listener;

    public CrewInfoView(Context context) {
        super(context);
        inflateAndBind();
    }

    private void hidePager() {
        AnimationUtils.collapse(pager);
    }

    private void inflateAndBind() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_special_transport_crew_info_view,
                this,
                true
        );
        bindViews();
    }

    /**
     * beginDelayedTransition animates the layout changes made under root_view after this call, so
     * callers run it before they change text or visibility. When the view is not shown the step is
     * skipped and changes apply at once.
     */
    private void animateLayoutChange() {
        if (!isShown()) return;
        final ViewGroup rootView = findViewById(R.id.root_view);
        final AutoTransition transition = new AutoTransition();
        TransitionManager.beginDelayedTransition(rootView, transition);
    }

    private void bindViews() {
        statusView = findViewById(R.id.status);
        pager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);
        // The adapter is created only for an AppCompatActivity context; otherwise pagerAdapter
        // stays null, and onReadyToShow and setOrders skip it.
        if (getContext() instanceof AppCompatActivity) {
            final FragmentActivity fragmentActivity =
                    (AppCompatActivity) getContext();
            pagerAdapter = new JaldaToPagerAdapter(fragmentActivity.getSupportFragmentManager());
        }
    }

    /**
     * Linear search for the first entry with this id, skipping null entries. Ids of zero or below,
     * a missing or empty list and unknown ids leave the page unchanged. For example, with orders
     * of ids 5 and 9, orderId 9 selects page 1.
     */
    public void selectOrder(long orderId) {
        if (orderId <= 0 || orders == null || orders.isEmpty()) return;
        final int itemsCount = orders.size();
        for (int index = 0; index < itemsCount; index++) {
            final JaldaToOrder order = orders.get(index);
            if (order != null && order.getOrderId() == orderId) {
                pager.setCurrentItem(index);
                return;
            }
        }
    }

    private void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onReadyToShow() {
        if (pagerAdapter == null) return;
        for (CrewInfoFragment fragment : pagerAdapter.getFragments()) {
            if (fragment == null) continue;
            fragment.refresh();
        }
    }

    /**
     * Compares against the stored list, so call it before setOrders replaces that list. Null
     * counts as size 0. Only a change between empty and non-empty returns true: 3 to 0 gives true,
     * and 3 to 5 gives false.
     */
    public boolean isOrdersEmptyStateChanged(List<JaldaToOrder> orders) {
        final int oldSize = this.orders != null ? this.orders.size() : 0;
        final int newSize = orders != null ? orders.size() : 0;
        return (oldSize != 0 && newSize == 0) || (oldSize == 0 && newSize != 0);
    }

    public void setListener(OrderSelectionListener listener) {
        this.listener = listener;
    }

    public void setSingleLine(boolean singleLine) {
        statusView.setLines(singleLine ? 1 : 2);
        statusView.setMaxLines(singleLine ? 1 : 2);
        statusView.setSingleLine(singleLine);
    }

    public void setStatusText(String value) {
        animateLayoutChange();
        statusView.setText(value);
    }

    public void setIndicatorVisibleAnimated(boolean visible) {
        animateLayoutChange();
        indicator.post(() -> setIndicatorVisible(visible));
    }

    /**
     * Gives the adapter the new list, collapses the pager for a null or empty list and expands it
     * otherwise, then notifies the adapter; the page listener is rebuilt only by setupPager.
     */
    public void setOrders(final List<JaldaToOrder> orders) {
        this.orders = orders;
        if (pagerAdapter != null) pagerAdapter.setItems(orders);
        if (orders == null || orders.isEmpty()) {
            hidePager();
        } else {
            AnimationUtils.expand(pager);
            pager.requestLayout();
        }
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
    }

    public void scrollToStart() {
        pager.setCurrentItem(0, false);
    }

    /**
     * A disabled pager keeps its page: swipes are consumed before it sees them.
     */
    public void setPagerEnabled(boolean enabled) {
        // A null listener restores normal swiping; a view holds a single touch listener, so
        // enabling also removes any other touch listener on the pager.
        pager.setOnTouchListener(enabled ? null : (view, event) -> true);
    }

    /**
     * Needs both the adapter and a stored list, or it returns without change. Old fragments are
     * cleared before the items are set again, and the stale listener is removed before the adapter
     * is attached. The notify call comes last, so the pager and indicator show the new pages.
     */
    public void setupPager() {
        if (pagerAdapter == null || orders == null) return;
        pagerAdapter.clearFragments();
        pagerAdapter.setItems(orders);
        indicator.setupWithViewPager(pager, true);
        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        pager.setAdapter(pagerAdapter);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // no implementation
            }

            @Override
            public void onPageScrolled(int anchor, float offset, int pixelOffset) {
                // no implementation
            }

            @Override
            public void onPageSelected(int page) {
                // Reads the orders field at callback time; the bounds check skips pages beyond a
                // list that has since been replaced with a shorter one.
                if (listener != null && page < orders.size())
                    listener.onOrderSelected(orders.get(page).getOrderId());
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter.notifyDataSetChanged();
    }

    // ========================== OrderSelectionListener ==========================
    public interface OrderSelectionListener {

        void onOrderSelected(long orderId);

    }
}
