/*
 * A radio-style row of icon and title that forwards clicks on the whole view to a ClickListener.
 * setChecked only stores the flag; the opacity and icon change when onReadyToShow next runs.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import ui.widgets.OverScrollView;

/**
 * Radio button item view based on OverScrollView
 */
public class CustomRadioButtonItemView extends OverScrollView
{
    private boolean checked;
	private ImageView iconView;
	private TextView titleView;
	private ClickListener listener;

    public interface ClickListener{
		void onClick();
	}

	public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// With a root and attachToRoot set to true, inflate returns the root, so container is this
		// view and the lookups search its children.
		View container = inflater.inflate(
			R.layout.layout_custom_radio_button_item_view, this, true
		);

		titleView = container.findViewById(R.id.custom_radio_button_title);
		iconView = container.findViewById(R.id.custom_radio_button_icon);

		setupClick();
	}

	/**
	 * Notifies the listener that the item was clicked
     */
	private void onItemClick(View view) {
		// Clicks do nothing until setListener has been called.
		if (listener != null)
			listener.onClick();
	}

	private void setupClick() {
		setOnClickListener(this::onItemClick);
	}

	@Override
	public void onReadyToShow() {
		// Checked rows are fully opaque with the accent-tinted active icon; unchecked rows drop to
		// 40% opacity with the empty inactive icon.
		if (checked) {
			setAlpha(1);

			iconView.setImageDrawable(
				BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
			);
		} else {
			setAlpha(0.4f);

			iconView.setImageDrawable(
				ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty)
			);
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setListener(ClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes a string resource id, not a literal number.
	 */
	public void setTitle(int id) {
		titleView.setText(id);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

}
