/*
 * Lists promo codes as cards showing the code, amount, expiry and remaining trips, and marks the
 * card that matches the code currently chosen in PromoManager. Rows fade in once, the first time
 * they appear while scrolling down. The adapter tracks this with the highest position already
 * animated, and onViewRecycled undoes any unfinished fade. Each bind reads the selected code, or
 * the saved token when none is selected, and compares it case-insensitively with the row's code to
 * choose the highlighted background.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.promo.PromoManager;

import java.util.List;

import promocode.PromoCode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import base.BaseRecyclerAdapter;

public class PromoCodeAdapter extends BaseRecyclerAdapter<PromoCodeAdapter.PromoCodeViewHolder> {

	List<PromoCode> items = null;
	/**
	 * Highest position that has already run the fade; -1 means none has, so row 0 animates.
	 */
	private int lastAnimatedPosition = -1;

	/**
	 * Fades a row from transparent to opaque over 350 ms only when its position is above every
	 * earlier one. After rows 0 to 4 appear the mark is 4, so scrolling back to row 2 binds it
	 * without animation, while row 5 still fades.
	 */
	private void animateIn(View view, int pos) {
		if (pos > lastAnimatedPosition) {
			view.setAlpha(0f);
			view.animate()
				.alpha(1f)
				.setInterpolator(new AccelerateInterpolator())
				.setDuration(350)
				.start();

			lastAnimatedPosition = pos;
		}
	}

	/**
	 * Keeps the caller's list as it is; getItemCount treats null as zero rows.
	 */
	public void setItems(List<PromoCode> items) {
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(PromoCodeViewHolder holder, int position) {
		// Returns early when there is no data; a null or empty list yields zero rows anyway.
		if(items == null || items.isEmpty()) {
			return;
		}

		holder.bind(items.get(position), position);

		animateIn(holder.itemView, position);
	}

	@Override
	public void onViewRecycled(PromoCodeViewHolder holder) {
		// Cancels a fade still running, so a reused row never shows up half transparent.
		holder.itemView.animate().cancel();
		holder.itemView.setAlpha(1f);
		super.onViewRecycled(holder);
	}

	@Override
	public PromoCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_promocode, parent, false);
		return new PromoCodeViewHolder(view);
	}

	public class PromoCodeViewHolder extends RecyclerView.ViewHolder {

		private final ViewGroup rootView;
		private final View backgroundView;
		private final TextView codeView;
		private final TextView placeholderView;
		private final ImageView iconView;
		private final TextView valueView;
		private final TextView valueLabelView;
		private final TextView untilView;
		private final TextView counterView;

		public PromoCodeViewHolder(View view) {
			super(view);

			rootView = view.findViewById(R.id.root_view);
			backgroundView = view.findViewById(R.id.promo_code_background);
			codeView = view.findViewById(R.id.promo_code);
			placeholderView = view.findViewById(R.id.promo_code_placeholder);
			iconView = view.findViewById(R.id.promo_code_icon);
			valueView = view.findViewById(R.id.promo_value);
			valueLabelView = view.findViewById(R.id.promo_value_label);
			untilView = view.findViewById(R.id.promo_until);
			counterView = view.findViewById(R.id.promo_counter);
		}

		void bind(PromoCode item, int position) {
			if(item == null) {
				return;
			}

			String currentSelectedCode = PromoManager.getInstance().getSelectedCode();
			// A null or empty selected code falls back to the saved token, so the saved token can
			// still mark its card.
			if((currentSelectedCode == null) || currentSelectedCode.isEmpty()) {
				currentSelectedCode = PromoManager.getInstance().getSavedToken();
			}

			setupItemView(rootView, position);

			Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent);
			iconView.setImageDrawable(icon);

			// A missing, empty or "0" amount is not shown as a value. Ordinary codes hide the
			// value and its label, keeping their space with INVISIBLE. Referral codes instead show
			// PromoManager's discount truncated to an integer, so 12.9 becomes "12".
			if((item.getAmountText() == null) || item.getAmountText().isEmpty() || item.getAmountText().equals("0")) {
				if(!item.getKind().equals("referral")) {
					valueView.setText(null);
					valueView.setVisibility(View.INVISIBLE);
					valueLabelView.setVisibility(View.INVISIBLE);
				}
				else {
					double delta = PromoManager.getInstance().getDiscount();
					int intDelta = (int)delta;
					valueView.setText(String.valueOf(intDelta));
					valueView.setVisibility(View.VISIBLE);
					valueLabelView.setVisibility(View.VISIBLE);
				}
			}
			else {
				valueView.setText(item.getAmountText());
				valueView.setVisibility(View.VISIBLE);
				valueLabelView.setVisibility(View.VISIBLE);
			}

			// With no expiry text, the code moves to the placeholder view, and the code and expiry
			// fields are emptied but stay visible. With an expiry, both fields are filled and the
			// placeholder leaves the layout through GONE.
			if(TextUtils.isEmpty(item.getValidUntilText())) {
				placeholderView.setText(item.getCode());
				placeholderView.setVisibility(View.VISIBLE);
				codeView.setText(null);
				untilView.setText(null);
				codeView.setVisibility(View.VISIBLE);
				untilView.setVisibility(View.VISIBLE);
			}
			else {
				codeView.setText(item.getCode());
				untilView.setText(item.getValidUntilText());
				codeView.setVisibility(View.VISIBLE);
				untilView.setVisibility(View.VISIBLE);
				placeholderView.setText(null);
				placeholderView.setVisibility(View.GONE);
			}

			// The trips counter appears only for a positive count; zero or a negative count hides
			// it without collapsing its space.
			if(item.getTripsLeft() > 0) {
				counterView.setText(item.getTripsLeftText());
				counterView.setVisibility(View.VISIBLE);
			}
			else {
				counterView.setText(null);
				counterView.setVisibility(View.INVISIBLE);
			}

			valueLabelView.setText(R.string.promocode_value_lable);

			// The match ignores case, so a selected "abc" highlights a card whose code is "ABC".
			if(currentSelectedCode.equalsIgnoreCase(item.getCode())) {
				backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background);
			}
			else {
				backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
			}
		}
	}
}
