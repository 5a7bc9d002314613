/*
 * Shows one assigned crew's car: a photo or crew-type icon, color, title, plate number, rating
 * text, sitting count, favourite mark and a distance/time estimate. Callers set the display type,
 * crew, listener and jaldaTo flag through the setters, then call onReadyToShow. That call loads
 * the image at once and posts a refresh of the text rows to the looper. With jaldaTo set, the
 * image comes from an RxJava request run on the IO scheduler and delivered on the main thread;
 * otherwise the crew's stored photo field is used directly. The async subscriptions and the image
 * loader share one CompositeDisposable, which disposeRequests ends.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.crew.CrewManager;
import app.crew5.AssignedCrew;
import app.rx.schedulers.DebugLogger;
import order.OrderManager;
import app.order3.Order;
import app.orders.OrderListManager;
import io.reactivex.disposables.Disposable;
import schedulers.MainThreadScheduler;
import schedulers.IoScheduler;
import app.util.DisplayUtils;
import app.util.FormatUtils;

import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;

import ui.widgets.OverScrollView;

public class CarInfoView extends OverScrollView {

    /**
     * HISTORY never shows the estimate and STATE shows it; SELECT also shows it, widens the view
     * in onMeasure and enables the sitting count.
     */
    public enum DisplayType {HISTORY, STATE, SELECT}

    /**
     * Called from applyLoadedCrew with the crew emitted by the async photo load, before the image
     * is set.
     */
    public interface CrewSelectionListener {
        void onCrewSelected(AssignedCrew crew);
    }

    /**
     * Holds the async photo subscriptions and is also handed to the image loader in bindViews;
     * once disposed, RxJava disposes anything added to it later at once.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private DisplayType displayType;
    private AssignedCrew selectedCrew;
    private CrewListAdapter.CrewImageLoader crewAdapter;

    private ProgressBar waitBar;
    private ImageView crewImage;
    private TextView estimateView;
    private TextView colorView;
    private TextView titleView;
    private TextView numberView;
    private ImageView sittingIcon;
    private TextView sittingValueView;
    private ImageView ratingStarIcon;
    private TextView ratingView;
    private ImageView favoriteIcon;
    private CrewSelectionListener listener;
    /**
     * Selects the async image path in onReadyToShow and hides the rating, sitting and favourite
     * block in updateRating.
     */
    private boolean jaldaTo;

    @Override
    public void onReadyToShow() {
        if (jaldaTo) {
            loadCrewImageAsync();
        } else {
            loadCrewImageNow();
        }

        // The no-argument Handler binds to the calling thread's looper, so the text rows refresh
        // after the current message finishes rather than inside this call.
        new Handler().post(this::refreshViews);
    }

    public void disposeRequests() {
        // Disposing cancels pending photo loads, and any load added to this composite afterwards
        // is disposed immediately.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public io.reactivex.disposables.CompositeDisposable getDisposable() {
        return disposables;
    }

    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.inflateLayout();
    }

    /**
     * Picks the image from the crew's stored photo field. An empty field means fetch through the
     * loader with the wait bar shown, the marker "No photo" means the crew type icon, and anything
     * else is loaded as a Base64 photo. When crew photos are off, the crew type's map icon is
     * used, rotated 90 degrees. A null crew clears and hides the image.
     */
    private void loadCrewImageNow() {
        if (selectedCrew != null) {


            if (OrderListManager.getInstance().isCrewPhotosShown()) {
                if (selectedCrew.getPhotoUrl() == null || selectedCrew.getPhotoUrl().isEmpty()) {
                    waitBar.setVisibility(View.VISIBLE);
                    crewAdapter.loadPhotoWithCallback(selectedCrew, crewImage, waitBar, null, null);
                } else {

                    // The marker is compared ignoring case here, while the async path and
                    // applyLoadedCrew require an exact match.
                    if (!selectedCrew.getPhotoUrl().equalsIgnoreCase("No photo")) {
                        waitBar.setVisibility(View.GONE);
                        crewAdapter.loadBase64Photo(
                                selectedCrew.getPhotoUrl(),
                                crewImage,
                                selectedCrew
                        );
                    } else {
                        waitBar.setVisibility(View.GONE);
                        crewAdapter.showCrewTypeIcon(
                                crewImage,
                                selectedCrew.getCrewGroupId()
                        );
                    }
                }
            } else {
                waitBar.setVisibility(View.GONE);

                CrewType crewType =
                        CrewManager.getInstance().getCrewTypeById(
                                selectedCrew.getCrewGroupId()
                        );

                // An id with no known crew type falls back to map icon id 1.
                int iconId =
                        crewType == null
                                ? 1
                                : crewType.getCrewMapIcon();

                Bitmap icon = CrewType.getIcon(iconId);

                icon = BitmapUtils.rotateBitmap(icon, 90);

                crewImage.setImageBitmap(icon);
            }

            // Reached by every non-null-crew branch, so the image view is visible even while the
            // loader is still fetching.
            crewImage.setVisibility(View.VISIBLE);
        } else {
            waitBar.setVisibility(View.GONE);
            crewImage.setImageDrawable(null);
            crewImage.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the same three cases as loadCrewImageNow, but an empty photo field triggers
     * loadPhotoAdaptive and passes the result to applyLoadedCrew. It does not check whether crew
     * photos are shown before choosing. A null crew clears the image without hiding the view.
     */
    private void loadCrewImageAsync() {
        if (selectedCrew != null) {
            if (TextUtils.isEmpty(selectedCrew.getPhotoUrl())) {
                waitBar.setVisibility(View.VISIBLE);


                // subscribeOn runs the request on the IO scheduler and observeOn moves both
                // callbacks to the main thread, which they need because they touch views.
                Disposable subscription =
                        OrderListManager.getInstance().loadPhotoAdaptive(selectedCrew)
                                .subscribeOn(IoScheduler.io())
                                .observeOn(MainThreadScheduler.mainThread())
                                .subscribe(
                                        CarInfoView.this::applyLoadedCrew,
                                        error -> {
                                            // On failure the error is logged and the crew group
                                            // icon replaces the spinner, so the wait bar is not
                                            // left showing.
                                            CarInfoView.handleLoadError(error);
                                            waitBar.setVisibility(View.GONE);
                                            setCrewGroupIcon(selectedCrew);
                                            crewImage.setVisibility(View.VISIBLE);
                                        }
                                );

                // Registered so disposeRequests can cancel a load still in flight.
                disposables.add(subscription);

            } else if (selectedCrew.getPhotoUrl() != null && selectedCrew.getPhotoUrl().equals("No photo")) {
                waitBar.setVisibility(View.GONE);
                setCrewGroupIcon(selectedCrew);
                if (crewImage.getVisibility() != View.VISIBLE) {
                    crewImage.setVisibility(View.VISIBLE);
                }
            } else {
                waitBar.setVisibility(View.GONE);
                crewAdapter.loadBase64Photo(
                        selectedCrew.getPhotoUrl(),
                        crewImage,
                        selectedCrew
                );
            }
        } else {
            waitBar.setVisibility(View.GONE);
            crewImage.setImageDrawable(null);
        }
    }

    /**
     * Runs on the main thread with the crew emitted by loadPhotoAdaptive. It informs the listener
     * first, then picks the image. With photos shown, an empty url on the field goes to the
     * loader, a "No photo" marker on the emitted crew gives the group icon, and any other value is
     * loaded as Base64. With photos hidden, the group icon is used.
     */
    private void applyLoadedCrew(AssignedCrew loadedCrew) throws Exception {
        if (listener != null) {
            listener.onCrewSelected(loadedCrew);
        }

        if (OrderListManager.getInstance().isCrewPhotosShown()) {
            // Read from the selectedCrew field, not from loadedCrew, so if the field still has no
            // url the loader fetches again even when the emitted crew carries one.
            String photoUrl = selectedCrew.getPhotoUrl();

            if (TextUtils.isEmpty(photoUrl)) {
                crewAdapter.loadPhotoWithCallback(
                        selectedCrew,
                        crewImage,
                        waitBar,
                        null,
                        null
                );
            } else if (loadedCrew.getPhotoUrl() != null && loadedCrew.getPhotoUrl().equals("No photo")) {
                waitBar.setVisibility(View.GONE);
                setCrewGroupIcon(selectedCrew);
                if (crewImage.getVisibility() != View.VISIBLE) {
                    crewImage.setVisibility(View.VISIBLE);
                }
            } else {
                waitBar.setVisibility(View.GONE);
                crewAdapter.loadBase64Photo(
                        photoUrl,
                        crewImage,
                        selectedCrew
                );
            }
        } else {
            // Unlike loadCrewImageNow, the photos-off case here shows the group icon rather than
            // the rotated map icon.
            waitBar.setVisibility(View.GONE);
            setCrewGroupIcon(selectedCrew);

            if (crewImage.getVisibility() != View.VISIBLE) {
                crewImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs load errors; the caller hides the wait bar and shows the type icon.
     */
    private static void handleLoadError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In SELECT mode the width is forced to two thirds of the screen on every measure pass;
        // for example, a 1080 px wide screen gives (int)(1080 × 0.666) = 719 px. It relies on
        // layout params already set by the parent, and calling setLayoutParams inside onMeasure
        // requests another layout.
        if (displayType == DisplayType.SELECT) {
            final ViewGroup.LayoutParams layoutParams = getLayoutParams();

            layoutParams.width =
                    (int) (DisplayUtils.getScreenWidth() * 0.666);

            setLayoutParams(layoutParams);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * These setters only store values, which take effect on the next onReadyToShow or measure
     * pass.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setListener(CrewSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedCrew(AssignedCrew selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public void setJaldaTo(boolean jaldaTo) {
        this.jaldaTo = jaldaTo;
    }

    /**
     * The layout is picked once, from whether crew photos are shown at construction. Both layouts
     * need every id bound in bindViews, because the update methods use those fields without null
     * checks.
     */
    private void inflateLayout() {
        LayoutInflater inflater;
        int id;

        if (OrderListManager.getInstance().isCrewPhotosShown()) {
            inflater = LayoutInflater.from(getContext());
            id = R.layout.layout_car_info;
        } else {
            inflater = LayoutInflater.from(getContext());
            id = R.layout.layout_car_info_2;
        }

        inflater.inflate(id, this, true);

        this.bindViews();
    }

    private void bindViews() {
        waitBar = findViewById(R.id.crew_info_wait_bar);
        crewImage = findViewById(R.id.crew_info_image);
        estimateView = findViewById(R.id.crew_estimate);
        colorView = findViewById(R.id.available_crew_color);
        titleView = findViewById(R.id.available_crew_title);
        numberView = findViewById(R.id.available_crew_number);
        sittingIcon = findViewById(R.id.sitting_position);
        sittingValueView = findViewById(R.id.sitting_position_value);
        ratingStarIcon = findViewById(R.id.available_crew_rating_star);
        ratingView = findViewById(R.id.available_crew_rating);
        favoriteIcon = findViewById(R.id.available_crew_favorite_heart);

        // The loader is given the same composite that disposeRequests disposes.
        crewAdapter = new CrewListAdapter.CrewImageLoader(
                disposables,
                getContext()
        );
    }

    /**
     * Runs through the Handler post in onReadyToShow; each step reads the current selectedCrew,
     * displayType and jaldaTo.
     */
    private void refreshViews() {
        updateTexts();
        updateRating();
        updateEstimate();
    }

    private void updateTexts() {
        if (selectedCrew != null) {
            colorView.setText(selectedCrew.getCarColor());
            titleView.setText(selectedCrew.getCarTitle());
            // An empty or null plate hides the number with INVISIBLE, which keeps its space in the
            // layout.
            if (selectedCrew.getCarNumber() != null && !selectedCrew.getCarNumber().isEmpty()) {
                numberView.setText(selectedCrew.getCarNumber());
                numberView.setVisibility(View.VISIBLE);
            } else {
                numberView.setText(null);
                numberView.setVisibility(View.INVISIBLE);
            }
        } else {
            numberView.setText(null);
            numberView.setVisibility(View.INVISIBLE);
            colorView.setText(null);
            titleView.setText(null);
        }
    }

    private void updateRating() {
        // A missing crew or the jaldaTo flag hides the whole rating block with INVISIBLE, so its
        // space is kept.
        if (selectedCrew == null || jaldaTo) {
            ratingStarIcon.setVisibility(View.INVISIBLE);
            ratingView.setVisibility(View.INVISIBLE);
            sittingValueView.setVisibility(View.INVISIBLE);
            sittingIcon.setVisibility(View.INVISIBLE);
            favoriteIcon.setVisibility(View.INVISIBLE);
        } else {
            crewAdapter.showRating(selectedCrew, ratingStarIcon);
            crewAdapter.showDescription(selectedCrew, ratingView);

            updateSittingPosition();
            updateFavorite();
        }
    }

    /**
     * The heart is tinted with the accent color on each call. It is shown only when favourites are
     * enabled and the crew is marked favourite; otherwise it is GONE.
     */
    private void updateFavorite() {
        if (selectedCrew != null) {
            final Drawable icon =
                    BitmapUtils.getTintedDrawable(
                            R.drawable.icon_favorite,
                            R.color.accent
                    );

            favoriteIcon.setImageDrawable(icon);

            if (OrderListManager.getInstance().isFavoritesEnabled()) {
                if (selectedCrew.isFavourite()) {
                    favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    favoriteIcon.setVisibility(View.GONE);
                }
            } else {
                favoriteIcon.setVisibility(View.GONE);
            }


        }
    }

    /**
     * The sitting count appears only in SELECT mode with a positive value; a value of 3 shows "x
     * 3", and Locale.US keeps the digits ASCII.
     */
    private void updateSittingPosition() {
        if (selectedCrew != null && displayType == DisplayType.SELECT) {
            if (selectedCrew.getSittingPosition() > 0) {
                final Drawable icon = BitmapUtils.
                        getAccentTintedDrawable(R.drawable.ic_sitting_pos);

                sittingIcon.setImageDrawable(icon);

                sittingValueView.setText(
                        String.format(
                                Locale.US,
                                "x %1$d",
                                selectedCrew.getSittingPosition()
                        )
                );

                sittingIcon.setVisibility(View.VISIBLE);
                sittingValueView.setVisibility(View.VISIBLE);
            } else {
                sittingIcon.setVisibility(View.GONE);
                sittingValueView.setText(null);
                sittingValueView.setVisibility(View.GONE);
            }
        } else {
            sittingIcon.setVisibility(View.GONE);
            sittingValueView.setText(null);
            sittingValueView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the crew distance in meters into a km string and reformats it. When shouldShowEstimate
     * allows, it shows the distance alone if hasCrewData is true outside SELECT, and otherwise the
     * distance followed by a space and the duration. A null crew leaves the estimate view
     * untouched.
     */
    private void updateEstimate() {
        if (selectedCrew != null) {
            String estimate =
                    FormatUtils.metersToKm(selectedCrew.getDistance());

            if (shouldShowEstimate(estimate) && displayType != DisplayType.HISTORY) {
                estimate =
                        FormatUtils.parseAndFormat(estimate);

                estimate =
                        FormatUtils.formatDistance(estimate);

                String duration =
                        crewAdapter.formatDuration(selectedCrew);

                // As a result, SELECT always shows the duration, while STATE shows it only when no
                // driver info and no active bid exist.
                if (hasCrewData() && displayType != DisplayType.SELECT) {
                    estimateView.setText(estimate);
                } else {
                    estimateView.setText(
                            String.format(
                                    "%1$s %2$s",
                                    estimate,
                                    duration
                            )
                    );
                }

                estimateView.setVisibility(View.VISIBLE);
            } else {
                estimateView.setText(null);
                estimateView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * True only in STATE or SELECT, with a non-empty distance string and the current order not
     * done.
     */
    private boolean shouldShowEstimate(String estimate) {
        return (displayType == DisplayType.STATE || displayType == DisplayType.SELECT)
                && !TextUtils.isEmpty(estimate)
                && !OrderManager.getInstance().isOrderDone();
    }

    /**
     * Driver info wins; without it, the current order's active bid decides, and having no current
     * order means false.
     */
    private boolean hasCrewData() {
        AssignedCrew driverInfo = OrderManager.getInstance().getDriverInfo();

        if (driverInfo != null)
            return true;

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null)
            return false;

        Object bid = order.getActiveBid();

        return bid != null;
    }

    /**
     * Looks up the crew's group id among the types from getCrewTypesByFlag(false) and takes the
     * first match. A null crew, id 0, an empty list or no match falls back to the current crew
     * icon.
     */
    private Drawable resolveCrewIcon(AssignedCrew crew) {
        if (crew != null) {
            final int crewTypeId =
                    crew.getCrewGroupId();

            if (crewTypeId != 0) {
                final CrewManager manager =
                        CrewManager.getInstance();

                final List<CrewType> types =
                        manager.getCrewTypesByFlag(false);

                if (types != null && !types.isEmpty()) {
                    for (CrewType crewType : types) {
                        if (crewType != null && crewType.getTypeId() == crewTypeId) {
                            return AssignedCrew.getCrewTypeIcon(crewType);
                        }
                    }
                }
            }
        }

        return AssignedCrew.getCurrentCrewIcon();
    }

    private void setCrewGroupIcon(AssignedCrew crew) {
        if (crewImage != null) {
            // CENTER draws the icon at its own size without scaling, centered in the image view.
            crewImage.setScaleType(ImageView.ScaleType.CENTER);
            crewImage.setImageDrawable(resolveCrewIcon(crew));
        }
    }
}
