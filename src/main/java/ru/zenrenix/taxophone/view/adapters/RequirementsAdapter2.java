/*
 * Lists options as radio-style rows, each with a title and an active or inactive icon taken from
 * the option's own selected flag. The adapter holds no selection state of its own. A change shows
 * only after the owner updates the options passed through setItems and the rows are bound again.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import catalog.Option;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import base.BaseRecyclerAdapter;

public class RequirementsAdapter2 extends BaseRecyclerAdapter<RequirementsAdapter2.RequirementViewHolder> {

	private List<Option> items;
	private Context context;

    public RequirementsAdapter2() {
        context = TaxophoneApplication.instance();
    }

	/**
	 * Selected titles use the regular sans-serif family and the others the light one, both in
	 * normal style, so only the weight marks the choice.
	 */
	private Typeface getTypeface(boolean boldText) {
		if(boldText) {
			return Typeface.create("sans-serif", Typeface.NORMAL);
		}

		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}


	@Override
	public void onBindViewHolder(RequirementViewHolder holder, int position) {
		holder.bind(items.get(position), position);
	}

	@Override
	public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
		return new RequirementViewHolder(view);
	}

	/**
	 * Keeps the given list; getItemCount reports zero rows for null, so no row is bound before a
	 * list is set.
	 */
	public void setItems(List<Option> items) {
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}


	class RequirementViewHolder extends RecyclerView.ViewHolder {

		private final ViewGroup rootView;
		private final TextView titleView;
		private final ImageView iconView;

		RequirementViewHolder(View view) {
			super(view);

			rootView = view.findViewById(R.id.item_requirements_view);
			titleView = view.findViewById(R.id.item_requirements_title);
			iconView = view.findViewById(R.id.item_requirements_icon);
		}


		void bind(Option option, int position) {
			boolean selected = option.isSelected();

			titleView.setText(option.getTitle());

			// The active icon comes through BitmapUtils, while the inactive one is set directly by
			// resource id.
			if(selected) {
				iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
				titleView.setTypeface(getTypeface(true));
			}
			else {
				iconView.setImageResource(R.drawable.icon_radio_button_inactive);
				titleView.setTypeface(getTypeface(false));
			}

			setupItemView(rootView, position);
		}

	}
}
