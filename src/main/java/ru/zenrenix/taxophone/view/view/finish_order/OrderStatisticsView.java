/*
 * Renders an order's time, distance, cost and payment breakdown in a scrollable card, for the live
 * payment and completion screens or for an order-history entry. onReadyToShow branches on
 * displayType: in live modes the figures come from the PaymentManager and OrderManager singletons,
 * in history mode from the stored OrdersHistoryItem. getInvoiceParams collects the payment split
 * into an InvoiceParams, and the inner InvoiceBinder fills up to five label/value rows from it.
 * Callers should set the display type before the history item, because only setCurrentHistoryItem
 * triggers a redraw. Padding and background are applied last, since the history bottom padding
 * depends on the third row's final state.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.order.payment.PaymentManager;

import order.OrderManager;

import app.order3.Order;

import clientinfo.ClientInfoRepository;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.PaymentOptions2;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import ui.widgets.OverScrollView;

/**
 * Extends OverScrollView and inflates its own layout into itself, so every TextView field is
 * filled in the constructor and is non-null by the time any binding method runs.
 */
public class OrderStatisticsView extends OverScrollView {
    /**
     * Selects the rendering mode: "payment", "completion" and "history" have their own branches,
     * and any other value falls to the default summary with the payment rows hidden.
     */
    private String displayType = "payment";
    private View statisticsRoot;
    private TextView title;
    private TextView time;
    private TextView cost;
    private TextView distance;
    private TextView thirdLineText;
    private TextView thirdLineValue;
    private TextView fourLineText;
    private TextView fourLineValue;
    private TextView fiveLineText;
    private TextView fiveLineValue;
    private TextView paymentLine12Value;
    private TextView paymentLine23Value;
    private TextView firstLineText;
    private TextView firstLineValue;
    private TextView secondLineText;
    private TextView secondLineValue;

    /**
     * Read only in history mode and by the InvoiceBinder lookups; when it is non-null those
     * lookups prefer it over the current order.
     */
    private OrdersHistoryItem historyItem;

    /**
     * Snapshot of how an order was paid, split by source; an amount of zero means that source was
     * not used, so the binder tests each sum with "> 0" rather than checking for nulls.
     */
    public static class InvoiceParams {
        public double bonusAmount;
        public double cashAmount;
        public double cashlessAmount;
        public double systemAmount;
        public double commissionAmount;
        public String clientName;
        public OrdersHistoryItem.PaySystem paySystem;

        public InvoiceParams(double _bonusAmount, double _cashAmount, double _cashlessAmount,
                             double _systemAmount, double _commissionAmount, String _clientName,
                             OrdersHistoryItem.PaySystem _paySystem) {
            this.bonusAmount = _bonusAmount;
            this.cashAmount = _cashAmount;
            this.cashlessAmount = _cashlessAmount;
            this.systemAmount = _systemAmount;
            this.commissionAmount = _commissionAmount;
            this.clientName = _clientName;
            this.paySystem = _paySystem;
        }
    }

    /**
     * Inflation has to happen here, before any setter, because onReadyToShow and the binders
     * dereference the found views without null checks.
     */
    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    /**
     * A non-empty client name becomes the row label with a colon appended, for example "X" gives
     * "X:"; a null or empty name falls back to the generic cashless label resource.
     */
    private String makePaymentLabel(String clientName)
    {
        if (!TextUtils.isEmpty(clientName))
            return clientName + ":";
        else
            return getResources().getString(R.string.order_statistics_cashless);
    }

    /**
     * Collapses only rows one to three with GONE; rows four and five keep whatever visibility the
     * binder last gave them.
     */
    public void hidePaymentLines()
    {
        setRowVisibility(firstLineText, firstLineValue, View.GONE);
        setRowVisibility(secondLineText, secondLineValue, View.GONE);
        setRowVisibility(thirdLineText, thirdLineValue, View.GONE);
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing true as attachToRoot adds the inflated tree under this view, so the returned
        // view is this view itself and findViews searches its new children.
        View rootView = inflater.inflate(R.layout.layout_order_statistics, this, true);

        findViews(rootView);
    }

