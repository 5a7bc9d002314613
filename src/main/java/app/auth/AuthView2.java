/*
 * Contract for the auth screen's display. Its ask methods show a prompt and hand entered input
 * back through a Kotlin Function1 taking a String. Dialog and block methods take a Function0
 * callback to run later, and setters drive progress indicators, button states, texts and the
 * current DisplayState. getCodeObservable exposes a PublishSubject, so subscribers see only codes
 * emitted after they subscribe. The nested AuthViewDefaults class applies Kotlin-style default
 * arguments: a bitmask selects which arguments are replaced before the real interface method is
 * called on the receiver.
 */
package app.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.ui.base.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthView2 {
	void showRecoveryScreen();

	void askPhoneCode(String number, boolean visible, Function1<? super String, Unit> listener);

	void askEmailCode(String email, boolean visible, Function1<? super String, Unit> listener);

	void showTimerDialog(int value, Function0<Unit> callback);

	void markAuthFinished();

	void showAvatarPicker(Function1<? super String, Unit> callback, Drawable drawable);

	void askCityCode(String city, boolean visible, Function1<? super String, Unit> listener);

	void showErrorMessage(String value);

	void showBlockDialog(int value, boolean visible, Function0<Unit> callback);

	void renderDisplayState();

	void showHint(String message);

	void setupTopBar(TopBarView topBar, int value, boolean visible, Callback callback);

	/**
	 * The same subject can be handed to several subscribers; each gets every later emission, with
	 * no replay of earlier ones.
	 */
	PublishSubject<String> getCodeObservable();

	void setCommonLoadProgress(boolean visible, AuthView.ProgressBarMode progressBarMode);

	void askRegistrationCode(String username, int timeout, String methodCode,
			Function1<? super String, Unit> listener);

	void setCityResetBlock(String city, boolean visible, Function0<Unit> callback);

	void showSuccess();

	void showToast(String message);

	AuthView.DisplayState getDisplayState();

	Bitmap getProfileImage();

	void askPasswordCode(String number, boolean visible, Function1<? super String, Unit> listener);

	void showCodeInput();

	void showNextScreen();

	void setAgreementChecked(boolean value);

	void setCodeInputButtonsState(boolean value);

	void setCodeSendMessage(String value);

	void setConfirmationCode(String value);

	void setDisplayState(AuthView.DisplayState value);

	void setMailConfirmedButtonState(boolean value);

	void setNextRequestProgressState(boolean value);

	void setProfileUpdateProgressState(boolean value);

	void setStartAuthProgressState(boolean value);

	void setTimeToNextRequest(String value);

	void setTopBarTitle(String value);

	void setUpdateProfileButtonState(boolean value);

	void askNameCode(String message, int timeout, String methodCode,
			Function1<? super String, Unit> listener, String userName);

	void showCountdownDialog(int value, boolean visible, Function0<Unit> callback);

	void checkMailConfirmed(Function1<? super Boolean, Unit> listener);

	void hideAll();

	boolean isKeyboardVisible();

	void setButtonsVisible(boolean visibleRegistration, boolean visibleMailConfirmation);

	void showConfirmDialog(int value, boolean visible, Function0<Unit> callback);

	void showBackground(Drawable image, boolean visible, Function0<Unit> callback);

	void showProfileImage(Bitmap image, Function0<Unit> callback);

	void showCodeSent(String description, boolean endCall, Function0<Unit> callback);

	// Default argument helpers: each set bit of mask replaces that argument with its default
	static final class AuthViewDefaults {
		/**
		 * Bit 1 replaces city with null, bit 2 forces show to false, and bit 4 replaces callback
		 * with null. For example, mask 5 (bits 1 and 4) calls setCityResetBlock(null, show, null)
		 * with show unchanged.
		 */
		public static void setCityResetBlockWithDefaults(AuthView2 _receiver, String city,
				boolean show, Function0 callback, int mask, Object arg) {
			// A non-null trailing argument marks a super call, which this helper rejects by
			// throwing before any view method runs.
			if (arg != null) {
				throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
			}
			_receiver.setCityResetBlock((mask & 1) != 0 ? null : city, (mask & 2) != 0 ? false : show,
					(mask & 4) != 0 ? null : callback);
		}

		/**
		 * Only bit 2 is honoured here, so show always passes through unchanged. For example, mask
		 * 3 still keeps the caller's show and swaps the mode for NONE.
		 */
		public static void setCommonLoadProgressWithDefaults(AuthView2 _receiver, boolean show,
				AuthView.ProgressBarMode progressBarMode, int mask, Object arg) {
			if (arg != null) {
				throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
			}
			if ((mask & 2) != 0) {
				progressBarMode = AuthView.ProgressBarMode.NONE;
			}
			_receiver.setCommonLoadProgress(show, progressBarMode);
		}

	}

}
