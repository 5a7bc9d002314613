/*
 * Shows road event types as tiles with an icon and a title split into one word per line. The
 * selected type is read from StateRepository on every bind rather than kept in the adapter. The
 * tile whose id equals the selection's type id is drawn fully opaque, and every other tile at 30%
 * opacity.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.repository.StateRepository;

import java.util.List;

import velvadex.RoadEventSelection;
import velvadex.RoadEventType;

import ru.zenrenix.taxophone.R;
import base.BaseRecyclerAdapter;

public class RoadEventTypeAdapter extends BaseRecyclerAdapter<RoadEventTypeAdapter.RoadEventTypeViewHolder> {

	private List<RoadEventType> items;

	@Override
	public void onBindViewHolder(RoadEventTypeViewHolder holder, int position) {
		holder.bind(position);
	}

	@Override
	public RoadEventTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_road_events_types, parent, false);
		return new RoadEventTypeViewHolder(view);
	}

	public void setItems(List<RoadEventType> items) {
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	public class RoadEventTypeViewHolder extends RecyclerView.ViewHolder {

		private View rootView;
		private ImageView iconView;
		private TextView titleView;

		public RoadEventTypeViewHolder(View view) {
			super(view);

			rootView = view.findViewById(R.id.root_view);
			iconView = view.findViewById(R.id.event_icon);
			titleView = view.findViewById(R.id.event_title);
		}

		// Puts each word of the title on its own line
		private String formatTitle(String srcText) {
			if(!TextUtils.isEmpty(srcText)) {
				// Splits on each single whitespace character, so "Road  works" with two spaces
				// gives "Road", "" and "works", which leaves a blank line between the words.
				String[] words = srcText.split("\\s");
				String formatterText = TextUtils.join("\n", words);
				srcText = formatterText;
			}

			return srcText;
		}

		void bind(int position) {
			// Positions outside the list are ignored rather than indexing past it.
			if((position < 0) || (position >= items.size())) {
				return;
			}

			Boolean selected = false;

			RoadEventSelection selection = StateRepository.getInstance().getSelection();

			RoadEventType item = items.get(position);
			if(item != null) {
				iconView.setImageResource(item.getIconRes());
				titleView.setText(formatTitle(item.getTitle()));

				setupItemView(rootView, position);

				// With no selection at all, every tile stays dimmed.
				if((selection != null) && (selection.getTypeId() == item.getId())) {
					selected = true;
				}

				float alpha = selected ? 1.0f : 0.3f;

				iconView.setAlpha(alpha);
				titleView.setAlpha(alpha);
			}
		}
	}
}
