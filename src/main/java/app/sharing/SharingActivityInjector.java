/*
 * Static setters that put a presenter and a view straight into a SharingActivity's fields, wiring
 * the activity from outside.
 */
package app.sharing;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public final class SharingActivityInjector {

	public static void setPresenter(SharingActivity __current, app.sharing.SharingPresenter presenter) {
		__current.presenter = presenter;
	}

	public static void setView(SharingActivity __current, app.sharing.SharingScreenView view) {
		__current.view = view;
	}

}
