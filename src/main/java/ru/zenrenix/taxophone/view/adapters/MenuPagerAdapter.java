package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.RequirementsMenuView;

import ui.widgets.OverScrollView;
import app.order.payment.PaymentManager;

/**
 * Pager for the main menu with a requirements page and, when prepaid orders are allowed, an
 * order-mode page in front of it.
 */
public class MenuPagerAdapter extends MainMenuPagerAdapter {
    public MenuPagerAdapter(final Context context,
                            final MenuSelectOrderView.MenuSelectOrderListener selectOrderListener,
                            final RequirementsMenuView.RequirementsMenuListener selectRequirementsListener) {
        // Pages are filled only while the list is empty, so a second construction over already
        // filled pages adds nothing.
        if (pages.isEmpty()) {
            updatePageLayout();

            // Выбор режима работы
            if (PaymentManager.getInstance().isPrepaidAllowed()) {
                final MenuSelectOrderView menuSelectOrderView = new MenuSelectOrderView(context);
                menuSelectOrderView.setListener(selectOrderListener);
                // Inserted at index 0; the requirements page added next lands after it unless the
                // crew time is limited.
                pages.add(0, menuSelectOrderView);
            }

            // Фильтр
            final RequirementsMenuView requirementsMenuView = new RequirementsMenuView(context);
            requirementsMenuView.setListener(selectRequirementsListener);
            // The index comes from updatePageLayout, so it must be called before any page is
            // added. With the crew time limited it goes in front of the order-mode page, which
            // then sits at currentPage.
            pages.add(leftPage, requirementsMenuView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        OverScrollView page;
        // Any position other than currentPage and leftPage takes the page at that position.
        if (position == currentPage) {
            page = pages.get(currentPage);
        } else if (position == leftPage) {
            page = pages.get(leftPage);
        } else {
            page = pages.get(position);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void onPause() {
        // The requirements view is at leftPage when the order-mode page is there too and at index
        // 0 when it is alone; other sizes are ignored.
        if (!pages.isEmpty()) {
            if (pages.size() == 2) {
                if (pages.get(leftPage) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(leftPage)).selectRequirementsTab();
                }
            } else if (pages.size() == 1) {
                if (pages.get(0) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(0)).selectRequirementsTab();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Same index rule as onPause, but switches the view to the pre-order tab.
        if (!pages.isEmpty()) {
            if (pages.size() == 2) {
                if (pages.get(leftPage) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(leftPage)).selectPreOrderTab();
                }
            } else if (pages.size() == 1) {
                if (pages.get(0) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(0)).selectPreOrderTab();
                }
            }
        }
    }
}
