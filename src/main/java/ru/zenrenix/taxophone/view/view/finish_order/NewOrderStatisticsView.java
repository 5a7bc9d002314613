/*
 * Builds the end-of-trip statistics panel. A header shows the trip price, a struck-through full
 * price when bonuses apply, and a payment icon. Below it sits a hideable detail block with rows
 * for total cost, the payment split, card commission, bonus, duration and distance. Every value is
 * read on demand from the OrderManager, PaymentManager, ClientInfoRepository and
 * VirtualServiceManager singletons, with payment options preferring a value pushed in through
 * setLastLoadedPaymentOptions. Construction inflates and binds the layout, applies the
 * hide-payment visibility, schedules a one-time size capture, hides the detail block and fills
 * every text; onReadyToShow repeats the refresh.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import clientinfo.ClientInfoRepository;
import androidx.appcompat.content.res.AppCompatResources;
import app.rx.schedulers.DebugLogger;
import orderhistory.OrderHistoryManager;
import app.order3.Order;
import order.OrderManager;
import app.order.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import app.events.VirtualServiceManager;
import ui.widgets.OverScrollView;

import java.util.List;

/**
 * Экран статистики поездки при завершении заказа
 */

public class NewOrderStatisticsView extends OverScrollView {

    /**
     * Field initializers run after the super constructor but before initView, so this flag is
     * already set when the views are configured. It is final, so a confirmation that happens later
     * does not reveal payment data in an existing instance. When true, the cost views, icons and
     * payment rows are set to GONE.
     */
    private final boolean hidePayment = !OrderManager.getInstance().isOrderConfirmed();

    /**
     * Height taken from AnimationUtils.getViewHeight on the detail container during the first
     * layout pass; it stays 0 until that pass has run.
     */
    private int maxSize;
    /**
     * Top of the draggable container inside its parent, captured in the same one-time layout
     * callback as maxSize.
     */
    private int draggableTop;
    /**
     * Only a stored flag: setupDetail sets it to true after hiding the detail block, and
     * setCollapsed overwrites it without touching any view.
     */
    private boolean collapsed;
    /**
     * Used only by the info icon click, and only when no history item has been supplied.
     */
    private OrderStatisticsListener listener;

    private FrameLayout draggableContainer;

    // Общие контейнеры
    private View rootView;
    private TextView titleView;
    private ImageView infoView;
    private ImageView iconView;
    private ImageView iconView2;

    // Дополнительные контейнеры
    private TextView costView;
    /**
     * Carries the full trip price next to the bonus-reduced price; bindViews adds the
     * strike-through paint flag to it.
     */
    private TextView fullCostView;

    // Основной контейнер (скрыт по умолчанию)
    private ConstraintLayout detailContainer;

    private TextView totalCostLabel;
    private TextView totalCostValue;

    private TextView bonusCostLabel;
    private TextView bonusCostValue;

    private TextView paymentTypeLabel;
    private TextView paymentTypeValue;

    /**
     * Second payment line, for example the cash part of a split payment; it starts GONE and only
     * updateSecondaryPaymentRow shows it.
     */
    private TextView paymentType2LineLabel;
    private TextView paymentType2LineValue;

    /**
     * Subtitle under the payment type, such as an account name; its visibility also decides the
     * top margin of the time row in updateTime.
     */
    private TextView paymentTypeNameLabel;

    private TextView timeLabel;
    private TextView timeValue;

    private TextView distLabel;
    private TextView distValue;

    private TextView commissionLabel;
    private TextView commissionValue;

    /**
     * When set, the info icon opens the order history screen for this item instead of calling the
     * listener.
     */
    private OrdersHistoryItem currentHistoryItem;

    /**
     * Once non-null, it replaces the PaymentManager's current options in every computation of this
     * view.
     */
    private PaymentOptions lastLoadedPaymentOptions;

