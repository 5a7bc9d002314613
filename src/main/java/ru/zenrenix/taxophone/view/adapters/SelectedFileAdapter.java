/*
 * Lists attached files as rows with a title and a remove icon, and forwards title and remove taps
 * to a SelectedFileListener by row position. Each item pairs a display title (first) with a file
 * key (second). The key is looked up in the selected and disabled lists to choose the title colour
 * and to decide whether removal is allowed. The owner sets the items, the listener and the two
 * lists through separate setters; without a listener, bind attaches no tap handlers.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import base.BaseRecyclerAdapter;

public class SelectedFileAdapter extends BaseRecyclerAdapter<SelectedFileAdapter.SelectedFileViewHolder> {

	/**
	 * Both callbacks receive the row position captured when the row was bound.
	 */
	public interface SelectedFileListener {
		public void onRemoveFile(int position);
		public void onFileClick(int position);
	}

	/**
	 * Pairs of display title and file key; never null, because the constructor and setItems
	 * replace null with an empty list.
	 */
	private List<Pair<String, String>> items;
	/**
	 * May stay null; every reader treats null the same as an empty list.
	 */
	private List<String> selectedFiles;
	/**
	 * Never null for the same reason as items, so resolveTitleColor can query it without a check.
	 */
	private List<String> disabledFiles;

	private SelectedFileListener listener;

	public SelectedFileAdapter() {
		items = new ArrayList<>();
		disabledFiles = new ArrayList<>();
	}

	@Override
	public void onBindViewHolder(SelectedFileViewHolder holder, int position) {
		holder.bind(items.get(position), position);
	}

	@Override
	public SelectedFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false);
		return new SelectedFileViewHolder(view);
	}

	public void setItems(List<Pair<String, String>> items) {
		if(items == null) {
			items = new ArrayList<>();
		}
		this.items = items;
	}

	public void setListener(SelectedFileListener listener) {
		this.listener = listener;
	}

	public void setDisabledFiles(List<String> disabledFiles) {
		if(disabledFiles == null) {
			disabledFiles = new ArrayList<>();
		}
		this.disabledFiles = disabledFiles;
	}

	public void setSelectedFiles(List<String> selectedFiles) {
		this.selectedFiles = selectedFiles;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	class SelectedFileViewHolder extends RecyclerView.ViewHolder {

		private final TextView titleView;
		private final ImageView iconView;

		public SelectedFileViewHolder(View view) {
			super(view);

			titleView = view.findViewById(R.id.order_statistics_remove_photo_title);
			iconView = view.findViewById(R.id.order_statistics_remove_photo_img);
		}

		/**
		 * With no selected files, every title uses the link colour. Otherwise selected or disabled
		 * keys keep the link colour, and all remaining keys switch to the heart colour.
		 */
		private int resolveTitleColor(String file) {
			Context context = TaxophoneApplication.instance();

			if((selectedFiles == null) || selectedFiles.isEmpty()) {
				return androidx.core.content.ContextCompat.getColor(context, R.color.add_photo_link_color);
			}

			if(selectedFiles.contains(file) || disabledFiles.contains(file)) {
				return androidx.core.content.ContextCompat.getColor(context, R.color.add_photo_link_color);
			}

			return androidx.core.content.ContextCompat.getColor(context, R.color.favorite_heart_color);
		}

		private boolean isSelected(String file) {
			if((selectedFiles == null) || selectedFiles.isEmpty()) {
				return false;
			}

			return selectedFiles.contains(file);
		}

		private void onTitleClick(int position, View view) {
			listener.onFileClick(position);
		}

		/**
		 * Taps on a selected file's remove icon do nothing; only unselected files reach
		 * onRemoveFile.
		 */
		private void onRemoveClick(boolean selected, int position, View view) {
			if(!selected) {
				listener.onRemoveFile(position);
			}
		}

		void bind(Pair<String, String> taxonParam, int position) {
			if(taxonParam == null) {
				return;
			}

			// Rows with an empty title are returned from untouched.
			if(taxonParam.first.isEmpty()) {
				return;
			}

			titleView.setText(taxonParam.first);
			titleView.setTextColor(resolveTitleColor(taxonParam.second));

			Drawable icon = BitmapUtils.createStateListFromResources(R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken);
			iconView.setImageDrawable(icon);

			// Click handlers and icon dimming are applied only when a listener exists.
			if(listener != null) {
				titleView.setOnClickListener(view -> onTitleClick(position, view));

				boolean selected = isSelected(taxonParam.second);
				// Selected files get a remove icon at 25% opacity. The same selected flag is
				// captured by the click lambda, so the tap is ignored.
				iconView.setAlpha(selected ? 0.25f : 1.0f);
				iconView.setOnClickListener(view -> onRemoveClick(selected, position, view));
			}
		}

	}
}
