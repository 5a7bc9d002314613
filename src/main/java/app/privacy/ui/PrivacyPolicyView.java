package app.privacy.ui;

import android.text.Spanned;

import kotlin.Unit;

import app.ui.base.Callback;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** Displays the privacy policy. */
public interface PrivacyPolicyView {

    /** Shows passed privacy policy. */
    void showText(Spanned privacyPolicy);

    /** Shows passed privacy policy with an action. */
    void showTextWithAction(Spanned privacyPolicy, Function0<Unit> action);

    /** Shows the dialog. */
    void showDialog(TopBarView topBar, Callback callback, String message, boolean isErrorLevel);
}
