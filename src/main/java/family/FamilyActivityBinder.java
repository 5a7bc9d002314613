/*
 * Static helpers that write a presenter or a view straight into a FamilyActivity's fields, without
 * any null checks.
 */
package family;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public final class FamilyActivityBinder {

	public static void bindView(FamilyActivity activity, FamilyPresenter presenter) {
		activity.presenter = presenter;
	}

	public static void bindScreen(FamilyActivity activity, FamilyView2 view) {
		activity.view = view;
	}

}
