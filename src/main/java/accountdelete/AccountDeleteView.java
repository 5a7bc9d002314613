/*
 * Contract the account-deletion screen offers its presenter: the top bar, the edit field, helper
 * and hint text, a delete button whose click handler and enabled state are set from outside, and a
 * confirmation dialog.
 */
package accountdelete;

import android.view.View;

import app.ui.base.Callback;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AccountDeleteView {

    void setupTopBar(TopBarView topBarView, Callback callback);

    View getEditView();

    void setHelperText(String text);

    void setPhoneHint(String hint);

    void setButtonClickHandler(Function0<Unit> unitCallback);

    void showConfirmDialog(String phone, String title, String comment, Function1<? super String, Unit> success,
            Function0<Unit> failure);

    void setDeleteButtonState(boolean isAllow);
}
