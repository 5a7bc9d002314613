/*
 * Shows one route address as a title line with a label above it, a subtitle below it, a type icon
 * and a drag handle, inflated into an AddressPresentationView. titleText, subtitleText, iconView
 * and clickArea are filled here, while the address, initialAddress, selectedAddress and
 * addressType values it reads come from the parent class. onReadyToShow refreshes icon, label,
 * address text and colour in that order, so display mode, work mode and addresses must be set
 * before it runs. Once the title's line count is known after layout, a posted step resizes the
 * label and subtitle.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CompoundSimpleTextView extends AddressPresentationView {
    private TextView addressName;

    private ImageView dragIcon;

    private DisplayMode displayMode;
    /**
     * In CREATED_ORDER mode an initial address with no title and no location is shown with the
     * arrival placeholder and an empty label.
     */
    private WorkMode workMode2 = WorkMode.UNCREATED_ORDER;

    public CompoundSimpleTextView(final Context context) {
        super(context);
        initView();
    }

    public CompoundSimpleTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        bindViews();
    }

    private void bindViews() {
        addressName = findViewById(R.id.address_name);
        // Posted so the redraw happens after the view has been laid out.
        addressName.post(this::invalidateAddressName);
        titleText = findViewById(R.id.address_name_sup);
        subtitleText = findViewById(R.id.address_name_sub);
        dragIcon = findViewById(R.id.icon_drag_address);
        iconView = findViewById(R.id.address_icon);
        clickArea = findViewById(R.id.root_view);
    }

    private void invalidateAddressName() {
        addressName.invalidate();
    }

    @Override
    protected void onInteractableChanged() {
        if (interactable) {
            clickArea.setBackgroundResource(R.drawable.pre_screen_open_departure_background);
        } else {
            clickArea.setBackgroundResource(R.drawable.pre_screen_open_departure_background_disabled);
        }

        // Resets alpha to full, undoing the 0.45 dimming applied by setDisabledStyle.
        setAlpha(1);
    }

    public void setDisabledStyle() {
        clickArea.setBackgroundResource(R.drawable.track_item_disabled);
        setAlpha(0.45f);
    }

    @Override
    public void updateView() {

    }

    protected void updateIcon() {
        // For NONE nothing changes, so the icon keeps whatever image it already had.
        if (addressType != AddressType.NONE) {
            final int padding = (int) getResources().getDimension(R.dimen.micro_margin);

            Drawable drawable = null;
            if (addressType == AddressType.DEPARTURE) {
                drawable = BitmapUtils.getAccentDrawable(R.drawable.ic_departure);
                iconView.setPadding(padding, padding, padding, padding);
            } else if (addressType != AddressType.STOP) {
                drawable = BitmapUtils.getAccentDrawable(R.drawable.ic_arrival);
                iconView.setPadding(padding, padding, padding, padding);
            } else {
                drawable = BitmapUtils.getDrawableWithColor(R.drawable.ic_stop, R.color.no_msg_text_color);
                iconView.setPadding(0, 0, 0, 0);
            }

            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            }
        }
    }

    private void adjustTextSize() {
        // Line count is only valid after layout, which is why updateAddressText posts this method.
        // One line gives the small size and two lines the micro size; any other count, such as 0
        // before layout or 3, leaves both sizes unchanged.
        final int lines = addressName.getLineCount();
        int textSize = 0;
        if (lines == 1) {
            textSize = (int) getResources().getDimension(R.dimen.small_text_size);
        } else if (lines == 2) {
            textSize = (int) getResources().getDimension(R.dimen.micro_text_size);
        } else {
            return;
        }
        // getDimension returns pixels, so the size is applied in pixel units rather than the
        // default scaled units.
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void updateAddressText() {
        // Priority order: the current address, then the initial address, then a placeholder chosen
        // by address type.
        if (address != null) {
            addressName.setText(address.getTitle());
            subtitleText.setText(address.getSubtitle());
        } else {
            if (initialAddress != null) {
                // In a created order an initial address with empty title and no location counts as
                // unset, so the arrival placeholder is shown and the subtitle keeps its previous
                // text.
                if (workMode2 == WorkMode.CREATED_ORDER && TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.hasLocation()) {
                    addressName.setText(R.string.arrival_address_lable);
                } else {
                    addressName.setText(initialAddress.getTitle());
                    subtitleText.setText(initialAddress.getSubtitle());
                }
            } else {
                // A STOP type with no address keeps its previous title text; only the subtitle is
                // cleared.
                if (addressType == AddressType.DEPARTURE) {
                    addressName.setText(R.string.departure_address_lable);
                } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.NONE) {
                    addressName.setText(R.string.arrival_address_lable);
                }
                subtitleText.setText(null);
            }
        }
        addressName.post(this::adjustTextSize);
    }

    private void updateAddressSupText() {
        CharSequence text = null;
        // Any of the three addresses enables the label; with none, text stays null and the label
        // is cleared. Departure and arrival return early with fixed labels, while STOP uses the
        // stop-type string.
        if (address != null || selectedAddress != null || initialAddress != null) {
            if (addressType == AddressType.DEPARTURE) {
                titleText.setText(R.string.departure_address_label);
                return;
            } else if (addressType == AddressType.ARRIVAL) {
                // Same placeholder case as in updateAddressText, so the label is cleared while the
                // title shows the arrival prompt.
                if (workMode2 == WorkMode.CREATED_ORDER && initialAddress != null && TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.hasLocation()) {
                    titleText.setText(text);
                } else {
                    titleText.setText(R.string.arrival_address_label);
                }
                return;
            } else if (addressType == AddressType.STOP) {
                text = getStopTypeString();
            }
        }
        titleText.setText(text);
    }

    private void updateAddressColor() {
        // TRACK_LIST uses the toolbar title colour, the two other modes the unfocused address
        // colour.
        switch (displayMode) {
            case PRE_SCREEN:
            case COMBO_ADDR:
                addressName.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                break;
            case TRACK_LIST:
                addressName.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                break;
        }
    }

    @Override
    public String getAddressTitle() {
        // Returns what is displayed, which can be a placeholder string rather than an address
        // title when no address is set.
        return addressName.getText().toString().trim();
    }

    public ImageView getDraggableView() {
        return dragIcon;
    }

    public void setDisplayMode(final DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setWorkMode(final WorkMode mode) {
        this.workMode2 = mode;
    }

    @Override
    public void onReadyToShow() {
        // The label is set before the address text, because updateAddressText posts
        // adjustTextSize, which resizes the label afterwards.
        updateIcon();
        updateAddressSupText();
        updateAddressText();
        updateAddressColor();
    }

    public enum WorkMode {
        UNCREATED_ORDER, CREATED_ORDER
    }

    public enum DisplayMode {
        PRE_SCREEN, COMBO_ADDR, TRACK_LIST
    }
}
