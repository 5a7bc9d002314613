/*
 * Lists the stops of a route, drawing the first with a start layout, the last with an end layout
 * and all others with a middle layout. getItemViewType derives a StopType from the position and
 * returns its ordinal. onCreateViewHolder turns that ordinal back into a StopType to pick the
 * layout, and StopViewHolder.bind sets the icon, name and arrow for the stop. setStops fills the
 * adapter's own list, which every position lookup reads.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import transit.Stop;
import base.BaseRecyclerAdapter;

public class StopListAdapter
        extends BaseRecyclerAdapter<StopListAdapter.StopViewHolder>
{
    /**
     * Owned list that setStops copies into, so the adapter never holds the caller's list.
     */
    private final List<Stop> stops = new ArrayList<>();

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position)
    {
        holder.bind(stops.get(position), position);
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // fromPosition receives a view type, not an adapter position: the ordinal returned by
        // getItemViewType.
        StopType type = StopType.fromPosition(viewType);
        View v = null;
        switch(type) {
            case START:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_first, parent, false);
                break;
            case MID:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_mid, parent, false);
                break;
            case END:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_last, parent, false);
                break;
        }

        return new StopViewHolder(v);
    }

    public void setStops(List<Stop> stops)
    {
        this.stops.clear();
        // Copies the entries, so later changes to the caller's list don't reach the adapter. stops
        // must not be null, and no change notification is sent here.
        this.stops.addAll(stops);
    }

    @Override
    public int getItemCount()
    {
        return stops.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 0 is checked first, so a single stop is START. With two stops the types are
        // START, END; with five they are START, MID, MID, MID, END.
        StopType type =
                position == 0 ?
                        StopType.START :
                        position == stops.size() - 1 ?
                                StopType.END :
                                StopType.MID;
        return type.ordinal();
    }

    private enum StopType
    {
        START, MID, END;

        private static StopType fromPosition(int position)
        {
            // Maps the ordinal back: 0 is START, 2 is END and anything else is MID. This holds
            // only while the constants keep the order START, MID, END.
            if(position == 0)
                return START;

            if(position == 2)
                return END;

            return MID;
        }
    }

    class StopViewHolder
            extends RecyclerView.ViewHolder
    {
        private final View rootView;
        private final ImageView iconView;
        private final TextView nameView;
        private final ImageView detailView;

        public StopViewHolder(View itemView)
        {
            super(itemView);
            rootView = itemView.findViewById(R.id.stop_root);
            iconView = itemView.findViewById(R.id.stop_icon);
            nameView = itemView.findViewById(R.id.stop_name);
            detailView = itemView.findViewById(R.id.stop_detail);
        }

        void bind(Stop stop, int position)
        {
            if(stop == null)
                return;

            // The holder's own view type decides the icon; it is the same value that chose its
            // layout.
            int type = getItemViewType();

            if(type == StopType.START.ordinal()) {
                // Start and end rows show a tinted flag with no background; middle rows show the
                // stop icon over a background drawable.
                iconView.setImageDrawable(BitmapUtils
                        .getAccentTintedDrawable(R.drawable.ic_start_icon_flag));
                iconView.setBackground(null);
            } else if(type == StopType.END.ordinal()) {
                iconView.setImageDrawable(BitmapUtils
                        .getAccentTintedDrawable(R.drawable.ic_end_icon_flag));
                iconView.setBackground(null);
            } else {
                iconView.setImageResource(R.drawable.stop_icon);
                iconView.setBackgroundResource(R.drawable.auth_view_user_icon_back);
            }

            detailView.setImageDrawable(BitmapUtils
                    .getAccentTintedDrawable(R.drawable.ic_arrow_back));
            nameView.setText(stop.getName());

            // The long stop id is cast to int, which keeps only its low 32 bits.
            assignViewId(rootView, (int)stop.getStopId());
        }
    }
}
