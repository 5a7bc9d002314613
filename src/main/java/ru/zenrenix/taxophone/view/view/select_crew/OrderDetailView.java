package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.order3.Order;
import app.order3.Order2;
import io.reactivex.disposables.CompositeDisposable;
import order.OrderManager;
import orderhistory.OrderHistoryManager;
import ru.zenrenix.taxophone.R;
import ui.widgets.OverScrollView;

/**
 * Rows of the order being followed (route, time, flight, comment, phone, requirements, tariff);
 * a tap on a row asks the listener to open that parameter's editor.
 */
public class OrderDetailView extends OverScrollView {

    public interface OrderDetailListener {
        void onTrackClicked();

        void onOrderTimeClicked();

        void onFlightNumberClicked();

        void onCommentClicked();

        void onPhoneClicked();

        void onRequirementsClicked();

        void onTariffClicked();

        /** While true, taps on the rows are ignored. */
        boolean isReadOnly();
    }

    private final TextView routeView;
    private final TextView timeView;
    private final TextView flightView;
    private final TextView commentView;
    private final TextView phoneView;
    private final TextView requirementsView;
    private final TextView tariffView;
    private OrderDetailListener listener;
    private CompositeDisposable disposables;

    public OrderDetailView(Context context) {
        this(context, null);
    }

    public OrderDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        routeView = addRow(column, () -> listener.onTrackClicked());
        timeView = addRow(column, () -> listener.onOrderTimeClicked());
        flightView = addRow(column, () -> listener.onFlightNumberClicked());
        commentView = addRow(column, () -> listener.onCommentClicked());
        phoneView = addRow(column, () -> listener.onPhoneClicked());
        requirementsView = addRow(column, () -> listener.onRequirementsClicked());
        tariffView = addRow(column, () -> listener.onTariffClicked());
        addView(column);
    }

    private TextView addRow(LinearLayout column, Runnable action) {
        TextView row = new TextView(getContext());
        row.setOnClickListener(v -> {
            if (listener != null && !listener.isReadOnly()) {
                action.run();
            }
        });
        column.addView(row);
        return row;
    }

    public void setListener(OrderDetailListener listener) {
        this.listener = listener;
    }

    /** Loads started by the rows are added to the owner's disposables. */
    public void setDisposable(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    @Override
    public void onReadyToShow() {
        resetDetails();
    }

    /** Fills the rows from the pending order; a row without a value is hidden, but for the comment, which offers one to add. */
    public void resetDetails() {
        Order2 order = OrderManager.getInstance().getPendingOrder();
        if (order == null) {
            for (TextView row : new TextView[]{routeView, timeView, flightView, commentView, phoneView, requirementsView, tariffView}) {
                setRow(row, null);
            }
            return;
        }
        AddressItem first = order.getFirstAddress();
        AddressBeforeCreating last = order.getLastAddress();
        String route = first != null ? first.getFullAddress() : null;
        if (last != null && !TextUtils.isEmpty(last.getTitle())) {
            route = TextUtils.isEmpty(route) ? last.getTitle() : route + " → " + last.getTitle();
        }
        setRow(routeView, route);
        // the followed order's time, unless the change set carries one of its own; shown as the orders list shows times
        Order followed = OrderManager.getInstance().getCurrentOrder();
        String time = order.getSourceTimeIso8601() == null && followed != null ? followed.getPlannedTime() : order.getSourceTimeString();
        OrderHistoryManager history = OrderHistoryManager.getInstance();
        setRow(timeView, history.formatDate(history.parseDate(time)));
        setRow(flightView, order.getFlightNumber());
        setRow(commentView, TextUtils.isEmpty(order.getComment()) ? getContext().getString(R.string.finish_order_comment_hint) : order.getComment());
        setRow(phoneView, order.getPhoneToDial());
        int requirements = order.getRequirements() != null ? order.getRequirements().size() : 0;
        setRow(requirementsView, requirements > 0 ? String.valueOf(requirements) : null);
        setRow(tariffView, order.getCrewType() != null ? order.getCrewType().getName() : null);
    }

    private static void setRow(TextView row, String text) {
        row.setText(text);
        row.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** A newly created order is shown from its first row. */
    public void markOrderNew() {
        resetDetails();
        resetScroll();
    }

    public void resetScroll() {
        scrollTo(0, 0);
    }

    public void release() {
        listener = null;
        disposables = null;
    }
}
