/*
 * Shows the auction control: a tinted hammer icon, a fixed title and a back icon, all set once at
 * inflation, and a price subtitle recomputed on each onReadyToShow. The price comes from
 * OrderManager's preliminary cost and PaymentManager's settings. Without payment availability and
 * without overprice, the subtitle shows a by-tariff message in small text. Otherwise it shows an
 * amount in large text, with the unadjusted amount struck through beside it when the two differ.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ui.widgets.OverScrollView;

import order.OrderManager;

import app.order.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class AuctionControlView extends OverScrollView {
    private ImageView hammerIcon;
    private TextView titleText;
    private TextView fullPriceText;
    private TextView subtitleText;
    private View clickableView;

    public AuctionControlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_control_view, this, true);
        hammerIcon = findViewById(R.id.auction_hammer);
        titleText = findViewById(R.id.auction_title);
        fullPriceText = findViewById(R.id.auction_full_price);
        // The strike-through flag is ORed into the existing flags, so other paint flags are kept
        // and this text always shows crossed out.
        fullPriceText.setPaintFlags(fullPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        subtitleText = findViewById(R.id.auction_subtitle);
        clickableView = findViewById(R.id.auction_clickable);

        setupStaticContent();
        setupBackButton();
    }

    private void setupStaticContent() {
        hammerIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_hammer));
        titleText.setText(R.string.auction_title);
    }

    private void setupBackButton() {
        final ImageView backButton = findViewById(R.id.auction_back);
        // Only the icon is set here; no click handling is attached to the back button in this
        // class.
        backButton.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.auction_back));
    }

    private void updatePrice() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        double minimumPaymentAmount = OrderManager.getInstance().getPreliminaryCost();
        // The result of getGatewayToken serves as the format string, each time with one double
        // argument.
        String currencyFormat = paymentManager.getGatewayToken();
        boolean isPaymentAvailable = OrderManager.getInstance().isPaymentAvailable();
        // Overprice is the value of getPaymentDistance only when secure card is enabled, and 0.0
        // otherwise.
        double overprice = paymentManager.isSecureCardEnabled() ? paymentManager.getPaymentDistance() : 0.0;

        double totalAmount;
        int textSize;
        if (!isPaymentAvailable && overprice == 0.0) {
            subtitleText.setText(R.string.auction_control_by_tariff_msg);
            fullPriceText.setText(null);
            fullPriceText.setVisibility(GONE);

            textSize = (int) getResources().getDimension(R.dimen.str_size_small);
        } else {
            if (paymentManager.isSecureCardEnabled()) {
                // With secure card enabled, the base amount is replaced by the overprice, floored
                // at zero: an overprice of -20 gives a base of 0.
                minimumPaymentAmount = Math.max(0.0, overprice);
            }
            totalAmount = paymentManager.getPaymentAmountWithCost(minimumPaymentAmount);
            textSize = (int) getResources().getDimension(R.dimen.str_size_large);
            // Exact double equality: with base 300 and total 350, the subtitle shows 350 and the
            // struck-through text shows 300; equal values hide the struck-through text.
            if (totalAmount == minimumPaymentAmount) {
                subtitleText.setText(String.format(currencyFormat, minimumPaymentAmount));
                fullPriceText.setText(null);
                fullPriceText.setVisibility(GONE);
            } else {
                subtitleText.setText(String.format(currencyFormat, totalAmount));
                fullPriceText.setText(String.format(currencyFormat, minimumPaymentAmount));
                fullPriceText.setVisibility(VISIBLE);
            }
        }

        // getDimension returns pixels, so the PX unit keeps the size from being scaled a second
        // time as sp.
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void onReadyToShow() {
        updatePrice();
    }

    public View getClickableView() {
        return clickableView;
    }
}
