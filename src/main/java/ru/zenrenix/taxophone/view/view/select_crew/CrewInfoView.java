/*
 * Builds a crew card: driver, car and detail text lines plus a close button that starts hidden,
 * all stacked in one vertical column inside the scroll container. The crew is stored first with
 * setAvailableCrew, and refreshView then writes its texts. setAuctionMode and onReadyToShow both
 * rerun refreshView, so the card follows the latest crew and mode. The close button appears only
 * once a callback is passed to initCrewBinder(CrewInfoCallback).
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.crew5.AssignedCrew;
import callbacks.CrewInfoCallback;
import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ui.widgets.OverScrollView;

/**
 * Card of one crew: driver, car, rating and, in auction mode, the price the driver offers.
 */
public class CrewInfoView extends OverScrollView {

    private final TextView driverView;
    private final TextView carView;
    private final TextView detailView;
    private final ImageButton closeButton;
    /**
     * A null crew makes refreshView blank all three lines.
     */
    private AssignedCrew availableCrew;
    private CompositeDisposable disposables;
    /**
     * When true, the detail line also carries the driver's cost.
     */
    private boolean auctionMode;

    public CrewInfoView(Context context) {
        this(context, null);
    }

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        driverView = new TextView(context);
        carView = new TextView(context);
        detailView = new TextView(context);
        column.addView(driverView);
        column.addView(carView);
        column.addView(detailView);
        closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Stays hidden until initCrewBinder is given a callback.
        closeButton.setVisibility(View.GONE);
        column.addView(closeButton);
        addView(column);
    }

    /** Requests that load data for the card are added to the owner's disposables. */
    public void initCrewBinder(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    /** The card gets a close button that tells the callback. */
    public void initCrewBinder(CrewInfoCallback callback) {
        // A later call with null hides the button again.
        closeButton.setVisibility(callback != null ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> callback.onClose());
    }

    public AssignedCrew getAvailableCrew() {
        return availableCrew;
    }

    public void setAvailableCrew(AssignedCrew availableCrew) {
        // Only stores the crew; the texts change on the next refreshView, which ComboCrewInfoView
        // calls right after setting it.
        this.availableCrew = availableCrew;
    }

    public void setAuctionMode(boolean auctionMode) {
        this.auctionMode = auctionMode;
        refreshView();
    }

    @Override
    public void onReadyToShow() {
        refreshView();
    }

    public void refreshView() {
        AssignedCrew crew = availableCrew;
        // Clears the texts but leaves the detail line's visibility as the last crew left it.
        if (crew == null) {
            driverView.setText(null);
            carView.setText(null);
            detailView.setText(null);
            return;
        }
        driverView.setText(crew.getDriverNameOrDefault());
        String car = crew.getCarTitle();
        // Car title and number are joined with ", ": title "Sedan" with number "A123" gives
        // "Sedan, A123". An empty title gives just "A123", and an empty number leaves the title as
        // it is.
        if (!TextUtils.isEmpty(crew.getCarNumber())) {
            car = TextUtils.isEmpty(car) ? crew.getCarNumber() : car + ", " + crew.getCarNumber();
        }
        carView.setText(car);
        // A rating above zero gets one decimal in the device locale, so 4.86 becomes "4.9" (or
        // "4,9" where the comma is the decimal sign). Zero or below gives an empty string.
        String detail = crew.getRating() > 0 ? String.format(Locale.getDefault(), "%.1f", crew.getRating()) : "";
        if (auctionMode && crew.getDriverCost() != null) {
            // The cost is rounded to a whole number and joined to the rating with " · ": rating
            // 4.9 and cost 350.4 give "4.9 · 350". With no rating the line is just "350".
            detail = detail + (detail.isEmpty() ? "" : " · ") + String.format(Locale.getDefault(), "%.0f", crew.getDriverCost());
        }
        detailView.setText(detail);
        // The line is hidden when neither a rating nor an auction cost was added.
        detailView.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void animateShow() {
        AnimationUtils.animateShow(this);
    }

    public void animateHide() {
        AnimationUtils.animateHide(this);
    }
}
