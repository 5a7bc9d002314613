/*
 * Renders one row of an address list: a departure, stop, arrival or suggested point. It reads most
 * of its data from the OrderManager and CrewManager singletons, and holds only a suggested address
 * itself. A caller first sets the display type, point type, arrival index, suggested address and
 * click listeners. onAttachedToWindow then fixes the icon margin and the title end constraints
 * from the display type. Once the view is laid out, onReadyToShow runs a fixed sequence of update
 * helpers that choose texts, icon, entrance field, stops label, add and delete buttons, widths and
 * background. Most helpers switch on displayingType and do nothing while it is null.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import ui.widgets.OverScrollView;

import order_map.PointType;
import order_map.DisplayingAddress;

import order.OrderManager;

import app.util.DeviceUtils;

import app.address2.AddressBeforeCreating;

import app.order3.OrderDraft;

import app.crew.CrewManager;


import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * The point-type, index, display-type and address setters only store fields. Their effect appears
 * when onReadyToShow next runs the update helpers, or, for displayType, when onAttachedToWindow
 * runs. Listeners and the loading indicator apply at once.
 */
public class AddressView extends OverScrollView {

    @Keep
    public enum DisplayType {
        LIST, USUAL
    }

    /**
     * Picks the icon's square side from dimens in setImageSize. Only SMALL also adds padding;
     * NORMAL goes through that method's default branch.
     */
    @Keep
    private enum ImageSize {
        SMALL, NORMAL, LARGE
    }
    /**
     * Passed to OrderDraft.getNextPoint to fetch this row's point, and compared with
     * destinationCount - 1 to spot the last destination. Index 0 also hides the delete icon.
     */
    private int arrivalIndex = 0;
    /**
     * Read only by updateIconMargin and updateTitleConstraints, both run from onAttachedToWindow.
     */
    private DisplayType displayType = DisplayType.USUAL;
    /**
     * Stays null until set. The switch-based helpers then skip their work, but
     * updateEntranceTopMargin and updateStopsLabel still run, and onReadyToShow applies the plain
     * background.
     */
    private PointType displayingType;
    private TextView addAddressButton;
    private View addressClickableArea;
    private TextView titleView;
    /**
     * Single-line alternative to the titleView/subtitleView pair. It is used for placeholder
     * labels and whenever there is no subtitle to show.
     */
    private TextView titleHolder;
    private TextView subtitleView;
    private ImageView deleteIcon;
    private ImageView iconView;
    private View departureDivider;
    private View entranceSeparator;
    private ProgressBar progressBar;
    /**
     * Shows the first address's short form on departure rows; every other row gets null text.
     */
    private TextView entranceNumberView;
    private TextView entranceLabel;
    private View entranceClickableArea;
    private TextView stopsLabel;
    private ConstraintLayout containerLayout;
    /**
     * Consulted only for SUGGESTED rows, by updateTitles and updateSuggestedIcon. While it is
     * null, both leave the titles and icon as they were.
     */
    private DisplayingAddress suggestedAddress;

