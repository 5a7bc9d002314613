/*
 * Shows a main-menu row of up to three tabs (payment method, order requirements and pre-order
 * time) and passes taps on them to a TabListener. Whether each tab applies is read from the
 * payment, requirements and order manager singletons on every refresh, not kept in this view. When
 * the base view calls onReadyToShow, the column split is set with two guidelines, the minimum
 * height is enforced, and then each tab's icon, title and subtitle are filled in. All tabs are
 * blanked when fewer than two of the three features are on. setSelectedTab turns a tab index into
 * a TabViews ordering and cross-fades the paired icons, label colors and backgrounds.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoRepository;

import app.crew.CrewManager;

import app.time.TimeManager;

import java.util.Date;
import java.util.List;

import app.order3.OrderDraft;

import order.OrderManager;

import app.order.payment.PaymentManager;

import app.requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import settings.AppSettings;

/**
 * The only state callers can set is the listener and the minimum height. Everything else shown is
 * rebuilt from the manager singletons on each onReadyToShow or setSelectedTab.
 */
public class PaymentTypeTabsView extends BaseMainMenuView implements View.OnClickListener {
    /**
     * Root of the inflated layout. updateGuidelines clones its constraints and writes them back
     * with new guideline positions.
     */
    private ConstraintLayout rootLayout;

    /**
     * Each tab holds two stacked icons: the selected-state one and an Unselected copy tinted with
     * the secondary accent. applyTabState switches between them by alpha rather than by swapping
     * drawables.
     */
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    private View paymentTypeTab;
    /**
     * Each group shows or hides all views of one tab at once. updateGuidelines and the per-tab
     * update methods both set it, and whichever runs later wins.
     */
    private Group paymentGroup;

    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    /**
     * Shows the number of filtered requirements. Its background is tinted accent or secondary
     * accent depending on whether the requirements tab is the selected one.
     */
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    private View requirementsTab;
    private Group requirementsGroup;

    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    private TextView dateTimeText;
    /**
     * Made visible only for searchable pre-orders that have a contact phone, and then with empty
     * text.
     */
    private TextView flightNumberText;
    private TextView preOrderTimeLabel;
    private View preOrderTimeTab;
    private Group preOrderTimeGroup;

    /**
     * Compared against getHeight(), so it is in the same pixel units. Zero means no minimum is
     * applied.
     */
    private int minHeight;

    /**
     * May be null; every call through it is null-checked, so taps before setListener are ignored.
     */
    private TabListener listener;

    public PaymentTypeTabsView(Context context) {
        super(context);
        // Inflation runs in the constructor so every view field is bound before onReadyToShow or
        // setSelectedTab can touch it.
        inflateLayout();
    }

    private void inflateLayout() {
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below resolve against them.
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);

