/*
 * Drives the screen shown after a trip ends. There the passenger rates the driver, picks feedback
 * choices, writes a comment, marks the crew as favourite or blacklisted, can add a tip and attach
 * photos, then submits everything. The constructor builds and wires every child view.
 * onReadyToShow then installs the rating listener and the footer click. From there, star changes
 * feed applyRatingValue, which rebuilds the choice list, the crew button and the photo views.
 * Fields such as ratingValue, comment, crewState and readOnly are shared by all of these steps.
 * The displayMode field, with fade animations, switches the content between finish, comment and
 * award layouts. Submission runs through RxJava: one request, then each photo is uploaded in turn.
 * The photo lists are saved as JSON through OrderManager so a reopened screen can resume them.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;
import app.dialogs.CardAgreementDialog;
import clientinfo.ClientInfoRepository;
import app.crew5.AssignedCrew;
import app.crew.CrewManager;
import ui.dialog.AppDialogFragment;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import app.ui.special_transport.OrderStateListener;
import app.rx.schedulers.DebugLogger;
import media.ImageContentProvider;
import app.order4.RequirementState;
import order.OrderManager;
import app.order3.Order;
import app.order3.OrderWaypoint;
import org.reactivestreams.Publisher;
import app.order.payment.PaymentManager;
import app.requirements.RequirementsManager;
import app.orders.OrderListManager;
import order_map.ThemeColor;
import app.util.DisplayUtils;
import app.util.EmailSender;
import ui.widgets.OverScrollView;
import ui.widgets.SafeTextFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.DragController;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.SelectedFileAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_finish.AwardView;

/**
 * Scrollable view that owns the whole end-of-order flow. It receives callbacks from its award
 * view, photo adapter and statistics view, and reports results to its Listener host. The listener
 * must be set before user actions for most outcomes to reach the host.
 */
public class FinishOrderCompletionView extends OverScrollView implements AwardView.AwardViewListener, SelectedFileAdapter.SelectedFileListener, OrderStateListener, NewOrderStatisticsView.OrderStatisticsListener {

    /**
     * Which content is on screen. FINISH shows the rating list, COMMENT the comment editor, AWARD
     * the tip picker, and AWARD_COMPLETE follows a confirmed tip. onFinishButtonClick branches on
     * this value, so it must match what is visible.
     */
    @Keep
    public enum DisplayMode {FINISH, COMMENT, AWARD, AWARD_COMPLETE}

    /**
     * Five alphanumeric groups of 8, 4, 4, 4 and 12 characters joined by hyphens. A payment
     * choice's type must match this before it is passed on as a card id. A type such as
     * "google_pay" does not match and is handled separately.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");

    private final boolean restored;
    private Listener listener;
    private View progressBackground;
    private ProgressBar progressBar;
    private TopBarView topBar;
    private TextView favoriteButton;
    private TextView ratingCommentView;
    private RatingBar ratingBar;
    private FooterButtonView footerButton;
    private RecyclerView choiceRecycler;
    private LinkToOtherOptionView awardLink;
    private LinkToOtherOptionView commentLink;
    private EditText commentEdit;
    private TextView addPhotoButton;
    private RecyclerView photosRecycler;
    private NewOrderStatisticsView statisticsView;
    private AwardView awardView;
    private View statisticsBackground;

    private ProgressBar sendProgress;
    private TextView sendTitle;
    private TextView sendMessage;
    private View sendBackground;

    /**
     * Whole star count from 0 to 5, taken from the rating bar after rounding up. Zero means
     * unrated. canSubmit, needsCommentPrompt, updateCrewButtons and the submit requests all read
     * it.
     */
    private int ratingValue = 0;
    /**
     * Comment text kept in step with the editor by the text watcher. refreshCommentTitle sets it
     * back to null when the rating returns to 0.
     */
    private String comment;
    private boolean ratedByUser;
    private boolean addToFavoriteShown;
    /**
     * One of "usual", "favourite" or "black". It is loaded from the active bid's favourite kind,
     * changed by the crew button dialogs, and written back to the bid when feedback is submitted.
     */
    private String crewState;
    private SelectedFileAdapter filesAdapter;
    /**
     * Starts as FINISH. It is updated at the end of each show*Mode method, or after the award
     * fade-in ends.
     */
    private DisplayMode displayMode = DisplayMode.FINISH;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Views of the finish layout that fade in and out together. updateScrollViews rebuilds the
     * list, so the award link and the comment link appear in it only when they apply.
     */
    private List<View> scrollableViews;
    private List<View> commentViews;
    private DragController dragController;
    /**
     * Becomes true when the order already has feedback, or once the server accepts the feedback.
     * After that, rating, choice, comment and crew button input is ignored, and a retry only
     * resends unsent photos.
     */
    private boolean readOnly;
    /**
     * Both start at -1, meaning no rating has been applied yet. applyRatingValue compares the
     * previous value with the new one to decide whether pending items in OrderManager are cleared.
     */
    private int previousRating = -1;
    private int currentRating = -1;
    /**
     * Paths already uploaded. It is synchronized because uploads add to it on an io thread while
     * the main thread reads it for the adapter and for hasNewPhotos.
     */
    private final List<String> savedPhotos = Collections.synchronizedList(new ArrayList<>());
    /**
     * Selected paths that refreshPhotos found absent from the newest batch. The adapter shows them
     * as disabled, and they are saved with the photo JSON.
     */
    private final List<String> addedPhotos = new ArrayList<>();
    /**
     * Number sent with each photo. It starts at 1, grows by one after each accepted upload, and on
     * restore becomes the saved count plus one.
     */
    private int photoCounter = 1;
    private FinishOrderChoiceAdapter choiceAdapter;
    private int repeatIndex;
    /**
     * Set true each time a rating is applied. While the choice list is being dragged, the item
     * touch listener claims the gesture unless this flag is true.
     */
    private boolean scrollLocked;

    /**
     * Handler and runnable for the delayed onReady callback. They are created on attach and
     * cleared on detach so the callback cannot fire after the view is gone.
     */
    private Handler handler;
    private Runnable pendingRunnable;

