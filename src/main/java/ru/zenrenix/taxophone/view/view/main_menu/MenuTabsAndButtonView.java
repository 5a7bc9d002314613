/*
 * Drives the bottom panel of the main order menu: a payment-options tab, a requirements tab, a
 * comment field, an optional auction control, an add-tech button and a footer action button, all
 * redrawn from manager singletons whenever onReadyToShow runs. Two fields steer every update:
 * appMode, recomputed by updateAppMode from order, cache and crew state, and displayingType, set
 * by tab clicks, footer handlers or the owner through setDisplayingType. Rx subscriptions opened
 * in the constructor re-run the refresh on the main thread as data arrives, and clearSubscriptions
 * ends them. User actions leave the view through MenuListener callbacks, while the nested
 * OrderButtonHelper works out the footer's price or prompt text from addresses, crew type and
 * payment data.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import app.address2.AddressBeforeCreating;
import app.analytics.Analytics;
import auth.AuthManager;
import app.cache.AddressCache;
import clientinfo.ClientInfoRepository;
import app.crew.CrewManager;
import crew.ClientCrewTypes;
import disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import app.order3.OrderDraft;
import json.JsonDataObject;
import app.rx.schedulers.DebugLogger;
import schedulers.MainThreadScheduler;
import app.map.MapSettings;
import order_map.AppMode;
import order_map.OrderScreenState;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.requirements.RequirementsManager;
import schedulers.IoScheduler;
import app.session.SessionManager;
import settings.OrderRetrySettings;
import app.time.TimeManager;
import validation.ValidationStatus;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

/**
 * Inflates its own layout in the constructor and keeps almost no order state of its own: besides
 * displayingType, appMode, the measured heights and the animation flags, everything is read from
 * singletons at each refresh. Callers that change shared order, crew or payment state must call
 * onReadyToShow afterwards for the panel to catch up, because the setters here only store values.
 */
public class MenuTabsAndButtonView extends BaseMainMenuView {

    /**
     * Collects the Disposable of every subscription opened by subscribeToData in the constructor,
     * so clearSubscriptions can end them all with one call.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Constraint-layout groups change the visibility of all views they reference at once. The
     * payment subtitle is a separate field and is always switched together with this group.
     */
    private Group paymentOptionsGroup;
    private TextView paymentTypeSubtitle;
    private Group requirementsGroup;

    private ConstraintLayout additionalButtons;
    private FooterButtonView footerButton;
    /**
     * Slides in next to the footer button when auctions are available; its clickable area is wired
     * to onAuctionControlClick in setupAuctionControl.
     */
    private AuctionControlView auctionControl;
    /**
     * Its percent decides how the bottom row is split between the footer button and the auction
     * control. updateLayoutMargins sets 0.5 or 0 at start, and animateBottomPanel reads its
     * fraction to decide whether to slide.
     */
    private Guideline buttonsGuideline;
    /**
     * Guards the auction slide animation: animateBottomPanel clears it before starting a slide,
     * and the completion callbacks enableAnimation or hideAuctionAndEnableAnimation set it again,
     * so a refresh arriving mid-slide cannot start a second slide. disableAnimation and
     * resetAnimationFlag let the owner set it from outside.
     */
    private boolean canAnimate = true;

    private View tabsLargeSeparator;

    private View selectPaymentOptionsTab;
    private ImageView paymentOptionsIcon;
    private ImageView paymentOptionsIconBackground;
    private TextView paymentTypeText;

    private View selectRequirementsTab;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    private TextView requirementsCountText;
    private TextView requirementsLabel;
    private TextView preOrderTimeText;
    private TextView flightNumberText;
    private EditText commentEditText;

    /**
     * Both heights are measured lazily in measureButtonsHeights; zero means not measured yet, so a
     * measurement that returned zero is retried on the next visibility update.
     */
    private int buttonsHeight;
    private int withoutButtonsHeight;
    /**
     * One-shot request set through setUseAnimation. updateViewVisibility consumes it by resetting
     * it to false when it starts the crew animation or resets crew selection, so one request leads
     * to at most one such call.
     */
    private boolean useAnimation;
    private MenuListener listener;
    /**
     * The sub-screen of the order flow the panel shows. It starts at NOTHING_SELECTED and changes
     * only through setDisplayingType, called by click handlers here or by the owner; nearly every
     * update method branches on it together with appMode.
     */
    private OrderScreenState displayingType = OrderScreenState.NOTHING_SELECTED;
    /**
     * Recomputed by updateAppMode at the start of each laid-out onReadyToShow; until the first
     * such refresh every update method sees the unspecified mode.
     */
    private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
    private Button addTechButton;
    private View footerButtonSeparator;

    /**
     * All wiring happens during construction, including the data subscriptions, while listener is
     * still null; callbacks that fire before setListener therefore find no listener to notify.
     */
    public MenuTabsAndButtonView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Click handler of the add-tech button. Only when OrderManager reports active and a listener
     * is set does it switch to ADDING_SPECIAL_TRANSPORT, tell the listener and refresh; otherwise
     * the tap does nothing.
     */
    private void onAddJaldaToClick(View view) {
        if (OrderManager.getInstance().isActive() && listener != null) {
            OrderScreenState state = OrderScreenState.ADDING_SPECIAL_TRANSPORT;
            setDisplayingType(state);
            listener.onCrewGroupSelected(state);
            // The refresh makes updateFooterButton and updateOrderPrice pick the handler and text
            // that belong to the new displayingType.
            onReadyToShow();
        }
    }

    /**
     * Logs an analytics event with an empty bundle; onAuctionFinalClick calls it after opening the
     * auction.
     */
    private void notifyAuctionPriceChange() {
        Analytics.getInstance().logEvent("on_auction_myprice_change", new Bundle());
    }

    /**
     * Re-checks isAuctionAvailable at tap time, so a tap on the control after auctions stopped
     * being available, for example while it is sliding out, does nothing.
     */
    private void onAuctionControlClick(View view) {
        if (isAuctionAvailable() && listener != null) {
            listener.onBackRequested();
        }
    }

    /**
     * Footer handler for the crew-type and bus states of the middle screen. When the crew time is
     * limited and the crew is normal or delivery, a super group or a partner crew,
     * getFullModeClickHandler performs the next step; in every other case the listener just opens
     * crew-type selection.
     */
    private void onFullModeClick(OrderManager orderManager, CrewManager crewManager, @SuppressWarnings("unused") View view) {
        if (orderManager.isCrewTimeLimited() && (crewManager.isNormalOrDelivery() || crewManager.isSuperGroup() || crewManager.isPartnerCrew())) {
            getFullModeClickHandler();
            return;
        }
        if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Footer handler for the payment, requirements and pre-order-time states of the middle screen.
     * The checks run in order: no access token starts AuthActivity and shows progress; a
     * disallowed map location removes the button's click listener; an order limit with no address
     * opens the create-order prompt; only then is the order created.
     */
    private void onPaymentOrderClick(OrderManager orderManager, View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (MapSettings.getInstance().isAllowed(false)) {
                if (orderManager.isOrderLimitSet() && orderManager.isNoAddress()) {
                    listener.openCreateOrderPrompt();
                    return;
                }
                if (listener != null) {
                    // isPaymentRequired is false only when retry is enabled and a pending order
                    // exists; in that case the order UUID is kept so the new attempt reuses it.
                    // Example: retry enabled with a pending order skips the reset, while retry
                    // disabled always resets.
                    if (isPaymentRequired()) {
                        orderManager.resetOrderUuid();
                    }
                    listener.createOrder();
                }
            } else {
                // With no click listener the button stays inert until a later updateFooterButton
                // installs a handler again.
                footerButton.setClickListener(null);
            }
        } else {
            AuthActivity.start(getContext());
            // Progress is shown so the button cannot be read as ready while the auth screen is
            // open.
            footerButton.setInProgress(true);
        }
    }