    /**
     * Both constructors inflate and bind the children immediately, because every setter
     * dereferences the bound fields.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Resolving with resolveRefs true makes resourceId hold the theme's press-feedback drawable.
     * That drawable goes on containerLayout, not on this view.
     */
    public void setSelectableBackground() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        containerLayout.setBackgroundResource(typedValue.resourceId);
    }

    /**
     * The entrance check is live: it calls OrderManager.isOrderOpenable each time, so callers must
     * handle a null second element.
     */
    public View[] getDividers() {
        if (isEntranceEnabled()) {
            return new View[]{departureDivider, entranceSeparator};
        }
        else {
            // The array always has two slots; the separator slot stays empty without an entrance
            return new View[]{departureDivider, null};
        }
    }

    /**
     * White replaces any selectable background set earlier, so a row switched from SUGGESTED to
     * another type loses its press feedback.
     */
    public void setPlainBackground() {
        containerLayout.setBackgroundColor(Color.WHITE);
    }

    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    public void setDeleteAddressClickListener(OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setDisplayingType(PointType displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * The progress bar and the icon take turns in the same slot. INVISIBLE rather than GONE keeps
     * both measured, so toggling does not shift the layout.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(VISIBLE);
            iconView.setVisibility(INVISIBLE);
        }
        else {
            progressBar.setVisibility(INVISIBLE);
            iconView.setVisibility(VISIBLE);
        }
    }

    public void setOnAddAddressClickListener(OnClickListener listener) {
        addAddressButton.setOnClickListener(listener);
    }

    /**
     * Each listener goes on a child area, not on the whole row, so address, entrance, add and
     * delete taps can be handled separately.
     */
    public void setOnAddressClickListener(OnClickListener listener) {
        addressClickableArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    /**
     * Only stores the reference; titles and icon pick it up on the next onReadyToShow.
     */
    public void setSuggestedDisplayingAddress(DisplayingAddress suggestedDisplayingAddress) {
        suggestedAddress = suggestedDisplayingAddress;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both calls depend only on displayType. A later setDisplayType therefore changes margin
        // and constraints only after the view is attached again.
        updateIconMargin();
        updateTitleConstraints();
    }

    @Override
    protected void onReadyToShow() {
        // Nothing is updated until isViewLaidOut is true. The order matters: updateAddButtonState
        // sets the add button's visibility before updateDeleteButtonMargin reads it, and
        // updateEntranceLayout later may override the title end constraints set on attach.
        if (isViewLaidOut()) {
            updateTitles();
            updateIconAndEntrance();
            updateEntranceVisibility();
            updateEntranceNumber();
            updateEntranceTopMargin();
            updateStopsLabel();
            updateAddButtonState();
            updateEntranceLayout();
            // Only suggested rows get touch feedback; every other type, and a null type, gets the
            // white background.
            if (displayingType == PointType.SUGGESTED) {
                setSelectableBackground();
            }
            else {
                setPlainBackground();
            }
        }
    }

    //region Views helpers
    private void updateIconMargin() {
        // The params are null-checked, then cast to MarginLayoutParams because setMarginStart
        // needs margin support. For example, USUAL uses octa_2_margin and LIST uses small_margin;
        // requestLayout makes the new start margin take effect.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) iconView
            .getLayoutParams();
        if (marginLayoutParams != null) {
            int margin;
            if (displayType == DisplayType.USUAL) {
                // getDimension already converts the dimen to pixels, and the cast truncates it.
                margin = (int) getResources().getDimension(R.dimen.octa_2_margin);
            }
            else {
                margin = (int) getResources().getDimension(R.dimen.small_margin);
            }
            marginLayoutParams.setMarginStart(margin);
            iconView.setLayoutParams(marginLayoutParams);
            iconView.requestLayout();
        }
    }

    /**
     * For STOP and ARRIVAL with ordering disallowed, it clears and hides the add button, then
     * returns before the delete icon helpers run, so the delete icon keeps its previous state.
     * updateStopsAddButton must stay before updateDeleteButtonMargin, which reads the visibility
     * it sets.
     */
    private void updateAddButtonState() {
        if (displayingType != null) {
            switch (displayingType) {
                case STOP:
                case ARRIVAL:
                    if (!OrderManager.getInstance().isOrderAllowed()) {
                        addAddressButton.setText(null);
                        addAddressButton.setVisibility(GONE);
                        return;
                    }

                    updateStopsAddButton();
                    updateDeleteButtonIcon();
                    updateDeleteButtonMargin();
                    break;
                case SUGGESTED:
                case DEPARTURE:
                    addAddressButton.setVisibility(GONE);
                    break;
            }
        }
    }

    /**
     * Each branch shows either the title/subtitle pair or the single titleHolder, hiding the other
     * so stale text does not overlap. Placeholders use the secondary color; real addresses use the
     * primary color.
     */
    private void updateTitles() {
        if (displayingType != null) {
            switch (displayingType) {
                case SUGGESTED:
                    if (suggestedAddress != null) {
                        // A precise suggestion prefers a non-empty name over its title. For
                        // example, name "" and title "A" gives the title "A".
                        if (suggestedAddress.isPrecise()) {
                            String title;
                            if (!TextUtils.isEmpty(suggestedAddress.getName())) {
                                title = suggestedAddress.getName();
                            }
                            else {
                                title = suggestedAddress.getTitle();
                            }
                            String subtitle = suggestedAddress.getFormattedTitle();
                            // An empty formatted title means there is no second line, so the title
                            // moves into titleHolder.
                            if (TextUtils.isEmpty(subtitle)) {
                                titleView.setText(null);

                                subtitleView.setText(null);
                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);

                                titleHolder.setText(title);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                            else {
                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);

                                titleView.setText(title);
                                titleView.setVisibility(VISIBLE);

                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(VISIBLE);
                            }
                        }
                        else {
                            // For imprecise suggestions, the subtitle alone decides between one
                            // line and two; titleView and subtitleView keep their existing text
                            // here.
                            if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                                titleView.setVisibility(VISIBLE);
                                subtitleView.setVisibility(VISIBLE);

                                titleView.setText(suggestedAddress.getTitle());
                                subtitleView.setText(suggestedAddress.getSubtitle());
                                titleView.setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                subtitleView.setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.primary_text_color));

                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);
                            }
                            else {
                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);
                                titleHolder.setText(suggestedAddress.getTitle());
                                titleHolder.setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolder.setVisibility(VISIBLE);
                                // The post defers requestLayout until after the current pass, so
                                // the holder is measured again with its new text. All five
                                // request*TitleLayout helpers just call titleHolder.requestLayout.
                                titleHolder.post(this::requestSuggestedTitleLayout);
                            }
                        }
                    }
                    break;
                case DEPARTURE:
                    AddressBeforeCreating departureAddress = OrderManager
                        .getInstance()
                        .getFirstAddress();

                    // A missing first address, or one with an empty title, shows the placeholder
                    // from getDepartureString in the secondary color.
                    if (departureAddress == null ||
                        TextUtils.isEmpty(departureAddress.getTitle())) {
                        titleHolder.setText(getDepartureString());
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder
                            .setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolder.post(this::requestDepartureTitleLayout);
                        titleView.setText(null);
                        subtitleView.setText(null);
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                    }
                    else {
                        String departureTitle;
                        String departureSubtitle;
                        // Favorites prefer the saved name and use formatTitleWithSubtitle as their
                        // second line. An empty second line collapses to titleHolder.
                        if (departureAddress.isFavorite()) {
                            if (!TextUtils.isEmpty(departureAddress.getName())) {
                                departureTitle = departureAddress.getName();
                            }
                            else {
                                departureTitle = departureAddress.getTitle();
                            }
                            departureSubtitle = departureAddress.formatTitleWithSubtitle();
                            if (TextUtils.isEmpty(departureSubtitle)) {
                                titleHolder.setText(departureTitle);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder
                                    .setTextColor(ContextCompat
                                        .getColor(getContext(), R.color.primary_text_color));
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);
                            }
                            else {
                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);
                                titleView.setText(departureTitle);
                                titleView.setVisibility(VISIBLE);
                                subtitleView.setText(departureSubtitle);
                                subtitleView.setVisibility(VISIBLE);
                            }
                        }
                        else {
                            DisplayingAddress displayingAddress = new DisplayingAddress(
                                departureAddress);
                            // When isSuggested is true, the shown title becomes the
                            // coordinates-only string while the subtitle is kept.
                            if (displayingAddress.isSuggested()) {
                                displayingAddress
                                    .setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }

                            if (!TextUtils.isEmpty(displayingAddress.getSubtitle())) {
                                // GONE here, unlike the INVISIBLE used elsewhere, removes the
                                // holder from layout entirely while the two-line pair is shown.
                                titleHolder.setVisibility(GONE);
                                titleHolder.setText(null);
                                titleView.setText(displayingAddress.getTitle());
                                subtitleView.setText(displayingAddress.getSubtitle());

                                titleView.setVisibility(VISIBLE);
                                subtitleView.setVisibility(VISIBLE);

                                titleView.setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                            else {
                                titleView.setText(null);
                                subtitleView.setText(null);

                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setText(displayingAddress.getTitle());
                                titleHolder.setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolder.post(this::requestTitleLayout);
                            }
                        }
                    }

                    break;
                case STOP:
                case ARRIVAL:
                    // A stop or arrival row looks up its own point through arrivalIndex. For
                    // example, index 1 shows getNextPoint(1).
                    AddressBeforeCreating pointAddress = OrderManager
                        .getInstance()
                        .getOrderDraft()
                        .getNextPoint(arrivalIndex);
                    if (pointAddress == null ||
                        TextUtils.isEmpty(pointAddress.getTitle())) {
                        // This placeholder branch only hides titleView and subtitleView without
                        // clearing their text.
                        titleHolder.setText(getContext().getString(R.string.arrival_address_lable));
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder
                            .setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolder.post(this::requestArrivalTitleLayout);
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                    }
                    else {
                        String pointTitle;
                        String pointSubtitle;
                        if (pointAddress.isFavorite()) {
                            if (!TextUtils.isEmpty(pointAddress.getName())) {
                                pointTitle = pointAddress.getName();
                            }
                            else {
                                pointTitle = pointAddress.getTitle();
                            }
                            pointSubtitle = pointAddress.formatTitleWithSubtitle();
                            if (!TextUtils.isEmpty(pointSubtitle)) {
                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);
                                titleView.setText(pointTitle);
                                titleView.setVisibility(VISIBLE);
                                subtitleView.setText(pointSubtitle);
                                subtitleView.setVisibility(VISIBLE);
                            }
                            else {
                                titleHolder.setText(pointTitle);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder
                                    .setTextColor(ContextCompat
                                        .getColor(getContext(), R.color.primary_text_color));
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);
                            }
                        }
                        else {
                            DisplayingAddress displayingAddress = new DisplayingAddress(
                                pointAddress);
                            if (displayingAddress.isSuggested()) {
                                displayingAddress
                                    .setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }

                            if (!TextUtils.isEmpty(displayingAddress.getSubtitle())) {
                                titleHolder.setVisibility(GONE);
                                titleHolder.setText(null);
                                titleView.setText(displayingAddress.getTitle());
                                titleView.setVisibility(VISIBLE);
                                titleView
                                    .setTextColor(ContextCompat
                                        .getColor(getContext(), R.color.primary_text_color));
                            }
                            else {
                                titleView.setVisibility(INVISIBLE);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setText(displayingAddress.getTitle());
                                titleHolder
                                    .setTextColor(ContextCompat
                                        .getColor(getContext(), R.color.primary_text_color));
                                titleHolder.post(this::requestStopTitleLayout);
                            }
                            // The subtitle view is shown after either branch, even when its text
                            // is empty and titleHolder carries the title.
                            subtitleView.setText(displayingAddress.getSubtitle());
                            subtitleView.setVisibility(VISIBLE);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Chooses the entrance number width: either the fixed dimen, or half the row width. STOP rows
     * are not handled, so their width stays as it was.
     */
    private void updateEntranceLayout() {
        if (displayingType != null) {
            switch (displayingType) {

                case DEPARTURE:
                    if (isEntranceEnabled()) {
                        setEntranceWidthResource();
                    }
                    else {
                        halveEntranceWidth();
                    }
                    break;
                case ARRIVAL:
                    // Without ordering, the width is halved and titles and the clickable area
                    // stretch to the container end. applyTitleConstraints replaces the
                    // icon-barrier ends set by updateTitleConstraints.
                    if (!OrderManager.getInstance().isOrderAllowed()) {
                        halveEntranceWidth();
                        applyTitleConstraints();
                    }
                    else {
                        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
                        int destinationCount = orderDraft.getDestinationCount();
                        // Only the last destination is resized. For example, with destinationCount
                        // 3 only arrivalIndex 2 changes, and other indices leave the width
                        // untouched.
                        if (arrivalIndex == destinationCount - 1) {
                            AddressBeforeCreating addressBeforeCreating = orderDraft
                                .getNextPoint(arrivalIndex);
                            if (addressBeforeCreating != null) {
                                setEntranceWidthResource();
                            }
                            else {
                                halveEntranceWidth();
                                applyTitleConstraints();
                            }
                        }
                    }
                    break;
                case SUGGESTED:
                    halveEntranceWidth();
                    break;
            }
        }
    }

    private void updateIconAndEntrance() {
        if (displayingType != null) {

            // The icon is reset to SMALL first, so only updateSuggestedIcon can leave it LARGE.
            setImageSize(ImageSize.SMALL);

            switch (displayingType) {
                case DEPARTURE:
                    // The hint appears only when the entrance is enabled and no short address is
                    // shown. getEntranceHint may also hide entranceClickableArea as a side effect.
                    if (isEntranceHintNeeded() && isEntranceEnabled()) {
                        String entranceHint = getEntranceHint();
                        entranceLabel.setText(entranceHint);
                    }
                    else {
                        entranceLabel.setText(null);
                    }

                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
                    CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
                    // A null crew type counts as neither delivery nor partner.
                    boolean delivery = false;
                    if (crewType != null) {
                        if (crewType.isDelivery()) {
                            delivery = true;
                        }
                    }
                    boolean isPartner = false;
                    if (crewType != null) {
                        if (crewType.isPartner()) {
                            isPartner = true;
                        }
                    }

                    // Dividers show only for a linked, inactive order that is neither delivery nor
                    // partner; otherwise both go INVISIBLE and keep their space.
                    if (OrderManager.getInstance().isOrderLinked() &&
                        !OrderManager.getInstance().isActive() &&
                        !delivery &&
                        !isPartner) {
                        if (isEntranceEnabled()) {
                            departureDivider.setVisibility(VISIBLE);
                            entranceSeparator.setVisibility(VISIBLE);
                        }
                        else {
                            // In this branch departureDivider keeps whatever visibility it had.
                            // The small_margin values set below on the subtitle bottom and title
                            // top are not reset anywhere else in this class.
                            entranceSeparator.setVisibility(GONE);

                            MarginLayoutParams subtitleParams = (MarginLayoutParams) subtitleView
                                .getLayoutParams();
                            subtitleParams.bottomMargin = (int) getResources()
                                .getDimension(R.dimen.small_margin);
                            subtitleView.setLayoutParams(subtitleParams);

                            MarginLayoutParams titleParams = (MarginLayoutParams) titleView.getLayoutParams();
                            titleParams.topMargin = (int) getResources()
                                .getDimension(R.dimen.small_margin);
                            titleView.setLayoutParams(titleParams);
                        }
                    }
                    else {
                        departureDivider.setVisibility(INVISIBLE);
                        entranceSeparator.setVisibility(INVISIBLE);
                    }
                    break;
                case STOP:
                    entranceLabel.setText(null);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));

                    entranceSeparator.setVisibility(GONE);
                    break;
                case ARRIVAL:
                    entranceLabel.setText(null);
                    // Sets only the text; updateStopsLabel decides whether the label shows.
                    stopsLabel.setText(R.string.address_editable_stops);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));

                    departureDivider.setVisibility(GONE);
                    entranceSeparator.setVisibility(GONE);
                    break;
                case SUGGESTED:
                    entranceLabel.setText(null);
                    updateSuggestedIcon();

                    departureDivider.setVisibility(GONE);
                    entranceSeparator.setVisibility(GONE);
                    break;
            }
        }
    }

    /**
     * For example, a departure row whose first address builds a short address shows it. Any other
     * row, or an empty short address, clears the text.
     */
    private void updateEntranceNumber() {
        String shortAddress = null;
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getFirstAddress();
        if (addressBeforeCreating != null && displayingType == PointType.DEPARTURE) {
            shortAddress = addressBeforeCreating.buildShortAddress();
            if (!TextUtils.isEmpty(shortAddress)) {
                this.entranceNumberView.setText(shortAddress);
                return;
            }
        }
        this.entranceNumberView.setText(null);
    }

    /**
     * Uses the first address whatever the row type: normal_margin when its short address is
     * non-empty, otherwise 0. The label therefore moves down only when an entrance number sits
     * above it.
     */
    private void updateEntranceTopMargin() {
        ViewGroup.MarginLayoutParams entranceParams;

        AddressBeforeCreating firstAddress = OrderManager.getInstance().getFirstAddress();
        if (firstAddress != null && firstAddress.buildShortAddress() != null &&
            !firstAddress.buildShortAddress().isEmpty()) {
            if (firstAddress.buildShortAddress() != null && !firstAddress.buildShortAddress().isEmpty()) {
                entranceParams = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
                entranceParams.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
                entranceLabel.setLayoutParams(entranceParams);
                entranceLabel.requestLayout();
            }
        }
        else {
            entranceParams = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            entranceParams.topMargin = 0;
            entranceLabel.setLayoutParams(entranceParams);
            entranceLabel.requestLayout();
        }
    }

    private void updateEntranceVisibility() {

        if (displayingType != null) {
            // DEPARTURE has no break and falls into SUGGESTED: it is made visible, then hidden
            // again if the entrance is disabled. SUGGESTED rows are only ever hidden here, so
            // otherwise they keep their current visibility.
            switch (displayingType) {
                case DEPARTURE:
                    this.entranceNumberView.setVisibility(VISIBLE);
                    this.entranceLabel.setVisibility(VISIBLE);
                case SUGGESTED:
                    if (!isEntranceEnabled()) {
                        this.entranceNumberView.setVisibility(GONE);
                        this.entranceLabel.setVisibility(GONE);
                    }
                    break;
                case STOP:
                case ARRIVAL:
                    isEntranceEnabled();
                    // INVISIBLE keeps the entrance columns' space on stop and arrival rows so
                    // their text lines up with the departure row.
                    this.entranceNumberView.setVisibility(INVISIBLE);
                    this.entranceLabel.setVisibility(INVISIBLE);
                    break;
            }
        }
    }

    /**
     * For example, an unlinked order hides the label, a linked one with 1 destination hides it,
     * and one with 2 or more shows it.
     */
    private void updateStopsLabel() {
        if (!OrderManager.getInstance().isOrderLinked()) {
            stopsLabel.setVisibility(GONE);
        }
        else {
            int destinationCount = OrderManager.getInstance().getOrderDraft().getDestinationCount();

            stopsLabel.setVisibility(destinationCount >= 2 ? VISIBLE : GONE);
        }
    }

    private void halveEntranceWidth() {
        // Uses this view's current pixel width. For example, 720 gives 360; before layout,
        // getWidth() is 0.
        entranceNumberView.setWidth(getWidth() / 2);
    }

    private void applyTitleConstraints() {
        ConstraintSet set = new ConstraintSet();
        // clone captures every child's current constraints, so applying the set changes only the
        // four END links to the container end, with no margin.
        set.clone(containerLayout);
        set.connect(R.id.address_clickable_area,
            ConstraintSet.END, R.id.address_view_group,
            ConstraintSet.END);
        set.connect(R.id.address_title,
            ConstraintSet.END, R.id.address_view_group,
            ConstraintSet.END);
        set.connect(R.id.title_holder,
            ConstraintSet.END, R.id.address_view_group,
            ConstraintSet.END);
        set.connect(R.id.address_subtitle,
            ConstraintSet.END, R.id.address_view_group,
            ConstraintSet.END);
        set.applyTo(containerLayout);
        requestLayout();
    }

    private void initViews() {
        // Inflates into this view, so containerLayout is a child. Every id must exist in that
        // layout, because later calls use these fields without null checks.
        inflate(getContext(), R.layout.layout_address_view, this);

        containerLayout = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);

        titleView = findViewById(R.id.address_title);
        titleHolder = findViewById(R.id.title_holder);
        subtitleView = findViewById(R.id.address_subtitle);
        entranceNumberView = findViewById(R.id.entrance_number);
        iconView = findViewById(R.id.address_icon);
        departureDivider = findViewById(R.id.departure_address_title_divider);
        entranceSeparator = findViewById(R.id.entrance_vertical_separator);
        entranceLabel = findViewById(R.id.entrance_label);
        stopsLabel = findViewById(R.id.stops_label);

        deleteIcon = findViewById(R.id.icon_delete_address);
        progressBar = findViewById(R.id.progress_icon);
        addAddressButton = findViewById(R.id.add_address);

        // BitmapUtils builds the pressed-state background from the accent color once, at
        // construction.
        addAddressButton.setBackground(BitmapUtils.createPressedStateDrawable(R.color.accent, 0.75f));
    }

    private void requestTitleLayout() {
        titleHolder.requestLayout();
    }
    private void requestDepartureTitleLayout() {
        titleHolder.requestLayout();
    }

    private void requestStopTitleLayout() {
        titleHolder.requestLayout();
    }

    private void requestArrivalTitleLayout() {
        titleHolder.requestLayout();
    }

    private void requestSuggestedTitleLayout() {
        titleHolder.requestLayout();
    }

    private void setEntranceWidthResource() {
        // getDimension returns pixels, and the cast drops the fraction.
        this.entranceNumberView.setWidth(
            (int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Returns false only for a departure row whose first address has a non-empty short address. In
     * every other case, including a null address, it returns true.
     */
    private boolean isEntranceHintNeeded() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getFirstAddress();
        if (addressBeforeCreating != null && displayingType == PointType.DEPARTURE) {
            return TextUtils.isEmpty(addressBeforeCreating.buildShortAddress());
        }
        return true;
    }

    /**
     * A null suggestion leaves the SMALL size and the previous drawable. Otherwise FIT_CENTER
     * scales the larger icons into the resized view.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Drawable drawable;
            // A precise suggestion wins before the type is checked, and it returns early with the
            // accent-tinted favorites icon.
            if (suggestedAddress.isPrecise()) {
                setImageSize(ImageSize.LARGE);
                drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.accent);
                iconView.setImageDrawable(drawable);
                return;
            }
            if (suggestedAddress.getType() != null) {
                setImageSize(ImageSize.LARGE);
                // HOUSE, STREET and POINT each get their own icon; any other type falls back to
                // the house icon. A null type gets the history icon instead.
                drawable = suggestedAddress.getType().equals(DisplayingAddress.AddressPrecision.HOUSE) ?
                    BitmapUtils.getTintedDrawable(R.drawable.icon_house, R.color.auth_view_toolbar_action_color) :
                    suggestedAddress.getType().equals(DisplayingAddress.AddressPrecision.STREET) ?
                        BitmapUtils.getTintedDrawable(R.drawable.icon_street, R.color.auth_view_toolbar_action_color) :
                        suggestedAddress.getType().equals(DisplayingAddress.AddressPrecision.POINT) ?
                            BitmapUtils.getTintedDrawable(R.drawable.icon_point, R.color.auth_view_toolbar_action_color) :
                            BitmapUtils.getTintedDrawable(R.drawable.icon_house, R.color.auth_view_toolbar_action_color);
            }
            else {
                setImageSize(ImageSize.LARGE);
                drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_history, R.color.auth_view_toolbar_action_color);
            }
            iconView.setImageDrawable(drawable);
        }
    }

    private String getDepartureString() {
        String label;
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        // Delivery crews get the delivery label; a null crew type gets the departure label.
        if (crewType != null && crewType.isDelivery()) {
            label = getContext().getString(R.string.delivery_addr_label);
        }
        else {
            label = getContext().getString(R.string.departure_address_lable);
        }
        return label;
    }

    private String getEntranceHint() {
        String std_entrance = getContext().getString(R.string.address_editable_entrance);
        String entrance_required = getContext().getString(R.string.address_editable_entrance_required);

        String suburb = getContext().getString(R.string.apartment_label);
        String comment = getContext().getString(R.string.address_editable_entrance_comment);

        String entranceComment;
        OrderManager orderProvider = OrderManager.getInstance();
        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        boolean delivery = currentCrewType != null && currentCrewType.isDelivery();
        // For non-delivery crews the first true flag wins: limit, then flag, then pickup, then
        // openable. For example, limit and pickup both set gives the "required" text. If none is
        // set, it hides entranceClickableArea, and nothing in this class shows it again.
        if (!delivery) {
            if (orderProvider.isOrderLimitSet()) {
                entranceComment = entrance_required;
            }
            else if (orderProvider.isOrderFlagSet()) {
                entranceComment = std_entrance;
            }
            else if (orderProvider.isOrderPickupSet()) {
                entranceComment = suburb;
            }
            else if (orderProvider.isOrderOpenable() || orderProvider.isOrderPickupSet()) {
                entranceComment = comment;
            }
            else {
                entranceClickableArea.setVisibility(GONE);
                entranceComment = "";
            }
        }
        else {
            // Delivery: openable and pickup together give two lines joined by a newline. Openable
            // alone gives the standard text; pickup alone reaches the comment branch, since
            // openable is already false there.
            if (orderProvider.isOrderOpenable() && orderProvider.isOrderPickupSet()) {
                entranceComment = String.format("%1$s\n%2$s", std_entrance, suburb);
            }
            else if (orderProvider.isOrderOpenable()) {
                entranceComment = std_entrance;
            }
            else if (orderProvider.isOrderOpenable() || orderProvider.isOrderPickupSet()) {
                entranceComment = comment;
            }
            else {
                entranceComment = "";
            }
        }

        return entranceComment;
    }

    private boolean isEntranceEnabled() {
        // Read live, with no caching, so every caller sees the OrderManager state at the moment of
        // the call.
        return OrderManager.getInstance().isOrderOpenable();
    }

    private void updateStopsAddButton() {
        // The badge counts destinations beyond the first. For example, 3 destinations shows "2",
        // while 1 destination gives 0 and shows the plus glyph. In RTL, padding p becomes top -p
        // and bottom p.
        int destinationCount = OrderManager.getInstance().getOrderDraft().getDestinationCount() - 1;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(containerLayout);
        constraintSet.applyTo(containerLayout);
        requestLayout();
        int padding = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
        if (destinationCount >= 1) {
            addAddressButton.setText(String.valueOf(destinationCount));
            addAddressButton.setPaddingRelative(0, padding, 0, 0);
        }
        else {
            if (DeviceUtils.isRtl()) {
                addAddressButton.setPaddingRelative(0, -padding, 0, padding);
            }
            else {
                addAddressButton.setPaddingRelative(0, padding, 0, 0);
            }
            addAddressButton.setText("＋");
        }
        AddressBeforeCreating addressBeforeCreating = OrderManager
            .getInstance()
            .getOrderDraft()
            .getNextPoint(arrivalIndex);
        // Visibility follows whether this row's point exists. updateDeleteButtonMargin reads the
        // result right after.
        addAddressButton.setVisibility(addressBeforeCreating == null ? GONE : VISIBLE);
    }

    private void updateTitleConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(containerLayout);

        int smallMargin = (int) getResources().getDimension(R.dimen.small_margin);
        // LIST ends both text views at the container edge plus small_margin. USUAL ends them at
        // the icons barrier with margin 0, so text never runs under the icons.
        if (displayType == DisplayType.LIST) {
            set.connect(R.id.address_title,
                ConstraintSet.END, R.id.address_view_group,
                ConstraintSet.END, smallMargin);
            set.connect(R.id.address_subtitle,
                ConstraintSet.END, R.id.address_view_group,
                ConstraintSet.END, smallMargin);
            set.applyTo(containerLayout);
        }
        else if (displayType == DisplayType.USUAL) {
            smallMargin = 0;
            set.connect(R.id.address_title,
                ConstraintSet.END, R.id.icons_barrier,
                ConstraintSet.START, smallMargin);
            set.connect(R.id.address_subtitle,
                ConstraintSet.END, R.id.icons_barrier,
                ConstraintSet.START, smallMargin);
            set.applyTo(containerLayout);
        }
        requestLayout();
    }

    private void updateDeleteButtonMargin() {
        MarginLayoutParams layoutParams = (MarginLayoutParams) deleteIcon.getLayoutParams();
        float dimension;
        // It sets rightMargin, not the end margin, so the gap stays on the physical right in RTL.
        // For example, a hidden add button gives medium_margin, and 2 or more destinations give
        // the edit-buttons margin.
        if (addAddressButton.getVisibility() == GONE) {
            dimension = getResources().getDimension(R.dimen.medium_margin);
        }
        else if (OrderManager.getInstance().getOrderDraft().getDestinationCount() >= 2) {
            dimension = getResources().getDimension(R.dimen.edit_address_buttons_margin);
        }
        else {
            dimension = getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        layoutParams.rightMargin = (int) dimension;
        deleteIcon.setLayoutParams(layoutParams);
        deleteIcon.requestLayout();
    }

    private void updateDeleteButtonIcon() {
        int padding;
        // With 2 or more destinations, the delete slot becomes a tinted edit pin, and both buttons
        // get normal_margin at the bottom. Otherwise, the delete selector gets micro padding and
        // zero bottom margins.
        if (OrderManager.getInstance().getOrderDraft().getDestinationCount() >= 2) {
            padding = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            deleteIcon.setImageDrawable(BitmapUtils
                .getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default,
                    R.color.auth_view_toolbar_action_color));
            deleteIcon.setPadding(padding, padding, padding, padding);

            int bottomMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            MarginLayoutParams deleteParams = (MarginLayoutParams) deleteIcon.getLayoutParams();
            deleteParams.bottomMargin = bottomMargin;
            deleteIcon.setLayoutParams(deleteParams);
            deleteIcon.requestLayout();

            MarginLayoutParams addParams = (MarginLayoutParams) addAddressButton.getLayoutParams();
            addParams.bottomMargin = bottomMargin;
            addAddressButton.setLayoutParams(addParams);
            addAddressButton.requestLayout();

            // This runs after updateStopsAddButton, so it overwrites the top and bottom padding
            // set there while keeping left and right.
            addAddressButton.setPadding(addAddressButton.getPaddingLeft(),
                (int) getResources().getDimension(R.dimen.really_smallest_margin),
                addAddressButton.getPaddingRight(),
                0);
        }
        else {
            deleteIcon.setImageResource(R.drawable.selector_delete_addr);

            padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteIcon.setPadding(padding, padding, padding, padding);

            MarginLayoutParams deleteParams = (MarginLayoutParams) deleteIcon.getLayoutParams();
            deleteParams.bottomMargin = 0;
            deleteIcon.setLayoutParams(deleteParams);
            deleteIcon.requestLayout();

            MarginLayoutParams addParams = (MarginLayoutParams) addAddressButton.getLayoutParams();
            addParams.bottomMargin = 0;
            addAddressButton.setLayoutParams(addParams);
            addAddressButton.requestLayout();

            addAddressButton.setPadding(addAddressButton.getPaddingLeft(),
                0,
                addAddressButton.getPaddingRight(),
                (int) getResources().getDimension(R.dimen.really_smallest_margin));
        }
        // The first point cannot be deleted. INVISIBLE keeps its space so the add button does not
        // shift.
        if (arrivalIndex == 0) {
            OrderManager.getInstance().getOrderDraft().getLastPoint();
            deleteIcon.setVisibility(INVISIBLE);
        }
        else {
            deleteIcon.setVisibility(VISIBLE);
        }
    }

    private void setImageSize(ImageSize pointSize) {
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        // Null params skip resizing. Width and height get the same value, so the icon stays
        // square; padding changes with size, so the padding left by a previous SMALL call is
        // cleared.
        if (layoutParams != null) {
            int size;
            switch (pointSize) {
                case SMALL:
                    size = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                    int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    iconView.setPadding(padding, padding, padding, padding);
                    break;
                case LARGE:
                    size = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
                    break;
                default:
                    size = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
                    break;
            }
            layoutParams.height = size;
            layoutParams.width = size;
            iconView.setLayoutParams(layoutParams);
            iconView.requestLayout();
        }
    }
    //endregion
}