    /**
     * Inflates and wires everything synchronously. The view is ready for setters as soon as it is
     * built, but the rating listener waits for onReadyToShow.
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        restored = false;
        init();
    }

    /**
     * Posts notifyReady on the main thread one second after attach, so the host's onReady comes
     * after the view has had time to lay out.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        handler = new Handler();
        pendingRunnable = FinishOrderCompletionView.this::notifyReady;
        handler.postDelayed(pendingRunnable, 1000);
    }

    /**
     * Disposing cancels every request and upload still running, so their callbacks never touch
     * views after detach. Under RxJava, a Disposable added to an already disposed
     * CompositeDisposable is disposed at once, so requests started after a re-attach are cancelled
     * immediately.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null) disposables.dispose();

        // Removes the one-second ready callback if it has not run, so the host gets no onReady
        // after detach.
        if (pendingRunnable != null && handler != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
            handler = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Must run after the layout is inflated; every setup method depends on these references. The
     * comment link starts hidden and appears only once a rating exists.
     */
    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);

        statisticsView = findViewById(R.id.finish_order_statistics);
        statisticsView.setListener(this);

        commentLink = findViewById(R.id.finish_order_comment_link);
        commentLink.setVisibility(GONE);
        awardLink = findViewById(R.id.finish_order_award_link);
        choiceRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        ratingCommentView = findViewById(R.id.finish_order_rating_comment);
        footerButton = findViewById(R.id.finish_order_comment_and_button);
        commentEdit = findViewById(R.id.order_comment);
        awardView = findViewById(R.id.finish_order_award_view);
        progressBackground = findViewById(R.id.transparent_in_progress_background);
        progressBar = findViewById(R.id.transfer_in_progress);
        favoriteButton = findViewById(R.id.universal_button);
        addPhotoButton = findViewById(R.id.order_statistics_add_photo);
        photosRecycler = findViewById(R.id.order_statistics_selected_photos);

        statisticsBackground = findViewById(R.id.finish_order_statistics_background);

        sendProgress = findViewById(R.id.statistics_feedback_send_progress);
        sendTitle = findViewById(R.id.statistics_feedback_send_title);
        sendMessage = findViewById(R.id.statistics_feedback_send_msg);
        sendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    /**
     * Order matters. Inflation comes before findViews, which comes before any setup. crewState is
     * loaded before anything compares it. Both view lists are built before showFinishMode walks
     * them. The photo adapter exists before applyExistingFeedback restores photos into it. Saved
     * feedback is applied last so it can override rating, comment and readOnly.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);

        ratedByUser = false;

        findViews();

        setupFavouriteButton();
        setupTopBar();
        setupChoices();
        updateStarsUnselected();
        loadAvailableCrewType();
        setupCommentLink();
        setupAward();
        setupRatingTouch();
        updateScrollViews();
        setupCommentViews();
        showFinishMode();
        setupAwardView();
        setupMenuTouch();
        updateTipsSubtitle();
        setupCommentWatcher();
        setupAddPhoto();
        setupFilesList();
        setupDraggableTouch();
        setupTouchListener();
        setupDragController();
        setupStatisticsClick();

        applyExistingFeedback();
        addCommentFilter();
    }

    /**
     * Copies the editor's current filters, such as a maximum length from the layout, and appends
     * SafeTextFilter. Replacing the array outright would drop those existing filters.
     */
    private void addCommentFilter() {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        filters.add(new SafeTextFilter());

        InputFilter[] filter = new InputFilter[filters.size()];
        filters.toArray(filter);
        commentEdit.setFilters(filter);
    }

    /**
     * Shows the tip amount on the award link when it is positive, formatting it with the string
     * returned by getGatewayToken as the pattern. Otherwise the subtitle is cleared.
     */
    private void updateTipsSubtitle() {
        double tipsAmount = getTipsAmount();
        if (awardView != null) {
            if (tipsAmount > 0) {
                String currency = PaymentManager.getInstance().getGatewayToken();
                awardLink.setSubtitle(String.format(currency, tipsAmount));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    /**
     * Fills the horizontal choice list from one of two sources. If the order uses requirements,
     * the list holds the requirements that apply to the current rating, and they are stored in
     * OrderManager 500 ms later. Otherwise it holds every order item, and the list stays INVISIBLE
     * until a rating is chosen. INVISIBLE rather than GONE keeps its space in the layout.
     */
    private void setupChoices() {
        choiceAdapter = new FinishOrderChoiceAdapter();
        OrderManager orderManager = OrderManager.getInstance();
        boolean noChoices;
        if (orderManager.isOrderRequired()) {
            final List<Requirement> requirements = getRequirementsForRating(ratingValue);
            noChoices = requirements.isEmpty();
            new Handler().postDelayed(() -> saveRequirements(orderManager, requirements), 500);
            choiceAdapter.setChoiceItems(buildRequirementItems(requirements));
        } else {
            choiceAdapter.setChoiceItems(buildChoiceItems(orderManager.getAllOrderItems()));
            noChoices = true;
        }

        choiceRecycler.setAdapter(choiceAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(manager);

        choiceRecycler.setVisibility(noChoices ? INVISIBLE : VISIBLE);

        choiceAdapter.setOnItemClickListener(position -> onChoiceClick(orderManager, position));

        // Runs only while the list is being dragged. Returning true hands the gesture to this
        // listener, whose own touch handling is empty, so the list's drag scrolling stops.
        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return !scrollLocked;
                }
                return false;
            }
        });
    }

    /**
     * Hands the rating's requirement list to OrderManager, passing false as the second argument as
     * every call in this class does.
     */
    private static void saveRequirements(OrderManager orderManager, List<Requirement> requirements) {
        orderManager.setRequirements(requirements, false);
    }

    /**
     * Toggles one choice and redraws the list. For requirements, it flips isSelectedFeedback on
     * OrderManager's copy and writes it back. For order items, it builds a waypoint from the
     * item's title resource, adds or removes it in OrderManager, and rebuilds the items for
     * currentRating. When the position is out of range or the entry is null, it returns before
     * notifying the adapter.
     */
    private void onChoiceClick(OrderManager orderManager, int position) {
        if (!readOnly) {
            List<FinishOrderChoiceAdapter.ChoiceItem> items;
            if (orderManager.isOrderRequired()) {
                List<Requirement> requirements = orderManager.getRequirements(false);
                if (requirements != null && requirements.size() > position) {
                    Requirement requirement = requirements.get(position);
                    if (requirement == null) {
                        return;
                    }
                    requirement.setSelectedFeedback(!requirement.isSelectedFeedback());
                    orderManager.setRequirementFeedback(requirement, false);
                    choiceAdapter.setChoiceItems(buildRequirementItems(requirements));
                } else {
                    return;
                }
            } else {
                items = choiceAdapter.getChoiceItems();
                if (items != null && items.size() >= position) {
                    FinishOrderChoiceAdapter.ChoiceItem choiceItem = items.get(position);
                    OrderWaypoint waypoint = new OrderWaypoint(choiceItem.getTitle());
                    if (orderManager.containsOrderItem(waypoint, false)) {
                        waypoint.setSelected(false);
                        orderManager.removeOrderItem(waypoint, false);
                    } else {
                        waypoint.setSelected(true);
                        orderManager.addOrderItem(waypoint, false);
                    }
                    choiceAdapter.setChoiceItems(buildChoiceItems(getChoicesForType(currentRating)));
                } else {
                    return;
                }
            }
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the tip link only when shouldShowAward allows it. The link stays clickable only while
     * no tip amount exists, so a tip can be started only once.
     */
    private void setupAward() {
        if (shouldShowAward()) {
            awardLink.setTitle(R.string.finish_order_user_award_hint);
            awardLink.setSubtitle(null);
            awardLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_award));

            awardLink.setVisibility(VISIBLE);
            awardLink.getClickable().setOnClickListener(this::onAwardClick);
            awardLink.setClickableState(getTipsAmount() == 0.0);
        } else {
            awardLink.setVisibility(GONE);
        }
    }

    private void onAwardClick(View view) {
        showAwardMode();
    }

    /**
     * White top bar titled for comments. Its click returns to finish mode through onTopBarClick.
     */
    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.setClickListener(this::onTopBarClick);
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(ThemeColor.WHITE);
        topBar.setBackBackgroundType(ThemeColor.WHITE);
        topBar.onReadyToShow();
    }

    /**
     * The crew button starts scaled to zero and GONE. animateView can then grow it from nothing
     * when a 1–2 or 4–5 star rating enables it.
     */
    private void setupFavouriteButton() {
        favoriteButton.setScaleX(0);
        favoriteButton.setScaleY(0);
        favoriteButton.setVisibility(GONE);
        favoriteButton.setOnClickListener(this::onCrewButtonClick);
    }

    /**
     * The button's tag holds the rating set by applyRatingValue. Ratings 1 and 2 lead to the
     * blacklist: a confirmation dialog if the crew is not yet black, or a direct toggle back
     * otherwise. Ratings 4 and 5 lead to favourites: an add dialog if the crew is not favourite,
     * or a keep-or-drop dialog otherwise. Other ratings do nothing, and a tag that is not a number
     * is only logged.
     */
    private void onCrewButtonClick(View view) {
        if (!readOnly) {
            Object tag = view.getTag();
            if (tag != null) {
                try {
                    int rating = Integer.parseInt(tag.toString());
                    if (rating != 1 && rating != 2) {
                        if (rating == 4 || rating == 5) {
                            if (!crewState.equals("favourite")) {
                                showFavouriteDialog();
                            } else {
                                new AppDialogFragment.Builder((AppCompatActivity) getContext())
                                        .setTitleRes(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                                        .setMessageRes(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                                        .setFirstButton(R.string.app_yes, this::keepFavourite)
                                        .setSecondButton(R.string.app_no, this::dropFavourite)
                                        .setCancelable(false)
                                        .show(null);
                            }
                        }
                    } else if (!crewState.equals("black")) {
                        showBlackListDialog();
                    } else {
                        toggleBlackList();
                    }
                } catch (NumberFormatException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * Only redraws the button; unlike dropFavourite, it does not write to the bid, which already
     * holds the favourite state.
     */
    private void keepFavourite() {
        crewState = "favourite";
        updateCrewButtons();
    }

    /**
     * Sets the state to usual, redraws, and writes the change to the active bid at once.
     */
    private void dropFavourite() {
        crewState = "usual";
        updateCrewButtons();
        saveAvailableCrewType();
    }

    /**
     * Tapping the comment link opens comment mode through onCommentClick.
     */
    private void setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(this::onCommentClick);
    }

    private void logStatisticsExpand() {
        Analytics.getInstance().logCustomEvent("on_statistics_expand", new Bundle());
    }

    private void logTipsScreenEnter() {
        Analytics.getInstance().logCustomEvent("on_tips_screen_enter", new Bundle());
    }

    private void setupAddPhoto() {
        addPhotoButton.setText(R.string.order_statistics_add_photo);
        addPhotoButton.setOnClickListener(this::onAddPhotoClick);
    }

    /**
     * A null path with canEdit true asks the host to pick a new photo. The event is logged only
     * when a listener exists.
     */
    private void onAddPhotoClick(View view) {
        if (listener != null) {
            listener.openPhoto(null, true);
            logAddPhoto();
        }
    }

    private void logAddPhoto() {
        Analytics.getInstance().logCustomEvent("on_add_photo", new Bundle());
    }

    /**
     * Only confirmed orders get the statistics panel. Tapping its dimmed background collapses the
     * detail.
     */
    private void setupStatisticsClick() {
        if (OrderManager.getInstance().isOrderConfirmed()) {
            statisticsBackground.setOnClickListener(this::onStatisticsClicked);
        }
    }

    /**
     * Shrinks the detail view from its current height to the minimum size while the background
     * fades from opaque to clear, both over 150 ms. When the height animation ends,
     * onDetailCollapsed finishes the collapse.
     */
    private void onStatisticsClicked(View view) {
        AnimationUtils3 statisticsExpand = AnimationUtils.animate(statisticsView.getDetailView(), AnimationUtils.AnimatedProperty.HEIGHT,
                statisticsView.getDetailView().getHeight(),
                statisticsView.getMinSize(),
                150);

        statisticsExpand.setOnEndListener(this::onDetailCollapsed);

        AnimationUtils3 backgroundFade = AnimationUtils.animate(statisticsBackground, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);

        statisticsExpand.start();
        backgroundFade.start();
    }

    /**
     * Hides the detail view, then reuses onRequestAccepted to remove the background and mark the
     * panel collapsed.
     */
    private void onDetailCollapsed() {
        AnimationUtils.hideView(statisticsView.getDetailView());
        onRequestAccepted();
    }

    /**
     * Forwards touches on the statistics view to its draggable part so the whole panel can be
     * dragged. This is wired only for confirmed orders.
     */
    private void setupTouchListener() {
        if (OrderManager.getInstance().isOrderConfirmed()) {
            statisticsView.setOnTouchListener(this::onStatisticsTouch);
        }
    }

    /**
     * Called from onReadyToShow. It picks the detailed handler when the blacklist or favourites
     * feature is on, and the simple handler otherwise. The default hint is set only before the
     * user has rated, so a later call keeps the rating text.
     */
    private void setupRatingListener() {
        if (!ratedByUser) {
            ratingCommentView.setText(R.string.finish_order_rating_comment);
        }
        RatingBar.OnRatingBarChangeListener changeListener;
        RatingBar rating = ratingBar;

        if (OrderListManager.getInstance().isBlackListEnabled() || OrderListManager.getInstance().isFavoritesEnabled()) {
            changeListener = this::onRatingChangedDetailed;
        } else {
            changeListener = this::onRatingChangedSimple;
        }

        rating.setOnRatingBarChangeListener(changeListener);
    }

    /**
     * Rounds the bar up to whole stars, e.g. 3.5 becomes 4, and stores the result as ratingValue.
     * integerRating truncates the raw value instead, so 4.5 gives ratingValue 5 and integerRating
     * 4. Five stars adds a favourites line when the crew is already favourite; four is positive;
     * below four, including 0, is negative. The keep-in-favourites question is asked at most once
     * per view. The comment link then fades in or out with the rating.
     */
    private void onRatingChangedDetailed(RatingBar ratingBar, float rating, boolean fromUser) {
        updateScrollViews();

        ratedByUser = true;
        ratingBar.setRating((float) Math.ceil(rating));
        ratingValue = (int) ratingBar.getRating();

        int integerRating = (int) rating;
        if (integerRating == 5) {
            String positiveFeedbackText = getResources().getString(R.string.drivers_rating_positive_text);

            if (OrderListManager.getInstance().isFavoritesEnabled() && crewState.equals("favourite")) {
                positiveFeedbackText += "\n" + getResources().getString(R.string.add_driver_to_favorites_text);
            }

            ratingCommentView.setText(positiveFeedbackText);
        } else if (integerRating == 4) {
            ratingCommentView.setText(R.string.drivers_rating_positive_text);
        } else if (integerRating < 4) {
            ratingCommentView.setText(getResources().getString(R.string.negative_feedback_text));
        }

        applyRatingValue(integerRating);

        if (!addToFavoriteShown && crewState.equals("favourite") && rating < 5) {
            addToFavoriteShown = true;
            askKeepInFavourite();
        }

        AnimationUtils.animateVisibility(commentLink, hasRating(), this::refreshCommentTitleLater);
    }

    /**
     * Same rounding and choice update as the detailed handler, but the hint stays the positive
     * text for every value.
     */
    private void onRatingChangedSimple(RatingBar ratingBar, float rating, boolean fromUser) {
        updateScrollViews();

        ratingBar.setRating((float) Math.ceil(rating));
        ratingValue = (int) ratingBar.getRating();
        ratingCommentView.setText(R.string.drivers_rating_positive_text);
        applyRatingValue((int) rating);

        if (!addToFavoriteShown && crewState.equals("favourite") && rating < 5) {
            addToFavoriteShown = true;
            askKeepInFavourite();
        }

        AnimationUtils.animateVisibility(commentLink, hasRating(), this::refreshCommentTitle);
    }

    /**
     * A return to zero stars discards the comment, so the link shows its default title and
     * canSubmit no longer counts that text.
     */
    private void refreshCommentTitle() {
        if (!hasRating()) {
            comment = null;
        }
        if (TextUtils.isEmpty(comment)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(comment);
        }
    }

    /**
     * Same work as refreshCommentTitle; this one runs after the detailed handler's fade.
     */
    private void refreshCommentTitleLater() {
        if (!hasRating()) {
            comment = null;
        }
        if (TextUtils.isEmpty(comment)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(comment);
        }
    }

    /**
     * Passes each event to the draggable view and returns true, so the statistics view itself
     * never handles the touch. isEditable returns true, so forwarding happens for every non-null
     * event.
     */
    private boolean onStatisticsTouch(View view, MotionEvent event) {
        if (isEditable() && event != null) {
            statisticsView.getDraggableView().dispatchTouchEvent(event);
        }
        return true;
    }

    /**
     * Swaps the star drawables while touching.
     */
    private void setupRatingTouch() {
        ratingBar.setOnTouchListener(this::onRatingTouch);
    }

    /**
     * Only confirmed orders get drag handling. Each touch on the handle is turned into a DragEvent
     * for the controller.
     */
    private void setupDraggableTouch() {
        if (OrderManager.getInstance().isOrderConfirmed()) {
            statisticsView.getDraggableView().setOnTouchListener(this::onDraggableTouch);
        }
    }

    /**
     * Returning true keeps the whole gesture on the handle. The event passed on is null when
     * buildDragEvent finds the order is not confirmed.
     */
    private boolean onDraggableTouch(View view, MotionEvent event) {
        if (isEditable() && event != null) {
            DragController.DragEvent dragEvent = buildDragEvent(event);
            dragController.dispatch(dragEvent);
        }
        return true;
    }

    /**
     * On press, shows the selected star style so the finger's choice is visible. On release with
     * zero stars, it goes back to the unselected style. Returning false lets the RatingBar process
     * the touch. In read-only mode it returns true, which swallows the touch so the rating cannot
     * change.
     */
    private boolean onRatingTouch(View view, MotionEvent event) {
        if (!readOnly) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setStarsSelected();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ratingBar.getRating() == 0) {
                    updateStarsUnselected();
                } else {
                    setStarsSelected();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The controller is attached to this scroll view so it can coordinate the drag.
     */
    private void setupDragController() {
        dragController = new DragController();
        dragController.attach(this);
    }

    /**
     * Each item pairs a stub name with a file path. Reverse layout puts the first item at the end
     * edge, and the list scrolls to the last index so the newest photo is in view.
     */
    private void setupFilesList() {
        List<Pair<String, String>> filesData = getFilesAdapterData();
        filesAdapter = new SelectedFileAdapter();
        filesAdapter.setItems(filesData);
        photosRecycler.setAdapter(filesAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setReverseLayout(true);
        photosRecycler.setLayoutManager(layoutManager);

        filesAdapter.setListener(this);
        filesAdapter.notifyDataSetChanged();
        photosRecycler.scrollToPosition(filesData.size() - 1);
    }

    /**
     * While the progress overlay is visible it consumes every touch, so controls beneath it cannot
     * be used.
     */
    private void setupMenuTouch() {
        progressBackground.setOnTouchListener((view, event) -> consumeTouch(view, event));
    }

    /**
     * Rebuilds the list from scratch. The award link is included only if shouldShowAward allows
     * it, and the comment link only after a rating, so show and hide animations skip links that
     * should stay hidden.
     */
    private void updateScrollViews() {
        if (scrollableViews != null) {
            scrollableViews.clear();
        }

        final List<View> views = new ArrayList<View>() {{
            add(findViewById(R.id.finish_order_scroll));
            add(statisticsView);

            if (shouldShowAward()) {
                add(awardLink);
            }

            if (hasRating()) {
                add(commentLink);
            }
        }};

        scrollableViews = views;
    }

    /**
     * Views of comment mode, faded together by showCommentMode and showFinishMode.
     */
    private void setupCommentViews() {
        final List<View> views = Collections.unmodifiableList(new ArrayList<View>() {{
            add(topBar);
            add(commentEdit);
        }});

        commentViews = views;
    }

    /**
     * Keeps the comment field equal to the trimmed editor text on each change. Leaving comment
     * mode through the footer overwrites it with the untrimmed text.
     */
    private void setupCommentWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    comment = s.toString().trim();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Until this runs, star changes do not reach ratingValue and the footer has no click listener
     * from this class.
     */
    @Override
    public void onReadyToShow() {
        setupRatingListener();
        setCheckedButtonMode();
    }

    /**
     * Expands the statistics panel for confirmed orders: the dim background appears, the panel is
     * marked expanded, and the expansion is logged.
     */
    @Override
    public void onRequestCancelled() {
        if (OrderManager.getInstance().isOrderConfirmed()) {
            statisticsBackground.setVisibility(VISIBLE);
            statisticsView.setCollapsed(false);

            logStatisticsExpand();
        }
    }

    /**
     * Collapses the panel for confirmed orders and removes the dim background.
     */
    @Override
    public void onRequestAccepted() {
        if (OrderManager.getInstance().isOrderConfirmed()) {
            statisticsBackground.setVisibility(GONE);
            statisticsView.setCollapsed(true);
        }
    }

    /**
     * Makes the background match the panel: clear when collapsed, opaque when expanded.
     */
    @Override
    public void onRequestFinished() {
        if (OrderManager.getInstance().isOrderConfirmed()) {
            statisticsBackground.setAlpha(statisticsView.isCollapsed() ? 0f : 1f);
            statisticsBackground.setVisibility(VISIBLE);
        }
    }

    /**
     * newPhotos lists the paths to leave out of the disabled set. Every other selected path is
     * marked disabled. For example, selected [a, b, c] with newPhotos [c] disables a and b. An
     * empty or null newPhotos clears the disabled set. The scroll to the newest photo waits 500 ms
     * for the adapter to lay out.
     */
    public void refreshPhotos(List<String> newPhotos) {
        if (filesAdapter != null) {
            List<Pair<String, String>> filesData = getFilesAdapterData();
            filesAdapter.setItems(filesData);
            addedPhotos.clear();
            addedPhotos.addAll(filterNewPhotos(newPhotos));
            filesAdapter.setDisabledFiles(addedPhotos);
            filesAdapter.notifyDataSetChanged();

            new Handler().postDelayed(() -> scrollPhotosToEnd(filesData), 500);
        }
    }

    /**
     * Returns the selected paths missing from newPhotos, skipping null or empty ones. It returns
     * an empty list when either list is empty or null.
     */
    private List<String> filterNewPhotos(List<String> newPhotos) {
        List<String> filtered = new ArrayList<>();
        List<String> allImages = ImageContentProvider.getInstance().getSelectedImages();

        if (newPhotos != null && !newPhotos.isEmpty() && allImages != null && !allImages.isEmpty()) {
            for (String path : allImages) {
                if (path != null && !path.isEmpty() && !newPhotos.contains(path)) {
                    filtered.add(path);
                }
            }
        }

        return filtered;
    }

    /**
     * Skips the scroll when the list is empty, since the target index would be -1.
     */
    private void scrollPhotosToEnd(List<Pair<String, String>> filesData) {
        if (photosRecycler != null && filesData.size() >= 1) {
            photosRecycler.smoothScrollToPosition(filesData.size() - 1);
        }
    }

    public void showStatistics() {
        statisticsView.onReadyToShow();
    }

    public void showStatisticsDetail() {
        statisticsView.onReadyToShow();
    }

    public void showUpdatingCards() {
        if (awardView != null) {
            awardView.showUpdatingCards();
        }
    }

    public void scrollAwardToBottom() {
        if (awardView != null) {
            awardView.scheduleScrollToBottom();
        }
    }

    /**
     * Toggles the footer's in-progress look; the footer itself handles the display.
     */
    public void setActionButtonInProgress(boolean buttonInProgress) {
        footerButton.setInProgress(buttonInProgress);
    }

    /**
     * Also turns off clicking and focus, so neither touch nor keyboard can trigger the footer.
     */
    @Override
    public void setActionButtonEnabled(boolean enabled) {
        footerButton.setEnabled(enabled);
        footerButton.setClickable(enabled);
        footerButton.setFocusable(enabled);
    }

    public void setListElementsClickable(boolean clickable) {
        if (awardView != null) {
            awardView.setListElementsClickable(clickable);
        }
    }

    /**
     * Returns 0.0 when there is no award view.
     */
    public double getAwardAmount() {
        return awardView != null ? awardView.getAwardAmount() : 0.0;
    }

    public void setAwardLinkClickable(boolean clickable) {
        awardLink.setClickableState(clickable);
    }

    public void setLastLoadedPaymentOptions(PaymentOptions options) {
        statisticsView.setLastLoadedPaymentOptions(options);
    }

    /**
     * Sets the mode only; nothing is animated or redrawn.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Acts on the current mode. In AWARD, the selected payment decides the outcome: "google_pay"
     * goes to onGooglePay, SberPay to onPayByCard, and anything else to onTipsAccepted. The last
     * two act only when the type matches the card-id pattern; other types do nothing. Any other
     * mode except FINISH saves the editor text as the comment and returns to finish mode. FINISH
     * submits. Tip events are flushed in every case.
     */
    public void onFinishButtonClick(View view) {
        logPaymentOptions();

        if (displayMode == DisplayMode.AWARD) {
            AwardView.PaymentChoice selectedPaymentItem = awardView.getSelectedPaymentItem();

            if (selectedPaymentItem != null) {
                if (selectedPaymentItem.getType().equals("google_pay")) {
                    if (listener != null) {
                        listener.onGooglePay();
                    }
                } else {
                    if (selectedPaymentItem.getSberPay()) {
                        Matcher matcher = UUID_PATTERN.matcher(selectedPaymentItem.getType());
                        boolean isUUID = matcher.matches();

                        if (isUUID && listener != null && awardView != null) {
                            listener.onPayByCard(awardView.getTipsValue(), selectedPaymentItem.getType());
                        }
                    } else {
                        Matcher matcher = UUID_PATTERN.matcher(selectedPaymentItem.getType());
                        boolean isUUID = matcher.matches();

                        if (isUUID && listener != null && awardView != null) {
                            listener.onTipsAccepted(awardView.getTipsValue(), selectedPaymentItem.getType());
                        }
                    }
                }
            }
        } else if (displayMode != DisplayMode.FINISH) {
            comment = commentEdit.getText().toString();
            showFinishMode();
        } else {
            onFinishClicked();
        }

        Analytics.getInstance().flushTipEvents();
    }

    /**
     * With nothing to submit, the host is told the flow is finished; this return happens only when
     * a listener exists. A rating of 1–3 with an empty comment on a locally saved order goes to
     * the host's check first, whose callback opens the comment editor. Everything else is sent.
     */
    private void onFinishClicked() {
        logOrderFinish();

        if (!canSubmit()) {
            if (listener != null) {
                listener.onFinished();
                return;
            }
        }

        if (needsCommentPrompt()) {
            if (listener != null) {
                listener.checkWithAction(this::clickCommentLink);
            }
        } else {
            sendFeedback();
        }
    }

    /**
     * False only when all of these hold: no stars, an empty comment, no crew-state change, and no
     * requirement selected. For example, 0 stars, "", stored and current state both usual, and
     * nothing picked gives false, and the screen closes without sending.
     */
    private boolean canSubmit() {
        return !(ratingValue <= 0 && (comment == null || comment.isEmpty()) && !isCrewTypeMismatch() && !hasSelectedRequirement());
    }

    private void logOrderFinish() {
        Analytics.getInstance().logCustomEvent("on_order_finish_finish", new Bundle());
    }

    /**
     * For example, two stars with no comment on a locally saved order gives true. Zero stars or
     * four stars gives false.
     */
    private boolean needsCommentPrompt() {
        return ratingValue <= 3 && ratingValue > 0
                && OrderManager.getInstance().isOrderSavedLocally() && TextUtils.isEmpty(comment);
    }

    /**
     * True as soon as any non-null requirement in OrderManager's list is marked selected.
     */
    private boolean hasSelectedRequirement() {
        OrderManager orderManager = OrderManager.getInstance();
        List<Requirement> requirements = orderManager.getRequirements(false);
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.isSelectedFeedback()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With favourites disabled, this is false even for a blacklisted crew. Otherwise it compares
     * the kind stored on the bid (usual when there is no bid) with crewState. For example, stored
     * favourite with current usual gives true. Any current state of black also gives true.
     */
    private boolean isCrewTypeMismatch() {
        if (!OrderListManager.getInstance().isFavoritesEnabled()) {
            return false;
        }
        String crewType = getAvailableCrew() == null ? "usual" : getAvailableCrew().getFavouriteKind();
        return crewType.equals("favourite") && crewState.equals("usual")
                || crewType.equals("usual") && crewState.equals("favourite")
                || crewState.equals("black");
    }

    /**
     * The award view reports back through this class's AwardViewListener methods.
     */
    private void setupAwardView() {
        awardView.setListener(this);
        awardView.setListElementsClickable(true);
    }

    /**
     * Goes through the link's click handler so the read-only check in onCommentClick still
     * applies.
     */
    private void clickCommentLink() {
        commentLink.getClickable().performClick();
    }

    /**
     * Loads the current comment into the editor before showing it, so editing resumes from the
     * saved text.
     */
    private void onCommentClick(View view) {
        if (!readOnly) {
            commentEdit.setText(comment);
            showCommentMode();
        }
    }

    private void onTopBarClick(View view) {
        showFinishMode();
    }

    /**
     * statisticsView.isShown tells whether the finish content is visible. Before attach it is
     * false, so the first call from init fades everything in. The award link fades to 0.45 instead
     * of 1 when a tip already exists. Comment views fade out and editing is turned off. The award
     * view jumps to transparent and is removed after 200 ms. The footer is re-enabled. The award
     * subtitle here uses the order cost value. The mode is set last.
     */
    public void showFinishMode() {
        if (!statisticsView.isShown()) {
            for (View v : scrollableViews) {
                if (v != null) {
                    int viewId = v.getId();
                    v.setAlpha(0.f);
                    v.setVisibility(VISIBLE);
                    v.animate().alpha(
                            (viewId == R.id.finish_order_award_link && getTipsAmount() != 0) ? 0.45f : 1f
                    ).setDuration(200).start();

                }
            }

            hideKeyboard(commentEdit);
        }

        if (commentEdit.isShown()) {
            for (View v : commentViews) {
                if (v != null) {
                    v.animate().alpha(0.f).setDuration(200).withEndAction(() -> disableCommentViewFinish(v)).start();
                }
            }
            hideKeyboard(commentEdit);
        }

        if (awardView.isShown()) {
            awardView.setAlpha(0.f);
            awardView.setVisibility(VISIBLE);
            awardView.animate().alpha(0.f).setDuration(200).withEndAction(this::hideAwardView).start();
        }

        if (TextUtils.isEmpty(comment)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(comment);
        }

        footerButton.setEnabled(true);
        footerButton.setClickable(true);
        footerButton.setFocusable(true);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        awardView.hideConfirmedState();

        if (awardView != null) {
            double tips = OrderManager.getInstance().getOrderCostValue();
            if (tips > 0) {
                String currency = PaymentManager.getInstance().getGatewayToken();
                awardLink.setSubtitle(String.format(currency, tips));
            } else {
                awardLink.setSubtitle(null);
            }
        }

        displayMode = DisplayMode.FINISH;
    }

    /**
     * Fades the finish content to INVISIBLE, then shows the editor and top bar from transparent.
     * Focus and the keyboard wait 500 ms so they come after the 200 ms fade.
     */
    private void showCommentMode() {
        if (statisticsView.isShown()) {
            for (View v : scrollableViews) {
                v.animate().alpha(0.f).setDuration(200).withEndAction(() -> hideViewAlphaOnly(v)).start();
            }
        }

        if (!commentEdit.isShown()) {

            for (View v : commentViews) {
                v.setAlpha(0.f);
                v.setVisibility(VISIBLE);
                v.animate().alpha(1.f).setDuration(200).start();
            }

        }

        footerButton.setText(R.string.fragment_referral_code_checked_button);

        commentEdit.setEnabled(true);
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.applyTitleStyle();
        topBar.onReadyToShow();

        new Handler().postDelayed(this::focusComment, 500);

        displayMode = DisplayMode.COMMENT;
    }

    /**
     * Puts the cursor after the last character so typing continues the existing comment.
     */
    private void focusComment() {
        showKeyboard(commentEdit);
        commentEdit.requestFocus();
        commentEdit.setSelection(commentEdit.getText().length());
    }

    private void hideAwardView() {
        awardView.setVisibility(GONE);
    }

    /**
     * Marks the tip as confirmed. The award link stays clickable only if the tip amount is still
     * zero.
     */
    public void showAwardComplete() {
        if (awardView != null) {
            awardView.showConfirmedState();
            awardLink.setClickableState(getTipsAmount() == 0.0);
        }

        if (footerButton != null) {
            footerButton.setText(R.string.fragment_referral_code_checked_button);
        }

        hideKeyboard(commentEdit);
        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    /**
     * The award is offered only when the award view has tip data, a current order exists that is
     * not a family member's order, and the current client can use tips. Each missing piece returns
     * false.
     */
    private boolean shouldShowAward() {
        if (awardView != null && awardView.getTips() != null) {
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();

            if (currentOrder == null) {
                return false;
            }

            if (currentOrder.isFamilyMember()) {
                return false;
            }

            ClientInfoRepository repository = ClientInfoRepository.getInstance();
            ClientInfo currentClient = repository.getCurrentClient();

            if (currentClient == null) {
                return false;
            }

            return currentClient.canUseTips();
        } else {
            return false;
        }
    }

    /**
     * Used by the failure dialog. Once the server has accepted the feedback, only photos not yet
     * uploaded are resent; before that, the whole feedback is sent again.
     */
    public void retryFeedback() {
        if (readOnly) {
            sendPhotos();
        } else {
            sendFeedback();
        }
    }

    private boolean hasRating() {
        return ratingValue != 0;
    }

    /**
     * Builds the text for the non-requirement path. It starts with the comment and two line
     * separators, then the labels of the selected order items joined by the separator. For
     * example, comment "Late" with items A and B on a "\n" system gives "Late\n\nA\nB". Newlines
     * inside labels become spaces so that applyExistingFeedback can split the text back apart.
     */
    private String getCommentText() {
        String newLine = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        String userComment = this.comment;

        if (userComment != null && !userComment.isEmpty()) {
            builder.append(userComment);

            if (newLine != null && !newLine.isEmpty()) {
                builder.append(newLine).append(newLine);
            }
        }

        OrderManager orderManager = OrderManager.getInstance();
        List<OrderWaypoint> optionsList = orderManager.getOrderItems(false);
        List<String> optionTextList = new ArrayList<>();

        if (optionsList != null && !optionsList.isEmpty()) {
            for (OrderWaypoint option : optionsList) {
                if (option != null && option.isSelected()) {
                    String optionContentDesc = getContext().getString(option.getSeatId()).replaceAll("\\n", " ");
                    optionTextList.add(optionContentDesc);
                }
            }
        }

        if (!optionTextList.isEmpty()) {
            return builder.toString() +
                    TextUtils.join(newLine != null ? newLine : "\n", optionTextList);
        } else {
            return builder.toString();
        }
    }

    /**
     * Returns null for a null list. Null requirements are skipped, and each item copies its
     * requirement's selected flag.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> buildRequirementItems(List<Requirement> requirements) {
        if (requirements != null) {
            List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(requirement), requirement.getName());
                    item.setSelected(requirement.isSelectedFeedback());
                    items.add(item);
                }
            }
            return items;
        } else {
            return null;
        }
    }

    /**
     * Returns null for a null list. Each item's title is the string resource in seatId. An item is
     * selected when OrderManager's selected list contains it or the item's own flag is set.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> buildChoiceItems(List<OrderWaypoint> allOrderItems) {
        if (allOrderItems != null) {
            List<OrderWaypoint> selectedOrderItems = OrderManager.getInstance().getOrderItems(false);
            List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();
            for (OrderWaypoint orderItem : allOrderItems) {
                if (orderItem != null) {
                    int icon = getChoiceIcon(orderItem.getSeatId());
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(icon, orderItem.getSeatId());
                    item.setSelected(selectedOrderItems != null && selectedOrderItems.contains(orderItem) || orderItem.isSelected());
                    items.add(item);
                }
            }
            return items;
        } else {
            return null;
        }
    }

    /**
     * Used when restoring order-item choices. Margins appear only for three stars, as in
     * applyRatingValue.
     */
    private void updateChoiceListFromComment(List<OrderWaypoint> options) {
        if (choiceAdapter != null) {
            choiceAdapter.setShowMargins(ratingValue == 3);
            choiceAdapter.setChoiceItems(buildChoiceItems(options));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used when restoring requirement choices, with the same margin rule.
     */
    private void updateChoiceList(List<Requirement> requirements) {
        if (choiceAdapter != null) {
            choiceAdapter.setShowMargins(ratingValue == 3);
            choiceAdapter.setChoiceItems(buildRequirementItems(requirements));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps each known choice label to its icon. Any other value gives 0, meaning no icon.
     */
    private int getChoiceIcon(int text) {
        switch (text) {
            case R.string.finish_order_choice_0_good_msg:
                return R.drawable.ic_good_driving;
            case R.string.finish_order_choice_0_bad_msg:
                return R.drawable.ic_bad_driving;
            case R.string.finish_order_choice_1_good_msg:
                return R.drawable.ic_good_driver;
            case R.string.finish_order_choice_1_bad_msg:
                return R.drawable.ic_bad_driver;
            case R.string.finish_order_choice_2_good_msg:
                return R.drawable.ic_good_salon;
            case R.string.finish_order_choice_2_bad_msg:
                return R.drawable.ic_bad_salon;
            case R.string.finish_order_choice_3_good_msg:
                return R.drawable.ic_good_music;
            case R.string.finish_order_choice_3_bad_msg:
                return R.drawable.ic_bad_music;
            default:
                return 0;
        }
    }

    private static void hideView(View v) {
        v.setVisibility(GONE);
    }

    /**
     * INVISIBLE keeps the layout in place. Resetting alpha to 1 means the next fade-in, which
     * starts by setting alpha to 0, animates from a known state.
     */
    private static void hideViewAlphaOnly(View v) {
        v.setVisibility(INVISIBLE);
        v.setAlpha(1.f);
    }

    /**
     * Hides the view after its fade-out and stops editing, so the hidden editor cannot take input.
     */
    private void disableCommentView(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1.f);
        commentEdit.setEnabled(false);
    }

    private void disableCommentViewFinish(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1.f);
        commentEdit.setEnabled(false);
    }

    /**
     * Does nothing once a tip amount exists. Otherwise it fades out the finish and comment views
     * and fades in the award view. The AWARD mode is set only in onAwardShown, after the fade
     * ends, while the screen-enter log and list clickability happen immediately.
     */
    public void showAwardMode() {

        if (getTipsAmount() == 0.0) {
            if (statisticsView.isShown()) {
                for (View v : scrollableViews) {
                    v.animate().alpha(0.f).setDuration(200).withEndAction(() -> hideViewAlphaOnly(v)).start();
                }
            }

            if (commentEdit.isShown()) {
                for (View v : commentViews) {
                    if (v != null) {
                        v.animate().alpha(0.f).setDuration(200).withEndAction(() -> disableCommentView(v)).start();
                    }
                }

                hideKeyboard(commentEdit);
            }

            if (!awardView.isShown()) {
                awardView.setAlpha(0.f);
                awardView.setVisibility(VISIBLE);
                awardView.animate().alpha(1.f).setDuration(200).withEndAction(this::onAwardShown).start();

                logTipsScreenEnter();
                awardView.setListElementsClickable(true);
            }
        }
    }

    /**
     * Swallows every touch on the progress overlay.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * The context must be a FragmentActivity for the cast to work. The dialog cannot be cancelled,
     * so the user must answer it.
     */
    private void showCardAgreement(String agreementId) {
        CardAgreementDialog agreementDialog = new CardAgreementDialog();
        agreementDialog.setAgreementId(agreementId);
        agreementDialog.setCancelable(false);
        agreementDialog.setListener(getCardAgreementDialogListener());
        agreementDialog.showWithTransaction(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * An accepted agreement passes its URL to the host through onErrorMessage, the same route
     * openAddCard uses. Errors become messages, and cancel does nothing.
     */
    private CardAgreementDialog.AgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.AgreementListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int stringResourceId) {
                FinishOrderCompletionView.this.showMessage(stringResourceId);
            }

            @Override
            public void onAccept(String url) {
                if (listener != null) {
                    listener.onErrorMessage(url);
                }
            }
        };
    }

    /**
     * Messages are shown by the host; with no listener they are dropped.
     */
    @Override
    public void showMessage(int message) {
        if (listener != null) {
            listener.showMessage(message);
        }
    }

    /**
     * Clears the tip value and the link subtitle.
     */
    public void resetTips() {
        if (awardView != null) {
            awardView.resetTipsValue();
        }
        if (awardLink != null) {
            awardLink.setSubtitle(null);
        }
    }

    /**
     * Removes the image from the provider when the index is in range, then rebuilds the items. It
     * notifies the removal and a range change from that index, so later photos rebind to their new
     * positions.
     */
    @Override
    public void onRemoveFile(int index) {
        if (index < ImageContentProvider.getInstance().getSelectedImages().size()) {
            ImageContentProvider.getInstance().removeImageAt(index);

            List<String> imageStubs = ImageContentProvider.getInstance().getSelectedImagesStubs();
            filesAdapter.setItems(getFilesAdapterData());
            filesAdapter.notifyItemRemoved(index);
            filesAdapter.notifyItemRangeChanged(index, imageStubs.size());
        }
    }

    /**
     * Passes the statistics panel's details request on to the host.
     */
    @Override
    public void onDetailsRequested() {
        if (listener != null) {
            listener.onDetailsOpened();
        }
    }

    /**
     * A non-empty URL goes straight to the host. Without one, a SberPay card is requested with an
     * empty CardForGate on the io scheduler, and the answer is handled on the main thread. The
     * subscription is tracked so that detaching cancels it.
     */
    @Override
    public void openAddCard(String url) {
        if (url != null && !url.isEmpty()) {
            if (listener != null) {
                listener.onErrorMessage(url);
            }
        } else {
            Disposable instanceRequest = PaymentManager
                    .getInstance()
                    .fetchSberPayCard(new CardForGate("", "", "", ""))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onGateResponse, this::onGateError);

            disposables.add(instanceRequest);
        }
    }

    /**
     * The result is cast to CardForGate. If the bank app must be opened and an authorization path
     * exists, that URL is opened and the opening is recorded. Otherwise, a cashless-only setup
     * shows the agreement dialog with the path as the agreement id, and any other setup hands the
     * path to the host.
     */
    private void onGateResponse(BankCardInfo bankCardInfo) throws Exception {
        CardForGate gate = (CardForGate) bankCardInfo;

        if (gate.needToOpenSBOL() && gate.getAuthorizationPath() != null && !gate.getAuthorizationPath().isEmpty()) {
            EmailSender.openUrl(getContext(), gate.getAuthorizationPath(), DebugLogger.getInstance());
            PaymentManager.getInstance().setSbolOpened(true);
        } else {
            if (PaymentManager.getInstance().isCashlessOnly()) {
                showCardAgreement(gate.getAuthorizationPath());
            } else {
                if (listener != null) {
                    listener.onErrorMessage(gate.getAuthorizationPath());
                }
            }
        }
    }

    /**
     * Tells the host with a null URL, then logs the error.
     */
    private void onGateError(Throwable throwable) throws Exception {
        if (listener != null) {
            listener.onErrorMessage(null);
        }
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Opens a photo for viewing only (canEdit false), and only when the index is in range and the
     * file exists and is readable.
     */
    @Override
    public void onFileClick(int index) {
        List<String> filesList = ImageContentProvider.getInstance().getSelectedImages();
        if (index < filesList.size()) {
            String path = filesList.get(index);
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                if (listener != null && file.exists() && file.canRead()) {
                    listener.openPhoto(path, false);
                }
            }
        }
    }

    /**
     * Callbacks the host must provide. They cover photo picking and viewing, pre-submit checks,
     * messages, URLs to open, tip payments, flow completion, statistics details, readiness and
     * Google Pay.
     */
    public interface Listener {

        void openPhoto(String path, boolean canEdit);

        void checkWithAction(BaseActivity.ActionCallback callback);

        void showMessage(int message);

        void onErrorMessage(String url);

        void onPayByCard(double tipsAmount, String cardId);

        void onTipsAccepted(double tipsAmount, String cardId);

        void onFinished();

        void onDetailsOpened();

        void onReady();

        void onGooglePay();
    }

    /**
     * Looks up the crew type whose id equals the order's getPassengers value, then takes the first
     * requirement for that type. The first order option with that requirement's id and a positive
     * numeric value supplies the tip. For example, a matching option with value 150 returns 150.
     * Without a match, it falls back to OrderManager's cost amount for the order. With no order it
     * returns 0.0.
     */
    public double getTipsAmount() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            int idOfCrewType = order.getPassengers();
            CrewType crewType = CrewManager.getInstance().getCrewTypeById(idOfCrewType);
            Requirement requirementTips = RequirementsManager.getInstance().getFirstRequirement(crewType);
            if (requirementTips != null) {
                List<RequirementState> options = order.getOptions();
                if (options != null && !options.isEmpty()) {
                    for (RequirementState option : options) {
                        if (option != null && option.getRequirementId() == requirementTips.getRequirementId()
                                && option.getNumValue() != null && option.getNumValue() > 0) {
                            return option.getNumValue();
                        }
                    }
                }
            }
            return OrderManager.getInstance().getOrderCostAmount(order.getId());
        }

        return 0.0;
    }

    /**
     * True in comment, award and award-complete modes.
     */
    public boolean isNotFinishMode() {
        return displayMode != DisplayMode.FINISH;
    }

    /**
     * Clears the progress overlay and the confirmed look before the award view is shown again.
     */
    private void resetAwardView() {
        if (progressBackground != null) {
            progressBackground.setVisibility(GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }

        if (awardView != null) {
            awardView.hideConfirmedState();
        }
    }

    /**
     * Prepares the award view and makes its list tappable once the host has its data.
     */
    public void onAwardReady() {
        if (awardView != null) {
            awardView.onReadyToShow();
            awardView.setListElementsClickable(true);
        }
    }

    public boolean isAwardMode() {
        return displayMode == DisplayMode.AWARD;
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        if (statisticsView != null) {
            statisticsView.setCurrentHistoryItem(item);
        }
    }

    /**
     * While visible, the overlay blocks touches because of the listener set in setupMenuTouch.
     */
    public void setProgressVisible(boolean visible) {
        if (progressBackground != null) {
            progressBackground.setVisibility(visible ? VISIBLE : GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Uses the requirement request when the order works with requirements, and the order-item
     * request otherwise.
     */
    private void sendFeedback() {
        if (OrderManager.getInstance().isOrderRequired()) {
            submitFeedbackRequirements();
        } else {
            submitFeedbackOrder();
        }
    }

    /**
     * Disables the stars and footer and shows progress before any work. In read-only mode it only
     * uploads unsent photos, or finishes when there are none. Otherwise it writes crewState to the
     * bid, logs analytics and clears savedPhotos, so every selected image is uploaded again. The
     * photo state is saved before the request. The request then chains into uploads, with results
     * on the main thread.
     */
    private void submitFeedbackRequirements() {
        setSendEnabled(false);
        showSendProgress();

        if (readOnly) {
            if (hasNewPhotos()) {
                sendPhotos();
                return;
            } else {
                if (listener != null) {
                    listener.onFinished();
                }
                return;
            }
        }

        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavouriteKind(crewState);
        }

        if (crewState.equals("black")) {
            Analytics.getInstance().trackBlackListAdded();
            logAddToBlackList();
        }

        if (crewState.equals("favourite")) {
            Analytics.getInstance().trackFavoriteAdded();
            logAddToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();

        Analytics.getInstance().trackRating(ratingValue);

        ImageContentProvider imageContentProvider = ImageContentProvider.getInstance();
        savedPhotos.clear();

        saveSelectedPhotos();

        Disposable disposable = getFeedbackRequest().flatMap(ok -> buildFeedbackFlow(imageContentProvider, ok))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedbackSentSuccess, this::onFeedbackRequirementFailed);

        disposables.add(disposable);
    }

    /**
     * Logged only when stars were given.
     */
    private void logRatingChange() {
        if (ratingValue > 0) {
            Analytics.getInstance().logCustomEvent("on_rating_change", new Bundle());
        }
    }

    private void logAddToBlackList() {
        Analytics.getInstance().logCustomEvent("on_add_driver_to_black_list", new Bundle());
    }

    private void logAddToFavorite() {
        Analytics.getInstance().logCustomEvent("on_add_driver_to_favorite", new Bundle());
    }

    /**
     * Logged only when the current order has waypoints.
     */
    private void logFeedbackChange() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            List<OrderWaypoint> waypoints = order.getWaypoints();
            if (waypoints != null && !waypoints.isEmpty()) {
                Analytics.getInstance().logCustomEvent("on_feedback_change", new Bundle());
            }
        }
    }

    /**
     * Logged only for a non-empty comment.
     */
    private void logFeedbackComment() {
        if (comment != null && !comment.isEmpty()) {
            Analytics.getInstance().logCustomEvent("on_feedback_comment", new Bundle());
        }
    }

    /**
     * Skips the network call and emits true when the screen is read-only or the order already
     * holds feedback. In that case only the photo uploads that follow run. Otherwise it submits
     * the requirements, rating, comment, order id (0 when there is no order) and crewState.
     */
    private Flowable<Boolean> getFeedbackRequest() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (readOnly || (order != null && order.getFeedback() != null)) {
            return Flowable.just(true);
        }
        List<Requirement> requirements = orderManager.getRequirements(false);
        return orderManager.submitRequirementsAsync(requirements, ratingValue, comment, order != null ? order.getId() : 0, crewState).toFlowable();
    }

    /**
     * Pairs stub names with paths by index. If the two lists differ in length, or either is null,
     * the result is empty. Pairs with a null or empty part are skipped.
     */
    private List<Pair<String, String>> getFilesAdapterData() {
        List<String> names = ImageContentProvider.getInstance().getSelectedImagesStubs();
        List<String> paths = ImageContentProvider.getInstance().getSelectedImages();
        List<Pair<String, String>> result = new ArrayList<>();

        if (names != null && paths != null && names.size() == paths.size()) {
            int size = paths.size();
            for (int i = 0; i < size; ++i) {
                String name = names.get(i);
                String path = paths.get(i);

                if (name != null && !name.isEmpty() && path != null && !path.isEmpty()) {
                    result.add(new Pair<>(name, path));
                }
            }
        }

        return result;
    }

    /**
     * When the server accepts, the screen becomes read-only before any upload. A failed upload
     * therefore leads to a photos-only retry. Photos are uploaded one after another through
     * uploadPhoto, the photo JSON is saved after each, and the paths are collected into one list.
     * A rejection becomes an error, which goes to the failure handler.
     */
    private Publisher<List<String>> buildFeedbackFlow(ImageContentProvider imageContentProvider, Boolean ok) throws Exception {
        if (ok) {
            readOnly = true;
            return Flowable.fromIterable(imageContentProvider.getSelectedImages())
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .doOnNext(this::onPhotoSavedRequirement)
                    .toList()
                    .toFlowable();
        } else {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    /**
     * Saves the lists after each upload so that a reopened screen knows which photos went out.
     */
    private void onPhotoSavedRequirement(String path) throws Exception {
        saveSelectedPhotos();
    }

    /**
     * Everything was sent: savedPhotos is emptied, the controls come back, success is shown and
     * the host is told to finish.
     */
    private void onFeedbackSentSuccess(List<String> urls) throws Exception {
        savedPhotos.clear();
        setSendEnabled(true);
        hideSendProgress();
        showMessage(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Chooses the small loader for files below the provider's size limit and the large loader
     * otherwise, then encodes the bitmap and recycles it. A rejected send throws, which ends the
     * whole upload stream with an error. For example, with photoCounter at 1, a successful first
     * photo moves it to 2. An empty encoding skips sending but still records the path as saved.
     */
    private String uploadPhoto(String path) throws IOException {
        // Each path is recorded as saved only after its upload succeeds, so a failed upload is
        // sent again on retry.
        Order order = OrderManager.getInstance().getCurrentOrder();
        ImageContentProvider provider = ImageContentProvider.getInstance();
        double maxPhotoSize = provider.getSizeLimit();
        Bitmap bitmap;

        if (provider.getSize(path) < maxPhotoSize) {
            bitmap = provider.loadSmall(path);
        } else {
            bitmap = provider.loadLarge(path);
        }

        String photoCheckURL = null;

        if (bitmap != null) {
            photoCheckURL = ImageContentProvider.getInstance().encode(bitmap);
            bitmap.recycle();
        }

        if (photoCheckURL != null && !photoCheckURL.isEmpty()) {
            boolean sent = OrderManager.getInstance().sendRequirementCheck(
                    photoCounter, photoCheckURL, order != null ? order.getId() : 0L);
            if (!sent) {
                throw new IOException("feedback_photo_error");
            }
            photoCounter++;
        }

        // The contains check keeps a single entry for the path within this method.
        if (!savedPhotos.contains(path)) {
            savedPhotos.add(path);
        }

        return path;
    }

    private void hideSendProgress() {
        sendBackground.setVisibility(GONE);
        sendProgress.setVisibility(GONE);
        sendTitle.setVisibility(GONE);
        sendMessage.setVisibility(GONE);
    }

    /**
     * True when any non-null selected path is missing from savedPhotos.
     */
    private boolean hasNewPhotos() {
        List<String> allPaths = ImageContentProvider.getInstance().getSelectedImages();

        if (allPaths != null && !allPaths.isEmpty()) {
            for (String path : allPaths) {
                if (path != null && !savedPhotos.contains(path)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Restores the controls and offers a retry. The adapter marks the photos that did go out.
     * refreshPhotos with an empty list clears the disabled set. Photo controls reappear only while
     * the order is waiting for confirmation.
     */
    private void onFeedbackRequirementFailed(Throwable throwable) throws Exception {
        setSendEnabled(true);
        hideSendProgress();
        DebugLogger.getInstance().logException(throwable);
        showSendFailedDialog();
        filesAdapter.setSelectedFiles(savedPhotos);
        refreshPhotos(new ArrayList<>());

        showPhotoViewsIfWaiting();
    }

    private void showPhotoViewsIfWaiting() {
        if (OrderManager.getInstance().isWaitingConfirm()) {
            addPhotoButton.setVisibility(VISIBLE);
            photosRecycler.setVisibility(VISIBLE);
        }
    }

    /**
     * The first button runs retryFeedback, which chooses between a full resend and a photos-only
     * resend based on readOnly. The second button just closes the dialog.
     */
    private void showSendFailedDialog() {
        new AppDialogFragment.Builder((AppCompatActivity) getContext())
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.feedback_send_failure_msg)
                .setFirstButton(R.string.chat_msg_send_error_repeat, this::retryFeedback)
                .setSecondButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * The stars and the footer are toggled together so the rating cannot change during a send.
     */
    private void setSendEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    /**
     * Covers the screen with the sending title, message and spinner until hideSendProgress runs.
     */
    private void showSendProgress() {
        sendBackground.setVisibility(VISIBLE);
        sendTitle.setText(R.string.feedback_send_title);
        sendMessage.setText(R.string.feedback_send_msg);
        sendProgress.setVisibility(VISIBLE);
        sendTitle.setVisibility(VISIBLE);
        sendMessage.setVisibility(VISIBLE);
    }

    /**
     * Stores selected, uploaded and disabled paths as one JSON string through saveOrderComment.
     * restoreSavedPhotos reads the same string back. It is also called from the io thread during
     * uploads.
     */
    private void saveSelectedPhotos() {
        List<String> paths = ImageContentProvider.getInstance().getSelectedImages();
        String jsonData = PhotoListKeeper.toJsonString(new PhotoListKeeper(paths, savedPhotos, addedPhotos));
        OrderManager.getInstance().saveOrderComment(jsonData);
    }

    /**
     * Uploads only paths not yet saved, one at a time, saving the JSON after each. With nothing
     * left to send, the host is told to finish at once.
     */
    private void sendPhotos() {
        repeatIndex = 0;
        List<String> paths = getImagesListToRepeat();

        if (!paths.isEmpty()) {
            showSendProgress();
            saveSelectedPhotos();

            Disposable disposable = Flowable.fromIterable(paths)
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .doOnNext(this::onPhotoSaved)
                    .doOnNext(savedPhotos::add)
                    .toList()
                    .toFlowable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderFeedbackSentB, this::onOrderFeedbackFailedB);

            disposables.add(disposable);
        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Keeps the selected paths that are non-empty and not yet uploaded, in selection order.
     */
    private List<String> getImagesListToRepeat() {
        List<String> allPaths = ImageContentProvider.getInstance().getSelectedImages();
        List<String> unsentPaths = new ArrayList<>();

        if (allPaths != null && !allPaths.isEmpty()) {
            for (String path : allPaths) {
                if (path != null && !path.isEmpty() && !savedPhotos.contains(path)) {
                    unsentPaths.add(path);
                }
            }
        }

        return unsentPaths;
    }

    private void onPhotoSaved(String path) throws Exception {
        saveSelectedPhotos();
    }

    /**
     * Success handler for the order-item path, with the same steps as onFeedbackSentSuccess.
     */
    private void onOrderFeedbackSent(List<String> urls) throws Exception {
        savedPhotos.clear();
        setSendEnabled(true);
        hideSendProgress();
        showMessage(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Failure handler for the order-item path, with the same recovery as the requirement path.
     */
    private void onOrderFeedbackFailed(Throwable throwable) throws Exception {
        setSendEnabled(true);
        hideSendProgress();
        DebugLogger.getInstance().logException(throwable);
        showSendFailedDialog();
        filesAdapter.setSelectedFiles(savedPhotos);
        refreshPhotos(new ArrayList<>());

        showPhotoViewsIfWaiting();
    }

    /**
     * Mirrors submitFeedbackRequirements for orders without requirements. The difference is that
     * the rating and the composed text from getCommentText go through checkRequestParamsAsync.
     * savedPhotos is not cleared here before the uploads.
     */
    private void submitFeedbackOrder() {
        setSendEnabled(false);
        showSendProgress();

        if (readOnly) {
            if (hasNewPhotos()) {
                sendPhotos();
                return;
            } else {
                if (listener != null) {
                    listener.onFinished();
                }
                return;
            }
        }

        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavouriteKind(crewState);
        }

        if (crewState.equals("black")) {
            Analytics.getInstance().trackBlackListAdded();
            logAddToBlackList();
        }

        if (crewState.equals("favourite")) {
            Analytics.getInstance().trackFavoriteAdded();
            logAddToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();

        Analytics.getInstance().trackRating(ratingValue);

        ImageContentProvider imageContentProvider = ImageContentProvider.getInstance();
        OrderManager orderManager = OrderManager.getInstance();

        saveSelectedPhotos();

        Disposable disposable = orderManager
                .checkRequestParamsAsync(ratingValue, getCommentText()).toFlowable().flatMap(ok -> buildFeedbackFlowB(imageContentProvider, ok))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderFeedbackSent, this::onOrderFeedbackFailed);

        disposables.add(disposable);
    }

    /**
     * Same flow as buildFeedbackFlow: acceptance makes the screen read-only and uploads each
     * selected image in order, and a rejection becomes a "feedback_error" failure.
     */
    private Publisher<List<String>> buildFeedbackFlowB(ImageContentProvider imageContentProvider, Boolean ok) throws Exception {
        if (ok) {
            readOnly = true;
            return Flowable.fromIterable(imageContentProvider.getSelectedImages())
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .doOnNext(this::onPhotoSavedChoice)
                    .toList()
                    .toFlowable();
        } else {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    /**
     * Success handler for photos-only resends. Unlike the others, it leaves savedPhotos as it is.
     */
    private void onOrderFeedbackSentB(List<String> urls) throws Exception {
        setSendEnabled(true);
        hideSendProgress();
        showMessage(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Failure handler for photos-only resends. It does not bring back the photo controls.
     */
    private void onOrderFeedbackFailedB(Throwable throwable) throws Exception {
        setSendEnabled(true);
        hideSendProgress();
        DebugLogger.getInstance().logException(throwable);
        showSendFailedDialog();
        filesAdapter.setSelectedFiles(savedPhotos);
        refreshPhotos(new ArrayList<>());
    }

    private void onPhotoSavedChoice(String path) throws Exception {
        saveSelectedPhotos();
    }

    /**
     * Passes the payment options' total to analytics as the balance, when options exist.
     */
    private void logPaymentOptions() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            Analytics.getInstance().setBalance(options.getTotalSum());
        }
    }

    /**
     * Marks each requirement whose id matches a feedback attribute id. The list redraws 500 ms
     * later, once the adapter is in place. The requirements come from getRequirementsForRating,
     * which does not return null.
     */
    private void markFeedbackRequirements(List<Feedback.Attributes> attributes, List<Requirement> requirements) {
        if (attributes != null && !attributes.isEmpty() && !requirements.isEmpty()) {
            for (Requirement req : requirements) {
                if (req != null) {
                    for (Feedback.Attributes attr : attributes) {
                        if (attr != null && req.getRequirementId() == attr.getId()) {
                            req.setSelectedFeedback(true);
                            break;
                        }
                    }
                }
            }

            new Handler().postDelayed(() -> updateChoiceList(requirements), 500);
        }
    }

    /**
     * Fills the screen from feedback already stored on the order and makes it read-only. The stars
     * are set in a post after layout. With requirements, the text is the comment and attributes
     * select requirements. Otherwise the text is split at the first double line separator. For
     * example, "Late\n\nA\nB" gives the comment "Late", and every line is matched against choice
     * labels. Text with single separators only is treated as all choices. A single line restores
     * nothing.
     */
    private void applyExistingFeedback() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        if (order == null) {
            return;
        }

        Feedback feedback = order.getFeedback();

        if (feedback == null) {
            return;
        }

        readOnly = true;
        ratingValue = feedback.getRating();
        ratingBar.post(() -> applyFeedbackRating(feedback));

        favoriteButton.setClickable(!readOnly);
        favoriteButton.setFocusable(!readOnly);
        favoriteButton.setEnabled(!readOnly);

        if (orderManager.isOrderRequired()) {
            comment = feedback.getText();

            if (comment != null && !comment.isEmpty()) {
                commentLink.setTitle(comment);
            }

            markFeedbackRequirements(feedback.getAttributes(), getRequirementsForRating(ratingValue));
        } else {
            String text = feedback.getText();

            if (text != null && !text.isEmpty()) {
                text = text.replaceAll("\\r", "");
                String sep = System.getProperty("line.separator");
                if (sep != null) {
                    int removePos = text.indexOf(sep + sep);

                    if (removePos != -1) {
                        String commentPart = text.substring(0, removePos);
                        if (!commentPart.isEmpty()) {
                            comment = commentPart;
                            commentLink.setTitle(commentPart);
                        }

                        // Only checked for emptiness; matching uses every line of the full text,
                        // and lines that are not labels match nothing.
                        String choice = text.substring(removePos + 1);

                        if (!choice.isEmpty()) {
                            restoreSelectedChoices(text.split(sep));
                        }
                    } else if (text.indexOf(sep) != -1) {
                        restoreSelectedChoices(text.split(sep));
                    }
                }
            }
        }

        restoreSavedPhotos();
    }

    /**
     * Reads back the JSON written by saveSelectedPhotos. Selected images go back to the provider.
     * Uploaded ones fill savedPhotos, and the counter continues from them: two sent means the next
     * is 3. Disabled ones are marked in the adapter. Nothing happens when no selected images were
     * stored.
     */
    private void restoreSavedPhotos() {
        PhotoListKeeper listKeeper = PhotoListKeeper.fromJsonString(OrderManager.getInstance().getOrderComment());

        if (!listKeeper.isEmpty()) {
            List<String> selectedImages = listKeeper.getSelected();
            List<String> sendImages = listKeeper.getSend();
            List<String> addedImages = listKeeper.getAdded();

            if (selectedImages != null && !selectedImages.isEmpty()) {
                ImageContentProvider.getInstance().setSelectedImages(new ArrayList<>(selectedImages));

                if (sendImages != null && !sendImages.isEmpty()) {
                    savedPhotos.addAll(sendImages);
                    photoCounter = sendImages.size() + 1;
                    filesAdapter.setSelectedFiles(savedPhotos);
                }

                if (addedImages != null && !addedImages.isEmpty()) {
                    addedPhotos.addAll(addedImages);
                    filesAdapter.setDisabledFiles(addedPhotos);
                }

                refreshPhotos(new ArrayList<>());
            }
        }
    }

    private void applyFeedbackRating(Feedback feedback) {
        ratingBar.setRating(feedback.getRating());
    }

    /**
     * Marks each option whose label resource matches a non-blank line. The list redraws 200 ms
     * later. Ratings outside 0–5 give no options, so nothing is marked.
     */
    private void restoreSelectedChoices(String[] choices) {
        if (choices.length > 0) {
            List<OrderWaypoint> options = getChoicesForType(ratingValue);

            if (options != null) {
                for (String choice : choices) {
                    if (choice != null && !choice.trim().isEmpty()) {
                        for (OrderWaypoint option : options) {
                            if (option.getSeatId() == getChoiceResId(choice.trim())) {
                                option.setSelected(true);
                            }
                        }
                    }
                }

                new Handler().postDelayed(() -> updateChoiceListFromComment(options), 200);
            }
        }
    }

    /**
     * Reverses getCommentText by comparing against each label with newlines replaced by spaces. It
     * returns 0 when no label matches.
     */
    private int getChoiceResId(String choice) {
        String goodDriving = getContext().getString(R.string.finish_order_choice_0_good_msg).replaceAll("\\n", " ");
        String goodDriver = getContext().getString(R.string.finish_order_choice_1_good_msg).replaceAll("\\n", " ");
        String goodSalon = getContext().getString(R.string.finish_order_choice_2_good_msg).replaceAll("\\n", " ");
        String goodMusic = getContext().getString(R.string.finish_order_choice_3_good_msg).replaceAll("\\n", " ");
        String badDriving = getContext().getString(R.string.finish_order_choice_0_bad_msg).replaceAll("\\n", " ");
        String badDriver = getContext().getString(R.string.finish_order_choice_1_bad_msg).replaceAll("\\n", " ");
        String badSalon = getContext().getString(R.string.finish_order_choice_2_bad_msg).replaceAll("\\n", " ");
        String badMusic = getContext().getString(R.string.finish_order_choice_3_bad_msg).replaceAll("\\n", " ");

        if (goodDriving.equals(choice)) {
            return R.string.finish_order_choice_0_good_msg;
        } else if (goodDriver.equals(choice)) {
            return R.string.finish_order_choice_1_good_msg;
        } else if (goodSalon.equals(choice)) {
            return R.string.finish_order_choice_2_good_msg;
        } else if (goodMusic.equals(choice)) {
            return R.string.finish_order_choice_3_good_msg;
        } else if (badDriving.equals(choice)) {
            return R.string.finish_order_choice_0_bad_msg;
        } else if (badDriver.equals(choice)) {
            return R.string.finish_order_choice_1_bad_msg;
        } else if (badSalon.equals(choice)) {
            return R.string.finish_order_choice_2_bad_msg;
        } else if (badMusic.equals(choice)) {
            return R.string.finish_order_choice_3_bad_msg;
        } else {
            return 0;
        }
    }

    /**
     * Picks the order items to list for a star count: 0–2 use getOrderItemsUnmodifiable, 3 uses
     * all items, and 4–5 use getOrderItemsRead. Any other value gives null.
     */
    private List<OrderWaypoint> getChoicesForType(int ratingValue) {
        switch (ratingValue) {
            case 0:
            case 1:
            case 2:
                return OrderManager.getInstance().getOrderItemsUnmodifiable();
            case 3:
                return OrderManager.getInstance().getAllOrderItems();
            case 4:
            case 5:
                return OrderManager.getInstance().getOrderItemsRead();
            default:
                return null;
        }
    }

    /**
     * Uses the crew type of the order's getPassengers id, or the current crew type when there is
     * no order. It keeps the sorted requirements that apply to the rating and returns an empty
     * list rather than null.
     */
    private List<Requirement> getRequirementsForRating(int ratingValue) {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        CrewManager crewManager = CrewManager.getInstance();
        List<Requirement> reqList;
        CrewType crewType;

        if (currentOrder != null) {
            crewType = crewManager.getCrewTypeById(currentOrder.getPassengers());
        } else {
            crewType = crewManager.getCurrentCrewType();
        }

        reqList = RequirementsManager.getInstance().getSortedRequirements(crewType);

        if (reqList == null) {
            return new ArrayList<>();
        } else {
            List<Requirement> filtered = new ArrayList<>();
            Requirement.Rating currentRating = Requirement.Rating.fromInteger(ratingValue);

            for (Requirement req : reqList) {
                if (req != null && req.isUseAttrForRating(currentRating)) {
                    filtered.add(req);
                }
            }

            return filtered;
        }
    }

    /**
     * Runs one second after attach unless detach cancelled it.
     */
    private void notifyReady() {
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Black shows the done text in the accent colour with the done icon. Anything else shows the
     * add-to-blacklist text and icon.
     */
    private void updateBlackButton() {
        if (crewState.equals("black")) {
            favoriteButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            favoriteButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);

            if (icon != null) {
                Drawable scaledIcon = scaleDrawableForButton(icon);
                favoriteButton.setCompoundDrawables(null, scaledIcon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list);

            if (icon != null) {
                Drawable scaledIcon = scaleDrawableForButton(icon);
                favoriteButton.setCompoundDrawables(null, scaledIcon, null, null);
            }

            favoriteButton.setText(R.string.finish_order_add_crew_button_negative_text);
            favoriteButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * Favourite shows the done text with a heart tinted in the favourite colour. Anything else
     * shows the add text and the plain icon.
     */
    private void updateFavouriteButton() {
        if (crewState.equals("favourite")) {
            favoriteButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            favoriteButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);

            if (icon != null) {
                icon = scaleDrawableForButton(icon);
                favoriteButton.setCompoundDrawables(null, icon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);
            if (icon != null) {
                icon = scaleDrawableForButton(icon);
                favoriteButton.setCompoundDrawables(null, icon, null, null);
            }

            favoriteButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            favoriteButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Compound drawables are drawn at their own bounds, so bounds are set here. Left is 0, top is
     * the small margin, right is the width, and bottom is 1.3 times the width; for example, a
     * width of 20 gives a bottom of 26.
     */
    private Drawable scaleDrawableForButton(Drawable icon) {
        if (icon != null) {
            int width = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            icon.setBounds(0, (int) getResources().getDimension(R.dimen.small_margin), width, (int) (width * 1.3));

            return icon;
        } else {
            return null;
        }
    }

    /**
     * Below three stars the button is the blacklist one; four or more makes it the favourites one.
     * Three stars leaves it unchanged.
     */
    private void updateCrewButtons() {
        if (ratingValue < 3) {
            updateBlackButton();
        } else if (ratingValue >= 4) {
            updateFavouriteButton();
        }
    }

    /**
     * Defaults to usual when there is no active bid.
     */
    private void loadAvailableCrewType() {
        crewState = getAvailableCrew() == null ? "usual" : getAvailableCrew().getFavouriteKind();
    }

    /**
     * Writes the state to the active bid and sets the bid back on the order. It does nothing
     * without a bid.
     */
    private void saveAvailableCrewType() {
        AssignedCrew crew = getAvailableCrew();

        if (crew != null) {
            crew.setFavouriteKind(crewState);
            Order order = OrderManager.getInstance().getCurrentOrder();

            if (order != null) {
                order.setBid(crew);
            }
        }
    }

    /**
     * The active bid of the current order, or null when either is missing.
     */
    private AssignedCrew getAvailableCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getActiveBid() : null;
    }

    /**
     * Asks only when the context is an AppCompatActivity. "Yes" toggles the state; "No" leaves it.
     */
    private void showBlackListDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new AppDialogFragment.Builder((AppCompatActivity) getContext())
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.add_driver_to_black_dialog_message)
                    .setFirstButton(R.string.app_yes, this::toggleBlackList)
                    .setSecondButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    /**
     * Flips between black and usual, saves the change to the bid and redraws the button.
     */
    private void toggleBlackList() {
        if (!crewState.equals("black")) {
            crewState = "black";
        } else {
            crewState = "usual";
        }
        saveAvailableCrewType();
        updateBlackButton();
    }

    private void showFavouriteDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new AppDialogFragment.Builder((AppCompatActivity) getContext())
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.add_driver_to_white_dialog_message)
                    .setFirstButton(R.string.app_yes, this::toggleFavourite)
                    .setSecondButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    /**
     * Flips between favourite and usual and redraws. The bid is updated when feedback is
     * submitted.
     */
    private void toggleFavourite() {
        if (!crewState.equals("favourite")) {
            crewState = "favourite";
        } else {
            crewState = "usual";
        }
        updateFavouriteButton();
    }

    /**
     * Checks the kind stored on the bid rather than crewState. Because the dialog cannot be
     * cancelled, one of its two answers is needed.
     */
    private void askKeepInFavourite() {
        String crewType = getAvailableCrew() != null ? getAvailableCrew().getFavouriteKind() : "usual";
        if (OrderListManager.getInstance().isFavoritesEnabled() && crewType.equals("favourite") && ratingValue < 5) {
            new AppDialogFragment.Builder((AppCompatActivity) getContext())
                    .setTitleRes(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessageRes(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setFirstButton(R.string.app_yes, this::onKeepFavouriteConfirmed)
                    .setSecondButton(R.string.app_no, this::onKeepFavouriteDeclined)
                    .setCancelable(false)
                    .show(null);
        }
    }

    /**
     * Keeps the favourite state, redraws for the rating and saves it to the bid.
     */
    private void onKeepFavouriteConfirmed() {
        crewState = "favourite";
        updateCrewButtons();
        saveAvailableCrewType();
    }

    /**
     * A blacklisted crew stays black; otherwise the state drops to usual and is saved.
     */
    private void onKeepFavouriteDeclined() {
        if (!"black".equals(crewState)) {
            crewState = "usual";
        }
        updateCrewButtons();
        saveAvailableCrewType();
    }

    private void updateStarsUnselected() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    private void setStarsSelected() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    /**
     * Applies a new star count. It tags the crew button, sets star style, list and button
     * visibility, photo controls, and the choice source. OrderManager's pending items are cleared
     * when the rating enters a new band from another one: 0; 1–2 from above 2; 3; or 4–5 from
     * below 4. For example, going from 5 to 4 keeps them, while 2 to 4 clears them. previousRating
     * is updated after the switch so that these checks see the old value.
     */
    private void applyRatingValue(int rating) {
        currentRating = rating;
        OrderManager orderManager = OrderManager.getInstance();

        if (OrderListManager.getInstance().isFavoritesEnabled() || OrderListManager.getInstance().isBlackListEnabled()) {
            favoriteButton.setTag(rating);
        }

        switch (rating) {
            case 0:
                updateStarsUnselected();
                if (previousRating != 0) {
                    orderManager.clearPendingAddresses(false);
                }

                scrollLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                // At zero stars the list stays only when zero-star requirements exist; otherwise
                // it fades out and becomes INVISIBLE.
                if (!getRequirementsForRating(0).isEmpty() && orderManager.isOrderRequired()) {
                    if (choiceRecycler.getVisibility() != VISIBLE) {
                        choiceRecycler.setAlpha(0f);
                        choiceRecycler.setVisibility(VISIBLE);
                        choiceRecycler.animate().alpha(1f).setDuration(200).start();
                    }
                } else {
                    if (choiceRecycler.getVisibility() != INVISIBLE) {
                        choiceRecycler.setVisibility(VISIBLE);
                        choiceRecycler.animate().alpha(0f).setDuration(200).withEndAction(this::hideChoiceList).start();
                    }
                }

                if (OrderListManager.getInstance().isFavoritesEnabled() || OrderListManager.getInstance().isBlackListEnabled()) {
                    animateView(favoriteButton, false);
                }

                // With no zero-star requirements, the selected photos are cleared as well as
                // hidden.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoViews();
                    ImageContentProvider.getInstance().clearSelectedImages();
                }

                if (ImageContentProvider.getInstance().getSelectedImages() == null || ImageContentProvider.getInstance().getSelectedImages().isEmpty()) {
                    hidePhotoViews();
                } else {
                    showPhotoViewsIfWaiting();
                }
                break;

            case 1:
            case 2:
                setStarsSelected();
                if (previousRating > 2) {
                    orderManager.clearPendingAddresses(false);
                }

                scrollLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0f);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(1f).setDuration(200).start();
                }

                if (!OrderListManager.getInstance().isBlackListEnabled()) {
                    animateView(favoriteButton, false);
                } else {
                    updateBlackButton();
                    animateView(favoriteButton, true);
                }

                showPhotoViewsIfWaiting();
                break;

            case 3:
                setStarsSelected();
                if (previousRating != 3) {
                    orderManager.clearPendingAddresses(false);
                }

                scrollLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0f);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(1f).setDuration(200).start();
                }

                if (OrderListManager.getInstance().isFavoritesEnabled() || OrderListManager.getInstance().isBlackListEnabled()) {
                    animateView(favoriteButton, false);
                }

                layoutChoiceMessages();
                showPhotoViewsIfWaiting();
                break;

            case 4:
            case 5:
                setStarsSelected();
                if (previousRating < 4) {
                    orderManager.clearPendingAddresses(false);
                }

                scrollLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0f);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(1f).setDuration(200).start();
                }

                if (!OrderListManager.getInstance().isFavoritesEnabled()) {
                    animateView(favoriteButton, false);
                } else {
                    updateFavouriteButton();
                    animateView(favoriteButton, true);
                }

                showPhotoViewsIfWaiting();
                break;
        }

        // Requirements for the rating are also stored in OrderManager so that clicks and
        // submission use the same list.
        if (OrderManager.getInstance().isOrderRequired()) {
            List<Requirement> optionsList = getRequirementsForRating(rating);
            choiceAdapter.setChoiceItems(buildRequirementItems(optionsList));
            orderManager.setRequirements(optionsList, false);
        } else {
            choiceAdapter.setChoiceItems(buildChoiceItems(getChoicesForType(rating)));
        }

        previousRating = currentRating;
        boolean showMargins = rating == 3;
        choiceAdapter.setShowMargins(showMargins);
        choiceAdapter.notifyDataSetChanged();
    }

    private void hideChoiceList() {
        choiceRecycler.setVisibility(INVISIBLE);
    }

    // Scrolls the choices a little so that a partly visible item hints the list is scrollable.
    private void layoutChoiceMessages() {
        int minimumWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int spaceWidth = (int) getResources().getDimension(R.dimen.small_margin);
        int screenSize = DisplayUtils.getScreenWidth();

        int offsetRight = 0;
        // Looks for the first count of item widths, up to 8, that overflows the screen by more
        // than half an item. For example, with a 1080 screen, 300 items and 16 spacing, 4 items
        // give 1080 - 1232 = -152, which is more than 150, so the loop stops there.
        for (int i = 1; i <= 8; i++) {
            offsetRight = screenSize - (minimumWidth * i + spaceWidth * 2);

            if (offsetRight < 0) {
                if (Math.abs(offsetRight) > minimumWidth * 0.5) {
                    break;
                }
            }
        }

        // Scrolls by the overflow, capped at half an item, 100 ms later once the list is laid out.
        // In the example above that is 150. When nothing overflows, there is no scroll.
        if (offsetRight < 0) {
            int scrollOffset = 0;
            if (Math.abs(offsetRight) > minimumWidth * 0.5) {
                scrollOffset = (int) (minimumWidth * 0.5);
            } else {
                scrollOffset = (int) Math.abs(offsetRight);
            }

            final int finalScrollOffset = scrollOffset;
            new Handler().postDelayed(() -> scrollChoicesTo(finalScrollOffset), 100);
        }
    }

    private void scrollChoicesTo(int scrollValue) {
        choiceRecycler.smoothScrollBy(scrollValue, 0);
    }

    /**
     * Showing makes the view visible before it grows to full size, so the growth can be seen.
     * Hiding shrinks it over 250 ms and only then sets it GONE. The animators start without an
     * explicit start call.
     */
    private void animateView(View view, boolean show) {
        if (show) {
            view.setVisibility(VISIBLE);
            view.animate().scaleX(1.f).scaleY(1.f).setDuration(250);
        } else {
            view.animate().scaleX(0.f).scaleY(0.f).setDuration(250).withEndAction(() -> hideView(view));
        }
    }

    private void hidePhotoViews() {
        addPhotoButton.setVisibility(GONE);
        photosRecycler.setVisibility(GONE);
    }

    /**
     * Carries the panel's geometry and views to the controller. The start position is TOP_POSITION
     * when collapsed and BOTTOM_POSITION otherwise. It returns null for unconfirmed orders or when
     * the statistics view is missing.
     */
    private DragController.DragEvent buildDragEvent(MotionEvent event) {
        DragController.DragEvent dragEvent = null;

        if (OrderManager.getInstance().isOrderConfirmed() && statisticsView != null) {
            dragEvent = new DragController.DragEvent(
                    event,
                    statisticsView.getDraggableTop(),
                    statisticsView.getMinSize(),
                    statisticsView.getMaxSize(),
                    statisticsView.getDetailView(),
                    statisticsView.getDraggableView(),
                    statisticsBackground,
                    statisticsView.isCollapsed() ? DragController.DragPosition.TOP_POSITION :
                            DragController.DragPosition.BOTTOM_POSITION);
        }

        return dragEvent;
    }

    /**
     * Runs when the award fade-in ends. It sets the award title and the tip footer text, clears
     * leftover progress and confirmed state, and only then switches the mode to AWARD.
     */
    private void onAwardShown() {
        topBar.setTitle(getContext().getString(R.string.award_screen_title));
        topBar.applyTitleStyle();
        topBar.setVisibility(VISIBLE);
        topBar.setAlpha(1.f);
        topBar.onReadyToShow();

        footerButton.setText(R.string.tips_bnt_title);
        resetAwardView();
        awardView.onReadyToShow();

        displayMode = DisplayMode.AWARD;
    }

    /**
     * Returns true, so statistics and drag touches are forwarded for every non-null event.
     */
    private boolean isEditable() {
        return true;
    }

    /**
     * From here on, footer taps run onFinishButtonClick.
     */
    private void setCheckedButtonMode() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onFinishButtonClick);
    }


}
