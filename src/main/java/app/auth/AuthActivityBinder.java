/*
 * Static setters that write a presenter and a view directly into an AuthActivity's fields from
 * outside the activity.
 */
package app.auth;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public final class AuthActivityBinder {
	public static void setPresenter(AuthActivity activity, AuthPhotoView value) {
		activity.presenter = value;
	}

	public static void setView(AuthActivity activity, AuthView2 value) {
		activity.view = value;
	}

}
