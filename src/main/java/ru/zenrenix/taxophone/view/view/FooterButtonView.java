/*
 * Builds the footer button in code as a frame that holds a row of three text views (price, label,
 * struck-through old price) and a centred spinner. The text setters pick a TextMode through
 * applyMode and show or hide the price views. setInProgress swaps the row for the spinner. The
 * background colour is recomputed from errorState and the enabled flag whenever either one
 * changes. Every click passes through onButtonClick, which drops it while the button is disabled
 * or busy.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * The wide action button at the bottom of the order screens: a label, optionally a price beside or
 * above it and the price before discount struck through; a spinner replaces the text while the
 * action runs.
 */
public class FooterButtonView extends FrameLayout {

    /**
     * How price and label share the button: the label alone, both on one line, or on two lines.
     */
    public enum TextMode {
        SINGLE, DOUBLE_WORD, DOUBLE_LINE, SHORT_DOUBLE_LINE, LONG_DOUBLE_LINE
    }

    /**
     * Holds the three text views in the order price, label, old price; applyMode flips its
     * orientation.
     */
    private final LinearLayout textContainer;
    private final TextView priceView;
    private final TextView textView;
    private final TextView oldPriceView;
    private final ProgressBar progressBar;
    /**
     * While true, clicks are dropped and the text row is hidden behind the spinner.
     */
    private boolean inProgress;
    /**
     * Takes precedence over the enabled flag when the background colour is picked.
     */
    private boolean errorState;
    /**
     * The caller's listener; the view's own click listener is always onButtonClick, which forwards
     * here.
     */
    private OnClickListener clickListener;

    public FooterButtonView(Context context) {
        this(context, null);
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textContainer = new LinearLayout(context);
        textContainer.setGravity(Gravity.CENTER);
        priceView = createTextView(context);
        textView = createTextView(context);
        oldPriceView = createTextView(context);
        // STRIKE_THRU_TEXT_FLAG is OR-ed into the current flags, so the text view's other paint
        // flags stay set.
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        oldPriceView.setAlpha(0.6f);
        textContainer.addView(priceView);
        textContainer.addView(textView);
        textContainer.addView(oldPriceView);
        addView(textContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // The spinner starts hidden; setInProgress shows it.
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Goes to super directly because this class overrides setOnClickListener to store the
        // caller's listener instead; the framework therefore always calls onButtonClick.
        super.setOnClickListener(this::onButtonClick);
        // Starting state: the label alone on one line, no old price, no price, and a background
        // taken from the current enabled flag.
        applyMode(TextMode.SINGLE);
        setWithoutDiscountPrice(null);
        priceView.setVisibility(GONE);
        refreshBackground();
    }

    private TextView createTextView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are in pixels, 4 on each side of the price, the label and the old price.
        params.setMarginStart(4);
        params.setMarginEnd(4);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Clicks reach the listener only while the button is enabled and not busy.
     */
    private void onButtonClick(View view) {
        if (clickListener != null && isEnabled() && !inProgress) {
            clickListener.onClick(view);
        }
    }

    public void setClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Redirects the standard setter, so a listener attached the usual way still passes through
        // the enabled and busy check.
        setClickListener(listener);
    }

    public void setText(int textRes) {
        setText(getContext().getString(textRes));
    }

    public void setText(String text) {
        // Resets to SINGLE and hides the price, so text set after a price call shows the label
        // alone.
        applyMode(TextMode.SINGLE);
        priceView.setVisibility(GONE);
        textView.setText(text);
    }

    public void setTextRes(int textRes, TextMode mode) {
        setText(textRes);
        // setText has already forced SINGLE; this then applies the requested mode, and the price
        // stays hidden.
        applyMode(mode);
    }

    public void setTextWithMode(int textRes, TextMode mode) {
        setTextRes(textRes, mode);
    }

    /**
     * A null price shows the label alone, laid out as the mode says.
     */
    public void setPriceText(String price, int textRes, TextMode mode) {
        setPriceLabel(price, getContext().getString(textRes), mode);
    }

    public void setPriceLabel(String price, String text, TextMode mode) {
        applyMode(mode);
        priceView.setText(price);
        // An empty string hides the price just as null does; for example, "" with DOUBLE_WORD
        // shows only the label on one line.
        priceView.setVisibility(TextUtils.isEmpty(price) ? GONE : VISIBLE);
        textView.setText(text);
    }

    public void showPriceWithText(String price, int textRes, TextMode mode) {
        setPriceText(price, textRes, mode);
    }

    public void showPriceWithSubtitle(String price, String subtitle, TextMode mode) {
        setPriceLabel(price, subtitle, mode);
    }

    /**
     * The price before the discount, struck through; null or empty hides it.
     */
    public void setWithoutDiscountPrice(String price) {
        oldPriceView.setText(price);
        oldPriceView.setVisibility(TextUtils.isEmpty(price) ? GONE : VISIBLE);
    }

    public void setTextColor(int colorRes) {
        // Takes a colour resource id, resolved here, not a colour value; all three text views get
        // the same colour.
        int color = ContextCompat.getColor(getContext(), colorRes);
        priceView.setTextColor(color);
        textView.setTextColor(color);
        oldPriceView.setTextColor(color);
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the row's space, so the button keeps its size while the
        // spinner shows.
        textContainer.setVisibility(inProgress ? INVISIBLE : VISIBLE);
    }

    public void setProgressState(boolean inProgress) {
        setInProgress(inProgress);
    }

    public void setErrorState(boolean errorState) {
        this.errorState = errorState;
        refreshBackground();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshBackground();
    }

    private void refreshBackground() {
        // An error wins over everything: errorState true gives the error colour even when the
        // button is disabled; otherwise the accent is used when enabled and the disabled colour
        // when not.
        int colorRes = errorState ? R.color.error_mark_color : isEnabled() ? R.color.accent : R.color.footer_button_view_disabled_color;
        setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * One-line modes put price and label side by side; the two-line modes stack them.
     */
    private void applyMode(TextMode mode) {
        // SINGLE and DOUBLE_WORD lay the row out horizontally, and the three double-line modes
        // stack it.
        boolean twoLines = mode == TextMode.DOUBLE_LINE || mode == TextMode.SHORT_DOUBLE_LINE || mode == TextMode.LONG_DOUBLE_LINE;
        textContainer.setOrientation(twoLines ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Only SHORT_DOUBLE_LINE and LONG_DOUBLE_LINE let the label wrap to two lines; DOUBLE_LINE
        // stacks the views but keeps the label to one line.
        textView.setMaxLines(mode == TextMode.SHORT_DOUBLE_LINE || mode == TextMode.LONG_DOUBLE_LINE ? 2 : 1);
    }
}