    /**
     * Only the layout-inflation constructor exists, and all setup happens synchronously in
     * initView before the constructor returns.
     */
    public NewOrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * The listener unregisters itself before reading sizes, so it runs on a single layout pass;
     * later relayouts do not overwrite maxSize or draggableTop. The pass comes after construction,
     * so the values reflect the view state left by setupDetail.
     */
    private void addLayoutListener() {
        // Определяем макс. размер
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                maxSize = AnimationUtils.getViewHeight(detailContainer);
                draggableTop = draggableContainer.getTop();
            }
        });
    }

    /**
     * Maps the client kind to a label: entity, individual with employee name, or any other kind. A
     * null client yields an empty string rather than null.
     */
    private String getClientTypeName(ClientInfo client) {
        String clientTypeName = "";
        if (client != null) {
            if (client.isEntity()) {
                clientTypeName = getResources().getString(R.string.activity_balance_item_client_type_entity);
            } else if (client.isIndividualWithEmployeeName()) {
                clientTypeName = getResources().getString(R.string.nav_item_favorites_family_msg);
            }else {
                clientTypeName = getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
        }
        return clientTypeName;
    }

    /**
     * A resource id of 0 returns null without a lookup. A missing resource is logged and also
     * returns null, so the result can go straight to setImageDrawable.
     */
    private Drawable loadDrawable(int resId) {
        try {
            return resId == 0 ? null : ResourcesCompat.getDrawable(getContext().getResources(), resId, null);
        } catch (Resources.NotFoundException e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Scans the global card list from PaymentManager. A null or empty id, a null or empty list, or
     * no match returns null. Ids compare case-insensitively, so "AB12" matches "ab12".
     */
    @Nullable
    private BankCard findPaymentCardById(@Nullable String id) {
        // Находим карту на основании ID
        if (id != null && !id.isEmpty()) {
            List<BankCard> cards = PaymentManager.getInstance().getCardsList();

            if (cards != null && !cards.isEmpty()) {
                for (BankCard card : cards) {
                    if (card != null && card.getId().equalsIgnoreCase(id)) {
                        return card;
                    }
                }
            }
        }

        return null;
    }
    /**
     * Same scan as findPaymentCardById, but over the cards PaymentManager returns for the client's
     * payment gate owner. The icon logic uses it as a fallback when the global list has no match;
     * a null client returns null.
     */
    @Nullable
    private BankCard findClientCardById(@Nullable String id, @Nullable ClientInfo client) {
        // Находим карту на основании ID
        if (id != null && !id.isEmpty() && client != null) {
            List<BankCard> cards = PaymentManager.getInstance().getCardsForOrder(client.getPaymentGateOwnerId());

            if (cards != null && !cards.isEmpty()) {
                for (BankCard card : cards) {
                    if (card != null && card.getId().equalsIgnoreCase(id)) {
                        return card;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Picks one of two PaymentManager formatters depending on whether OrderManager reports the
     * order as recent. Every money string in the view passes through here, so header and rows
     * always share one format.
     */
    private String formatMoney(double sum) {
        if (OrderManager.getInstance().isOrderRecent()) {
            return PaymentManager.getInstance().formatAmount(sum);
        } else {
            return PaymentManager.getInstance().formatPriceText(sum);
        }
    }

    /**
     * Order matters: views must be bound before updateVisibility and setupDetail use them. Texts
     * are filled after the default visibilities are applied, so the row updaters can then hide
     * individual rows that have no data.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_new_statistics, this, true);

        bindViews();
        updateVisibility();
        addLayoutListener();
        setupDetail();
        setupClickListeners();
    }

    private void bindViews() {
        rootView = findViewById(R.id.statistics_root);

        titleView = findViewById(R.id.statistics_title);
        infoView = findViewById(R.id.statistics_info);
        iconView = findViewById(R.id.statistics_icon);
        iconView2 = findViewById(R.id.statistics_icon_2);

        costView = findViewById(R.id.statistics_cost);
        fullCostView = findViewById(R.id.statistics_full_cost);
        // OR-ing keeps the existing paint flags while adding the strike-through.
        fullCostView.setPaintFlags(fullCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        detailContainer = findViewById(R.id.statistics_detail_container);

        totalCostLabel = findViewById(R.id.statistics_total_cost_lable);
        totalCostValue = findViewById(R.id.statistics_total_cost_value);

        bonusCostLabel = findViewById(R.id.statistics_bonus_cost_lable);
        bonusCostValue = findViewById(R.id.statistics_bonus_cost_value);

        paymentTypeLabel = findViewById(R.id.statistics_payment_type_lable);
        paymentTypeValue = findViewById(R.id.statistics_payment_type_value);

        paymentType2LineLabel = findViewById(R.id.statistics_payment_type_2_line_lable);
        // The second payment line and the subtitle start hidden; updatePaymentRows shows them only
        // for the payment splits that need them.
        paymentType2LineLabel.setVisibility(GONE);

        paymentType2LineValue = findViewById(R.id.statistics_payment_type_2_line_value);
        paymentType2LineValue.setVisibility(GONE);

        paymentTypeNameLabel = findViewById(R.id.statistics_payment_type_name_lable);
        paymentTypeNameLabel.setVisibility(GONE);

        timeLabel = findViewById(R.id.statistics_time_lable);
        timeValue = findViewById(R.id.statistics_time_value);

        distLabel = findViewById(R.id.statistics_dist_lable);
        distValue = findViewById(R.id.statistics_dist_value);

        draggableContainer = findViewById(R.id.statistics_draggable_container);

        commissionLabel = findViewById(R.id.statistics_payment_comm_lable);
        commissionValue = findViewById(R.id.statistics_comm_value);
    }

    /**
     * True only when options exist and the effective bonus sum is above zero; this decides whether
     * the header shows a reduced price plus a struck-through full price.
     */
    private boolean hasBonus() {
        PaymentOptions options = getPaymentOptions();

        return options != null && options.getEffectiveBonusSum() > 0;
    }

    /**
     * Decided from the current order's tariff id via PaymentManager.isValidId; with no current
     * order it returns false.
     */
    private boolean isGooglePay() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            int tariffId = currentOrder.getTariffId();
            PaymentManager manager = PaymentManager.getInstance();

            return manager.isValidId(tariffId);
        }

        return false;
    }

    /**
     * Needs both the QR pay-system flag and a positive card sum, so a QR flag with a zero card
     * part is not treated as QR.
     */
    private boolean isQrPayment() {
        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null && paymentOptions.isQrPaySystem()
                && paymentOptions.getCardSum() > 0;
    }

    /**
     * Same rule as isQrPayment, applied to the isSberPayPaySystem flag: the flag must be set and
     * the card sum above zero.
     */
    private boolean isSberPay() {
        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null && paymentOptions.isSberPayPaySystem()
                && paymentOptions.getCardSum() > 0;
    }

    /**
     * Without a listener the click does nothing, even if a history item is set. With a history
     * item, the item is stored as the selected order in OrderHistoryManager before the history
     * screen starts, so that screen can read the selection.
     */
    private void onInfoIconClick(View iconView) {
        if (listener != null) {
            if (currentHistoryItem != null) {
                OrderHistoryManager.getInstance().setSelectedOrder(currentHistoryItem);
                OrdersHistoryActivity.start(getContext(), currentHistoryItem != null, null);
            } else {
                listener.onDetailsRequested();
            }
        }
    }

    /**
     * Fills the main payment row. With hidePayment it only clears the subtitle, leaving the label
     * and value GONE as updateVisibility set them. An empty title makes the label INVISIBLE, so
     * its space is kept; an empty subtitle becomes GONE.
     */
    private void updatePaymentRow(String title, String subTitle, double amount) {
        if (hidePayment) {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(GONE);
            return;
        }

        if (!TextUtils.isEmpty(title)) {
            paymentTypeLabel.setText(title);
            paymentTypeLabel.setVisibility(VISIBLE);
        } else {
            paymentTypeLabel.setText(null);
            paymentTypeLabel.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(subTitle)) {
            paymentTypeNameLabel.setText(subTitle);
            paymentTypeNameLabel.setVisibility(VISIBLE);
        } else {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(GONE);
        }

        // The amount is shown even when both title and subtitle are empty.
        paymentTypeValue.setText(formatMoney(amount));
        paymentTypeValue.setVisibility(VISIBLE);
    }

    /**
     * Hides the row only under hidePayment, or when the title is null and the amount is zero at
     * the same time. A null title with a non-zero amount still shows the amount with an empty
     * label.
     */
    private void updatePrimaryPaymentRow(String title, double amount) {
        if (hidePayment || (title == null && amount == 0)) {
            paymentTypeLabel.setVisibility(GONE);
            paymentTypeValue.setVisibility(GONE);
        } else {
            paymentTypeLabel.setText(title);
            paymentTypeValue.setText(formatMoney(amount));

            paymentTypeLabel.setVisibility(VISIBLE);
            paymentTypeValue.setVisibility(VISIBLE);
        }
    }

    /**
     * Same hiding rule as updatePrimaryPaymentRow, for the second line. Within this class a second
     * line that was shown earlier stays visible until this is called again with a null title and a
     * zero amount.
     */
    private void updateSecondaryPaymentRow(String title, double amount) {
        if (hidePayment || (title == null && amount == 0)) {
            paymentType2LineLabel.setVisibility(GONE);
            paymentType2LineValue.setVisibility(GONE);
        } else {
            paymentType2LineLabel.setText(title);
            paymentType2LineValue.setText(formatMoney(amount));

            paymentType2LineLabel.setVisibility(VISIBLE);
            paymentType2LineValue.setVisibility(VISIBLE);
        }
    }
    /**
     * Applies hidePayment to every cost, icon, payment, time and distance view in one pass; the
     * draggable container follows the same rule. When payment is hidden the root also gets a white
     * background. The row updaters called later may still switch individual rows off when their
     * data is missing.
     */
    private void updateVisibility(){
        // Прячем элементы статистики, если оплата скрыта
        iconView.setVisibility(hidePayment ? GONE : VISIBLE);
        iconView2.setVisibility(hidePayment ? GONE : VISIBLE);
        costView.setVisibility(hidePayment ? GONE : VISIBLE);
        fullCostView.setVisibility(hidePayment ? GONE : VISIBLE);
        detailContainer.setVisibility(hidePayment ? GONE : VISIBLE);
        totalCostLabel.setVisibility(hidePayment ? GONE : VISIBLE);
        totalCostValue.setVisibility(hidePayment ? GONE : VISIBLE);

        bonusCostLabel.setVisibility(hidePayment ? GONE : VISIBLE);
        bonusCostValue.setVisibility(hidePayment ? GONE : VISIBLE);

        paymentTypeLabel.setVisibility(hidePayment ? GONE : VISIBLE);
        paymentTypeValue.setVisibility(hidePayment ? GONE : VISIBLE);
        paymentTypeNameLabel.setVisibility(hidePayment ? GONE : VISIBLE);

        timeLabel.setVisibility(hidePayment ? GONE : VISIBLE);
        timeValue.setVisibility(hidePayment ? GONE : VISIBLE);

        distLabel.setVisibility(hidePayment ? GONE : VISIBLE);
        distValue.setVisibility(hidePayment ? GONE : VISIBLE);

        draggableContainer.setVisibility(!hidePayment ? VISIBLE : GONE);
        if (hidePayment) {
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }
    }

    /**
     * The bonus row appears only for a positive effective bonus sum. The currency string from
     * PaymentManager serves as the format pattern, with the bonus as its argument. Otherwise both
     * views are cleared and set GONE, so the row takes no space.
     */
    private void updateBonusRow() {
        PaymentManager manager = PaymentManager.getInstance();

        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null && paymentOptions.getEffectiveBonusSum() > 0) {
            bonusCostLabel.setText(R.string.select_payment_options_bonus);
            bonusCostValue.setText(String.format(manager.getCurrency(), paymentOptions.getEffectiveBonusSum()));

            bonusCostLabel.setVisibility(VISIBLE);
            bonusCostValue.setVisibility(VISIBLE);
        } else {
            bonusCostLabel.setText(null);
            bonusCostValue.setText(null);

            bonusCostLabel.setVisibility(GONE);
            bonusCostValue.setVisibility(GONE);
        }
    }

    /**
     * The commission row appears only when the card commission is positive; its value is formatted
     * with a pattern string obtained from PaymentManager. Otherwise both views are cleared and set
     * GONE.
     */
    private void updateCommissionRow() {
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null && paymentOptions.getCardCommission() > 0) {
            commissionLabel.setText(R.string.order_statistics_card_commission);
            commissionValue.setText(String.format(manager.getGatewayToken(), paymentOptions.getCardCommission()));

            commissionLabel.setVisibility(VISIBLE);
            commissionValue.setVisibility(VISIBLE);
        } else {
            commissionLabel.setText(null);
            commissionValue.setText(null);

            commissionLabel.setVisibility(GONE);
            commissionValue.setVisibility(GONE);
        }
    }

    /**
     * Decides which row gets which part of the split: a cashless part takes the main row first,
     * then cash, then card. The main row takes its label from getTitle and its subtitle from
     * getSubtitle. Example: cash 300, cashless 0, card 200 puts 300 on the main row, labelled with
     * the client kind because a card part exists, and puts 200 on the second row under
     * getCardTitle. With null options nothing changes.
     */
    private void updatePaymentRows() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            double cash = paymentOptions.getCashSum();
            double cashless = paymentOptions.getCashlessSum();
            double card = paymentOptions.getCardSum();

            // Example: cashless 500 and cash 100 put 500 on the main row and the cash label with
            // 100 on the second row.
            if (cashless > 0) {
                // Выводим: [Тип клиента]\[Вид оплаты по безналу]\[Вид оплаты наличкой]
                updatePaymentRow(getTitle(), getSubtitle(), cashless);

                if (cash > 0) {
                    updateSecondaryPaymentRow(getResources().getString(R.string.statistics_cash_text), cash);
                }
            } else if (cash > 0) {
                // Наличка + Человек, Потом по картам
                updatePaymentRow(getTitle(), getSubtitle(),cash);

                if (cashless > 0) {
                    updateSecondaryPaymentRow(getClientTypeName(getClientInfoFromOrder()), cashless);
                } else if (card > 0) {
                    String info = getCardTitle();
                    updateSecondaryPaymentRow(info, card);
                }
            } else if (card > 0){
                // For this pay system the main row is hidden, and the card sum moves to the second
                // row under a fixed label.
                if (isSberPay()) {
                    paymentTypeLabel.setVisibility(GONE);
                    paymentTypeValue.setVisibility(GONE);
                    updateSecondaryPaymentRow("SberPay", card);
                } else {
                    // Оплата картой: [Человек]\[Вид оплаты]
                    updatePaymentRow(getTitle(), getSubtitle(),card);
                    if (cash>0) {
                        updateSecondaryPaymentRow(getResources().getString(R.string.statistics_cash_text), cash);
                    }
                }
            } else {
                // Тип оплаты неопределен
                updatePrimaryPaymentRow(null, 0);
                // The subtitle is hidden as well, so updateTime, which runs after this in
                // updateTexts, applies its margin for the no-subtitle case.
                paymentTypeNameLabel.setVisibility(GONE);
            }
        }
    }

    /**
     * Label for the card part of a cash-plus-card split. It is a fixed string when isGooglePay
     * holds; otherwise it is the QR or the plain card resource, depending on isQrPayment.
     */
    private String getCardTitle() {
        if (isGooglePay()) {
            return "Google Pay:";
        }
        return isQrPayment()
                ? getResources().getString(R.string.select_payment_options_qr)
                : getResources().getString(R.string.order_statistics_card);
    }

    /**
     * Finds the client whose id equals the current order's client id, stopping at the first match.
     * With no order, an empty or null client list, or no match, it returns whatever the
     * repository's getCurrentClient gives.
     */
    private ClientInfo getClientInfoFromOrder(){
        ClientInfo client = null;

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder!=null) {
            int clientId = currentOrder.getClientId();
            List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo clientInfo : clients) {
                    if (clientInfo != null && clientInfo.getClientId() == clientId) {
                        client = clientInfo;
                        break;
                    }
                }
            }
        }

        if (client == null) {
            client = ClientInfoRepository.getInstance().getCurrentClient();
        }

        return client;
    }

    /**
     * Picks the header icon. It branches first on whether an effective bonus exists, then on which
     * payment part is positive. For cards it looks the selected card up in the global list, then
     * among the client's cards, and chooses by isVisa and isMastercard, with a generic card icon
     * as default. QR and the other flagged pay systems get their own icons. Cashless clients get a
     * business or individual icon, or the cash icon when a cash part is also present. A non-null
     * client of none of the checked kinds, or all parts zero without a bonus, ends in null.
     */
    @Nullable
    private Drawable getPaymentOptionImageRes() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            // With a bonus and neither a cashless nor a card part, the pay-system flags decide.
            // Example: isLocked with an entity client gives the business icon, while a locked
            // order with no client gives null.
            if (paymentOptions.getEffectiveBonusSum() > 0) {
                if (paymentOptions.getCashlessSum() > 0) {
                    // Карта или Юр. Лицо, Частное лицо с компанией
                    ClientInfo client = getClientInfoFromOrder();
                    if (client != null) {
                        if (client.isEntity()) {
                            // Юр. лицо
                            if (paymentOptions.getCashSum() == 0) {
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_acc_business_large);
                            }

                            // Юр. лицо + наличка
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_cash);
                        } else if (client.isIndividualWithoutEmployee()||client.isIndividualWithEmployeeName()
                                || client.isIndividualFamilyAccount()) {
                            // Частное лицо с компанией
                            if (paymentOptions.getCashSum() == 0) {
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_individual);
                            }

                            // Частное лицо с компанией + наличка
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_cash);
                        }
                    } else {
                        return BitmapUtils.getAccentDrawable(R.drawable.ic_individual);
                    }
                } else if (paymentOptions.getCardSum() > 0) {
                    // Оплата картой
                    BankCard bankCard = findPaymentCardById(getSelectedCardId());
                    if (bankCard==null) {
                        bankCard = findClientCardById(getSelectedCardId(), getClientInfoFromOrder());
                    }
                    if (bankCard != null) {
                        if (isQrPayment()) {
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_qr);
                        } else {
                            if (bankCard.isVisa()) {
                                return loadDrawable(R.drawable.ic_visa);
                            } else if (bankCard.isMastercard()) {
                                return loadDrawable(R.drawable.ic_mastercard);
                            } else {
                                if (isSberPay()) {
                                    return loadDrawable( R.drawable.ic_sberpay_logo_04);
                                }
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card);
                            }
                        }
                    } else {
                        if (isQrPayment()) {
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_qr);
                        } else {
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card);
                        }
                    }
                } else {
                    if (paymentOptions.isGooglePayPaySystem()) {
                        return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    }
                    if (isQrPayment()) {
                        return BitmapUtils.getAccentDrawable(R.drawable.ic_qr);
                    } else if (paymentOptions.isCardPayment()) {
                        BankCard bankCard = findPaymentCardById(getSelectedCardId());

                        if (bankCard != null) {
                            if (bankCard.isVisa()) {
                                return loadDrawable(R.drawable.ic_visa);
                            } else if (bankCard.isMastercard()) {
                                return loadDrawable(R.drawable.ic_mastercard);
                            } else {
                                if (isSberPay()) {
                                    return loadDrawable( R.drawable.ic_sberpay_logo_04);
                                }
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card);
                            }
                        } else {
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card);
                        }
                    } else if (paymentOptions.isLocked()) {
                        ClientInfo client = getClientInfoFromOrder();
                        if (client != null) {
                            if (client.isEntity()) {
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_acc_business_large);
                            } else {
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_individual);
                            }
                        } else {
                            return null;
                        }
                    } else {
                        return BitmapUtils.getAccentDrawable(R.drawable.ic_cash);
                    }
                }
            } else {
                // Without a bonus, cash is checked before cashless, so a cash-plus-cashless split
                // shows the cash icon, or the QR icon when isQrPayment holds.
                if (paymentOptions.getCashSum() > 0) {
                    if (isQrPayment()) {
                        return BitmapUtils.getAccentDrawable(R.drawable.ic_qr);
                    } else {
                        return BitmapUtils.getAccentDrawable(R.drawable.ic_cash);
                    }
                } else if (paymentOptions.getCashlessSum() > 0) {
                    // Оплата безналом но без бонусов
                    ClientInfo client = getClientInfoFromOrder();
                    if (client != null) {
                        if (client.isEntity()) {
                            // Юр. лицо
                            if (paymentOptions.getCashSum() == 0) {
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_acc_business_large);
                            }

                            // Юр. лицо + наличка
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_cash);
                        } else if (client.isIndividualWithoutEmployee()||client.isIndividualWithEmployeeName()
                                ||client.isIndividualFamilyAccount()) {
                            // Частное лицо с компанией
                            if (paymentOptions.getCashSum() == 0) {
                                return BitmapUtils.getAccentDrawable(R.drawable.ic_individual);
                            }

                            // Частное лицо с компанией + наличка
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_cash);
                        }
                    } else {
                        return BitmapUtils.getAccentDrawable(R.drawable.ic_individual);
                    }
                } else if (paymentOptions.getCardSum() > 0) {
                    // Here the pay-system checks run before the card lookup, so their icons win
                    // even when a matching stored card exists.
                    if (isGooglePay()) {
                        return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    }
                    if (isQrPayment()) {
                        return BitmapUtils.getAccentDrawable(R.drawable.ic_qr);
                    }
                    if (isSberPay()) {
                        return loadDrawable( R.drawable.ic_sberpay_logo_04);
                    }

                    // Оплата картой
                    BankCard bankCard = findPaymentCardById(getSelectedCardId());
                    if (bankCard==null) {
                        bankCard = findClientCardById(getSelectedCardId(), getClientInfoFromOrder());
                    }
                    if (bankCard != null) {
                        if (bankCard.isVisa()) {
                            return loadDrawable(R.drawable.ic_visa);
                        } else if (bankCard.isMastercard()) {
                            return loadDrawable(R.drawable.ic_mastercard);
                        } else {
                            if (isSberPay()) {
                                return loadDrawable( R.drawable.ic_sberpay_logo_04);
                            }
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card);
                        }
                    } else {
                        if (isQrPayment()) {
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_qr);
                        } else {
                            return BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Every getter and updater reads options through here. A non-null value from
     * setLastLoadedPaymentOptions makes the PaymentManager's current options ignored; setting null
     * brings them back.
     */
    private PaymentOptions getPaymentOptions() {
        if (lastLoadedPaymentOptions == null) {
            return PaymentManager.getInstance().getPaymentOptions();
        }
        return lastLoadedPaymentOptions;
    }
    /**
     * Returns null unless there is a current order and a non-empty selected service name. It first
     * asks for the card chosen for this tariff and service, then falls back to the card number
     * stored for the tariff id.
     */
    private String getSelectedCardId() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        Order order = OrderManager.getInstance().getCurrentOrder();
        String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (order==null || serviceName == null || serviceName.isEmpty()) {
            return null;
        }

        int tariffId = order.getTariffId();

        String selectedCard = paymentManager.getCardIdFor(String.valueOf(tariffId), serviceName);
        if (selectedCard == null || selectedCard.isEmpty()) {
            selectedCard = paymentManager.getCardNumber(order.getTariffId());
        }
        return selectedCard;
    }

    /**
     * Subtitle under the payment type. For each client kind, a positive non-QR card part gives the
     * card label; otherwise a positive cashless part gives the account name. Two cases instead
     * join the order's crew phone and currency with a space: family accounts whose order is
     * neither normal ownership nor family owner, and individuals with an employee name whose order
     * is a family member's. Missing options, client or order, or no matching part, returns null,
     * which hides the subtitle.
     */
    private String getSubtitle() {
        ClientInfo client = getClientInfoFromOrder();
        PaymentOptions options = getPaymentOptions();
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (options == null || client == null || order==null) {
            return null;
        }
        if (client.isEntity()) {
            if (options.getCardSum() > 0  && !options.isQrPaySystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (options.getCashlessSum() > 0) {
                return client.getAccountName();
            }
        } else if (client.isIndividualFamilyAccount()) {
            if (options.getCardSum() > 0 && !options.isQrPaySystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (options.getCashlessSum() > 0) {
                if (order.isNormalOwnership() || order.isFamilyOwner()) {
                    return client.getAccountName();
                } else {
                    return String.format("%1$s %2$s", order.getCrewPhone(), order.getCurrency());
                }
            }

        } else if (client.isIndividualWithEmployeeName()) {
            if (options.getCardSum() > 0 && !options.isQrPaySystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (options.getCashlessSum() > 0) {
                if (order.isFamilyMember()) {
                    return String.format("%1$s %2$s", order.getCrewPhone(), order.getCurrency());
                } else {
                    return client.getAccountName();
                }
            }
        } else {
            if (options.getCardSum() > 0  && !options.isQrPaySystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else if (options.getCashlessSum() > 0) {
                return client.getAccountName();
            }
        }

        return null;
    }

    /**
     * Label for the main payment row. It is the cash label when neither a cashless nor a card part
     * is positive, and the QR label when the QR pay system is set. Otherwise it is a client-kind
     * label. Null options or a null client return null, which updatePaymentRow shows as an
     * invisible label.
     */
    private String getTitle() {
        PaymentOptions options = getPaymentOptions();
        ClientInfo client = getClientInfoFromOrder();
        if (options == null||client == null) {
            return null;
        }
        // Карта или безнал
        if (options.getCashlessSum() > 0 || options.getCardSum() > 0) {

            if (!options.isQrPaySystem()) {
                if (client.isEntity()) {
                    return getResources().getString(R.string.activity_balance_item_client_type_entity);
                } else if (client.isIndividualFamilyAccount()) {
                    return getResources().getString(R.string.activity_balance_item_client_type_individual);
                }else if (client.isIndividualWithEmployeeName()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    return getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            } else {
                return getResources().getString(R.string.select_payment_options_qr);
            }
        } else {
            // Наличка
            return getResources().getString(R.string.statistics_cash_text);
        }
    }

    /**
     * Header price when no bonus applies. When cash is positive together with a cashless or card
     * part, only cash plus commission is shown; otherwise total plus commission. Example: cash
     * 300, card 200, commission 10 gives 310; card only with total 500 and commission 10 gives
     * 510. Without options it returns an empty string.
     */
    private String getTotalOrderCost() {
        PaymentOptions options = getPaymentOptions();

        if (options != null) {
            double totalSum = options.getTotalSum();
            double cardSum = options.getCardSum();
            double cashSum = options.getCashSum();
            double cashSumless = options.getCashlessSum();
            double fee = options.getCardCommission();

            return cashSum>0 && (cashSumless>0||cardSum>0)
                   ?formatMoney(cashSum+fee)
                   :formatMoney(totalSum+fee);
        }

        return "";
    }

    /**
     * Total sum plus card commission, for example 480 plus 20 gives 500. It feeds the total-cost
     * row and the struck-through full price.
     */
    private String getTripCost() {
        PaymentOptions options = getPaymentOptions();

        if (options != null) {
            double totalSum = options.getTotalSum();
            double fee = options.getCardCommission();

            return formatMoney(totalSum + fee);
        }

        return "";
    }

    /**
     * Header price when a bonus applies: the first positive amount among cash, cashless and card,
     * plus commission. Example: cash 0, cashless 0, card 400, commission 15 gives 415. Without a
     * bonus, or with every part zero, it formats 0.
     */
    private String getWithBonusCost() {
        PaymentOptions options = getPaymentOptions();

        if (options != null && options.getEffectiveBonusSum() > 0) {
            double cash = options.getCashSum();
            double cashless = options.getCashlessSum();
            double card = options.getCardSum();
            double fee = options.getCardCommission();

            if (cash > 0) {
                return formatMoney(cash + fee);
            } else if (cashless > 0) {
                return formatMoney(cashless + fee);
            } else if (card > 0) {
                return formatMoney(card + fee);
            }
        }

        return formatMoney(0);
    }

    private void setupClickListeners() {
        infoView.setOnClickListener( (v) -> onInfoIconClick(v));
    }

    /**
     * Starts in the collapsed state with the detail block hidden, then fills both the header and
     * the detail texts.
     */
    private void setupDetail() {
        AnimationUtils.hideView(detailContainer);
        collapsed = true;

        updateStatistics();
        updateTexts();
    }

    /**
     * This row always shows the whole trip cost including commission, regardless of how the
     * payment is split.
     */
    private void updateTotalCost() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    private void updateDistance() {
        distLabel.setText(R.string.statistics_dist_text);
        // The distance value is the text returned by OrderManager.formatCost.
        distValue.setText(OrderManager.getInstance().formatCost());
    }

    /**
     * Reads the subtitle's visibility to pick the time row's top margin, so it must run after
     * updatePaymentRows. The layout params are changed in place and set back on the label, and
     * both time views request layout so the new margin applies.
     */
    private void updateTime() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) timeLabel.getLayoutParams();
        if (paymentTypeNameLabel.getVisibility() == VISIBLE) { // предполагается, что если тип оплаты не определен, то и имя типа не задано
            if (layoutParams != null) {
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
            }
        } else {
            if (layoutParams != null) {
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
            }
        }
        if(layoutParams != null) {
            timeLabel.setLayoutParams(layoutParams);
            timeLabel.requestLayout();
            timeValue.requestLayout();
        }
        timeLabel.setText(R.string.requirements_views_pre_order_time);
        timeValue.setText(OrderManager.getInstance().getOrderDurationText());
    }

    /**
     * updatePaymentRows must precede updateTime, because updateTime reads the subtitle visibility
     * that the payment rows leave behind.
     */
    private void updateTexts() {
        updateTotalCost();
        updatePaymentRows();
        updateCommissionRow();
        updateBonusRow();
        updateTime();
        updateDistance();
    }

    /**
     * Refreshes the header only. Under hidePayment just the title and the info icon are set.
     * Otherwise the icon goes to the second image view when isGooglePay holds, and to the first
     * otherwise; the first is made INVISIBLE rather than GONE, so it keeps its space.
     */
    private void updateStatistics() {
        infoView.setImageResource(R.drawable.tariff_info_selector);
        titleView.setText(R.string.statistics_title_text);

        if (!hidePayment) {
            String bonusStr = getWithBonusCost();
            String totalStr = getTripCost();

            // Example: bonus 100, card 400, total 500 and commission 0 shows 400 as the price and
            // 500 struck through next to it.
            if (hasBonus()) {
                costView.setText(bonusStr);
                fullCostView.setText(totalStr);
                fullCostView.setVisibility(View.VISIBLE);
            } else {
                costView.setText(totalStr);
                fullCostView.setText(null);
                costView.setText(getTotalOrderCost());
                fullCostView.setVisibility(View.GONE);
            }

            if (isGooglePay()) {
                iconView2.setImageDrawable(getPaymentOptionImageRes());
                iconView2.setVisibility(VISIBLE);

                iconView.setVisibility(INVISIBLE);
            } else {
                iconView.setImageDrawable(getPaymentOptionImageRes());
                iconView.setVisibility(VISIBLE);

                iconView2.setVisibility(GONE);
            }
        }
    }

    /**
     * Override of the OverScrollView hook. It recomputes the header and detail from the current
     * order state and options, so values passed to the setters earlier appear here.
     */
    @Override
    protected void onReadyToShow() {
        updateStatistics();
        updateTexts();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public View getDetailView() {
        return detailContainer;
    }
    /**
     * Stays 0 until the first layout pass has run.
     */
    public int getDraggableTop() {
        return draggableTop;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Stays 0 until the first layout pass has captured the detail container's height.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * The collapsed height is fixed at zero.
     */
    public int getMinSize() {
        return 0;
    }

    /**
     * Changes only the flag; no view is shown, hidden or animated.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Affects only later info-icon clicks; nothing is redrawn here.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem currentHistoryItem) {
        this.currentHistoryItem = currentHistoryItem;
    }

    /**
     * Views are not refreshed here; the new options appear on the next onReadyToShow.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions lastLoadedPaymentOptions) {
        this.lastLoadedPaymentOptions = lastLoadedPaymentOptions;
    }

    /**
     * Without a listener, info-icon clicks are ignored, whether or not a history item is set.
     */
    public void setListener(OrderStatisticsListener listener) {
        this.listener = listener;
    }

    /**
     * Callback invoked by the info icon when no history item has been supplied.
     */
    public interface OrderStatisticsListener {
        void onDetailsRequested();
    }
}
