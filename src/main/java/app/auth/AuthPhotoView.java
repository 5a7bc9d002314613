/*
 * Contract for the auth screen's photo and view-control side. It is a ViewCallback over AuthView2
 * and is what AuthActivityBinder stores as the activity's presenter. It declares photo handling by
 * Uri and Bitmap, keyboard, loading, enabled and visibility state, top bar setup and an analytics
 * tracker. The nested PhotoListener reports photo events back.
 */
package app.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.Analytics;

import app.ui.base.Callback;
import app.ui.base.ViewCallback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthPhotoView extends ViewCallback<AuthView2> {
	void showPhotoUri(Uri value);

	void clearPhoto();

	void setPhotoListener(PhotoListener value);

	void showMessage(String value);

	void hideKeyboard();

	Uri getPhotoUri();

	void setProfileImage(Bitmap value);

	void setupTopBar(TopBarView topBar, Callback callback);

	Analytics tracker();

	boolean isKeyboardVisible();

	void resetView();

	void showDialog(AppCompatActivity activity);

	void showLoading();

	void hideLoading();

	boolean isPhotoAttached();

	void showPhoto(Uri value);

	void requestFocus();

	public void setEnabled(boolean value);

	boolean isEnabled();

	boolean isAutoLoginEnabled();

	void setVisible(boolean value);

	void showKeyboard();

	void updateUi();

	/**
	 * Receiver registered through setPhotoListener; implementers report a selection carrying an
	 * int, a taken photo, or a cancel.
	 */
	interface PhotoListener {
		void onPhotoSelected(int value);

		void onPhotoTaken();

		void onCancel();

	}

}
