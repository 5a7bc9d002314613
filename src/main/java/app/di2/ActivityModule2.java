package app.di2;

import android.content.Context;

import app.sharing.OrderListItem;
import app.sharing.SharingPresenter;
import app.sharing.SharingScreenView;
import ru.zenrenix.taxophone.ui.sharing.SharingView;

/**
 * Creates the presenter and the view of the sharing screen; each call makes a new one.
 */
public final class ActivityModule2 {
    private final Context context;

    public ActivityModule2(Context context) {
        this.context = context;
    }

    public SharingPresenter createPresenter() {
        return new OrderListItem(context);
    }

    public SharingScreenView createView() {
        return new SharingView(context);
    }
}
