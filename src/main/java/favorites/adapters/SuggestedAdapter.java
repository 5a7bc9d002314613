/*
 * Binds a list of DisplayingAddress items into two-line rows. setItems copies the given list into
 * the adapter's own list without notifying, so the caller refreshes the view afterwards. Later
 * changes to the list that was passed in do not affect the rows.
 */
package favorites.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseRecyclerAdapter;
import order_map.DisplayingAddress;
import ru.zenrenix.taxophone.R;

/**
 * Recent addresses and search suggestions: title over subtitle; a tap reports the row to the item
 * listener.
 */
public class SuggestedAdapter extends BaseRecyclerAdapter<SuggestedAdapter.ViewHolder> {

    private final List<DisplayingAddress> items = new ArrayList<>();

    public void setItems(List<? extends DisplayingAddress> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_suggested_address, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DisplayingAddress address = items.get(position);
        holder.title.setText(address.getTitle());
        holder.subtitle.setText(address.getSubtitle());
        // Visibility is set on every bind because holders are reused, so a subtitle hidden for one
        // address must be shown again for the next. GONE leaves no blank space where a subtitle is
        // missing.
        holder.subtitle.setVisibility(address.getSubtitle() == null || address.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
        onItemBound(holder.itemView, position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.suggested_item_title);
            subtitle = view.findViewById(R.id.suggested_item_subtitle);
        }
    }
}
