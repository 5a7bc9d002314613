package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.crew5.AssignedCrew;
import app.order3.Order;
import app.orders.OrderListManager;
import app.rx.schedulers.DebugLogger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import order.OrderManager;
import ui.widgets.OverScrollView;

/**
 * The crew of the followed order: its card, with the driver photo loaded in the background, and
 * a line with the order state under it.
 */
public class ComboCrewInfoView extends OverScrollView {

    private final LinearLayout column;
    private final CrewInfoView crewView;
    private final TextView stateView;
    private CompositeDisposable disposables;
    private Disposable photoLoad;
    private AssignedCrew photoCrew;
    private Order order;

    public ComboCrewInfoView(Context context) {
        this(context, null);
    }

    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        crewView = new CrewInfoView(context);
        stateView = new TextView(context);
        column.addView(crewView);
        column.addView(stateView);
        addView(column);
    }

    /** The photo loads are added to the owner's disposables, so its release stops them. */
    public void attachDisposable(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    public void setContent(Order order) {
        this.order = order;
        AssignedCrew crew = order != null ? order.getActiveBid() : null;
        crewView.setAvailableCrew(crew);
        crewView.refreshView();
        refreshState();
        loadPhoto(crew);
    }

    /** A load already running for this crew goes on; one for an earlier crew gives way to it. */
    private void loadPhoto(AssignedCrew crew) {
        if (crew == null || disposables == null || isDownloadInProgress() && crew == photoCrew) {
            return;
        }
        if (isDownloadInProgress()) {
            disposables.remove(photoLoad);
        }
        photoCrew = crew;
        photoLoad = OrderListManager.getInstance().loadPhotoSmall(crew)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> photoLoad = null)
                .subscribe(loaded -> crewView.refreshView(), DebugLogger.getInstance()::logException);
        disposables.add(photoLoad);
    }

    public boolean isDownloadInProgress() {
        return photoLoad != null && !photoLoad.isDisposed();
    }

    /** The state line follows the current order, or the one last set when none is current. */
    public void refreshState() {
        Order current = OrderManager.getInstance().getCurrentOrder();
        Order shown = current != null ? current : order;
        String state = shown != null ? shown.getState() : null;
        stateView.setText(state);
        stateView.setVisibility(state == null ? View.GONE : View.VISIBLE);
    }

    public View getStateView() {
        return stateView;
    }

    /** Height of the card and state line without this view's own padding. */
    public int getInnerHeight() {
        return column.getHeight();
    }

    @Override
    public void onReadyToShow() {
        crewView.refreshView();
        refreshState();
    }

    public void release() {
        if (photoLoad != null) {
            photoLoad.dispose();
            photoLoad = null;
        }
        disposables = null;
    }
}
