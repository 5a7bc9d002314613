/*
 * Lists cities and marks the active one with a check mark. setCities swaps in a new list and
 * refreshes every row. Each bind reads the active city from VirtualServiceManager at that moment,
 * so a row's highlight reflects whichever address is active when the row is drawn. Selected rows
 * get the accent text colour and an accent-tinted active checkbox, and other rows get the primary
 * text colour and the inactive icon. Only the title view, not the whole row, is handed to
 * bindItemClick.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseRecyclerAdapter;
import city.City;
import app.events.VirtualServiceManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CityAdapter extends BaseRecyclerAdapter<CityAdapter.CityViewHolder> {
    /**
     * Starts as an empty list so that getItemCount and binding work before setCities is first
     * called.
     */
    private List<City> cities = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    @NonNull
    @Override
    public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(root);
    }

    public void setCities(List<City> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    class CityViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView iconView;

        CityViewHolder(View root) {
            super(root);
            titleView = root.findViewById(R.id.item_city_title);
            iconView = root.findViewById(R.id.item_city_icon);
        }

        /**
         * A city counts as selected if its own flag is set, or if its name matches the active
         * city's name ignoring case, so "moscow" matches an active "Moscow". If either the city or
         * the active city is missing, the result is false, even when the city's own flag is set.
         */
        private boolean isSelectedCity(City city, City selectedCity){
            if (city == null || selectedCity == null) {
                return false;
            }
            if (city.isSelected()) {
                return true;
            }
            return selectedCity.getName().equalsIgnoreCase(city.getName());
        }

        void bind(City city, int position) {
            titleView.setText(city.getName());
            City selectedCity = VirtualServiceManager.getInstance().getActiveAddress();
            Context context = TaxophoneApplication.instance();
            if (isSelectedCity(city, selectedCity)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                iconView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.icon_checkbox_active));

            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                iconView.setImageResource(R.drawable.icon_chek_inactive);
            }
            bindItemClick(titleView, position);
        }
    }
}