        findViews();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root);

        paymentTypeIcon = findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        paymentTypeTab = findViewById(R.id.payment_type_tab_view);
        // This view is the click listener for all three tab areas; onClick tells them apart by
        // view id.
        paymentTypeTab.setOnClickListener(this);
        paymentGroup = findViewById(R.id.payment_group);

        requirementsIcon = findViewById(R.id.requirements_icon);
        // Requirements icons and label get starting values here; updateRequirements later sets
        // them again or clears them.
        requirementsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_requirements));
        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));
        requirementsCounter = findViewById(R.id.requirements_counter);
        requirementsLabel = findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTab = findViewById(R.id.requirements_tab_view);
        requirementsTab.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);
        // The pre-order drawables are applied only if pre-order notification is on when the view
        // is built. If it is off, these icons keep whatever the layout declares, because no later
        // method here sets them.
        if (OrderManager.getInstance().isOrderNotified()) {
            preOrderTimeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }
        preOrderTimeLabel = findViewById(R.id.pre_order_lable);
        preOrderTimeLabel.setText(R.string.requirements_views_pre_order_time);
        dateTimeText = findViewById(R.id.date_time);
        flightNumberText = findViewById(R.id.flight_number);
        preOrderTimeTab = findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTab.setOnClickListener(this);

        preOrderTimeGroup = findViewById(R.id.pre_order_time_group);
    }

    // The selected tab's views always come first; the pre-order views are left out when pre-orders are off.
    private TabViews createTabViews(int selectedTab) {
        // Read once per call, so a change in the pre-order flag is picked up at the next
        // setSelectedTab.
        boolean hasPreOrder = OrderManager.getInstance().isOrderNotified();
        OrderManager.getInstance();

        TabViews tabViews;
        // Index 0 puts requirements first, 1 puts payment first and 2 puts pre-order first; any
        // other index falls back to the index-0 ordering. With pre-orders off, the index-2
        // ordering has a null first slot.
        switch (selectedTab) {
            case 0:
                tabViews = new TabViews(
                        requirementsTab, paymentTypeTab, hasPreOrder ? preOrderTimeTab : null,
                        requirementsLabel, paymentTypeName, hasPreOrder ? preOrderTimeLabel : null,
                        requirementsIcon, paymentTypeIcon, hasPreOrder ? preOrderTimeIcon : null,
                        requirementsIconUnselected, paymentTypeIconUnselected, hasPreOrder ? preOrderTimeIconUnselected : null);
                break;
            case 1:
                tabViews = new TabViews(
                        paymentTypeTab, requirementsTab, hasPreOrder ? preOrderTimeTab : null,
                        paymentTypeName, requirementsLabel, hasPreOrder ? preOrderTimeLabel : null,
                        paymentTypeIcon, requirementsIcon, hasPreOrder ? preOrderTimeIcon : null,
                        paymentTypeIconUnselected, requirementsIconUnselected, hasPreOrder ? preOrderTimeIconUnselected : null);
                break;
            case 2:
                // applyTabState treats both non-first slots the same way, so only which views sit
                // in the first slot decides what is highlighted.
                tabViews = new TabViews(
                        hasPreOrder ? preOrderTimeTab : null, requirementsTab, paymentTypeTab,
                        hasPreOrder ? preOrderTimeLabel : null, requirementsLabel, paymentTypeName,
                        hasPreOrder ? preOrderTimeIcon : null, paymentTypeIcon, requirementsIcon,
                        hasPreOrder ? preOrderTimeIconUnselected : null, paymentTypeIconUnselected, requirementsIconUnselected);
                break;
            default:
                tabViews = new TabViews(
                        requirementsTab, paymentTypeTab, hasPreOrder ? preOrderTimeTab : null,
                        requirementsLabel, paymentTypeName, hasPreOrder ? preOrderTimeLabel : null,
                        requirementsIcon, paymentTypeIcon, hasPreOrder ? preOrderTimeIcon : null,
                        requirementsIconUnselected, paymentTypeIconUnselected, hasPreOrder ? preOrderTimeIconUnselected : null);
                break;
        }

        return tabViews;
    }

    /**
     * Recolors the counter's current background in place with the accent color. Only ColorDrawable
     * and GradientDrawable backgrounds are handled; a background of any other type is left
     * untouched.
     */
    private void tintCounterBackground() {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) requirementsCounter.getBackground();
            if (colorDrawable != null) {
                colorDrawable.setColor(accentColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) requirementsCounter.getBackground();
            if (gradientDrawable != null) {
                gradientDrawable.setColor(accentColor);
            }
        }
    }

    // Highlights the first tab and dims the other two.
    private void applyTabState(TabViews tabViews, boolean animated) {
        // Colors are resolved from resources on every call rather than cached.
        int tabsTransparentLayerColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // The Alt icons are the unselected copies: hidden in the selected tab and shown in the
        // other two. These alphas are set at once even when animated, so only the selected-state
        // icons fade.
        if (tabViews.firstIconAlt != null) {
            tabViews.firstIconAlt.setAlpha(0f);
        }
        if (tabViews.secondIconAlt != null) {
            tabViews.secondIconAlt.setAlpha(1f);
        }
        if (tabViews.thirdIconAlt != null) {
            tabViews.thirdIconAlt.setAlpha(1f);
        }
        // 0x00FFFFFF has zero alpha, so the selected tab's background fades from the
        // transparent-layer color to fully transparent while its label turns from secondary accent
        // to accent.
        if (animated) {
            AnimationUtils.animateBackgroundColor(tabViews.firstTabView, tabsTransparentLayerColor, 0x00FFFFFF);
            AnimationUtils.animateTextColor(tabViews.firstLabel, secondaryAccentColor, accentColor);
            AnimationUtils.animateAlpha(tabViews.firstIcon, 1f);
        } else {
            if (tabViews.firstTabView != null) {
                tabViews.firstTabView.setBackgroundColor(0x00FFFFFF);
            }
            if (tabViews.firstLabel != null) {
                tabViews.firstLabel.setTextColor(accentColor);
            }
            if (tabViews.firstIcon != null) {
                tabViews.firstIcon.setAlpha(1f);
            }
        }
        // Second slot goes the opposite way: background from transparent to the layer color, label
        // to secondary accent, selected-state icon faded out.
        if (animated) {
            AnimationUtils.animateBackgroundColor(tabViews.secondTabView, 0x00FFFFFF, tabsTransparentLayerColor);
            AnimationUtils.animateTextColor(tabViews.secondLabel, accentColor, secondaryAccentColor);
            AnimationUtils.animateAlpha(tabViews.secondIcon, 0f);
        } else {
            if (tabViews.secondTabView != null) {
                tabViews.secondTabView.setBackgroundColor(tabsTransparentLayerColor);
            }
            if (tabViews.secondLabel != null) {
                tabViews.secondLabel.setTextColor(secondaryAccentColor);
            }
            if (tabViews.secondIcon != null) {
                tabViews.secondIcon.setAlpha(0f);
            }
        }
        // Third slot gets the same dimming as the second. In the index-0 and index-1 orderings
        // this is the pre-order slot, which is null when pre-orders are off.
        if (animated) {
            AnimationUtils.animateBackgroundColor(tabViews.thirdTabView, 0x00FFFFFF, tabsTransparentLayerColor);
            AnimationUtils.animateTextColor(tabViews.thirdLabel, accentColor, secondaryAccentColor);
            AnimationUtils.animateAlpha(tabViews.thirdIcon, 0f);
        } else {
            if (tabViews.thirdTabView != null) {
                tabViews.thirdTabView.setBackgroundColor(tabsTransparentLayerColor);
            }
            if (tabViews.thirdLabel != null) {
                tabViews.thirdLabel.setTextColor(secondaryAccentColor);
            }
            if (tabViews.thirdIcon != null) {
                tabViews.thirdIcon.setAlpha(0f);
            }
        }
        // The counter background follows the selection: accent when the requirements tab is first,
        // secondary accent otherwise. It is animated even when animated is false.
        if (tabViews.firstTabView != null) {
            if (tabViews.firstTabView.getId() == requirementsTab.getId()) {
                AnimationUtils.animateBackgroundColor(requirementsCounter, secondaryAccentColor, accentColor);
            } else {
                AnimationUtils.animateBackgroundColor(requirementsCounter, accentColor, secondaryAccentColor);
            }
        }
    }

    /**
     * Positional bundle of tab root view, label, selected icon and unselected (Alt) icon for three
     * slots, where the first slot is the selected tab. Any slot may be null when pre-orders are
     * off.
     */
    private static class TabViews {
        View firstTabView;
        View secondTabView;
        View thirdTabView;
        TextView firstLabel;
        TextView secondLabel;
        TextView thirdLabel;
        ImageView firstIcon;
        ImageView secondIcon;
        ImageView thirdIcon;
        ImageView firstIconAlt;
        ImageView secondIconAlt;
        ImageView thirdIconAlt;

        TabViews(View firstTabView, View secondTabView, View thirdTabView,
                 TextView firstLabel, TextView secondLabel, TextView thirdLabel,
                 ImageView firstIcon, ImageView secondIcon, ImageView thirdIcon,
                 ImageView firstIconAlt, ImageView secondIconAlt, ImageView thirdIconAlt) {
            this.firstTabView = firstTabView;
            this.secondTabView = secondTabView;
            this.thirdTabView = thirdTabView;
            this.firstLabel = firstLabel;
            this.secondLabel = secondLabel;
            this.thirdLabel = thirdLabel;
            this.firstIcon = firstIcon;
            this.secondIcon = secondIcon;
            this.thirdIcon = thirdIcon;
            this.firstIconAlt = firstIconAlt;
            this.secondIconAlt = secondIconAlt;
            this.thirdIconAlt = thirdIconAlt;
        }
    }


    /**
     * Only grows the view, never shrinks it. For example, a height of 120 with minHeight 160 sets
     * params.height to 160, while a height of 200 is left alone. Before the first layout
     * getHeight() is 0, so any nonzero minHeight applies. Without layout params nothing changes.
     */
    private void adjustMinHeight() {
        if (getHeight() < minHeight && minHeight != 0) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = minHeight;

                setLayoutParams(layoutParams);
                // setLayoutParams already requests a layout; the extra request changes nothing in
                // the result.
                requestLayout();
            }
        }
    }

    /**
     * Splits the row into columns by moving two guidelines and sets each tab group's visibility
     * from the three feature flags. INVISIBLE keeps a group's space in layout, while GONE removes
     * it.
     */
    private void updateGuidelines() {
        ConstraintSet constraintSet = new ConstraintSet();
        boolean hasPayments = PaymentManager.getInstance().isPrepaidAllowed();
        boolean hasRequirements = RequirementsManager.getInstance().isRequired();
        boolean hasPreOrder = OrderManager.getInstance().isOrderNotified();

        // clone copies the current constraints of every child, so applying the set back changes
        // only the guideline percentages written below.
        constraintSet.clone(rootLayout);

        // All three features on: guidelines at about one third and two thirds give three roughly
        // equal columns.
        if (hasPayments && hasRequirements && hasPreOrder) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.333f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else if (hasRequirements && hasPayments) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 1f / 2f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 1);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);
        } else if (hasRequirements && hasPreOrder) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 1f / 2f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 1f / 2f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else if (hasPayments && hasPreOrder) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 1f / 2f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(GONE);
            preOrderTimeGroup.setVisibility(GONE);
        }
        // Guideline moves are written back to the root here and take effect on the next layout
        // pass.
        constraintSet.applyTo(rootLayout);
        requestLayout();
    }


    /**
     * Fills the payment tab's icons, title and subtitle from the current payment type, card and
     * client. Brand bitmaps are built once and kept in fields, so later refreshes reuse them.
     */
    private void updatePaymentType() {
        // The tab is filled only when prepaid payment is allowed and at least two features are on;
        // otherwise its content is cleared and the group made INVISIBLE.
        if (PaymentManager.getInstance().isPrepaidAllowed() && !hasLessThanTwoOptions()) {
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            // If the client can neither pay nor use QR payment, a no-payments icon and message are
            // shown instead, and the group's visibility is left as set earlier.
            if (PaymentManager.getInstance().canPayWithInfo(currentClient) || PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
                paymentGroup.setVisibility(VISIBLE);
                // A payment type matching none of the cases leaves the icon, name and subtitle
                // from the previous refresh.
                switch (PaymentManager.getInstance().getPaymentOptions().getPaymentType()) {
                    case "card": {
                        // A null card, or no current client or payment options, falls through to
                        // the generic bank-card icon at normal size.
                        BankCard card = getUsedBankCard();
                        if (card != null) {
                            // When isPaymentOptionsAvailable() holds, the _bonus drawable variants
                            // are used and brand logos are drawn into bitmaps shown at the large
                            // size.
                            if (isPaymentOptionsAvailable()) {
                                if (card.isVisa()) {
                                    setImageLayout(true);
                                    // The bitmap is created only on the first refresh that needs
                                    // it. The unselected copy wraps the same bitmap in a
                                    // BitmapDrawable and tints that, so both icons share one
                                    // bitmap.
                                    if (iconBitmap == null) {
                                        iconBitmap = createIconBitmap(R.drawable.ic_visa_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(iconBitmap);
                                    if (iconDrawable == null) {
                                        iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(iconDrawable, R.color.secondary_accent_color));
                                } else if (card.isMastercard()) {
                                    setImageLayout(true);
                                    if (cachedBitmap == null) {
                                        cachedBitmap = createIconBitmap(R.drawable.ic_mastercard_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(cachedBitmap);
                                    if (placeholderDrawable == null) {
                                        placeholderDrawable = new BitmapDrawable(getResources(), cachedBitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(placeholderDrawable, R.color.secondary_accent_color));
                                } else if (card.isSberPay()) {
                                    setImageLayout(true);
                                    if (sberPayBitmap == null) {
                                        // This brand passes true to createIconBitmap, unlike the
                                        // other two brands.
                                        sberPayBitmap = createIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                                    }
                                    paymentTypeIcon.setImageBitmap(sberPayBitmap);
                                    if (sberPayDrawable == null) {
                                        sberPayDrawable = new BitmapDrawable(getResources(), sberPayBitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(sberPayDrawable, R.color.secondary_accent_color));
                                } else {
                                    // A card of no recognised brand gets the generic _bonus card
                                    // icon at normal size.
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_bank_card_bonus));
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                                }
                            } else {
                                // Without available payment options, brand logos load straight
                                // from resources at normal size and are not cached.
                                if (card.isVisa()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                                } else if (card.isMastercard()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                                } else if (card.isSberPay()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                                    // This logo is recolored rather than tinted, with white passed
                                    // as the second color.
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.recolorDrawable(R.drawable.ic_sberpay_logo_04, R.color.secondary_accent_color, Color.parseColor("#FFFFFF")));
                                } else {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_bank_card));
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                                }
                            }
                        } else {
                            setImageLayout(false);
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }
                        // Title and subtitle are set only for a known client; with no client both
                        // keep their previous text.
                        if (currentClient != null) {
                            switch (currentClient.getClientType()) {
                                // Entity clients get the fixed entity title, plus the card title
                                // as subtitle when a card was found.
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    if (card != null) {
                                        paymentTypeSubtitle.setText(card.getTitle());
                                    }
                                    paymentTypeSubtitle.setVisibility(VISIBLE);
                                    break;
                                default: {
                                    // When hasSelectedPaymentMethod() holds, a fixed brand name is
                                    // shown with a visible but empty subtitle. Otherwise the title
                                    // depends on prepaid or active-corporate status and the
                                    // subtitle shows the card title.
                                    if (hasSelectedPaymentMethod()) {
                                        paymentTypeName.setText("SberPay");
                                        paymentTypeSubtitle.setText(null);
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                    }
                                    else {
                                        if (isClientPrepaid() || (isClientCorporate() && isClientActive())) {
                                            paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                        } else {
                                            paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                        }
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                        if (card != null) {
                                            paymentTypeSubtitle.setText(card.getTitle());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // Runs after the client switch, so this setting hides and empties the
                        // subtitle whatever was set above.
                        if (AppSettings.getInstance().isPaymentSubtitleHidden()) {
                            paymentTypeSubtitle.setVisibility(INVISIBLE);
                            paymentTypeSubtitle.setText(null);
                        }
                        // CENTER_INSIDE scales card images down to fit, while the cash, QR and
                        // account types use CENTER at natural size.
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    }
                    // Cash never has a subtitle; only the bonus or plain icon variant depends on
                    // available payment options.
                    case "cash": {
                        setImageLayout(false);
                        if (isPaymentOptionsAvailable()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_cash_bonus));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_cash));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                        }
                        paymentTypeName.setText(R.string.statistics_cash_text);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                    }
                    // Always uses the large icon size with CENTER_CROP, so the image fills the
                    // enlarged bounds.
                    case "gPay": {
                        setImageLayout(true);
                        paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.recolorDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF")));
                        paymentTypeName.setText("Google Pay");
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    }
                    // Same pattern as cash, with QR icons and the QR title.
                    case "qr": {
                        setImageLayout(false);
                        if (isPaymentOptionsAvailable()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_qr_bonus));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_qr_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_qr_small));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_qr_small, R.color.secondary_accent_color));
                        }
                        paymentTypeName.setText(R.string.select_payment_options_qr_title);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                    }
                    // Both cashless variants share this branch. A client that is neither
                    // restricted nor VIP gets no new icon and keeps the previous drawables.
                    case "cashless":
                    case "cashless_n_cash":
                        setImageLayout(false);
                        if (isPaymentOptionsAvailable()) {
                            if (isClientRestricted()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_acc_business_bonus));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color));
                            } else if (isClientVip()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_individual_bonus));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_individual_bonus, R.color.secondary_accent_color));
                            }
                        } else {
                            if (isClientRestricted()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_acc_business_large));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                            } else if (isClientVip()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_individual));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.secondary_accent_color));
                            }
                        }
                        // The subtitle shows the account name. The title is the entity string for
                        // entity clients, and the family string for active entities or individuals
                        // with an employee name.
                        if (currentClient != null) {
                            paymentTypeSubtitle.setText(currentClient.getAccountName());
                            paymentTypeSubtitle.setVisibility(VISIBLE);
                            switch (currentClient.getClientType()) {
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    break;
                                default:
                                    if ((currentClient.isEntity() && isClientActive()) || currentClient.isIndividualWithEmployeeName()) {
                                        paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                    } else {
                                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                    }
                                    break;
                            }
                        } else {
                            // Without a client, the individual label goes into the subtitle while
                            // the title keeps its previous text.
                            paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                        }
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                }
            } else {
                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
                paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_no_payments));
                paymentTypeName.setText(R.string.no_payments_available_msg);
                paymentTypeSubtitle.setText(null);
            }
        } else {
            // Prepaid not allowed, or too few features: content is cleared and the group kept
            // INVISIBLE so its space stays reserved.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fills the requirements tab and its counter, or blanks everything when requirements are off
     * or fewer than two features are on.
     */
    private void updateRequirements() {
        if (RequirementsManager.getInstance().isRequired() && !hasLessThanTwoOptions()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_requirements));
            requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));

            requirementsGroup.setVisibility(VISIBLE);
            CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
            // With no current crew type the method returns after making the group visible, so the
            // counter keeps its previous text and visibility.
            if (crewType == null) {
                return;
            }
            List<Requirement> requirements = RequirementsManager.getInstance().getFilteredRequirements(crewType, true, false);
            if (requirements != null && !requirements.isEmpty()) {
                // For example, three filtered requirements give the text "3", an accent-tinted
                // background and a visible counter; a null or empty list hides and empties it.
                requirementsCounter.setText(String.valueOf(requirements.size()));
                tintCounterBackground();
                requirementsCounter.setVisibility(VISIBLE);

            } else {
                requirementsCounter.setVisibility(INVISIBLE);
                requirementsCounter.setText(null);
            }
        } else {
            // Icons and label are nulled as well as hidden, so the next enabled refresh must set
            // them again, which the branch above does.
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);

            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCounter.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fills the pre-order tab with the scheduled time of an inactive draft. getOrderDraft() is
     * dereferenced without a null check, so it must return a draft whenever pre-orders are on.
     */
    private void updatePreOrderTime() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isOrderNotified() && !hasLessThanTwoOptions()) {
            preOrderTimeLabel.setText(R.string.requirements_views_pre_order_time);
            OrderDraft orderDraft = orderManager.getOrderDraft();
            if (!orderDraft.isActive()) {
                Date orderDate = orderDraft.getScheduledDate();
                String dateTimeString = TimeManager.getInstance().formatDisplayTime(orderDate, false);
                dateTimeText.setText(dateTimeString);
                dateTimeText.setVisibility(VISIBLE);
                // The flight-number view is shown, with empty text, only for searchable orders
                // with a non-empty contact phone. Otherwise its visibility is left unchanged.
                if (orderManager.isOrderSearchable() && !TextUtils.isEmpty(orderDraft.getContactPhone())) {
                    flightNumberText.setText(null);
                    flightNumberText.setVisibility(View.VISIBLE);
                }
            } else {
                // An active draft has no scheduled time to show, so both texts are cleared and
                // hidden.
                dateTimeText.setText(null);
                flightNumberText.setText(null);
                dateTimeText.setVisibility(View.INVISIBLE);
                flightNumberText.setVisibility(View.INVISIBLE);
            }
        } else {
            // The flight number is cleared here but its own visibility is not changed; the whole
            // pre-order group is made INVISIBLE.
            dateTimeText.setText(null);
            flightNumberText.setText(null);
            preOrderTimeLabel.setText(null);
            dateTimeText.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * Picks the card shown in the payment tab. It returns null when there is no current client or
     * no payment options.
     */
    private BankCard getUsedBankCard() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null){
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null){
                if (clientInfo.isIndividualWithEmployeeName()){
                    // Individuals with an employee name look up their card by payment-gate owner
                    // id and client id; other clients use the card marked as selected.
                    return paymentOptions.findCardInList(clientInfo.getPaymentGateOwnerId(), clientInfo.getClientId());
                } else {
                    return paymentOptions.findSelectedCard();
                }
            }
        }
        return null;
    }

    /**
     * Scales the selected icon by 1.4 for large images. For example, an icon_size of 40 px gives
     * 56 px, and 41 px gives 57.4, cut to 57 by the int cast. Large icons also use the small top
     * margin instead of the medium one.
     */
    private void setImageLayout(boolean useLargeIcon) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        params.height = (int) (getResources().getDimension(R.dimen.icon_size) * (useLargeIcon ? 1.4f : 1.0));
        params.width = (int) (getResources().getDimension(R.dimen.icon_size) * (useLargeIcon ? 1.4f : 1.0));
        params.topMargin = (int) (useLargeIcon ? getResources().getDimension(R.dimen.small_margin) : getResources().getDimension(R.dimen.medium_margin));
        paymentTypeIcon.setLayoutParams(params);
        paymentTypeIcon.requestLayout();
        // Only the selected icon's params are changed; the unselected icon is just asked to
        // re-layout.
        paymentTypeIconUnselected.requestLayout();
    }

    @Override
    protected void onReadyToShow() {
        // isShown() is true only when this view and all its ancestors are visible and attached, so
        // refreshes are skipped while hidden.
        if (isShown()) {
            if (listener != null) {
                // The listener is told first, before any tab content is refreshed.
                listener.onInitialized();
            }
            // Guidelines run before the per-tab updates, so the visibility those updates set, such
            // as INVISIBLE when fewer than two features are on, overrides updateGuidelines.
            updateGuidelines();
            adjustMinHeight();
            updatePaymentType();
            updateRequirements();
            updatePreOrderTime();
        }
    }

    /**
     * Returns true exactly when at least two of the three flags are set, the opposite of
     * hasLessThanTwoOptions. For example, payments plus pre-order with requirements off reaches
     * the last branch and returns true.
     */
    public boolean hasAtLeastTwoOptions() {
        boolean hasPayments = PaymentManager.getInstance().isPrepaidAllowed();
        boolean hasRequirements = RequirementsManager.getInstance().isRequired();
        boolean hasPreOrder = OrderManager.getInstance().isOrderNotified();

        if (hasPayments && hasRequirements && hasPreOrder) {
            return true;
        } else if (hasRequirements && hasPayments) {
            return true;
        } else if (hasRequirements && hasPreOrder) {
            return true;
        } else {
            return hasPayments && hasPreOrder;
        }
    }

    /**
     * Counts the enabled features; for example, requirements alone gives 1 and returns true. Every
     * update method checks this and blanks its tab when it is true.
     */
    public boolean hasLessThanTwoOptions() {
        int enabledOptionsCount = 0;
        if (PaymentManager.getInstance().isPrepaidAllowed()
        ) {
            enabledOptionsCount++;
        }
        if (RequirementsManager.getInstance().isRequired()
        ) {
            enabledOptionsCount++;
        }
        if (OrderManager.getInstance().isOrderNotified()
        ) {
            enabledOptionsCount++;
        }
        return enabledOptionsCount < 2;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id to the matching listener callback; taps on any other
        // view are ignored.
        switch (v.getId()) {
            case R.id.requirements_tab_view:
                if (listener != null) {
                    listener.onRequirementsClicked();
                }
                break;
            case R.id.payment_type_tab_view:
                if (listener != null) {
                    listener.onPaymentTypeClicked();
                }
                break;
            case R.id.pre_order_time_tab_view:
                if (listener != null) {
                    listener.onPreOrderTimeClicked();
                }
                break;
        }
    }

    /**
     * Only stores the value; it takes effect at the next onReadyToShow through adjustMinHeight.
     */
    public void setHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights a tab with animation. Index 0 prefers requirements and falls back to payment;
     * index 1 uses payment, otherwise the pre-order ordering even if pre-orders are off; index 2
     * works only with pre-orders on. Other indexes, or no matching feature, change nothing.
     */
    public void setSelectedTab(int index) {
        boolean hasRequirements = RequirementsManager.getInstance().isRequired();
        boolean hasPayments = PaymentManager.getInstance().isPrepaidAllowed();
        boolean hasPreOrder = OrderManager.getInstance().isOrderNotified();

        TabViews tabViews = null;
        switch (index) {
            case 0:
                if (hasRequirements) {
                    tabViews = createTabViews(0);
                } else if (hasPayments) {
                    tabViews = createTabViews(1);
                }
                break;
            case 1:
                if (hasPayments) {
                    tabViews = createTabViews(1);
                } else {
                    tabViews = createTabViews(2);
                }
                break;
            case 2:
                if (hasPreOrder) {
                    tabViews = createTabViews(2);
                }
                break;
        }
        if (tabViews != null) {
            applyTabState(tabViews, true);
        }
    }

    /**
     * onInitialized fires at the start of each visible onReadyToShow, and the three click
     * callbacks map one-to-one onto the tab areas.
     */
    public interface TabListener {
        void onInitialized();

        void onRequirementsClicked();

        void onPaymentTypeClicked();

        void onPreOrderTimeClicked();
    }
}
