/*
 * Builds the main menu pager pages once, choosing which ones to show from payment, requirements
 * and order-notification flags read from their managers. The constructor fills the inherited page
 * list. instantiateItem hands those pages to the container by position. onResume asks the
 * pre-order page to schedule its switch check unless an order draft is active.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.main_menu.BaseMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import ui.widgets.OverScrollView;
import app.order.payment.PaymentManager;
import order.OrderManager;
import app.order3.OrderDraft;
import app.requirements.RequirementsManager;

public class FullMenuPagerAdapter extends MainMenuPagerAdapter {
    public FullMenuPagerAdapter(final Context context,
                                final MenuSelectOrderView.MenuSelectOrderListener selectOrderListener,
                                final MenuSelectRequirementsListView.MenuSelectRequirementsListener selectRequirementsListener,
                                final MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        // Pages are only created when the inherited list is empty, so any pages already in it are
        // kept and the listeners given here are not attached to them.
        if (pages.isEmpty()) {
            // Runs before any insert, because the inserts below use currentPage and rightPage as
            // list positions.
            updatePageLayout();

            // Определимся какие экраны нужны
            final boolean prepaidAllowed = PaymentManager.getInstance().isPrepaidAllowed();
            final boolean requirementsRequired = RequirementsManager.getInstance().isRequired();
            final boolean isOrderNotified = OrderManager.getInstance().isOrderNotified();

            // Фильтр
            if (requirementsRequired) {
                final MenuSelectRequirementsListView menuSelectRequirementsListView = new MenuSelectRequirementsListView(context);
                menuSelectRequirementsListView.setListener(selectRequirementsListener);
                // Put at index 0 so the filter page comes first whenever it is shown.
                pages.add(0, menuSelectRequirementsListView);
            }

            // Выбор режима работы
            if (prepaidAllowed) {
                final MenuSelectOrderView menuSelectOrderView = new MenuSelectOrderView(context);
                menuSelectOrderView.setListener(selectOrderListener);
                // The page is inserted at currentPage, so that index must not exceed the number of
                // pages already added at this point.
                pages.add(currentPage, menuSelectOrderView);
            }

            // Календарь
            if (isOrderNotified) {
                final MenuSelectPreOrderView menuSelectPreOrderView = new MenuSelectPreOrderView(context);
                menuSelectPreOrderView.setListener(preOrderListener);
                pages.add(rightPage, menuSelectPreOrderView);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        OverScrollView page;
        if (position == currentPage) {
            page = pages.get(currentPage);
        } else if (position == leftPage) {
            page = pages.get(leftPage);
        } else if (position == rightPage) {
            page = pages.get(rightPage);
        } else {
            // A position matching none of the three slots falls back to the current page rather
            // than failing.
            page = pages.get(currentPage);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        // While a draft exists and is active, the pre-order check is not scheduled.
        if (orderDraft != null && orderDraft.isActive()) {
            return;
        }

        if (pages != null && !pages.isEmpty()) {
            for (final BaseMenuView page : pages) {
                if (page instanceof MenuSelectPreOrderView) {
                    final MenuSelectPreOrderView preOrderView = (MenuSelectPreOrderView) page;
                    // Only the first pre-order view found gets the check, and the loop stops right
                    // after it.
                    preOrderView.scheduleSwitchCheck();
                    break;
                }
            }
        }
    }
}
