/*
 * Binds a list of HistoryAddress favourites into rows that show a name and an address, with a
 * delete icon on each row. setItems replaces the adapter's own copy of the list without notifying
 * it, so the caller must refresh the list afterwards. Delete taps go to the callback set with
 * setOnDeleteListener, and do nothing while none is set.
 */
package favorites.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.HistoryAddress;
import base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;

/**
 * The saved favourites: a row shows the favourite's name and address; a tap reports the row to the
 * item listener, the delete icon to the delete callback.
 */
public class FavoritesAdapter extends BaseRecyclerAdapter<FavoritesAdapter.ViewHolder> {

    public interface ItemDeleteCallback {
        void onDelete(int position);
    }

    private final List<HistoryAddress> items = new ArrayList<>();
    private ItemDeleteCallback deleteCallback;

    public void setItems(List<? extends HistoryAddress> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public void setOnDeleteListener(ItemDeleteCallback callback) {
        this.deleteCallback = callback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_favorite_address, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoryAddress address = items.get(position);
        holder.name.setText(address.getName());
        // The address line is the title alone when the subtitle is null or empty, and otherwise
        // "title, subtitle"; for example, "Main St 5" and "Downtown" give "Main St 5, Downtown".
        holder.address.setText(address.getSubtitle() == null || address.getSubtitle().isEmpty()
                ? address.getTitle() : address.getTitle() + ", " + address.getSubtitle());
        onItemBound(holder.itemView, position);
        holder.delete.setOnClickListener(v -> {
            if (deleteCallback != null) {
                // The position is read when the icon is tapped rather than captured at bind time,
                // so a row that has shifted since binding reports where it is now; a row that is
                // being removed reports RecyclerView.NO_POSITION.
                deleteCallback.onDelete(holder.getAdapterPosition());
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final View delete;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.favorite_item_name);
            address = view.findViewById(R.id.favorite_item_address);
            delete = view.findViewById(R.id.favorite_item_delete);
        }
    }
}