    private void onCommentClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openCommentInput();
        }
    }

    /**
     * Builds a toggle whose target is fixed from displayingType when the listener is created:
     * while payment options are shown a tap returns to NOTHING_SELECTED, in any other state it
     * opens them. Since the target is captured, the listener must be rebuilt after displayingType
     * changes, which setPaymentOptionsTabEnabled does on every refresh.
     */
    private View.OnClickListener createPaymentOptionsListener() {
        return createDisplayingTypeListener(displayingType.equals(OrderScreenState.SELECTING_PAYMENT_OPTIONS) ? OrderScreenState.NOTHING_SELECTED : OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    private void onPhoneClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.onPhoneEntered();
        }
    }

    /**
     * Same toggle as createPaymentOptionsListener for the requirements state;
     * setRequirementsTabEnabled rebuilds it on every refresh so the captured target stays current.
     */
    private View.OnClickListener createRequirementsListener() {
        return createDisplayingTypeListener(displayingType.equals(OrderScreenState.SELECTING_REQUIREMENTS) ? OrderScreenState.NOTHING_SELECTED : OrderScreenState.SELECTING_REQUIREMENTS);
    }

    /**
     * Opens address editing and logs the click, but only when a listener exists; without one
     * neither happens.
     */
    private void onAddressEditClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openAddresses();
            Analytics.getInstance().logAddressEditClick();
        }
    }

    /**
     * Redraws the payment tab's foreground and background icons, title and subtitle from the
     * current client and the PaymentManager options. With no usable method and no QR option it
     * shows the no-payments state and stops. Otherwise updatePaymentSubtitle runs first and the
     * switch on the payment type string then sets scale types, icons, title, top margin and icon
     * size; an unknown type leaves all views as they were.
     */
    private void updatePaymentOptionsTab() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Early exit case. Example: canPayWithInfo false and isQrPayment false shows the
        // no-payments icons and message with an empty subtitle; if isQrPayment were true the
        // method would go on to the type switch instead.
        if (!PaymentManager.getInstance().canPayWithInfo(client) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
            paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_no_payments));
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentTypeSubtitle.setText(null);
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Per Java semantics, the string switch below throws NullPointerException if this type is
        // null.
        String paymentType = paymentOptions.getPaymentType();
        // The subtitle is filled before the switch; the QR, cash and cashless branches overwrite
        // it again, while the card branch and the branch that enlarges the icon keep what this
        // call set.
        updatePaymentSubtitle(paymentType, client);
        int rid;
        // Every branch sets a foreground icon with the accent tint and a background copy with the
        // secondary accent tint; animateTabSelection crossfades between the two by alpha, so both
        // must carry the same shape. Scale types are set at the top of each branch because a
        // previous type may have left a different one.
        switch (paymentType) {
            case "qr":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // When the no-argument isPaymentOptionsAvailable returns true the bonus variant of
                // the icon is used, otherwise the plain one; the cash branch makes the same
                // choice.
                if (isPaymentOptionsAvailable()) {
                    rid = R.drawable.ic_qr_bonus;
                } else {
                    rid = R.drawable.ic_qr;
                }
                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(rid, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                paymentTypeText.setText(R.string.select_payment_options_qr_title);
                paymentTypeSubtitle.setText(null);
                // QR and cash titles get a micro top margin; every other branch sets it back to
                // zero, so the margin never carries over from an earlier type.
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                // Restores the normal icon size in case a previous refresh enlarged it.
                setImageLayout(false);
                break;
            case "card":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // For individual clients with an employee name the card is looked up by payment
                // gate owner and client id, for others the selected card is used; null when there
                // is no client, no options or no match.
                BankCard bankCard = getUsedBankCard();
                rid = R.drawable.ic_bank_card_bonus;
                if (bankCard != null) {
                    if (isPaymentOptionsAvailable()) {
                        if (bankCard.isVisa()) {
                            // Brand bitmaps are built once and kept in fields, so later refreshes
                            // reuse the same bitmap and its BitmapDrawable wrapper instead of
                            // decoding the resource again.
                            if (iconBitmap == null) {
                                iconBitmap = createIconBitmap(R.drawable.ic_visa_bonus, false);
                            }

                            paymentOptionsIcon.setImageBitmap(iconBitmap);
                            if (iconDrawable == null) {
                                iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                            }
                            // The background is a tinted copy of the same cached bitmap, so
                            // foreground and background always match in shape.
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.tintDrawable(iconDrawable, R.color.secondary_accent_color));
                        } else if (bankCard.isMastercard()) {
                            // MasterCard and SberPay each keep their own cached pair.
                            if (cachedBitmap == null) {
                                cachedBitmap = createIconBitmap(R.drawable.ic_mastercard_bonus, false);
                            }

                            paymentOptionsIcon.setImageBitmap(cachedBitmap);
                            if (placeholderDrawable == null) {
                                placeholderDrawable = new BitmapDrawable(getResources(), cachedBitmap);
                            }
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.tintDrawable(placeholderDrawable, R.color.secondary_accent_color));
                        } else if (bankCard.isSberPay()) {
                            // This brand differs from the other two: zero title margin,
                            // CENTER_INSIDE scaling, and true as the second argument to
                            // createIconBitmap.
                            setTopMargin(paymentTypeText, 0);
                            paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            if (sberPayBitmap == null) {
                                sberPayBitmap = createIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                            }

                            paymentOptionsIcon.setImageBitmap(sberPayBitmap);
                            if (sberPayDrawable == null) {
                                sberPayDrawable = new BitmapDrawable(getResources(), sberPayBitmap);
                            }
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.tintDrawable(sberPayDrawable, R.color.secondary_accent_color));
                        } else {
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(rid, R.color.secondary_accent_color));
                        }
                    } else {
                        // Without the bonus state the plain brand resources are set directly, with
                        // no cached bitmaps involved.
                        if (bankCard.isVisa()) {
                            rid = R.drawable.ic_visa;
                            paymentOptionsIcon.setImageResource(rid);
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(rid, R.color.secondary_accent_color));
                        } else if (bankCard.isMastercard()) {
                            rid = R.drawable.ic_mastercard;
                            paymentOptionsIcon.setImageResource(rid);
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(rid, R.color.secondary_accent_color));
                        } else if (bankCard.isSberPay()) {
                            // This brand uses CENTER_CROP, overriding the FIT_CENTER set at the
                            // top of the card branch.
                            paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            rid = R.drawable.ic_sberpay_logo_04;
                            paymentOptionsIcon.setImageResource(rid);
                            Drawable drawable = BitmapUtils.getTintedDrawable(rid, R.color.secondary_accent_color);
                            paymentOptionsIconBackground.setImageDrawable(drawable);
                            setTopMargin(paymentTypeText, 0);
                        } else {
                            rid = R.drawable.ic_bank_card;
                            paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(rid, R.color.secondary_accent_color));
                        }
                    }

                    // The title conditions run in order: hasSelectedPaymentMethod first, then an
                    // entity client, then prepaid or an active corporate client, then the
                    // individual label. Because && binds tighter than ||, isClientPrepaid alone is
                    // enough for the third label; a corporate client needs to be active too.
                    // Example: a prepaid client that is not an entity gets the family label.
                    if (hasSelectedPaymentMethod()) {
                        paymentTypeText.setText("SberPay");
                    } else if (client != null && client.isEntity()) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                    } else if (isClientPrepaid() || isClientCorporate() && isClientActive()) {
                        paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                    } else {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                    }
                } else {
                    // With no card found, only the foreground icon becomes the tinted bonus card
                    // icon; the title and background keep their previous values.
                    isPaymentOptionsAvailable();
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                }
                // Whichever card kind was drawn, the card branch ends with zero title margin and
                // the normal icon size.
                setTopMargin(paymentTypeText, 0);
                setImageLayout(false);
                break;
            case "cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (isPaymentOptionsAvailable()) {
                    rid = R.drawable.ic_cash_bonus;
                } else {
                    rid = R.drawable.ic_cash;
                }
                paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(rid, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                paymentTypeText.setText(R.string.statistics_cash_text);
                paymentTypeSubtitle.setText(null);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                break;
            case "gPay":
                // The only branch that calls setImageLayout(true), enlarging the icon. The title
                // is a literal string, and the background comes from recolorDrawable with white as
                // its third argument rather than from a plain tint.
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeText.setText("Google Pay");

                rid = R.drawable.ic_google_pay_mark_800_gray;
                paymentOptionsIcon.setImageResource(rid);
                Drawable drawable = BitmapUtils.recolorDrawable(rid, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                paymentOptionsIconBackground.setImageDrawable(drawable);
                setTopMargin(paymentTypeText, 0);
                setImageLayout(true);
                break;
            // Both cashless type strings share this branch. Icons change only for restricted or
            // VIP clients; for any other client the icons from the previous refresh remain. CENTER
            // scaling keeps these icons at their drawable size.
            case "cashless":
            case "cashless_n_cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                if (isPaymentOptionsAvailable()) {
                    if (isClientRestricted()) {
                        rid = R.drawable.ic_acc_business_bonus;
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getDrawableWithColor(rid, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                    } else if (isClientVip()) {
                        rid = R.drawable.ic_individual_bonus;
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getDrawableWithColor(rid, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                    }
                } else {
                    if (isClientRestricted()) {
                        rid = R.drawable.ic_acc_business_large;
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getDrawableWithColor(rid, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                    } else if (isClientVip()) {
                        rid = R.drawable.ic_individual;
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getDrawableWithColor(rid, R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(rid));
                    }
                }
                // Overrides whatever updatePaymentSubtitle put in the subtitle: the client's
                // account name, or the individual label when there is no client.
                if (client != null) {
                    paymentTypeSubtitle.setText(client.getAccountName());
                } else {
                    paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                }
                setTopMargin(paymentTypeText, 0);
                setImageLayout(false);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true unless the panel is in the AUCTION state with a listener, where the listener
     * decides. updateOrderPrice uses the result to enable or disable the footer button in the
     * middle, final and fast modes.
     */
    private boolean isAuctionReady() {
        if (listener != null && displayingType == OrderScreenState.AUCTION) {
            return listener.isAuctionEnabled();
        }
        return true;
    }

    private void onPartnerClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openPartnerPage();
            Analytics.getInstance().logPartnerClick();
        }
    }

    /**
     * Shows the scheduled time only when the order is scheduled, OrderManager is not active and
     * the draft itself is not active, formatting it with false as the second argument. Every other
     * case makes the text INVISIBLE, keeping its layout space. An active draft clears the text
     * only when the order is searchable, so otherwise the old text stays in the invisible view.
     */
    private void updatePreOrderTime() {
        OrderManager manager = OrderManager.getInstance();
        OrderManager jaldaToManager = OrderManager.getInstance();
        if (manager.isOrderScheduled() && !jaldaToManager.isActive()) {
            OrderDraft draft = manager.getOrderDraft();
            if (!draft.isActive()) {
                Date date = draft.getScheduledDate();
                String text = TimeManager.getInstance().formatDisplayTime(date, false);
                preOrderTimeText.setText(text);
                preOrderTimeText.setVisibility(View.VISIBLE);
            } else {
                if (manager.isOrderSearchable()) {
                    preOrderTimeText.setText(null);
                }

                preOrderTimeText.setVisibility(View.INVISIBLE);
            }
        } else {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Signals the end of code input to the listener, then logs the code-done event; the event is
     * logged even when no listener is set.
     */
    private void onCodeClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.onEditorDone();
        }
        notifyCodeDone();
    }

    /**
     * Only fast mode shows requirement data. The count badge shows the size of the filtered list
     * for the current crew type, but stays invisible while all addresses are being edited and is
     * cleared when the list is null or empty. With no current crew type the badge is left as it
     * was while the label is still set. Any other mode hides the group and the badge.
     */
    private void updateRequirementsTab() {
        if (appMode == AppMode.APP_IN_FAST_MODE) {
            CrewType currentCrew = CrewManager.getInstance().getCurrentCrewType();
            if (currentCrew != null) {
                // The flags passed are true and then false; the badge shows the returned list's
                // size, so three requirements display as "3".
                List<Requirement> requirements = RequirementsManager.getInstance().getFilteredRequirements(currentCrew, true, false);
                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(requirements.size()));
                    if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(View.VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }

            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Signals the bonus choice to the listener, then logs the bonus-done event; the event is
     * logged even without a listener.
     */
    private void onBonusClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.onBonusSelected();
        }
        notifyBonusDone();
    }

    /**
     * Only when the context is an AppCompatActivity is its window switched to ADJUST_PAN, so the
     * soft keyboard pans the window rather than resizing it; any other context, including a
     * wrapper around an activity, leaves the mode unchanged.
     */
    private void setSoftInputPan() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            Window localWindow = ((AppCompatActivity) context).getWindow();
            localWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void onEntranceClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openEntranceInput();
        }
    }

    /**
     * Animates both tabs to match displayingType. For a selected tab the background animates from
     * the transparent-layer color to the literal color, text colors swap between the accent and
     * secondary accent resources, and icon alphas crossfade so the selected tab shows its
     * foreground icon and the other tab its background copy. Any other state returns both tabs to
     * the literal background and shows both foreground icons.
     */
    private void animateTabSelection() {
        int transparent = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int white = ContextCompat.getColor(getContext(), R.color.accent);
        int colorBlack = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        ImageView selectedImage;

        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                AnimationUtils.animateBackgroundColor(selectPaymentOptionsTab, transparent, 0x00FFFFFF);
                AnimationUtils.animateBackgroundColor(selectRequirementsTab, 0x00FFFFFF, transparent);

                AnimationUtils.animateTextColor(paymentTypeText, colorBlack, white);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, white, colorBlack);
                AnimationUtils.animateTextColor(requirementsLabel, white, colorBlack);
                AnimationUtils.animateBackgroundColor(requirementsCountText, white, colorBlack);

                AnimationUtils.animateAlpha(paymentOptionsIcon, 1f);
                AnimationUtils.animateAlpha(paymentOptionsIconBackground, 0f);
                AnimationUtils.animateAlpha(requirementsIcon, 0f);
                selectedImage = requirementsIconBackground;
                break;
            case SELECTING_REQUIREMENTS:
                AnimationUtils.animateBackgroundColor(selectRequirementsTab, transparent, 0x00FFFFFF);
                AnimationUtils.animateBackgroundColor(selectPaymentOptionsTab, 0x00FFFFFF, transparent);

                AnimationUtils.animateTextColor(paymentTypeText, white, colorBlack);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, white, colorBlack);
                AnimationUtils.animateTextColor(requirementsLabel, colorBlack, white);
                AnimationUtils.animateBackgroundColor(requirementsCountText, colorBlack, white);

                AnimationUtils.animateAlpha(requirementsIcon, 1f);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0f);
                AnimationUtils.animateAlpha(paymentOptionsIcon, 0f);
                selectedImage = paymentOptionsIconBackground;
                break;
            default:
                AnimationUtils.animateBackgroundColor(selectRequirementsTab, transparent, 0x00FFFFFF);
                AnimationUtils.animateBackgroundColor(selectPaymentOptionsTab, transparent, 0x00FFFFFF);

                AnimationUtils.animateTextColor(paymentTypeText, white, colorBlack);
                AnimationUtils.animateTextColor(paymentTypeSubtitle, white, colorBlack);
                AnimationUtils.animateTextColor(requirementsLabel, white, colorBlack);
                AnimationUtils.animateBackgroundColor(requirementsCountText, colorBlack, white);

                AnimationUtils.animateAlpha(paymentOptionsIcon, 1f);
                AnimationUtils.animateAlpha(paymentOptionsIconBackground, 0f);
                AnimationUtils.animateAlpha(requirementsIcon, 1f);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0f);
                // Returns early because both background copies were already faded out, so no extra
                // fade-in is needed.
                return;
        }

        // Fades in the background copy of the tab that is not selected, chosen in the switch
        // above.
        AnimationUtils.animateAlpha(selectedImage, 1f);
    }

    private void onAuctionSelected(View view) {
        if (listener != null) {
            listener.openAuction();
        }
    }

    /**
     * Ignores a null view and negative margins. The cast assumes the view's layout params are
     * MarginLayoutParams; any other type throws ClassCastException.
     */
    private void setTopMargin(View view, int topMargin) {
        if (view != null && topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = topMargin;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Default footer handler of the middle screen. Auth and location checks match
     * onPaymentOrderClick, except that the order-limit prompt is skipped for partner crews. A
     * current crew type with PARTNER or FRAME_PARTNER properties goes straight to that state and
     * logs analytics; anything else, including a null crew type, goes to getFullModeClickHandler.
     */
    private void onCrewSelectionClick(OrderManager orderManager, CrewManager crewManager, View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (MapSettings.getInstance().isAllowed(false)) {
                if (orderManager.isOrderLimitSet() && orderManager.isNoAddress() && !CrewManager.getInstance().isPartnerCrew()) {
                    listener.openCreateOrderPrompt();
                    return;
                }
                if (listener != null) {
                    CrewType crewType = crewManager.getCurrentCrewType();
                    if (crewType != null) {
                        CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();
                        if (properties == CrewType.CrewGroupProperties.PARTNER) {
                            listener.onCrewGroupSelected(OrderScreenState.PARTNER);
                            Analytics.getInstance().logPartnerSelected();
                            return;
                        }
                        if (properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                            listener.onCrewGroupSelected(OrderScreenState.FRAME_PARTNER);
                            Analytics.getInstance().logFramePartnerSelected();
                            return;
                        }
                    }
                    getFullModeClickHandler();
                }
            } else {
                footerButton.setClickListener(null);
            }
        } else {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        }
    }

    private void setupAuctionControl() {
        // Binds the tap to the control's inner clickable view rather than to the control itself.
        auctionControl.getClickableView().setOnClickListener(this::onAuctionControlClick);
    }

    /**
     * Feeds IME_ACTION_DONE to the comment field as if the keyboard's Done key were pressed, so
     * its editor-action handling runs before leaving the screen.
     */
    private void submitComment() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Chooses the footer click handler from appMode and displayingType, after updateOrderPrice has
     * refreshed the button's text and states. Middle screen maps each state to a handler with crew
     * selection as fallback; final and fast modes use state handlers only while another order may
     * be placed, else My Orders; special-transport mode switches on the state's ordinal. An
     * unlisted mode or ordinal returns without touching the listener, so the previous handler
     * stays.
     */
    private void updateFooterButton() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewManager crewManager = CrewManager.getInstance();
        OrderManager jaldaToManager = OrderManager.getInstance();

        // Logs each mode and state pair on every refresh, which helps trace which handler was
        // chosen.
        DebugLogger.getInstance().debugTagged(MenuTabsAndButtonView.class, appMode.name() + " -> " + displayingType.name());

        // Text and states are updated first so that every early return below still leaves the
        // button with current text.
        updateOrderPrice();
        View.OnClickListener clickListener;
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        clickListener = view -> onFullModeClick(orderManager, crewManager, view);
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        // These three states set the listener directly and return, skipping the
                        // common setter after the switch.
                        footerButton.setClickListener(view -> onPaymentOrderClick(orderManager, view));
                        return;
                    case ADDING_COMMENT:
                        clickListener = this::onCommentClick;
                        break;
                    case ADDING_PHONE:
                        clickListener = this::onPhoneClick;
                        break;
                    case EDITING_ALL_ADDRESS:
                        clickListener = this::onAddressEditClick;
                        break;
                    case PARTNER:
                        clickListener = this::onPartnerClick;
                        break;
                    case CODE_INPUT:
                        clickListener = this::onCodeClick;
                        break;
                    case BONUS_SELECT:
                        clickListener = this::onBonusClick;
                        break;
                    case ADDING_ENTRANCE:
                        clickListener = this::onEntranceClick;
                        break;
                    case AUCTION:
                        clickListener = this::onAuctionSelected;
                        break;
                    default:
                        // Any state not listed, including NOTHING_SELECTED, falls back to the
                        // crew-selection handler.
                        clickListener = view -> onCrewSelectionClick(orderManager, crewManager, view);
                        break;
                }
                footerButton.setClickListener(clickListener);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // Another order may be started only when the active count is below the maximum
                // and, if exactly one order is active, it is reserved. Example: maximum 2 with one
                // unreserved active order gives false and the button opens My Orders; with no
                // active order it gives true.
                if (orderManager.getActiveOrdersCount() < orderManager.getMaxOrdersCount() && (orderManager.isOrderReserved() || orderManager.getActiveOrdersCount() != 1)) {
                    switch (displayingType) {
                        case SELECTING_CREW_TYPE:
                        case SELECTING_ROUTE:
                            clickListener = this::onFastModeClick;
                            break;
                        case SELECTING_PAYMENT_OPTIONS:
                        case SELECTING_REQUIREMENTS:
                            // When the map location is disallowed the listener is removed entirely
                            // and the method returns, as in the default branch.
                            if (!MapSettings.getInstance().isAllowed(false)) {
                                footerButton.setClickListener(null);
                                return;
                            }
                            clickListener = getCreateOrderClickListener();
                            break;
                        case ADDING_COMMENT:
                            clickListener = this::onCommentAddClick;
                            break;
                        case ADDING_PHONE:
                            clickListener = this::onPhoneFinalClick;
                            break;
                        case EDITING_ALL_ADDRESS:
                            clickListener = this::onAddressFinalClick;
                            break;
                        case NOTHING_SELECTED:
                            clickListener = getCreateOrderClickListener();
                            break;
                        case CODE_INPUT:
                            clickListener = this::onCodeFinalClick;
                            break;
                        case BONUS_SELECT:
                            clickListener = this::onBonusFinalClick;
                            break;
                        case ADDING_ENTRANCE:
                            clickListener = this::onEntranceFinalClick;
                            break;
                        case INVOICE_AMOUNT:
                            clickListener = this::onInvoiceClick;
                            break;
                        case AUCTION:
                            clickListener = this::onAuctionFinalClick;
                            break;
                        default:
                            if (!MapSettings.getInstance().isAllowed(false)) {
                                footerButton.setClickListener(null);
                                return;
                            }
                            clickListener = getCreateOrderClickListener();
                            break;
                    }
                } else {
                    // Once no further order may be placed, every state gets the My Orders handler,
                    // matching the text updateOrderPrice sets for this case.
                    clickListener = this::onFinalScreenClick;
                }
                footerButton.setClickListener(clickListener);
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // This switch uses displayingType.ordinal(), so the numeric cases depend on the
                // declaration order of OrderScreenState; adding or reordering constants changes
                // which handler each state gets. The same holds for the other ordinal switches in
                // this class.
                switch (displayingType.ordinal()) {
                    case 1:
                        clickListener = this::onJaldaToClick;
                        break;
                    case 21:
                        clickListener = this::onJaldaToCancelClick;
                        break;
                    case 0:
                    case 9:
                    case 10:
                        // The lambdas capture the manager instances read at the top of this call;
                        // the handlers run later, on tap.
                        clickListener = view -> onJaldaToRequestClick(jaldaToManager, view);
                        break;
                    case 11:
                        clickListener = this::onJaldaToOrderClick;
                        break;
                    case 6:
                        clickListener = view -> onJaldaToSelectClick(jaldaToManager, orderManager, view);
                        break;
                    case 7:
                        clickListener = view -> onJaldaToDoneClick(jaldaToManager, orderManager, view);
                        break;
                    case 8:
                        clickListener = view -> onAddTechConfirmClick(jaldaToManager, view);
                        break;
                    case 12:
                        clickListener = view -> onJaldaToSetTimeClick(jaldaToManager, view);
                        break;
                    default:
                        return;
                }
                footerButton.setClickListener(clickListener);
                break;
            default:
                return;
        }
    }

    /**
     * With a token, the comment submission is posted to the field's message queue so it runs after
     * this click handler returns, and My Orders opens; without one, progress shows and
     * AuthActivity starts.
     */
    private void onFinalScreenClick(View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            commentEditText.post(this::submitComment);

            if (listener != null) {
                listener.openMyOrders();
            }
        } else {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        }
    }

    /**
     * The touch listener applies the pan mode before the keyboard opens. Every text change writes
     * the full text into the order draft, so the draft never lags behind the field;
     * updateCommentField's setText also triggers this watcher, writing the stored comment back
     * unchanged.
     */
    private void setupCommentInput() {
        commentEditText.setOnTouchListener(this::onCommentTouch);

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                OrderManager.getInstance().setDraftComment(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Fast-mode handler for crew-type and route selection; it only opens crew-type selection.
     */
    private void onFastModeClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Opens six subscriptions, each observed on the main thread and added to subscriptions. Crew,
     * requirements, address cache, lists-loaded and cache-loaded emissions each trigger a full
     * onReadyToShow, and their errors are only logged. The client subject is subscribed on the IO
     * scheduler, disables crew-type selection for each client, then runs onCrewTypeChanged; its
     * error handler logs and re-enables selection. Per Rx, a stream that errors ends, so that
     * source stops driving refreshes.
     */
    private void subscribeToData() {
        Disposable crewsDisposable = CrewManager.getInstance().getCrewsObservable()
                .observeOn(MainThreadScheduler.getScheduler())
                .subscribe(this::onCrewTypesLoaded, MenuTabsAndButtonView::logCrewError);
        subscriptions.add(crewsDisposable);

        Disposable requirementsDisposable = RequirementsManager.getInstance().getRequirementsObservable()
                .observeOn(MainThreadScheduler.getScheduler())
                .subscribe(this::onRequirementsChanged, MenuTabsAndButtonView::logRequirementsError);
        subscriptions.add(requirementsDisposable);

        Disposable cacheDisposable = AddressCache.getInstance().getState()
                .observeOn(MainThreadScheduler.getScheduler())
                .subscribe(this::onPaymentOptionsChanged, MenuTabsAndButtonView::logPaymentOptionsError);
        subscriptions.add(cacheDisposable);

        Disposable preOrderDisposable = SessionManager.getInstance().getListsLoadedSubject()
                .observeOn(MainThreadScheduler.getScheduler())
                .subscribe(this::onPreOrderChanged, MenuTabsAndButtonView::logFlagError);
        subscriptions.add(preOrderDisposable);

        Disposable policyDisposable = SessionManager.getInstance().getCacheLoadedSubject()
                .observeOn(MainThreadScheduler.getScheduler())
                .subscribe(this::onPreOrderPolicyChanged, MenuTabsAndButtonView::logTariffError);
        subscriptions.add(policyDisposable);

        // doOnNext disables crew-type selection before onCrewTypeChanged handles the same client,
        // so those two steps always run in that order.
        Disposable crewTypeDisposable = ClientInfoRepository.getInstance().getClientSubject()
                .subscribeOn(IoScheduler.getScheduler())
                .observeOn(MainThreadScheduler.getScheduler())
                .doOnNext(this::onClientInfoDisabled)
                .observeOn(MainThreadScheduler.getScheduler())
                .subscribe(this::onCrewTypeChanged, this::onCrewTypesError);
        subscriptions.add(crewTypeDisposable);
    }

    /**
     * Final-screen handler for the comment state; it only opens comment input through the
     * listener.
     */
    private void onCommentAddClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openCommentInput();
        }
    }

    /**
     * Installs the initial toggle listeners; initViews then clears them through the two
     * set*TabEnabled(false) calls, and each refresh installs fresh ones.
     */
    private void setupTabClickListeners() {
        selectPaymentOptionsTab.setOnClickListener(createPaymentOptionsListener());
        selectRequirementsTab.setOnClickListener(createRequirementsListener());
    }

    /**
     * Final-screen counterpart of onPhoneClick with the same behaviour.
     */
    private void onPhoneFinalClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.onPhoneEntered();
        }
    }

    /**
     * Final-screen counterpart of onAddressEditClick: opens addresses and logs the click only when
     * a listener exists.
     */
    private void onAddressFinalClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openAddresses();
            Analytics.getInstance().logAddressEditClick();
        }
    }

    /**
     * Shows the payment group and subtitle only when prepaid is allowed and no order is active;
     * INVISIBLE otherwise, so their layout space is kept.
     */
    private void updatePaymentGroupVisibility() {
        int visibility;
        if (shouldShowPaymentGroup()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        paymentOptionsGroup.setVisibility(visibility);
        paymentTypeSubtitle.setVisibility(visibility);
    }

    /**
     * Slides the auction control in when auctions are available and the buttons guideline sits
     * below half, or out when they are not but the control is still visible. Example: fraction 0.0
     * with auctions available starts slideIn; fraction 0.5 does nothing because it is not below
     * 0.5. Nothing starts while canAnimate is false.
     */
    private void animateBottomPanel() {
        if (canAnimate) {
            if (isAuctionAvailable()) {
                if (AnimationHelper.getFraction(buttonsGuideline) < 0.5F) {
                    canAnimate = false;
                    AnimationHelper.slideIn(footerButton, auctionControl, buttonsGuideline, this::enableAnimation);
                }
            } else if (auctionControl.getVisibility() == VISIBLE) {
                canAnimate = false;
                AnimationHelper.slideOut(footerButton, auctionControl, buttonsGuideline, this::hideAuctionAndEnableAnimation);
            }
        }
    }

    /**
     * Final-screen counterpart of onCodeClick: listener first, then the code-done event regardless
     * of the listener.
     */
    private void onCodeFinalClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.onEditorDone();
        }
        notifyCodeDone();
    }

    /**
     * Final-screen counterpart of onBonusClick: listener first, then the bonus-done event
     * regardless of the listener.
     */
    private void onBonusFinalClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.onBonusSelected();
        }
        notifyBonusDone();
    }

    /**
     * Takes the larger of the additional-buttons layout's current and measured heights, then the
     * remaining height as this view's on-screen height minus that. Example: a 900 px panel with
     * 200 px buttons stores 200 and 700. Each value is fixed once non-zero; withoutButtonsHeight
     * uses whatever buttonsHeight holds at that moment.
     */
    private void measureButtonsHeights() {
        if (buttonsHeight == 0) {
            buttonsHeight = Math.max(additionalButtons.getHeight(), additionalButtons.getMeasuredHeight());
        }
        if (withoutButtonsHeight == 0) {
            withoutButtonsHeight = AnimationUtils.getHeightOnScreen(this) - buttonsHeight;
        }
    }

    /**
     * Final-screen counterpart of onEntranceClick; it only opens entrance input.
     */
    private void onEntranceFinalClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openEntranceInput();
        }
    }

    /**
     * Truth table: retry disabled gives true; retry enabled with no pending order gives true;
     * retry enabled with a pending order gives false, so only that case keeps the order UUID.
     */
    private boolean isPaymentRequired() {
        return !OrderRetrySettings.getInstance().isRetryEnabled() || !OrderRetrySettings.getInstance().hasPendingOrder();
    }

    /**
     * Invoice-amount handler; it asks the listener to request the invoice.
     */
    private void onInvoiceClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.requestInvoice();
        }
    }

    /**
     * Shows the field only for private orders, INVISIBLE otherwise. Setting the stored comment
     * fires the text watcher, and the cursor goes to the end; getComment must return non-null
     * here, or the length call throws NullPointerException.
     */
    private void updateCommentField() {
        int visibility = OrderManager.getInstance().isOrderPrivate() ? View.VISIBLE : View.INVISIBLE;
        commentEditText.setVisibility(visibility);
        commentEditText.setHint(R.string.finish_order_comment_hint);
        commentEditText.setText(OrderManager.getInstance().getComment());
        commentEditText.setSelection(OrderManager.getInstance().getComment().length());
    }

    /**
     * Applies per-mode visibility after measuring heights. Middle screen and fast mode handle
     * their normal states and return; address editing, and in fast mode crew-type selection too,
     * break out to hideAllViews(false). Final and unspecified modes call hideAllViews(true) for
     * address editing, which also shows the additional buttons. Special-transport mode sets
     * visibility per ordinal and may run the pending crew animation.
     */
    private void updateViewVisibility() {
        measureButtonsHeights();
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    updatePaymentGroupVisibility();
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    // The pre-order time view is made visible here; updatePreOrderTime, run later
                    // in updateFromState, hides it again when there is no scheduled time to show.
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    footerButtonSeparator.setVisibility(View.VISIBLE);
                    return;
                }
                hideAllViews(true);
                return;
            case APP_IN_FAST_MODE:
                // Crew-type selection is excluded together with address editing, so both end in
                // hideAllViews(false).
                if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS && displayingType != OrderScreenState.SELECTING_CREW_TYPE) {
                    updatePaymentGroupVisibility();
                    // With a middle screen, a pending animation resets the crew selection instead
                    // of animating, except in SELECTING_CREW where the request stays pending.
                    // Without one, a pending request starts the crew animation, and with no
                    // request the additional buttons are removed from layout.
                    if (OrderManager.getInstance().hasMiddleScreen()) {
                        if (useAnimation && displayingType != OrderScreenState.SELECTING_CREW) {
                            useAnimation = false;
                            resetCrewSelection();
                        }
                    } else if (useAnimation) {
                        useAnimation = false;
                        startCrewAnimation();
                    } else {
                        additionalButtons.setVisibility(View.GONE);
                    }
                    if (shouldShowRequirementsGroup()) {
                        requirementsGroup.setVisibility(View.VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(View.INVISIBLE);
                    }

                    // The badge is made visible unconditionally here; updateRequirementsTab, which
                    // updateFromState calls right after, hides it when there is nothing to count.
                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // GONE here, unlike the other modes, so the time text takes no layout space in
                // special-transport mode.
                preOrderTimeText.setVisibility(View.GONE);
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            startCrewAnimation();
                        } else {
                            additionalButtons.setVisibility(View.GONE);
                        }
                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentTypeSubtitle.setVisibility(View.GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // Consumes the pending animation for any ordinal; for the first two cases it was
                // already consumed above, so this step does nothing there.
                if (useAnimation) {
                    useAnimation = false;
                    startCrewAnimation();
                }
                return;
            default:
                return;
        }
        // Reached only through the break statements above, for the states where the tab contents
        // should be hidden without forcing the additional buttons visible.
        hideAllViews(false);
    }

    /**
     * Opens the auction through the listener, then logs the price-change event even when no
     * listener is set.
     */
    private void onAuctionFinalClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openAuction();
        }
        notifyAuctionPriceChange();
    }

    /**
     * Calls the listener only when orders are allowed; otherwise the already consumed useAnimation
     * request is dropped without effect.
     */
    private void startCrewAnimation() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && orderManager.isOrderAllowed()) {
            listener.showCrewSelection();
        }
    }

    /**
     * Special-transport handler for its first listed state; it opens crew-type selection.
     */
    private void onJaldaToClick(@SuppressWarnings("unused") View view) {
        if (listener != null) {
            listener.openCrewTypeSelection();
        }
    }

    /**
     * Moves the guideline inside the additional-buttons layout by cloning its constraints,
     * changing the percent and applying them back. Final screen uses -1; fast mode uses 0.5 with
     * both tabs, 1 with payment only, 0 with requirements only, and keeps the old percent when
     * neither shows; special-transport mode changes it only in the request state; other modes use
     * 0 without prepaid, else 0.5.
     */
    private void updateConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalButtons);
        boolean shortWidth = !PaymentManager.getInstance().isPrepaidAllowed();
        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                constraintSet.setGuidelinePercent(R.id.guideline, -1f);
                break;
            case APP_IN_FAST_MODE:
                if (shouldShowPaymentGroup() && shouldShowRequirementsGroup()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5f);
                } else if (shouldShowPaymentGroup()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 1f);
                } else if (shouldShowRequirementsGroup()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0f);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                if (displayingType == OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST) {
                    constraintSet.setGuidelinePercent(R.id.guideline, -1F);
                }
                break;
            default:
                if (shortWidth) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0F);
                } else {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                }
        }
        constraintSet.applyTo(additionalButtons);
        additionalButtons.requestLayout();
    }

    /**
     * If OrderManager is active and can use the crew, the active flag is set again and the panel
     * enters special-transport mode; otherwise the flag is cleared and the normal mode is derived.
     * Since this runs on every laid-out refresh, an active order that cannot use the crew is
     * deactivated here.
     */
    private void updateAppMode() {
        OrderManager jaldaToManager = OrderManager.getInstance();
        if (jaldaToManager.isActive() && jaldaToManager.canUseCrew()) {
            jaldaToManager.setActive(true);
            setJaldaToMode();
        } else {
            jaldaToManager.setActive(false);
            updateAppModeFromState();
        }
    }

    /**
     * With a token and an active OrderManager, logs the next-button event and moves to the
     * special-transport request state through the listener. Without a token it starts AuthActivity
     * and shows progress; with a token but no active manager the tap does nothing.
     */
    private void onJaldaToRequestClick(OrderManager jaldaToManager, View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (jaldaToManager.isActive()) {
                sendNextButtonEvent();
                OrderScreenState state = OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                setDisplayingType(state);
                if (listener != null) {
                    listener.onCrewGroupSelected(state);
                }
            }
        } else {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
        }
    }

    /**
     * Enables crew-type selection only for a valid crew-types object with a non-empty list; a null
     * object, a null list or zero items all disable it.
     */
    private void updateCrewTypesEnabled(ClientCrewTypes crewTypes) {
        boolean isEnabled = ValidationStatus.isValid(crewTypes);
        boolean hasCrews = crewTypes != null && crewTypes.getCrewTypes() != null && crewTypes.getCrewTypes().size() > 0;
        setCrewTypesSelectionEnabled(isEnabled && hasCrews);
    }

    /**
     * With a token it opens comment input; without one it starts AuthActivity and shows progress.
     */
    private void onJaldaToOrderClick(@SuppressWarnings("unused") View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (listener != null) {
                listener.openCommentInput();
            }
        } else {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
        }
    }

    /**
     * Hides the comment field in middle, fast and unspecified modes. The final screen fills and
     * shows it through updateCommentField except while editing addresses. Special-transport mode
     * hides it in the listed states and leaves its visibility unchanged in any other.
     */
    private void updateCommentVisibility() {
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                commentEditText.setVisibility(View.GONE);
                return;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderScreenState.EDITING_ALL_ADDRESS) {
                    updateCommentField();
                    return;
                }
                commentEditText.setVisibility(View.GONE);
                return;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentEditText.setVisibility(View.GONE);
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Needs a token, a listener that allows ordering and an active OrderManager. A validation
     * message id other than -1 shows a short toast and stays. A failed bundle check with no groups
     * creates the order at once with a fresh UUID and progress; otherwise the panel logs the
     * next-button event and moves to SELECTING_AVAILABLE_SPECIAL_TRANSPORT.
     */
    private void onJaldaToSelectClick(OrderManager jaldaToManager, OrderManager orderManager, View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (listener != null && listener.isOrderEnabled() && jaldaToManager.isActive()) {
                int messageId = listener.getValidationMessageId();
                if (messageId != -1) {  // no work type or duration yet: the request stays open
                    Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
                    return;
                }
                OrderBundleCheck orderCheck = OrderManager.getInstance().getBundleCheck();
                // The same condition decides the footer text in updateOrderPrice for this state,
                // so the button reads special_transport_create_order exactly when this branch
                // creates the order.
                if (orderCheck != null && !orderCheck.isSuccess() && orderCheck.getGroups().isEmpty()) {
                    footerButton.setInProgress(true);
                    orderManager.resetOrderUuid();
                    listener.createJaldaTo();
                    return;
                }
                sendNextButtonEvent();
                OrderScreenState state = OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                setDisplayingType(state);
                if (listener == null) {
                    return;
                }
                listener.onCrewGroupSelected(state);
            }
        } else {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
        }
    }

    /**
     * Clears the subtitle text, then fills it by client type and payment type. Individuals with a
     * card see the card title, except for one brand that gets none; cashless individuals get an
     * individual or family label. Entities get the card title or the entity label, but only
     * outside the final screen and with no active order. With no client the subtitle is hidden;
     * visibility otherwise changes only in some branches, so an earlier value can persist.
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo client) {
        paymentTypeSubtitle.setText(null);
        if (client != null) {
            BankCard bankCard = getUsedBankCard();
            switch (client.getClientType()) {
                case INDIVIDUAL:
                    switch (paymentType) {
                        case "card":
                            if (bankCard != null) {
                                // The balance only decides whether visibility is also set; the
                                // subtitle text is the same in both branches.
                                if (hasPositiveBalance()) {
                                    if (bankCard.isSberPay()) {
                                        paymentTypeSubtitle.setText(null);
                                    } else {
                                        paymentTypeSubtitle.setText(bankCard.getTitle());
                                    }
                                } else {
                                    if (bankCard.isSberPay()) {
                                        paymentTypeSubtitle.setText(null);
                                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                                    } else {
                                        paymentTypeSubtitle.setText(bankCard.getTitle());
                                        paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            return;
                        case "cashless":
                        case "cashless_n_cash":
                            // Shown only outside the final screen, with no active order and
                            // prepaid allowed. The label goes into the title view through
                            // setCacheLessPaymentOptionSubtitle, while this branch only makes the
                            // subtitle visible.
                            if (!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                    && !OrderManager.getInstance().isActive()
                                    && PaymentManager.getInstance().isPrepaidAllowed()) {

                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                // Individuals with neither an employee name nor a family account
                                // get the individual label, all others the family label.
                                if (!client.isIndividualWithEmployeeName() && !client.isIndividualFamilyAccount()) {
                                    setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
                                } else {
                                    setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.nav_item_favorites_family_msg));
                                }
                            }
                            return;
                        default:
                            return;
                    }
                case ENTITY:
                    if (!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !OrderManager.getInstance().isActive()) {
                        switch (paymentType) {
                            case "card":
                                if (bankCard != null) {
                                    if (bankCard.isSberPay()) {
                                        paymentTypeSubtitle.setText(null);
                                    } else {
                                        paymentTypeSubtitle.setText(bankCard.getTitle());
                                    }
                                }
                                return;
                            case "cashless":
                            case "cashless_n_cash":
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
        // Reached only with a null client, since every branch of the client switch returns.
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
    }

    /**
     * With a token and an active OrderManager, shows progress and creates the special-transport
     * order with a fresh UUID; without a token, starts AuthActivity with progress shown.
     */
    private void onJaldaToDoneClick(OrderManager jaldaToManager, OrderManager orderManager, View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (jaldaToManager.isActive()) {
                footerButton.setInProgress(true);
                if (listener != null) {
                    orderManager.resetOrderUuid();
                    listener.createJaldaTo();
                }
            }
        } else {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        }
    }

    /**
     * All three must hold: the address cache data validates and both session lists and cache are
     * loaded. Example: valid data with lists loaded but the cache not yet loaded gives false,
     * which disables the payment tab and the pager.
     */
    private boolean isPaymentOptionsAvailable(JsonDataObject jsonDataCache, boolean listsLoaded, boolean cacheLoaded) {
        return ValidationStatus.isValid(jsonDataCache) && listsLoaded && cacheLoaded;
    }

    /**
     * With a token and an active OrderManager, moves to SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
     * marks the manager ready, then tells the listener about the confirmation before the state
     * change. Without a token it starts AuthActivity with progress.
     */
    private void onAddTechConfirmClick(OrderManager jaldaToManager, View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (jaldaToManager.isActive()) {
                OrderScreenState state = OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                setDisplayingType(state);

                if (listener != null) {
                    jaldaToManager.setReady(true);
                    listener.onAddTechConfirmed();
                    listener.onCrewGroupSelected(state);
                }
            }
        } else {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        }
    }

    /**
     * Needs crew types, requirements snapshot and address data to validate, plus at least one
     * reason to open the tab: crew requirements, a scheduled order, friend orders allowed or a
     * private order. Example: all three valid but none of the four flags set gives false, so the
     * tab stays disabled.
     */
    private boolean isRequirementsAvailable(RequirementsSnapshot requirementsSnapshot, ClientCrewTypes crewTypes, JsonDataObject json) {
        boolean crewTypesValid = ValidationStatus.isValid(crewTypes);
        boolean requirementsValid = ValidationStatus.isValid(requirementsSnapshot);
        boolean jsonValid = ValidationStatus.isValid(json);
        boolean statusesValid = crewTypesValid && requirementsValid && jsonValid;

        boolean hasCrewRequirements = RequirementsManager.getInstance().hasCrewRequirements();
        boolean orderScheduled = OrderManager.getInstance().isOrderScheduled();
        boolean friendOrderAllowed = OrderManager.getInstance().isFriendOrderAllowed();
        boolean orderPrivate = OrderManager.getInstance().isOrderPrivate();
        boolean hasParams = hasCrewRequirements || orderScheduled || friendOrderAllowed || orderPrivate;

        return statusesValid && hasParams;
    }

    /**
     * With a token and an active OrderManager, moves to SELECTING_AVAILABLE_SPECIAL_TRANSPORT and
     * reports the new time before the state change; without a token it starts AuthActivity with
     * progress.
     */
    private void onJaldaToSetTimeClick(OrderManager jaldaToManager, View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            if (jaldaToManager.isActive()) {
                OrderScreenState state = OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                setDisplayingType(state);
                if (listener != null) {
                    listener.onNewTimeSelected();
                    listener.onCrewGroupSelected(state);
                }
            }
        } else {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
        }
    }

    /**
     * Disposes the collected subscriptions only if they are not already disposed, so a second call
     * does nothing; afterwards the panel no longer refreshes on data changes.
     */
    @SuppressWarnings("unused")
    public void clearSubscriptions() {
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
    }

    /**
     * Order matters: the auction slide and visibility come first, then tab contents and time, then
     * tab enabling, the pager state and the guideline position. Tab enabling also rebuilds the
     * toggle listeners with the current displayingType. The pager is enabled only when both tabs
     * are available.
     */
    private void updateFromState() {
        animateBottomPanel();
        updateViewVisibility();
        updatePaymentOptionsTab();
        updateRequirementsTab();
        updatePreOrderTime();

        ClientCrewTypes crewTypes = CrewManager.getInstance().getCurrentState();
        updateCrewTypesEnabled(crewTypes);
        RequirementsSnapshot requirementsSnapshot = RequirementsManager.getInstance().getRequirementsState();
        JsonDataObject jsonDataObject = AddressCache.getInstance().getData();

        boolean isPaymentOptionsAvailable = isPaymentOptionsAvailable(jsonDataObject, SessionManager.getInstance().isListsLoaded(), SessionManager.getInstance().isCacheLoaded());
        setPaymentOptionsTabEnabled(isPaymentOptionsAvailable);
        boolean isRequirementsAvailable = isRequirementsAvailable(requirementsSnapshot, crewTypes, jsonDataObject);
        setRequirementsTabEnabled(isRequirementsAvailable);

        if (listener != null) {
            listener.setPagerState(isPaymentOptionsAvailable && isRequirementsAvailable);
        }

        updateConstraints();
    }

    /**
     * Resets the state to NOTHING_SELECTED and opens entrance input, but does not refresh the
     * panel itself.
     */
    private void onJaldaToCancelClick(View view) {
        setDisplayingType(OrderScreenState.NOTHING_SELECTED);
        if (listener != null) {
            listener.openEntranceInput();
        }
    }

    /**
     * Defaults to true without a listener; when the listener says no action is allowed,
     * updateOrderPrice disables the footer button.
     */
    private boolean isCrewReady() {
        if (listener != null) {
            return listener.isActionAllowed();
        } else {
            return true;
        }
    }

    /**
     * Public entry for payment readiness. Unless the order is checkable, progress is the inverse
     * of readiness: not ready shows progress. A ready state also re-runs updateFooterButton,
     * refreshing text and click handler; not ready leaves the handler as it is.
     */
    public void onPaymentStateChanged(boolean isReady) {
        if (!OrderManager.getInstance().isOrderCheckable()) {
            footerButton.setInProgress(!isReady);
        }

        if (isReady) {
            updateFooterButton();
        }
    }

    /**
     * Returning false lets the touch continue to the EditText, so it still gains focus and places
     * the cursor after the pan mode is set.
     */
    private boolean onCommentTouch(View view, MotionEvent motionEvent) {
        setSoftInputPan();
        return false;
    }

    /**
     * Every create-order state shares this handler.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderPressed;
    }

    /**
     * Performs the next step after a crew choice. A super-group partner crew type opens PARTNER or
     * FRAME_PARTNER, stopping if it has no properties. In crew-type or route selection with a
     * non-super-group crew type, crew-type selection opens and no event is logged. Otherwise
     * requirements come first if required, then payment options if prepaid is allowed, then an
     * unscheduled order is created at once or pre-order time opens.
     */
    private void getFullModeClickHandler() {
        CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
        if (selectedCrewType != null && selectedCrewType.isSuperGroup() && selectedCrewType.isPartner()) {
            CrewType.CrewGroupProperties properties = selectedCrewType.getCrewGroupProperties();
            if (properties == null) return;
            // Any non-null properties value other than PARTNER, not only FRAME_PARTNER, leads to
            // the FRAME_PARTNER state.
            listener.onCrewGroupSelected(properties == CrewType.CrewGroupProperties.PARTNER ? OrderScreenState.PARTNER : OrderScreenState.FRAME_PARTNER);
        } else if ((displayingType == OrderScreenState.SELECTING_CREW_TYPE || displayingType == OrderScreenState.SELECTING_ROUTE)
                && selectedCrewType != null && !selectedCrewType.isSuperGroup()) {
            if (listener != null) {
                listener.openCrewTypeSelection();
            }
            return;
        } else {
            if (RequirementsManager.getInstance().isRequired()) {
                if (listener != null) {
                    listener.onCrewGroupSelected(OrderScreenState.SELECTING_REQUIREMENTS);
                }
            } else if (PaymentManager.getInstance().isPrepaidAllowed()) {
                listener.onCrewGroupSelected(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
            } else {
                if (!OrderManager.getInstance().isOrderScheduled()) {
                    listener.createOrder();
                    return;
                }
                listener.onCrewGroupSelected(OrderScreenState.SELECTING_PRE_ORDER_TIME);
            }
        }

        // Logged only on the paths that did not return above.
        sendNextButtonEvent();
    }

    /**
     * Shared by the tab icon and subtitle code; null means no client, no payment options or no
     * matching card.
     */
    private BankCard getUsedBankCard() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options != null) {
                if (client.isIndividualWithEmployeeName()) {
                    return options.findCardInList(client.getPaymentGateOwnerId(), client.getClientId());
                } else {
                    return options.findSelectedCard();
                }
            }
        }

        return null;
    }

    /**
     * Asks the listener to reset payment only when there is a middle screen or the order is
     * linked.
     */
    private void resetCrewSelection() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && (orderManager.hasMiddleScreen() || orderManager.isOrderLinked())) {
            listener.resetPayment();
        }
    }

    /**
     * The emitted crew types are ignored; the refresh reads the current state from CrewManager
     * instead.
     */
    private void onCrewTypesLoaded(ClientCrewTypes crewTypes) throws Exception {
        onReadyToShow();
    }

    /**
     * Enabled tabs use the accent color, disabled ones the platform darker gray.
     */
    private int getTabTintColor(boolean isEnabled) {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int colorBlack = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return isEnabled ? accentColor : colorBlack;
    }

    private static void logTariffError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * The parameter shadows the field, so the lambda captures the target state passed in, not the
     * field's later value.
     */
    private View.OnClickListener createDisplayingTypeListener(OrderScreenState displayingType) {
        return view -> onDisplayingTypeClick(displayingType, view);
    }

    /**
     * The emitted client is ignored; selection is disabled until onCrewTypeChanged or the next
     * refresh enables it again.
     */
    private void onClientInfoDisabled(ClientInfo info) throws Exception {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * Order matters: the layout must be inflated and the views found before anything reads them.
     * Tabs and crew selection start disabled until the first refresh, though the listener is still
     * null here, so disabling crew selection has no effect yet. Separators are found after the
     * subscriptions start, and margins and the auction control are set last.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        findBottomViews();
        findPaymentViews();
        findRequirementViews();
        findInputViews();
        setupAddTechButton();
        setupTabClickListeners();
        setupCommentInput();

        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);
        subscribeToData();
        findSeparatorViews();
        updateLayoutMargins();
        setupAuctionControl();
    }

    /**
     * Reads the current crew type, clears CrewManager's cache and reads it again; when both exist
     * and differ, requirements are copied from the old type to the new one. The refresh runs only
     * when there was an old crew type that is not a JaldaTo type and there are no partners.
     */
    private void onCrewTypeChanged(ClientInfo info) throws Exception {
        CrewType oldCrewType = CrewManager.getInstance().getCurrentCrewType();
        CrewManager.getInstance().clearCache();
        CrewType newCrewType = CrewManager.getInstance().getCurrentCrewType();
        if (oldCrewType != null && newCrewType != null && !oldCrewType.equals(newCrewType)) {
            RequirementsManager.getInstance().copyRequirements(oldCrewType, newCrewType);
        }

        if (oldCrewType != null && !oldCrewType.isJaldaTo() && !CrewManager.getInstance().hasPartners()) {
            updateFromState();
            onReadyToShow();
        }
    }

    /**
     * Finds, labels and wires the add-tech button and starts it hidden; setAddTechVisible shows it
     * later.
     */
    private void setupAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable, BitmapUtils.IconPosition.END);
        addTechButton.setOnClickListener(this::onAddJaldaToClick);
        addTechButton.setVisibility(View.GONE);
    }

    /**
     * Logs the error and re-enables crew-type selection, so an error on the client stream does not
     * leave selection disabled.
     */
    private void onCrewTypesError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * Called once from initViews. With auctions available the control is shown, the guideline sits
     * at 0.5 and the button gets a nano left margin; otherwise the control is GONE, the guideline
     * sits at 0 and both margins are normal. The right margin is the normal margin in both cases.
     */
    private void updateLayoutMargins() {
        ConstraintLayout.LayoutParams buttonsGuidelineParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        if (isAuctionAvailable()) {
            auctionControl.setVisibility(VISIBLE);

            if (buttonsGuidelineParams != null) {
                buttonsGuidelineParams.guidePercent = 0.5F;
            }
        } else {
            auctionControl.setVisibility(GONE);

            if (buttonsGuidelineParams != null) {
                buttonsGuidelineParams.guidePercent = 0.0F;
            }
        }

        buttonsGuideline.setLayoutParams(buttonsGuidelineParams);
        ConstraintLayout.LayoutParams footerButtonViewParams = (ConstraintLayout.LayoutParams) footerButton.getLayoutParams();
        int margin;
        if (isAuctionAvailable()) {
            //small margin from left
            footerButtonViewParams.leftMargin = (int) getResources().getDimension(R.dimen.nano_margin);
            margin = (int) getResources().getDimension(R.dimen.normal_margin);
        } else {
            margin = (int) getResources().getDimension(R.dimen.normal_margin);
            footerButtonViewParams.leftMargin = margin;
        }
        footerButtonViewParams.rightMargin = margin;

        footerButton.setLayoutParams(footerButtonViewParams);

        buttonsGuideline.requestLayout();
        footerButton.requestLayout();
    }

    private static void logCrewError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Finds the two tab groups, the comment field and the footer button; updateFooterButton and
     * updateOrderPrice assume the footer button is present.
     */
    private void findInputViews() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEditText = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    private void onRequirementsChanged(RequirementsSnapshot requirementsSnapshot) throws Exception {
        onReadyToShow();
    }

    /**
     * Puts a cash icon in place as a placeholder until updatePaymentOptionsTab draws the real
     * type.
     */
    private void findPaymentViews() {
        selectPaymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        paymentOptionsIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    private static void logRequirementsError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Picks the pre-order or fast requirements icon once, at inflation time, from
     * isOrderScheduled; no other code in this class changes these drawables, only their tint and
     * alpha.
     */
    private void findRequirementViews() {
        OrderManager manager = OrderManager.getInstance();
        selectRequirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(manager.isOrderScheduled() ? R.drawable.ic_requirements_pre_order : R.drawable.ic_requirement_fast));
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(!manager.isOrderScheduled() ? R.drawable.ic_requirement_fast : R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color));
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    private void onPaymentOptionsChanged(JsonDataObject dataObject) throws Exception {
        onReadyToShow();
    }

    private static void logPaymentOptionsError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    private void findSeparatorViews() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Switches appMode to special transport. When displayingType's ordinal is one of the listed
     * values it is kept, any other value is reset to NOTHING_SELECTED, and a null displayingType
     * is left as it is.
     */
    private void setJaldaToMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        if (displayingType != null) {
            switch (displayingType.ordinal()) {
                case 1:
                case 21:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    setDisplayingType(OrderScreenState.NOTHING_SELECTED);
                    break;
            }
        }
    }

    private void onPreOrderPolicyChanged(Boolean aBoolean) throws Exception {
        onReadyToShow();
    }

    /**
     * No address cache data gives the unspecified mode. With crew time limited and a middle screen
     * the listed states pick middle or final mode while any other state leaves appMode unchanged;
     * without a middle screen the mode is final. Otherwise, if orders are allowed, the mode is
     * fast; if not, appMode stays as it was.
     */
    private void updateAppModeFromState() {
        AppMode newMode;
        if (AddressCache.getInstance().getData() == null) {
            newMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderManager.getInstance().isCrewTimeLimited()) {
            if (OrderManager.getInstance().hasMiddleScreen()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        newMode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        newMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    default:
                        return;
                }
            } else {
                newMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else if (OrderManager.getInstance().isOrderAllowed()) {
            newMode = AppMode.APP_IN_FAST_MODE;
        } else {
            return;
        }
        setCurrentAppMode(newMode);
    }

    private static void logFlagError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Writes the label into the title view rather than the subtitle, and only when prepaid is
     * allowed and the panel is not editing addresses, adding a comment or phone, or adding special
     * transport.
     */
    private void setCacheLessPaymentOptionSubtitle(String text) {
        if (PaymentManager.getInstance().isPrepaidAllowed()) {
            OrderScreenState state = displayingType;
            if (state != OrderScreenState.EDITING_ALL_ADDRESS && state != OrderScreenState.ADDING_COMMENT && state != OrderScreenState.ADDING_PHONE
                    && state != OrderScreenState.ADDING_SPECIAL_TRANSPORT) {
                paymentTypeText.setVisibility(View.VISIBLE);
                paymentTypeText.setText(text);
            }
        }
    }

    /**
     * Copies the field into a local before the null check and the call.
     */
    private void setCrewTypesSelectionEnabled(boolean enabled) {
        MenuListener listener = this.listener;
        if (listener != null) {
            listener.setCrewTypesEnabled(enabled);
        }
    }

    private void setCurrentAppMode(AppMode newMode) {
        appMode = newMode;
    }

    /**
     * Scales the icon's height and width by 1.55 for the enlarged layout, or 1.0 otherwise, and
     * picks the matching top margin. Example: with a 40 px item height and a 24 px icon size the
     * enlarged icon is 62 by 37 px, 37.2 truncated by the int cast.
     */
    private void setImageLayout(boolean setIncreasedLayout) {
        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) paymentOptionsIcon.getLayoutParams();
        float imageFactor = setIncreasedLayout ? 1.55F : 1.0F;
        imageParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * imageFactor);

        imageFactor = !setIncreasedLayout ? 1.0F : 1.55F;
        imageParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * imageFactor);
        imageParams.topMargin = (int) getResources().getDimension(setIncreasedLayout ? R.dimen.payment_icon_top_margin : R.dimen.medium_margin);
        paymentOptionsIcon.setLayoutParams(imageParams);
        paymentOptionsIcon.requestLayout();
        paymentOptionsIconBackground.requestLayout();
    }

    /**
     * Tints the foreground icon with the enabled or disabled color only for cash and cashless
     * types; other types keep the drawables updatePaymentOptionsTab set. A disabled tab gets a
     * null click listener, an enabled one a fresh toggle built from the current displayingType.
     */
    private void setPaymentOptionsTabEnabled(boolean isEnabled) {
        int titleTint = getTabTintColor(isEnabled);
        String paymentType = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
        switch (paymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.tintImageView(paymentOptionsIcon, titleTint);
                break;
            default:
        }

        View.OnClickListener listener = isEnabled ? createPaymentOptionsListener() : null;
        selectPaymentOptionsTab.setOnClickListener(listener);
    }

    /**
     * Always tints the requirements icon, then installs a fresh toggle when enabled or removes the
     * click listener when disabled.
     */
    private void setRequirementsTabEnabled(boolean isEnabled) {
        int titleTint = getTabTintColor(isEnabled);
        BitmapUtils.tintImageView(requirementsIcon, titleTint);
        View.OnClickListener listener = isEnabled ? createRequirementsListener() : null;
        selectRequirementsTab.setOnClickListener(listener);
    }

    /**
     * Finds the bottom row views used for auction sliding and the additional-buttons constraint
     * changes.
     */
    private void findBottomViews() {
        additionalButtons = findViewById(R.id.additional_buttons);
        auctionControl = findViewById(R.id.footer_auction);
        buttonsGuideline = findViewById(R.id.guideline_buttons);
    }

    private void onPreOrderChanged(Boolean aBoolean) throws Exception {
        onReadyToShow();
    }

    /**
     * Completion callback of slideIn; it allows the next slide.
     */
    private void enableAnimation() {
        canAnimate = true;
    }

    /**
     * The same rule feeds updatePaymentGroupVisibility and updateConstraints, so the group's
     * visibility and the guideline's split always agree.
     */
    private boolean shouldShowPaymentGroup() {
        return PaymentManager.getInstance().isPrepaidAllowed() && !OrderManager.getInstance().isActive();
    }

    /**
     * Completion callback of slideOut: hides the control before allowing the next slide.
     */
    private void hideAuctionAndEnableAnimation() {
        auctionControl.setVisibility(GONE);
        canAnimate = true;
    }

    /**
     * Example: requirements required but an active order gives false; a scheduled order without
     * requirements and no active order gives true.
     */
    private boolean shouldShowRequirementsGroup() {
        boolean required = RequirementsManager.getInstance().isRequired();
        boolean scheduled = OrderManager.getInstance().isOrderScheduled();
        return (required || scheduled) && !OrderManager.getInstance().isActive();
    }

    /**
     * Same Done action as submitComment; this one is posted by onCreateOrderPressed.
     */
    private void submitCommentFinal() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void sendNextButtonEvent() {
        Analytics.getInstance().logEvent("on_next_btn_click", new Bundle());
    }

    /**
     * With a token, posts the comment submission so it runs after this click handler, resets the
     * UUID as isPaymentRequired decides, and creates the order when a listener exists. Without a
     * token it starts AuthActivity with mode true and, unlike the other handlers, leaves the
     * button's progress unchanged.
     */
    private void onCreateOrderPressed(@SuppressWarnings("unused") View view) {
        if (AuthManager.getInstance().hasAccessToken()) {
            commentEditText.post(this::submitCommentFinal);

            if (listener != null) {
                if (isPaymentRequired()) {
                    OrderManager.getInstance().resetOrderUuid();
                }
                listener.createOrder();
            }
        } else {
            AuthActivity.startWithMode(getContext(), true);
        }
    }

    /**
     * Clears and hides the contents of both tabs; the flag only decides whether the
     * additional-buttons layout is also made visible. Views become INVISIBLE rather than GONE, so
     * the layout keeps its space.
     */
    private void hideAllViews(boolean fullGroup) {
        if (fullGroup) {
            additionalButtons.setVisibility(View.VISIBLE);
        }
        addTechButton.setVisibility(GONE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        //Time
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
        //Requirements
        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
        requirementsGroup.setVisibility(View.INVISIBLE);
        //Payment
        paymentOptionsIcon.setVisibility(View.INVISIBLE);
        paymentOptionsIconBackground.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        paymentOptionsGroup.setVisibility(View.INVISIBLE);

        tabsLargeSeparator.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the new state, tells the listener and refreshes; without a listener the tap changes
     * nothing.
     */
    private void onDisplayingTypeClick(OrderScreenState displayingType, View view) {
        if (listener != null) {
            setDisplayingType(displayingType);
            listener.onCrewGroupSelected(displayingType);
            onReadyToShow();
        }
    }

    public void notifyBonusDone() {
        Analytics.getInstance().logEvent("on_bonus_done", new Bundle());
    }

    public void notifyCodeDone() {
        Analytics.getInstance().logEvent("on_code_done", new Bundle());
    }

    /**
     * Does nothing while an order is active, or when there is no first address and cancelling is
     * not allowed. Otherwise updates the price text once laid out and forwards onReadyToShow to
     * the auction control, without touching mode, visibility or click handlers.
     */
    public void refreshAuction() {
        if (OrderManager.getInstance().isActive()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.getFirstAddress() == null && !orderManager.isCancelAllowed()) {
            return;
        }

        if (isViewLaidOut()) {
            updateOrderPrice();
        }

        if (auctionControl != null) {
            auctionControl.onReadyToShow();
        }
    }

    /**
     * Main refresh entry. Its own views update only once isViewLaidOut returns true, but the
     * auction control is forwarded the call either way. updateAppMode must run first, because
     * every later step branches on appMode; the tab animation runs last so it animates towards the
     * final displayingType.
     */
    @Override
    public void onReadyToShow() {
        if (isViewLaidOut()) {
            if (listener != null) {
                listener.onBeforeRefresh();
            }
            updateAppMode();
            updateFromState();
            updateCommentVisibility();
            updateFooterButton();
            animateTabSelection();
        }
        if (auctionControl != null) {
            auctionControl.onReadyToShow();
        }
    }

    /**
     * Lets the owner show or hide the add-tech button; updateViewVisibility hides it again in most
     * states on the next refresh.
     */
    public void setAddTechVisible(boolean add) {
        addTechButton.setVisibility(add ? VISIBLE : GONE);
    }

    void setBottomSeparatorVisible(boolean visible) {
        footerButtonSeparator.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Changes the text only in BONUS_SELECT or CODE_INPUT; in any other state setBonusButtonText
     * does nothing.
     */
    public void updateOrderButtonText() {
        OrderButtonHelper.setBonusButtonText(footerButton, displayingType);
    }

    /**
     * Null-checked because the owner may call it before the views are found.
     */
    public void setOrderButtonProgress(boolean isInProgress) {
        if (footerButton != null) {
            footerButton.setProgressState(isInProgress);
        }
    }

    public void resetAnimationFlag() {
        canAnimate = true;
    }

    /**
     * Sets the footer's text, enabled, error and progress states. Checks run in order: no token
     * shows the auth-needed error; a disallowed map location shows an error and enables the button
     * only for bonus or code input; a crew that is not ready disables it with invoice text. Only
     * then does the mode switch choose text per state.
     */
    void updateOrderPrice() {
        boolean authorized = AuthManager.getInstance().hasAccessToken();
        if (!authorized) {
            footerButton.setErrorState(true);
            footerButton.setPriceText(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                    FooterButtonView.TextMode.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!MapSettings.getInstance().isAllowed(false)) {
            footerButton.setErrorState(true);
            // Only the bonus and code-input states keep the button usable when the map location is
            // not allowed.
            footerButton.setEnabled(displayingType == OrderScreenState.BONUS_SELECT || displayingType == OrderScreenState.CODE_INPUT);

            if (isCrewAllowed(CrewManager.getInstance().getCurrentCrewType()) && displayingType == OrderScreenState.NOTHING_SELECTED) {
                if (isPreorderAvailable()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    footerButton.setText(R.string.create_order_btn_text);
                }
            } else {
                footerButton.setPriceText(null, R.string.not_in_radius_of_taxi, FooterButtonView.TextMode.DOUBLE_LINE);
            }
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!isCrewReady()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        footerButton.setWithoutDiscountPrice(null);

        CrewManager crewManager = CrewManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
        // False only in the AUCTION state when the listener reports auctions as disabled.
        boolean isAuctionEnabled = isAuctionReady();
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                footerButton.setEnabled(isAuctionEnabled);
                if (displayingType != OrderScreenState.AUCTION) {
                    footerButton.setInProgress(false);
                }
                footerButton.setErrorState(false);
                switch (displayingType.ordinal()) {
                    case 1:
                    case 27:
                        // && binds tighter than ||, so the next-step text shows either for a
                        // time-limited, non-default partner crew, or for any crew type with a
                        // non-empty partner frame link.
                        if (orderManager.isCrewTimeLimited() && !crewManager.isDefaultCrew() && crewManager.isPartnerCrew()
                                || selectedCrewType != null && !TextUtils.isEmpty(selectedCrewType.getLinkToPartnerFrame())) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4: {
                        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
                        // Same no-payments test as in updatePaymentOptionsTab, here turning the
                        // button into an error.
                        if (!PaymentManager.getInstance().canPayWithInfo(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
                            footerButton.setErrorState(true);
                            if (isCrewAllowed(CrewManager.getInstance().getCurrentCrewType()) && displayingType == OrderScreenState.NOTHING_SELECTED) {
                                if (isPreorderAvailable()) {
                                    footerButton.setText(R.string.offer_dialog_negative);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else {
                                footerButton.setPriceText(null, R.string.no_payments_available, FooterButtonView.TextMode.DOUBLE_LINE);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        }
                        OrderButtonHelper.updateMiddleScreenButton(footerButton, displayingType, getContext());
                        return;
                    }
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                    case 25:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 17:
                        // Leaves the previous text when the crew type has no partner site link,
                        // only clearing the without-discount price after the switch.
                        if (selectedCrewType != null && selectedCrewType.getLinkToPartnerSite() != null && !selectedCrewType.getLinkToPartnerSite().isEmpty()) {
                            footerButton.setText(R.string.btm_to_site_txt);
                        }
                        break;
                    case 19:
                    case 20:
                        OrderButtonHelper.setBonusButtonText(footerButton, displayingType);
                        return;
                    case 0:
                        if (isCrewTypeAllowed()) {
                            footerButton.setText(R.string.button_next);
                            return;
                        }
                        OrderButtonHelper.updateMiddleScreenButton(footerButton, displayingType, getContext());
                        break;
                    case 16:
                        if (isPreorderAvailable()) {
                            footerButton.setText(R.string.offer_dialog_negative);
                        } else {
                            footerButton.setText(R.string.create_order_btn_text);
                        }
                        break;
                    case 23:
                        footerButton.setText(R.string.request_invoice_btn_text);
                        return;
                    default:
                        return;
                }
                footerButton.setWithoutDiscountPrice(null);
                return;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                footerButton.setEnabled(isAuctionEnabled);
                if (displayingType != OrderScreenState.AUCTION) {
                    footerButton.setInProgress(false);
                }
                footerButton.setErrorState(false);

                ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
                if (!PaymentManager.getInstance().canPayWithInfo(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
                    footerButton.setErrorState(true);
                    footerButton.setPriceText(null, R.string.no_payments_available, FooterButtonView.TextMode.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }
                // Same order-limit condition as in updateFooterButton, so text and handler agree
                // on whether the button leads to My Orders.
                if (orderManager.getActiveOrdersCount() < orderManager.getMaxOrdersCount() && (orderManager.isOrderReserved() || orderManager.getActiveOrdersCount() != 1)) {
                    switch (displayingType.ordinal()) {
                        case 1:
                        case 22:
                        case 27:
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            OrderButtonHelper.updateFinalScreenButton(footerButton, displayingType, getContext());
                            return;
                        case 13:
                        case 14:
                        case 15:
                        case 21:
                        case 25:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            break;
                        case 19:
                        case 20:
                            OrderButtonHelper.setBonusButtonText(footerButton, displayingType);
                            return;
                        case 0:
                            if (isCrewTypeAllowed()) {
                                // An active crew gets the line-break variant of the preorder text
                                // in the short double-line mode; otherwise the create-order text.
                                if (crewManager.isCrewActive()) {
                                    footerButton.setTextWithMode(R.string.offer_dialog_negative_line_break,
                                            FooterButtonView.TextMode.SHORT_DOUBLE_LINE);
                                    return;
                                }
                                footerButton.setText(R.string.create_order_btn_text);
                                return;
                            }
                            OrderButtonHelper.updateFinalScreenButton(footerButton, displayingType, getContext());
                            return;
                        case 16:
                            if (isPreorderAvailable()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                            break;
                        case 23:
                            footerButton.setText(R.string.request_invoice_btn_text);
                            break;
                        default:
                            return;
                    }
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }
                // Matches the My Orders handler that updateFooterButton installs in the same case.
                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            }
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Special-transport mode always resets the button to enabled, not in progress and
                // not in error before choosing its text.
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setWithoutDiscountPrice(null);

                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        return;
                    case 21:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        return;
                    case 0:
                        footerButton.setText(R.string.button_next);
                        return;
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        return;
                    case 6: {
                        // Same bundle-check condition as onJaldaToSelectClick, which creates the
                        // order directly in exactly this case.
                        OrderBundleCheck orderCheck = OrderManager.getInstance().getBundleCheck();
                        if (orderCheck != null && !orderCheck.isSuccess() && orderCheck.getGroups().isEmpty()) {
                            footerButton.setText(R.string.special_transport_create_order);
                        } else {
                            footerButton.setText(R.string.button_next);
                        }
                        return;
                    }
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        return;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        return;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        return;
                    default:
                        return;
                }
            case APP_IN_UNSPECIFIED_MODE:
                // With no address data the button is reset and shows the find-crew text;
                // updateFooterButton installs no handler for this mode.
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                return;
            default:
        }
    }

    public View getAdditionalGroup() {
        return additionalButtons;
    }

    public View getAuctionControlButton() {
        return auctionControl;
    }

    public View getBottomSeparator() {
        return footerButtonSeparator;
    }

    /**
     * Returns 0 while an order is active, otherwise the lazily measured height, which is 0 until
     * measured.
     */
    public int getButtonsViewHeight() {
        if (!OrderManager.getInstance().isActive()) {
            return buttonsHeight;
        } else {
            return 0;
        }
    }

    public View getGuideline() {
        return buttonsGuideline;
    }

    public View getOrderActionButton() {
        return footerButton;
    }

    /**
     * Adds the default corner radius to the measured remainder. Example: 700 px plus a 16 px
     * radius gives 716; an active order gives 0.
     */
    public int getWithoutButtonsViewHeight() {
        if (!OrderManager.getInstance().isActive()) {
            return withoutButtonsHeight +
                    (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
        } else {
            return 0;
        }
    }

    /**
     * Only stores the value; the panel redraws on the next onReadyToShow.
     */
    public void setDisplayingType(OrderScreenState displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * The next refresh sets the enabled state again from the mode and state checks in
     * updateOrderPrice.
     */
    public void setFooterButtonState(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    /**
     * Replaces any earlier listener; null is allowed and makes most callbacks here be skipped.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Both the current client and the current crew type must allow auction orders; a missing
     * client or crew type gives false.
     */
    public boolean isAuctionAvailable() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return false;
        }

        if (!client.isUseAuctionOrders()) {
            return false;
        }

        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        return crewType != null && crewType.isUseAuctionOrders();
    }

    /**
     * Stops the next slide from starting until resetAnimationFlag or a slide completion sets the
     * flag again.
     */
    public void disableAnimation() {
        canAnimate = false;
    }

    /**
     * Alpha is zeroed first so the fade always starts from invisible, even if the separator was
     * already showing.
     */
    void showBottomSeparatorAnimated() {
        footerButtonSeparator.setAlpha(0F);
        AnimationUtils.fadeIn(footerButtonSeparator);
        footerButtonSeparator.setVisibility(VISIBLE);
    }

    /**
     * Callbacks to the owning screen; the view calls them from click handlers and during
     * refreshes, and null-checks the listener in most places.
     */
    public interface MenuListener {

        void onNewTimeSelected();

        /**
         * Only consulted in the AUCTION state, where false disables the footer button.
         */
        boolean isAuctionEnabled();

        void onEditorDone();

        void setCrewTypesEnabled(boolean isEnabled);

        void showCrewSelection();

        void openCommentInput();

        void openEntranceInput();

        void openAuction();

        /**
         * onJaldaToSelectClick proceeds only when this returns true.
         */
        boolean isOrderEnabled();

        void createOrder();

        void createJaldaTo();

        void openAddresses();

        void onCrewGroupSelected(OrderScreenState selectedState);

        /**
         * When false, updateOrderPrice disables the footer button and shows invoice text.
         */
        boolean isActionAllowed();

        /**
         * Called at the start of each laid-out refresh, before the mode is recomputed.
         */
        void onBeforeRefresh();

        void onBonusSelected();

        void openCreateOrderPrompt();

        void onAddTechConfirmed();

        void resetPayment();

        void openMyOrders();

        /**
         * Receives true only when both tabs are available.
         */
        void setPagerState(boolean isEnabled);

        void onPhoneEntered();

        void openPartnerPage();

        void requestInvoice();

        void openCrewTypeSelection();

        void onBackRequested();

        /**
         * Returning -1 means no validation message; any other value is shown as a short toast
         * string resource.
         */
        int getValidationMessageId();
    }

    /**
     * Static helpers that compute footer text from singleton state; they change only the
     * FooterButtonView passed in and read strings from the Context, never the panel's fields.
     */
    private static class OrderButtonHelper {
        /**
         * Acts only in BONUS_SELECT or CODE_INPUT. With cost calculation on and a crew type
         * chosen, takes the base amount and its discounted price; a positive base that differs
         * from the price, with card options and a visible estimate, shows the discounted price
         * plus the base as the without-discount price. Example: base 500 discounted to 450 shows
         * 450 with 500 beside it. Every other case gets plain confirm text.
         */
        private static void setBonusButtonText(FooterButtonView footerButtonView, OrderScreenState displayingType) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();
            if (displayingType == OrderScreenState.BONUS_SELECT || displayingType == OrderScreenState.CODE_INPUT) {
                if (orderManager.isCostCalculationEnabled()) {
                    CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
                    if (selectedCrewType != null) {
                        double paymentDistance;
                        // A positive balance uses the payment distance as the base; otherwise the
                        // preliminary cost for the current crew type, which is 0.0 when unknown.
                        if (BaseMainMenuView.hasPositiveBalance()) {
                            paymentDistance = paymentManager.getPaymentDistance();
                        } else {
                            paymentDistance = getPreliminaryCost();
                        }
                        double price = PaymentManager.getInstance().getPaymentAmountWithCost(paymentDistance);
                        if (paymentDistance > 0.0 && paymentDistance != price && PaymentManager.getInstance().hasCardOptions()) {
                            // The "~" prefix marks an approximate price; it is dropped when the
                            // estimate is final, secure card is enabled or an order check is
                            // needed.
                            boolean isPreciseEstimatedPrice = selectedCrewType.isEstimateFinal() || paymentManager.isSecureCardEnabled() || orderManager.isOrderCheckNeeded();
                            String currentCrewType = "";
                            if (!isPreciseEstimatedPrice && paymentDistance > 0.0) {
                                currentCrewType = "~";
                            }
                            String costFormatted = String.format("%1$s%2$s", currentCrewType, PaymentManager.getInstance().formatPriceText(price));
                            if (selectedCrewType.isEstimateVisible()) {
                                footerButtonView.setPriceText(costFormatted, R.string.fragment_referral_code_checked_button,
                                        FooterButtonView.TextMode.DOUBLE_WORD);
                                footerButtonView.setWithoutDiscountPrice(String.format("%1$s%2$s", currentCrewType, PaymentManager.getInstance().formatPriceText(paymentDistance)));
                                return;
                            }
                        }
                    }
                }

                footerButtonView.setText(R.string.fragment_referral_code_checked_button);
                footerButtonView.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Decides footer text for the final and fast screens in the payment, requirements and
         * pre-order-time states and NOTHING_SELECTED; any other state returns unchanged. Inputs
         * are read once at the top. A break ends in setNoPriceText with isFixed, a bare return
         * leaves the button's current text, and the other returns set text directly.
         */
        private static void updateFinalScreenButton(FooterButtonView footerButtonView,
                                                    OrderScreenState displayingType,
                                                    Context context) {
            OrderManager orderManager = OrderManager.getInstance();
            CrewManager crewManager = CrewManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();

            boolean isNonUrgent = orderManager.isCostCalculationEnabled();
            boolean hasAutoSetup = orderManager.isExactAddressRequired();
            // checkFlag receives a constant false here, whereas updateMiddleScreenButton passes
            // the crew time limit.
            boolean isSelected = crewManager.checkFlag(false);
            boolean isMaxOneItem = isSingleCrewGroup();
            boolean isAutoAvailable = orderManager.isAutoCancelable();
            boolean isSubmitted = orderManager.isOrderAvailable();
            boolean isFixed = OrderManager.getInstance().isFixedRoute();
            boolean needRouteFinish = orderManager.isAddressRequired();
            boolean hasColor = orderManager.isOrderLinked();
            CrewType crewType = crewManager.getCurrentCrewType();
            AddressBeforeCreating departure = orderManager.getFirstAddress();
            AddressBeforeCreating arrival = orderManager.getDestination();
            boolean isAvailableFormula = paymentManager.getAmountForCrew(crewType) > 0.0
                    && (orderManager.isCrewAvailable(crewType) || orderManager.isCrewSelectable(crewType));
            boolean isPaymentReady = paymentManager.getPaymentDistance() > 0.0;
            boolean paymentOrderAvailable = OrderManager.getInstance().isOrderCheckNeeded();
            boolean orderProtected = isOrderBonusAvailable();

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    // With cost calculation on, three sub-cases follow: a single selectable crew
                    // group, the CrewManager flag, or neither. Each first shows the estimated
                    // price when both addresses are resolved and auto-cancel is off.
                    if (isNonUrgent) {
                        if (isMaxOneItem) {
                            // A fully resolved route with auto-cancel off means a price can be
                            // estimated.
                            if (departure != null && departure.isResolved() && arrival != null && arrival.isResolved() && !isAutoAvailable) {
                                setOrderPriceText(footerButtonView, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (hasAutoSetup && !departure.isResolved()) {
                                    break;
                                }
                                if (!isSubmitted) {
                                    // && binds tighter than ||: the no-price text follows either
                                    // for auto setup with auto-cancel, or for an optional
                                    // destination that is empty.
                                    if (hasAutoSetup && isAutoAvailable || !needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                        break;
                                    }
                                    if (!needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                        if (hasAutoSetup && arrival != null && !arrival.isResolved() || !hasColor) {
                                            break;
                                        }
                                        return;
                                    }
                                }
                            }
                            // Reached when departure is missing or empty, the order is submitted,
                            // or a required destination is empty; setNeedAddressText names what is
                            // missing or falls back to the price.
                            setNeedAddressText(footerButtonView, context);
                            return;
                        }
                        if (isSelected) {
                            if (departure != null && departure.isResolved() && arrival != null && arrival.isResolved() && !isAutoAvailable) {
                                setOrderPriceText(footerButtonView, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (hasAutoSetup && !departure.isResolved()) {
                                    break;
                                }
                                if (!isSubmitted) {
                                    if (hasAutoSetup && isAutoAvailable) {
                                        break;
                                    }
                                    boolean withCost;
                                    if (!needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                        // With an optional, empty destination the price still
                                        // shows when a payment amount exists, an order check is
                                        // needed or the auction bonus applies; otherwise the
                                        // minimal-price base is the fixed route or the crew's
                                        // formula availability.
                                        if (isPaymentReady || paymentOrderAvailable || orderProtected) {
                                            setOrderPriceText(footerButtonView, context);
                                            return;
                                        }
                                        withCost = isFixed || isAvailableFormula;
                                    } else {
                                        if (needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                            setNeedAddressText(footerButtonView, context);
                                            return;
                                        }
                                        if (!hasAutoSetup || arrival == null || arrival.isResolved()) {
                                            if (!hasColor) {
                                                break;
                                            }
                                            return;
                                        }
                                        // An unresolved destination under auto setup uses the
                                        // fixed route, the order check or the auction bonus to
                                        // decide whether a cost is shown.
                                        withCost = isFixed || paymentOrderAvailable || orderProtected;
                                    }
                                    setNoPriceText(footerButtonView, context, withCost);
                                    return;
                                }
                            }
                            setNeedAddressText(footerButtonView, context);
                            return;
                        }
                        // Crew types that hide estimates get the plain create or preorder text
                        // without any address checks.
                        if (crewType != null && !crewType.isEstimateVisible()) {
                            footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                            return;
                        }
                        if (departure != null && departure.isResolved() && arrival != null && arrival.isResolved() && !isAutoAvailable) {
                            setOrderPriceText(footerButtonView, context);
                            return;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (hasAutoSetup && !departure.isResolved()) {
                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                return;
                            }
                            if (!isSubmitted) {
                                if (hasAutoSetup && isAutoAvailable) {
                                    if (isFixed) {
                                        break;
                                    }
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                                if (!needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                    if (isFixed) {
                                        break;
                                    }
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                                if (!needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                    if (hasAutoSetup && arrival != null && !arrival.isResolved()) {
                                        if (isFixed) {
                                            break;
                                        }
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (isFixed) {
                                        break;
                                    }
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                            }
                        }
                        setNeedAddressText(footerButtonView, context);
                        return;
                    }
                    // Without cost calculation, only a single group with a fixed route shows the
                    // price; every other case breaks to setNoPriceText.
                    if (isMaxOneItem && isFixed) {
                        setOrderPriceText(footerButtonView, context);
                        return;
                    }
                    break;
                case NOTHING_SELECTED:
                    // Clears any without-discount price left from a payment state before deciding
                    // the text.
                    footerButtonView.setWithoutDiscountPrice(null);
                    if (isNonUrgent) {
                        // Hourly crew types skip the address checks and get the create or preorder
                        // text.
                        if (crewType != null && crewType.isHourly()) {
                            footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                            return;
                        }
                        if (isMaxOneItem) {
                            if (departure != null && departure.isResolved() && arrival != null && arrival.isResolved() && !isAutoAvailable) {
                                setOrderPriceText(footerButtonView, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (hasAutoSetup && !departure.isResolved()) {
                                    break;
                                }
                                if (!isSubmitted) {
                                    if (hasAutoSetup && isAutoAvailable || !needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                        break;
                                    }
                                    if (!needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                        if (hasAutoSetup && arrival != null && !arrival.isResolved() || !hasColor) {
                                            break;
                                        }
                                        return;
                                    }
                                }
                            }
                            setNeedAddressText(footerButtonView, context);
                            return;
                        }
                        if (isSelected) {
                            if (departure != null && departure.isResolved() && arrival != null && arrival.isResolved() && !isAutoAvailable) {
                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress() && !isSubmitted) {
                                if (hasAutoSetup && !departure.isResolved()) {
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                                if (!isSubmitted) {
                                    if (hasAutoSetup && isAutoAvailable) {
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                        if (hasAutoSetup && arrival != null && !arrival.isResolved()) {
                                            footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                            return;
                                        }
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                }
                            }
                            setNeedAddressText(footerButtonView, context);
                            return;
                        }
                        if (departure != null && departure.isResolved() && arrival != null && arrival.isResolved() && !isAutoAvailable) {
                            setOrderPriceText(footerButtonView, context);
                            return;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (hasAutoSetup && !departure.isResolved()) {
                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                return;
                            }
                            if (!isSubmitted) {
                                if (hasAutoSetup && isAutoAvailable) {
                                    if (isFixed) {
                                        break;
                                    }
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                                if (!needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                    if (isFixed) {
                                        break;
                                    }
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                                if (!needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                    if (hasAutoSetup && arrival != null && !arrival.isResolved()) {
                                        if (isFixed) {
                                            break;
                                        }
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                            }
                        }
                        setNeedAddressText(footerButtonView, context);
                        return;
                    }
                    // Without cost calculation a single group ends in setNoPriceText, while any
                    // other count gets the create or preorder text.
                    if (isMaxOneItem) {
                        break;
                    }
                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                    return;
                default:
                    return;
            }
            // Common exit for every break: a minimal price from the fixed-route cost or the crew's
            // minimum cost, or the create text when that is zero.
            setNoPriceText(footerButtonView, context, isFixed);
        }

        /**
         * Middle-screen counterpart of updateFinalScreenButton, switching on the state's ordinal;
         * any case not listed leaves the button unchanged. In the first group of cases a fully
         * resolved route reaches setOrderPriceText at the end of the case, while incomplete routes
         * show needed-address, create or no-price text.
         */
        private static void updateMiddleScreenButton(FooterButtonView footerButtonView,
                                                     OrderScreenState displayingType,
                                                     Context context) {
            OrderManager orderManager = OrderManager.getInstance();
            CrewManager crewManager = CrewManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();

            boolean isNonUrgent = orderManager.isCostCalculationEnabled();
            boolean hasAutoSetup = orderManager.isExactAddressRequired();
            // checkFlag receives the crew time limit here, unlike the constant false used in
            // updateFinalScreenButton.
            boolean isSelected = crewManager.checkFlag(OrderManager.getInstance().isCrewTimeLimited());
            boolean isMaxOneItem = isSingleCrewGroup();
            boolean isAutoAvailable = orderManager.isAutoCancelable();
            boolean isSubmitted = orderManager.isOrderAvailable();
            boolean hasFeatureFlag = orderManager.isFeatureFlagSet();
            boolean isFixed = OrderManager.getInstance().isFixedRoute();
            boolean needRouteFinish = orderManager.isAddressRequired();
            boolean hasColor = orderManager.isOrderLinked();
            CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
            AddressBeforeCreating departure = orderManager.getFirstAddress();
            AddressBeforeCreating arrival = orderManager.getDestination();
            boolean isAvailableFormula = paymentManager.getAmountForCrew(crewType) > 0.0
                    && (orderManager.isCrewAvailable(crewType) || orderManager.isCrewSelectable(crewType));
            boolean isPaymentReady = paymentManager.getPaymentDistance() > 0.0;
            boolean paymentOrderAvailable = orderManager.isOrderCheckNeeded();
            boolean orderProtected = isOrderBonusAvailable();

            switch (displayingType.ordinal()) {
                case 2:
                case 3:
                case 4:
                    if (isNonUrgent) {
                        if (isMaxOneItem) {
                            // Only an incomplete or auto-cancelable route enters this block; a
                            // complete route skips it and ends in setOrderPriceText.
                            if (departure == null || !departure.isResolved() || arrival == null || !arrival.isResolved() || orderManager.isAutoCancelable()) {
                                if (departure != null && !departure.isEmptyAddress()) {
                                    if (hasAutoSetup && !departure.isResolved()) {
                                        break;
                                    }
                                    if (!orderManager.isOrderAvailable()) {
                                        if (hasAutoSetup && orderManager.isAutoCancelable() || !needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                            break;
                                        }
                                        if (!needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                            if (hasAutoSetup && arrival != null && !arrival.isResolved() || !hasColor) {
                                                break;
                                            }
                                            return;
                                        }
                                    }
                                }
                                setNeedAddressText(footerButtonView, context);
                                return;
                            }
                        } else if (isSelected) {
                            // Hourly crew types skip the address checks and get the create or
                            // preorder text.
                            if (crewType != null && crewType.isHourly()) {
                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                return;
                            }
                            if (departure == null || !departure.isResolved() || arrival == null || !arrival.isResolved() || isAutoAvailable) {
                                if (departure == null || departure.isEmptyAddress()) {
                                    setNeedAddressText(footerButtonView, context);
                                    return;
                                }
                                if (hasAutoSetup && !departure.isResolved()) {
                                    break;
                                }
                                if (isSubmitted) {
                                    setNeedAddressText(footerButtonView, context);
                                    return;
                                }
                                if (hasAutoSetup && isAutoAvailable) {
                                    break;
                                }
                                boolean withCost;
                                if (needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                    if (needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                        setNeedAddressText(footerButtonView, context);
                                        return;
                                    }
                                    if (!hasAutoSetup || arrival == null || arrival.isResolved()) {
                                        if (!hasColor) {
                                            break;
                                        }
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                    withCost = isFixed || paymentOrderAvailable || orderProtected;
                                    setNoPriceText(footerButtonView, context, withCost);
                                    return;
                                }
                                // An optional, empty destination shows the price only if a payment
                                // amount, an order check or the auction bonus exists; otherwise
                                // the minimal price uses the fixed route or the crew's formula
                                // availability.
                                if (!isPaymentReady && !paymentOrderAvailable && !orderProtected) {
                                    withCost = isFixed || isAvailableFormula;
                                    setNoPriceText(footerButtonView, context, withCost);
                                    return;
                                }
                            }
                        } else {
                            if (crewType != null && !crewType.isEstimateVisible()) {
                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                return;
                            }
                            if (departure == null || !departure.isResolved() || arrival == null || !arrival.isResolved() || isAutoAvailable) {
                                if (departure != null && !departure.isEmptyAddress()) {
                                    if (hasAutoSetup && !departure.isResolved()) {
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!isSubmitted) {
                                        if (hasAutoSetup && isAutoAvailable) {
                                            footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                            return;
                                        }
                                        if (!needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                            if (isFixed) {
                                                break;
                                            }
                                            footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                            return;
                                        }
                                        if (!needRouteFinish || arrival != null && !arrival.isEmptyAddress()) {
                                            if (hasAutoSetup && arrival != null && !arrival.isResolved()) {
                                                if (isFixed) {
                                                    break;
                                                }
                                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                                return;
                                            } else if (!hasColor) {
                                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                                return;
                                            } else {
                                                if (isFixed) {
                                                    break;
                                                }
                                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                                return;
                                            }
                                        }
                                    }
                                }
                                setNeedAddressText(footerButtonView, context);
                                return;
                            }
                        }
                    } else if (!isMaxOneItem || !isFixed) {
                        break;
                    }
                    setOrderPriceText(footerButtonView, context);
                    return;
                // Clears the without-discount price first. The usual outcome is button_next at the
                // end of the case; earlier branches show the create or preorder text when the
                // feature flag is off, needed-address text when departure or a required
                // destination is empty, and a break leads to setNoPriceText.
                case 0:
                    footerButtonView.setWithoutDiscountPrice(null);
                    if (isNonUrgent) {
                        if (isMaxOneItem) {
                            if (departure != null && departure.isResolved() && arrival != null && arrival.isResolved() && !orderManager.isAutoCancelable()) {
                                if (!hasFeatureFlag) {
                                    footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                    return;
                                }
                            } else {
                                if (departure == null || departure.isEmptyAddress()) {
                                    setNeedAddressText(footerButtonView, context);
                                    return;
                                }
                                if (hasAutoSetup && !departure.isResolved()) {
                                    if (!hasFeatureFlag) {
                                        footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                        return;
                                    }
                                } else {
                                    if (orderManager.isOrderAvailable()) {
                                        break;
                                    }
                                    if (hasAutoSetup && orderManager.isAutoCancelable()) {
                                        if (!hasFeatureFlag) {
                                            footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else if (!needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                        if (!hasFeatureFlag) {
                                            footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else {
                                        if (needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                            setNeedAddressText(footerButtonView, context);
                                            return;
                                        }
                                        if (hasAutoSetup && arrival != null && !arrival.isResolved()) {
                                            if (!hasFeatureFlag) {
                                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                                return;
                                            }
                                        } else {
                                            if (hasColor) {
                                                return;
                                            }
                                            if (!hasFeatureFlag) {
                                                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (isSelected) {
                            // Hourly or partner crew types, and complete routes with auto-cancel
                            // off, skip these checks and reach button_next.
                            if ((crewType == null || !crewType.isHourly()) && (crewType == null || !crewType.isPartner())
                                    && (departure == null || !departure.isResolved() || arrival == null || !arrival.isResolved() || isAutoAvailable)) {
                                if (departure == null || departure.isEmptyAddress()) {
                                    setNeedAddressText(footerButtonView, context);
                                    return;
                                }
                                if (!hasAutoSetup || departure.isResolved()) {
                                    if (isSubmitted) {
                                        setNeedAddressText(footerButtonView, context);
                                        return;
                                    }
                                    if ((!hasAutoSetup || !isAutoAvailable) && (needRouteFinish || arrival != null && !arrival.isEmptyAddress())) {
                                        if (needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                            setNeedAddressText(footerButtonView, context);
                                            return;
                                        }
                                        if (hasAutoSetup && arrival != null) {
                                            arrival.isResolved();
                                        }
                                    }
                                }
                            }
                        } else if (departure == null || !departure.isResolved() || arrival == null || !arrival.isResolved() || isAutoAvailable) {
                            if (departure == null || departure.isEmptyAddress()) {
                                setNeedAddressText(footerButtonView, context);
                                return;
                            }
                            if (!hasAutoSetup || departure.isResolved()) {
                                if (isSubmitted) {
                                    setNeedAddressText(footerButtonView, context);
                                    return;
                                }
                                if ((!hasAutoSetup || !isAutoAvailable) && (!hasColor || needRouteFinish || arrival != null && !arrival.isEmptyAddress())) {
                                    if (needRouteFinish && (arrival == null || arrival.isEmptyAddress())) {
                                        setNeedAddressText(footerButtonView, context);
                                        return;
                                    }
                                    if (hasAutoSetup && arrival != null && !arrival.isResolved() && isFixed) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Default outcome for this case whenever no earlier branch returned or broke.
                    footerButtonView.setText(R.string.button_next);
                    return;
                default:
                    return;
            }
            setNoPriceText(footerButtonView, context, isFixed);
        }

        /**
         * Returns 0.0 when cost calculation is off, there is no preliminary info or no crew type
         * is chosen; otherwise the cost found for the current crew type.
         */
        private static double getPreliminaryCost() {
            if (OrderManager.getInstance().isCostCalculationEnabled()) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();
                CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();

                if (preliminaryInfo != null && selectedCrewType != null) {
                    return preliminaryInfo.findCost(selectedCrewType).getCost();
                }
            }
            return 0.0;
        }

        /**
         * The same auction test as isAuctionAvailable, in static form for the helper.
         */
        private static boolean isOrderBonusAvailable() {
            CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
            return selectedCrewType != null && selectedCrewType.isUseAuctionOrders() && info != null && info.isUseAuctionOrders();
        }

        /**
         * The destination counts as missing only when the order is linked, a destination is
         * required, the crew type exists and is neither partner nor hourly, and the draft's last
         * point is null or empty.
         */
        private static boolean isAddressRequired() {
            OrderManager orderManager = OrderManager.getInstance();
            OrderDraft orderDraft = orderManager.getOrderDraft();

            CrewType bufferCrewType = CrewManager.getInstance().getCurrentCrewType();
            AddressBeforeCreating arrival = orderDraft.getLastPoint();
            boolean needRouteFinish = orderManager.isAddressRequired();
            return orderManager.isOrderLinked()
                    && needRouteFinish
                    && bufferCrewType != null
                    && !bufferCrewType.isPartner()
                    && !bufferCrewType.isHourly()
                    && (arrival == null || arrival.isEmptyAddress());
        }

        /**
         * Every term needs cost calculation. Short-circuit evaluation never reaches the departure
         * calls when departure is null, since the first term is then true, or when cost
         * calculation is off. An unresolved departure counts as missing only without the
         * exact-address requirement. Example: cost on, departure unresolved, exact address
         * required gives false.
         */
        private static boolean isDepartureRequired() {
            OrderManager orderManager = OrderManager.getInstance();
            boolean isNonUrgent = orderManager.isCostCalculationEnabled();
            boolean hasAutoSetup = orderManager.isExactAddressRequired();
            AddressBeforeCreating departure = orderManager.getFirstAddress();
            return isNonUrgent && departure == null
                    || isNonUrgent && departure.isEmptyAddress()
                    || isNonUrgent && !departure.isResolved() && !hasAutoSetup;
        }

        /**
         * Stops count as missing only with cost calculation on, stops present and the order
         * available.
         */
        private static boolean isStopsRequired() {
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.isCostCalculationEnabled()
                    && orderManager.hasStops()
                    && orderManager.isOrderAvailable();
        }

        /**
         * True only when the stored state lists exactly one crew type and it is selectable; a null
         * state, a null list, zero items or two or more items give false.
         */
        private static boolean isSingleCrewGroup() {
            ClientCrewTypes orderCredits = CrewManager.getInstance().getStoredState();
            if (orderCredits == null) {
                return false;
            }
            List<CrewType> crewTypeList = orderCredits.getCrewTypes();
            if (crewTypeList != null && crewTypeList.size() == 1) {
                CrewType crewType = crewTypeList.get(0);
                return crewType != null && crewType.isSelectable();
            }
            return false;
        }

        /**
         * Joins the generic need-address prefix with the most specific suffix: departure and
         * arrival together first, then departure, arrival, and stops. When nothing is missing it
         * shows the price instead. The error state is cleared so the prompt is not styled as an
         * error.
         */
        private static void setNeedAddressText(FooterButtonView footerButtonView, Context context) {
            boolean missingDeparture = isDepartureRequired();
            boolean missingArrival = isAddressRequired();
            boolean missingStops = isStopsRequired();
            String needAddress = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            if (missingDeparture || missingArrival || missingStops) {
                String localMessageString;
                if (missingDeparture && missingArrival) {
                    localMessageString = String.format("%1$s%2$s", needAddress, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                } else if (missingDeparture) {
                    localMessageString = String.format("%1$s%2$s", needAddress, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                } else if (missingArrival) {
                    localMessageString = String.format("%1$s%2$s", needAddress, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                } else if (missingStops) {
                    localMessageString = String.format("%1$s%2$s", needAddress, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                } else {
                    return;
                }

                footerButtonView.setErrorState(false);
                footerButtonView.setPriceLabel(null, localMessageString, FooterButtonView.TextMode.DOUBLE_LINE);
            } else {
                setOrderPriceText(footerButtonView, context);
            }
        }

        /**
         * Shows the estimated price. A null crew type, no preliminary info, or an unlinked order
         * with cost calculation and the CrewManager flag set all show the minimal price with 0.0.
         * Otherwise the price is chosen, marked approximate unless final, and shown plain or with
         * a discount, or replaced by the create text when the crew type hides estimates.
         */
        private static void setOrderPriceText(FooterButtonView footerButtonView, Context context) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();

            CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
            if (selectedCrewType == null) {
                setMinimalPriceText(footerButtonView, context, 0.0);
                return;
            }

            if (selectedCrewType instanceof PlaceholderCrewType) {
                // A placeholder crew type gets the current payment readiness copied in before its
                // cost is looked up.
                selectedCrewType.setPaymentReady(orderManager.isPaymentReady());
            }

            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfoValue();

            if (preliminaryInfo == null) {
                setMinimalPriceText(footerButtonView, context, 0.0);
                return;
            }

            boolean timeLimited = orderManager.isCrewTimeLimited();
            if (!orderManager.isOrderLinked() && orderManager.isCostCalculationEnabled() &&
                    CrewManager.getInstance().checkFlag(timeLimited)) {
                setMinimalPriceText(footerButtonView, context, 0.0);
                return;
            }

            OrderPreliminaryInfo.Cost cost = preliminaryInfo.findCost(selectedCrewType);
            // Example: a positive balance with a payment distance of 350 gives 350 whatever the
            // cost; otherwise a cost of -10 is clamped to 0.0.
            double price = Math.max(BaseMainMenuView.hasPositiveBalance() ? paymentManager.getPaymentDistance() : cost.getCost(), 0.0);

            boolean isPreciseEstimatedPrice = selectedCrewType.isEstimateFinal()
                    || orderManager.isSingleCrewGroup(selectedCrewType);
            String currentCrewType = "";
            if (!isPreciseEstimatedPrice && price > 0.0) {
                currentCrewType = "~";
            }
            String withoutDiscountPrice;

            if (selectedCrewType.isEstimateVisible()) {
                String costFormatted;
                // Recent orders use formatAmount and return before any discount is considered.
                if (orderManager.isOrderRecent()) {
                    costFormatted = String.format("%1$s%2$s", currentCrewType, paymentManager.formatAmount(BaseMainMenuView.hasPositiveBalance() ? paymentManager.getPaymentDistance() : price));
                    footerButtonView.setPriceText(costFormatted, BaseMainMenuView.getOrderButtonText(), BaseMainMenuView.getOrderButtonType());
                    return;
                }
                double bonusPrice = paymentManager.getPaymentAmountWithCost(BaseMainMenuView.hasPositiveBalance() ? paymentManager.getPaymentDistance() : price);
                // Exact double comparison: any difference, even a fraction, takes the discounted
                // path when card options exist.
                if (bonusPrice == price || !paymentManager.hasCardOptions()) {
                    costFormatted = String.format("%1$s%2$s", currentCrewType, paymentManager.formatPriceText(BaseMainMenuView.hasPositiveBalance() ? paymentManager.getPaymentDistance() : price));
                    footerButtonView.setPriceText(costFormatted, BaseMainMenuView.getOrderButtonText(), BaseMainMenuView.getOrderButtonType());
                    return;
                }
                footerButtonView.setPriceText(String.format("%1$s%2$s", currentCrewType, paymentManager.formatPriceText(bonusPrice)), BaseMainMenuView.getOrderButtonText(), BaseMainMenuView.getOrderButtonType());
                withoutDiscountPrice = String.format("%1$s%2$s", currentCrewType, paymentManager.formatPriceText(price));
            } else {
                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                withoutDiscountPrice = null;
            }
            footerButtonView.setWithoutDiscountPrice(withoutDiscountPrice);
        }

        /**
         * Crew types that hide estimates get the create or preorder text. Otherwise recent orders
         * show the bare amount and others the minimal-cost format applied to the formatted price;
         * negative values are clamped to 0.
         */
        private static void setMinimalPriceText(FooterButtonView footerButtonView, Context context, double costValue) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();
            String minimalCostFormat = context.getString(R.string.available_crew_minimal_cost_format_from);
            CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
            if (selectedCrewType != null && !selectedCrewType.isEstimateVisible()) {
                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
            } else {
                footerButtonView.setPriceText(orderManager.isOrderRecent()
                                ? PaymentManager.getInstance().formatAmount(Math.max(costValue, 0.0))
                                : String.format(minimalCostFormat, paymentManager.formatPriceText(Math.max(costValue, 0.0))),
                        BaseMainMenuView.getOrderButtonText(), BaseMainMenuView.getOrderButtonType());
            }
        }

        /**
         * Does nothing without a view or context. Fixed-price orders use the payment distance;
         * other orders use the crew cost on a fixed route or the crew's minimum cost, clamped at
         * 0. A positive value shows the minimal price; zero, no crew type or no preliminary info
         * shows the create or preorder text. Example: not fixed price, no fixed route, minimum
         * cost 200 shows the minimal-cost format with 200.
         */
        private static void setNoPriceText(FooterButtonView footerButtonView, Context context, boolean isFixed) {
            if (footerButtonView != null && context != null) {
                OrderManager orderManager = OrderManager.getInstance();
                PaymentManager paymentManager = PaymentManager.getInstance();
                CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();

                if (selectedCrewType != null) {
                    OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();
                    if (preliminaryInfo != null) {
                        OrderPreliminaryInfo.Cost cost = preliminaryInfo.findCost(selectedCrewType);
                        double costValue;
                        if (orderManager.isFixedPriceOrder()) {
                            costValue = paymentManager.getPaymentDistance();
                        } else {
                            costValue = Math.max(isFixed ? cost.getCost() : selectedCrewType.getMinCost(), 0.0);
                        }
                        if (costValue > 0.0) {
                            setMinimalPriceText(footerButtonView, context, costValue);
                            return;
                        }
                    }
                }

                footerButtonView.setText(BaseMainMenuView.isPreorderAvailable() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
            }
        }
    }
}