    private void findViews(View rootView) {
        statisticsRoot = rootView.findViewById(R.id.statistics_root);
        title = rootView.findViewById(R.id.order_statistics_title);
        time = rootView.findViewById(R.id.order_statistics_time);
        cost = rootView.findViewById(R.id.order_statistics_cost);
        distance = rootView.findViewById(R.id.order_statistics_distance);
        paymentLine12Value = rootView.findViewById(R.id.payment_1_2_line_value);
        paymentLine23Value = rootView.findViewById(R.id.payment_2_3_line_value);

        firstLineText = rootView.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = rootView.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = rootView.findViewById(R.id.order_statistics_third_line_text);
        fourLineText = rootView.findViewById(R.id.order_statistics_four_line_text);
        fiveLineText = rootView.findViewById(R.id.order_statistics_five_line_text);

        firstLineValue = rootView.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = rootView.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = rootView.findViewById(R.id.order_statistics_third_line_value);
        fourLineValue = rootView.findViewById(R.id.order_statistics_four_line_value);
        fiveLineValue = rootView.findViewById(R.id.order_statistics_five_line_value);
    }

    /**
     * Label and value of a row always change together here, which keeps a value from showing
     * without its label.
     */
    private void setRowVisibility(TextView rowTitle, TextView rowValue, int visibility)
    {
        rowTitle.setVisibility(visibility);
        rowValue.setVisibility(visibility);
    }

    /**
     * The parameter names shadow the fields, which is why the cost and distance views are reached
     * through this.
     */
    private void setSummaryTexts(String duration, String distance, String cost)
    {
        time.setText(duration);

        // The cost text appears only once the current order is confirmed; otherwise it is cleared
        // to null, so a stale amount from an earlier bind does not stay on screen.
        if (OrderManager.getInstance().isOrderConfirmed()) {
            this.cost.setText(cost);
        } else {
            this.cost.setText(null);
        }

        this.distance.setText(distance);
    }

    /**
     * Rows one to three are made visible before binding because the binder only hides individual
     * views and never re-shows these rows; without this step a row hidden by an earlier bind would
     * stay hidden.
     */
    private void bindInvoiceParams() {
        InvoiceParams params = getInvoiceParams();

        // The confirmation check reads the current order even in history mode, so a history card
        // shows its breakdown only while OrderManager reports a confirmed order.
        if (params != null && OrderManager.getInstance().isOrderConfirmed()) {
            setRowVisibility(firstLineText, firstLineValue, View.VISIBLE);
            setRowVisibility(secondLineText, secondLineValue, View.VISIBLE);
            setRowVisibility(thirdLineText, thirdLineValue, View.VISIBLE);

            (new InvoiceBinder()).bindInvoice(params);
        } else {
            hidePaymentLines();
        }
    }

