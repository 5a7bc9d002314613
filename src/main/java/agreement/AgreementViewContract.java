package agreement;

import android.graphics.Bitmap;

import app.ui.base.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AgreementViewContract {
    void setupTopBar(TopBarView topBarView, Callback callback);

    void setLoading(boolean visible);

    /**
     * Shows text with an action button; a null action text means the default label, a null
     * callback only dismisses.
     */
    void showMessage(String text, String actionText, Function0<Unit> callback);

    /**
     * Action run by the share (download) button.
     */
    void setRetryAction(Function0<Unit> action);

    void setBitmap(Bitmap bitmap);
}
