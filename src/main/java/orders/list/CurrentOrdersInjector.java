/*
 * Static setters that put the presenter and view straight into a CurrentOrdersActivity's fields,
 * wiring the screen from outside.
 */
package orders.list;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public final class CurrentOrdersInjector {

	public static void setPresenter(CurrentOrdersActivity __current, orders.list.CurrentOrdersPresenter presenter) {
		__current.presenter = presenter;
	}

	public static void setView(CurrentOrdersActivity __current, orders.list.CurrentOrdersView view) {
		__current.view = view;
	}

}