    /**
     * Must run after the rows are bound: the history branch reads the third row's visibility and
     * text to pick its bottom padding.
     */
    private void updatePadding()
    {
        switch (displayType)
        {
            case "payment":
            case "completion":
                statisticsRoot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bottom_sided_rect_shadow_background));
                statisticsRoot.setPadding(
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.smallest_margin),
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.small_margin));
                break;
            case "history":
            {
                statisticsRoot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_corners_background));
                // Bottom padding becomes medium_margin only when the third value is visible and
                // has non-empty text; in any other case small_margin is used, so the card tightens
                // when the third row is absent.
                statisticsRoot.setPadding(
                        (int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) getResources().getDimension(R.dimen.small_margin),
                        (int) getResources().getDimension(R.dimen.large_icon_size),
                        (thirdLineValue.getVisibility() == View.VISIBLE && !thirdLineValue.getText().equals("")) ?
                                (int) getResources().getDimension(R.dimen.medium_margin) :
                                (int) getResources().getDimension(R.dimen.small_margin));
            }
                break;
        }
    }

    /**
     * History mode uses the secondary text size and the live modes use the medium one; only time,
     * distance and rows one to three are resized.
     */
    private void applyTextSize(boolean isHistory)
    {
        int dimen = (isHistory) ? (int) getResources().getDimension(R.dimen.secondary_text_size) :
                (int) getResources().getDimension(R.dimen.medium_text_size);

        // getDimension already returns pixels, so the unit must be COMPLEX_UNIT_PX; any other unit
        // would scale the size a second time.
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        firstLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        secondLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        thirdLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        firstLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        secondLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        thirdLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
    }

    /**
     * Picks the cost string by priority. A finished auto payment wins and uses formatPriceText.
     * Otherwise a recent order uses formatAmount. Any other case goes to
     * getNonHoldCostAmountValue.
     */
    private String getAmountString()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderProvider = OrderManager.getInstance();

        if (paymentManager.getPaymentOptions().isAutoPaymentComplete())
            return paymentManager.formatPriceText(paymentManager
                    .getPaymentAmount());

        if (orderProvider.isOrderRecent())
            return paymentManager.formatAmount(paymentManager
                    .getPaymentAmount());

        return getNonHoldCostAmountValue();
    }

    /**
     * Returns null only in history mode when no history item is set. Every other path builds an
     * InvoiceParams, and a display type matching neither branch yields all-zero amounts with a
     * null name and pay system.
     */
    private InvoiceParams getInvoiceParams() {
        double bonusAmount = 0.0;
        double cashAmount = 0.0;
        double cashlessAmount = 0.0;
        double systemAmount = 0.0;
        double commissionAmount = 0.0;
        String clientName = null;
        OrdersHistoryItem.PaySystem paySystem = null;

        PaymentManager paymentManager = PaymentManager.getInstance();

        // если оплата
        if (displayType.equals("completion") || displayType.equals("payment")) {
            // Live modes read the split from the payment options currently held by PaymentManager;
            // the commission sum is filled only here, so in history mode it stays 0.0.
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
            bonusAmount = paymentOptions.getBonusSum();
            cashAmount = paymentOptions.getCashSum();
            cashlessAmount = paymentOptions.getCashlessSum();
            systemAmount = paymentOptions.getCardSum();
            commissionAmount = paymentOptions.getCommissionSum();

            Order order = OrderManager.getInstance().getCurrentOrder();
            clientName = order != null ? order.getCrewPhone() : null;

            // The checks run in a fixed order and the first match wins, so a valid card selection
            // reports SBER_PAY even when isCardPayment is also true; if none match, paySystem
            // stays null.
            if (paymentOptions.isCardSelectionValid()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            } else if (paymentOptions.isCardPayment()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (paymentOptions.isGpayPaymentType()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (paymentOptions.isQrPayment()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            }
        } else if (displayType.equals("history")) {
            // Without a history item there is nothing to show; bindInvoiceParams treats the null
            // as a reason to hide the payment rows.
            if(historyItem == null) return null;

            // A missing payment-options object leaves all sums at zero, which leads the binder to
            // the branch for an order with no payments.
            PaymentOptions2 paymentOptions = historyItem.getPaymentOptions();

            if (paymentOptions != null) {
                bonusAmount = paymentOptions.getBonusSum();
                cashAmount = paymentOptions.getCashSum();
                cashlessAmount = paymentOptions.getCashlessSum();
                systemAmount = paymentOptions.getCardSum();
            }

            // Same first-match order as the live branch, with APPLE_PAY added between Google Pay
            // and QR because only history items can report it.
            clientName = historyItem.getClientName();
            if (historyItem.isSberPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            } else if (historyItem.isCardPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (historyItem.isGooglePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (historyItem.isApplePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
            } else if (historyItem.isQrPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            }
        }

        // Every amount is passed exactly as read, with no rounding or sign checks; the binder
        // decides which rows to show by comparing each one with zero.
        return new InvoiceParams(bonusAmount, cashAmount, cashlessAmount, systemAmount, commissionAmount, clientName, paySystem);
    }

    /**
     * In the payment or completion screens, a card payment or any positive card sum shows the
     * total with tips; every other case, including other display types, shows the plain payment
     * amount, both through formatPriceText.
     */
    private String getNonHoldCostAmountValue()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // при оплате картой на экране оплаты - сумма с чаевыми, иначе - сумма к оплате
        return paymentManager.formatPriceText((displayType.equals("completion") || displayType.equals("payment"))
                && (paymentManager.getPaymentOptions().isCardPayment() || paymentManager.getPaymentOptions().getCardSum() > 0)
                ? paymentManager.getTotalWithTips() : paymentManager.getPaymentAmount());
    }

    /**
     * Redraws the whole card from the current state; setCurrentHistoryItem calls it, and the
     * surrounding screen can call it when it is ready to show the view.
     */
    @Override
    public void onReadyToShow() {
        OrderManager orderProvider = OrderManager.getInstance();

        // The payment and completion branches differ only in the title text; both take the summary
        // from OrderManager and the invoice from the live payment options.
        switch (displayType) {
            case "payment":
                title.setVisibility(View.VISIBLE);
                title.setText(R.string.finish_order_payment_options_title);
                applyTextSize(false);
                setSummaryTexts(orderProvider.getOrderDurationText(), orderProvider.formatCost(), getAmountString());
                bindInvoiceParams();
                break;
            case "completion":
                title.setVisibility(View.VISIBLE);
                title.setText(R.string.order_state_finished_desc);
                applyTextSize(false);
                setSummaryTexts(orderProvider.getOrderDurationText(), orderProvider.formatCost(), getAmountString());
                bindInvoiceParams();
                break;
            case "history": {
                title.setVisibility(View.GONE);
                title.setText(null);
                applyTextSize(true);

                // When details are not loaded yet or the options are null, no summary or invoice
                // is bound and the previous texts stay; a later setCurrentHistoryItem call redraws
                // the card.
                if (historyItem != null && historyItem.isDetailsLoaded()) {
                    PaymentOptions2 paymentOptions = historyItem.getPaymentOptions();

                    if (paymentOptions != null) {
                        PaymentManager paymentManager = PaymentManager.getInstance();

                        double totalCost = paymentOptions.getFare();

                        // The history cost is the stored fare, formatted with formatAmount for a
                        // recent order and with formatPriceText otherwise; the break inside the if
                        // leaves only the switch, so updatePadding still runs.
                        if (OrderManager.getInstance().isOrderRecent()) {
                            String amount = PaymentManager.getInstance().formatAmount(totalCost);
                            setSummaryTexts(paymentOptions.getFormattedDuration(), paymentOptions.getFormattedTotal(), amount);
                            bindInvoiceParams();
                            break;
                        } else {
                            setSummaryTexts(paymentOptions.getFormattedDuration(), paymentOptions.getFormattedTotal(), paymentManager.formatPriceText(totalCost));
                            bindInvoiceParams();
                        }
                    }
                }
            } break;
            // For unrecognised display types the summary is still filled from the current order,
            // but no invoice rows are shown.
            default:
                setSummaryTexts(orderProvider.getOrderDurationText(), orderProvider.formatCost(), getAmountString());
                hidePaymentLines();
                break;
        }

        // Runs for every branch, after row visibility has settled, because the history padding
        // depends on it.
        updatePadding();
    }

    /**
     * Only stores the mode; nothing is redrawn until onReadyToShow runs, so set this before
     * setCurrentHistoryItem.
     */
    public void setCurrentDisplayType(String dispType) {
        displayType = dispType;
    }

    /**
     * Setting the item triggers a full redraw, so the display type must already be set; passing
     * null switches the binder lookups back to the current order.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        historyItem = item;
        onReadyToShow();
    }

    /**
     * Non-static inner class that writes directly to the outer view's row fields; a bind is built
     * by layering visibility changes on top of the all-visible state set up by bindInvoiceParams.
     */
    private class InvoiceBinder
    {
        /**
         * Changes only the top margin and re-applies the params so the change takes effect; a null
         * view is ignored.
         */
        private void setTopMargin(View v, int marginTop)
        {
            if (v != null)
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                if (marginLayoutParams != null)
                    marginLayoutParams.topMargin = marginTop;
                v.setLayoutParams(marginLayoutParams);
                v.requestLayout();
            }
        }

        /**
         * A label is produced only when a payment-system sum exists; Google Pay, Apple Pay and QR
         * get their own labels, and every other pay system, including null or SBER_PAY, falls back
         * to the card label.
         */
        private String getPaySystemLabel(InvoiceParams params)
        {
            String paymentType = "";

            // With systemAmount of zero the empty string is returned, which the line binders treat
            // as a row to hide.
            if (params.systemAmount > 0) {
                if (params.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                    paymentType = "Google Pay:";
                }
                else if (params.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                    paymentType = "Apple Pay:";
                }
                else if (params.paySystem == OrdersHistoryItem.PaySystem.QR) {
                    paymentType = getResources().getString(R.string.select_payment_options_qr);
                } else {
                    paymentType = getResources().getString(R.string.order_statistics_card);
                }
            }

            return paymentType;
        }

        /**
         * Linear search that skips null entries and returns the first client whose id matches, so
         * with duplicate ids the earlier entry wins; a null or empty list gives null.
         */
        private ClientInfo findClientById(List<ClientInfo> clients, int clientId) {
            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo client : clients) {
                    if (client != null && client.getClientId() == clientId) {
                        return client;
                    }
                }
            }

            return null;
        }

        /**
         * A history item takes precedence. Family owner and family member orders share the family
         * label, and every other history order is labelled individual. Without a history item the
         * current order's client decides, and an empty string is returned when there is no order,
         * no positive id or no matching client.
         */
        private String getClientTypeLabel() {
            if (historyItem != null) {
                if (historyItem.isFamilyOwnerOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else if (historyItem.isFamilyMemberOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                }

                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            } else {
                Order order = OrderManager.getInstance().getCurrentOrder();

                if (order != null) {
                    int clientId = order.getClientId();

                    if (clientId > 0) {
                        ClientInfoRepository repository = ClientInfoRepository.getInstance();
                        ClientInfo client = findClientById(repository.getClients(), clientId);

                        return getClientTypeName(client);
                    }
                }
            }

            return "";
        }

        /**
         * Entity status is checked before the employee-name case, so a client matching both is
         * labelled as an entity; a null client yields an empty string.
         */
        private String getClientTypeName(ClientInfo client) {
            if (client != null) {
                if (client.isEntity()) {
                    return getResources().getString(R.string.activity_balance_item_client_type_entity);
                } else if (client.isIndividualWithEmployeeName()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    return getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            }

            return "";
        }

        /**
         * Resolves the client for the cashless-only row. In history mode the id is taken from the
         * history item's details, and in live mode from the current order. A missing source or an
         * id of zero or less returns null before the repository is queried.
         */
        private ClientInfo findCurrentClient() {
            int clientId;

            if (historyItem != null) {
                HistoryItemDetails details = historyItem.getHistoryItemDetails();

                if (details == null) {
                    return null;
                }

                clientId = details.getRating();

                if (clientId <= 0) {
                    return null;
                }
            } else {
                Order order = OrderManager.getInstance().getCurrentOrder();

                if (order == null) return null;

                clientId = order.getClientId();

                if (clientId <= 0) {
                    return null;
                }
            }

            ClientInfoRepository repository = ClientInfoRepository.getInstance();
            return findClientById(repository.getClients(), clientId);
        }

        private void setFirstLineFromRes(int resTxtId, String value) {
            setFirstLine(getResources().getString(resTxtId), value);
        }

        private void setFirstLine(String text, String value) {
            setLinePair(firstLineText, firstLineValue, text, value);
        }

        private void setFiveLine(String text, String value) {
            setLinePair(fiveLineText, fiveLineValue, text, value);
        }

        private void setFourLine(String text, String value)  {
            setLinePair(fourLineText, fourLineValue, text, value);
        }

        /**
         * The parameters shadow the outer fields of the same names, so the three given views
         * receive the texts, while secondLineValue and thirdLineValue below still refer to the
         * outer rows; each view with an empty string is set to GONE.
         */
        private void bindThreeLines(TextView firstLineText, TextView secondLineText, TextView thirdLineText,
                                    String firstLine, String secondLine, String thirdLine)
        {
            firstLineText.setVisibility(!TextUtils.isEmpty(firstLine) ? View.VISIBLE : View.GONE);
            secondLineText.setVisibility(!TextUtils.isEmpty(secondLine) ? View.VISIBLE : View.GONE);
            thirdLineText.setVisibility(!TextUtils.isEmpty(thirdLine) ? View.VISIBLE : View.GONE);

            firstLineText.setText(firstLine);
            secondLineText.setText(secondLine);
            thirdLineText.setText(thirdLine);

            // The value column of rows two and three is hidden because in this layout the amount
            // goes into the third passed view, the combined value view.
            secondLineValue.setVisibility(View.GONE);
            thirdLineValue.setVisibility(View.GONE);
        }

        /**
         * Same text placement as bindThreeLines, but it hides the outer first and second value
         * views, and it hides the outer third row only when the commission is exactly zero,
         * leaving it for the commission line.
         */
        private void bindThreeLinesWithCommission(TextView firstLineText, TextView secondLineText, TextView thirdLineText,
                                                  String firstLine, String secondLine, String thirdLine,
                                                  double commissionAmount) {
            firstLineText.setVisibility(!TextUtils.isEmpty(firstLine) ? View.VISIBLE : View.GONE);
            secondLineText.setVisibility(!TextUtils.isEmpty(secondLine) ? View.VISIBLE : View.GONE);
            thirdLineText.setVisibility(!TextUtils.isEmpty(thirdLine) ? View.VISIBLE : View.GONE);

            firstLineText.setText(firstLine);
            secondLineText.setText(secondLine);
            thirdLineText.setText(thirdLine);

            // Example: with commission 0.0 both halves of the outer third row become GONE; with
            // commission 15.0 the row keeps its visibility so the caller can fill it.
            if (commissionAmount == 0) {
                OrderStatisticsView.this.thirdLineText.setVisibility(View.GONE);
            }

            OrderStatisticsView.this.firstLineValue.setVisibility(View.GONE);
            OrderStatisticsView.this.secondLineValue.setVisibility(View.GONE);

            if (commissionAmount == 0) {
                OrderStatisticsView.this.thirdLineValue.setVisibility(View.GONE);
            }
        }

        /**
         * Sets only the texts; callers are responsible for visibility, so a row can hold text
         * while still hidden.
         */
        private void setLinePair(TextView lineText, TextView textValue, String text, String value)
        {
            lineText.setText(text);
            textValue.setText(value);
        }

        /**
         * Layout used when bonuses were spent: the bonus sum is in row five, row one is kept
         * visible at zero height, and the remaining sources fill rows two to four.
         */
        private void bindBonusesInvoice(InvoiceParams params)
        {
            PaymentManager paymentManager = PaymentManager.getInstance();

            // The currency string from PaymentManager is used as the format pattern, with the
            // bonus amount as its only argument.
            setFiveLine(getResources().getString(R.string.order_statistics_bonuses), String.format(paymentManager.getCurrency(), params.bonusAmount));

            // Row one is made visible but collapsed to zero height instead of GONE;
            // bindCashInvoice restores its height, so switching between the two layouts depends on
            // that reset.
            firstLineText.setVisibility(View.VISIBLE);
            firstLineValue.setVisibility(View.VISIBLE);
            firstLineValue.setHeight(0);
            firstLineText.setHeight(0);
            fiveLineText.setVisibility(View.VISIBLE);
            fiveLineValue.setVisibility(View.VISIBLE);

            // если есть оплаты по карте с учетом бонусов
            if (params.systemAmount > 0)
            {
                // SberPay uses a single label/value in row two and hides row three and the lower
                // combined value; other systems use the three-part layout with the client type,
                // the system label and the amount.
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {
                    paymentLine23Value.setVisibility(View.GONE);

                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);

                    setSecondLine("SberPay", paymentManager.formatPriceText(params.systemAmount));
                } else {
                    // The third label is forced visible before bindThreeLines, which then hides it
                    // again only if the pay system label is empty.
                    thirdLineText.setVisibility(View.VISIBLE);
                    paymentLine12Value.setVisibility(View.GONE);
                    paymentLine23Value.setVisibility(View.VISIBLE);

                    bindThreeLines(secondLineText, thirdLineText, paymentLine23Value, getClientTypeLabel(), getPaySystemLabel(params),
                            paymentManager.formatPriceText(params.systemAmount));
                }

                // если есть еще комиссии
                if (params.commissionAmount > 0)
                {
                    // With a card sum and a commission, row four shows the commission with a small
                    // top gap.
                    fourLineText.setVisibility(View.VISIBLE);
                    fourLineValue.setVisibility(View.VISIBLE);

                    setFourLine(getResources().getString(R.string.order_statistics_card_commission),
                            paymentManager.formatPriceText(params.commissionAmount));

                    setTopMargin(fourLineText, (int) getResources().getDimension(R.dimen.smallest_margin));
                    // The early return skips the tail that hides row four and resets its margin,
                    // which would otherwise undo the commission row just shown.
                    return;
                }
            }
            else
            {
                // если есть еще пополнения наличными и безналичной оплатой
                if (params.cashAmount > 0 && params.cashlessAmount > 0)
                {
                    // Mixed top-ups: cash goes to row two and cashless, labelled by client name,
                    // to row three.
                    setSecondLineFromRes(R.string.order_statistics_cash, paymentManager.formatPriceText(params.cashAmount));
                    setThirdLine(makePaymentLabel(params.clientName), paymentManager.formatPriceText(params.cashlessAmount));
                }
                else
                {
                    // если есть только безналичные пополнения
                    if (params.cashlessAmount > 0)
                    {
                        setSecondLine(makePaymentLabel(params.clientName), paymentManager.formatPriceText(params.cashlessAmount));
                        paymentLine12Value.setVisibility(View.GONE);
                    }
                    // если есть только наличные пополнения
                    else if (params.cashAmount > 0)
                    {
                        if (params.paySystem == OrdersHistoryItem.PaySystem.QR) {
                            setSecondLineFromRes(R.string.select_payment_options_qr,
                                    paymentManager.formatPriceText(params.cashAmount));
                        } else {
                            setSecondLineFromRes(R.string.order_statistics_cash,
                                    paymentManager.formatPriceText(params.cashAmount));
                        }
                    }
                    // если нет пополнений
                    else
                    {
                        // With no cash or cashless sums, row two is cleared and row three is set
                        // INVISIBLE; the lines below then make row three GONE as in the other
                        // single-source cases.
                        setSecondLine(null, null);
                        setRowVisibility(thirdLineText, thirdLineValue, View.INVISIBLE);
                    }

                    // For any single source, row three is cleared and hidden and the lower
                    // combined value is emptied, so no text from an earlier bind remains.
                    thirdLineText.setText(null);
                    thirdLineValue.setText(null);

                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);
                    paymentLine23Value.setText(null);
                }

                fourLineText.setText(null);
                fourLineValue.setText(null);
            }

            // Reached whenever no commission row was shown, so row four is hidden and its margin
            // reset for the next bind.
            fourLineText.setVisibility(View.GONE);
            fourLineValue.setVisibility(View.GONE);
            setTopMargin(fourLineText, 0);
        }

        /**
         * Layout used when no bonuses were spent. It first clears row five and both combined
         * values and restores row one's height, undoing any earlier bonus layout, then fills rows
         * one to three from the card, cash and cashless sums.
         */
        private void bindCashInvoice(InvoiceParams params)
        {
            PaymentManager paymentManager = PaymentManager.getInstance();

            setTopMargin(secondLineText, 0);
            fiveLineText.setVisibility(View.GONE);
            fiveLineValue.setVisibility(View.GONE);
            fiveLineText.setText(null);
            fiveLineValue.setText(null);
            paymentLine12Value.setText(null);
            paymentLine23Value.setText(null);

            // Restores the height that bindBonusesInvoice set to zero; without it row one would
            // stay collapsed after switching from a bonus invoice.
            firstLineText.setHeight((int) getResources().getDimension(R.dimen.normal_margin));
            firstLineValue.setHeight((int) getResources().getDimension(R.dimen.normal_margin));

            AnimationUtils.animateView(firstLineText);

            // если есть оплаты по карте
            if (params.systemAmount > 0)
            {
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {
                    // For a recent order the SberPay line shows the system sum through
                    // formatAmount, otherwise through formatPriceText, so the shown format
                    // depends on isOrderRecent as well as on the pay system.
                    setFirstLine("SberPay", OrderManager.getInstance().isOrderRecent() ? paymentManager.formatAmount(params.systemAmount) :
                            paymentManager.formatPriceText(params.systemAmount));

                    // Row two is INVISIBLE rather than GONE, so it still takes space below the
                    // SberPay line, while row three is removed.
                    secondLineText.setVisibility(View.INVISIBLE);
                    secondLineValue.setVisibility(View.INVISIBLE);

                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);
                } else {
                    // Non-SberPay card payments place the client type in row one, the system label
                    // in row two and the amount in the first combined value. A positive commission
                    // then fills row three, which bindThreeLinesWithCommission left visible.
                    bindThreeLinesWithCommission(firstLineText, secondLineText, paymentLine12Value, getClientTypeLabel(),
                            getPaySystemLabel(params), paymentManager.formatPriceText(params.systemAmount),
                            params.commissionAmount);
                }

                // если есть комиссия
                if (params.commissionAmount > 0)
                    setThirdLineFromRes(R.string.order_statistics_card_commission,
                            paymentManager.formatPriceText(params.commissionAmount));
            }
            else
            {
                // если есть пополнение как наличными, так и безналичными
                if (params.cashAmount > 0 && params.cashlessAmount > 0)
                {
                    // Both sums appear in rows one and two, formatted with formatAmount for a
                    // recent order and formatPriceText otherwise; row three keeps whatever state
                    // bindInvoiceParams gave it.
                    if (OrderManager.getInstance().isOrderRecent())
                    {
                        String amount = paymentManager.formatAmount(params.cashAmount);
                        setFirstLine(getResources().getString(R.string.order_statistics_cash), amount);

                        amount = paymentManager.formatAmount(params.cashlessAmount);
                        setSecondLine(makePaymentLabel(params.clientName), amount);
                    }
                    else
                    {
                        setFirstLineFromRes(R.string.order_statistics_cash, paymentManager.formatPriceText(params.cashAmount));
                        setSecondLine(makePaymentLabel(params.clientName), paymentManager.formatPriceText(params.cashlessAmount));
                    }
                }
                // если есть только безналичные
                else if (params.cashlessAmount > 0)
                {
                    // When the client can be resolved, the three-part layout is used with the
                    // client type, the client name and the amount; otherwise a single row-one line
                    // labelled by makePaymentLabel.
                    ClientInfo client = findCurrentClient();

                    if (client != null) {
                        String amount = OrderManager.getInstance().isOrderRecent() ? paymentManager.formatAmount(params.cashlessAmount)
                                : paymentManager.formatPriceText(params.cashlessAmount);

                        bindThreeLinesWithCommission(firstLineText, secondLineText, paymentLine12Value, getClientTypeName(client),
                                params.clientName, amount, params.commissionAmount);
                    } else {
                        if (OrderManager.getInstance().isOrderRecent()) {
                            String amount = paymentManager.formatAmount(params.cashlessAmount);
                            setFirstLine(makePaymentLabel(params.clientName), amount);
                        } else {
                            setFirstLine(makePaymentLabel(params.clientName), paymentManager.formatPriceText(params.cashlessAmount));
                        }
                    }
                }
                // если есть наличные пополнения
                else
                {
                    // The final branch covers cash-only orders and orders with no sums at all; the
                    // combined value is hidden in both cases.
                    paymentLine12Value.setVisibility(View.GONE);

                    if (params.cashAmount > 0) {
                        int resId = params.paySystem == OrdersHistoryItem.PaySystem.QR ?
                                R.string.select_payment_options_qr : R.string.order_statistics_cash;

                        setFirstLineFromRes(resId, paymentManager.formatPriceText(params.cashAmount));

                        // Row two stays INVISIBLE so it keeps its space, while row three is
                        // removed; QR payments get the QR label instead of the cash label.
                        setRowVisibility(secondLineText, secondLineValue, View.INVISIBLE);
                        setRowVisibility(thirdLineText, thirdLineValue, View.GONE);
                    }
                }
            }
        }

        private void setSecondLineFromRes(int resTxtId, String value) {
            setSecondLine(getResources().getString(resTxtId), value);
        }

        private void setSecondLine(String text, String value) {
            setLinePair(secondLineText, secondLineValue, text, value);
        }

        private void setThirdLineFromRes(int resTxtId, String value) {
            setThirdLine(getResources().getString(resTxtId), value);
        }

        private void setThirdLine(String text, String value) {
            setLinePair(thirdLineText, thirdLineValue, text, value);
        }

        /**
         * Entry point for a bind; a null params does nothing, which leaves the rows as
         * bindInvoiceParams prepared them.
         */
        void bindInvoice(InvoiceParams params)
        {
            if (params == null) return;

            // Any positive bonus sum selects the bonus layout even when card or cash sums exist;
            // for example, bonus 50 with card 200 goes to bindBonusesInvoice, which adds the card
            // line.
            if (params.bonusAmount > 0) {
                bindBonusesInvoice(params);
            } else {
                bindCashInvoice(params);
            }
        }
    }
}
