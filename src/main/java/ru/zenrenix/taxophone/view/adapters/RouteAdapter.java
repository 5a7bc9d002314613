/*
 * Shows routes as text rows, giving the row whose id matches RouteManager's selected route the
 * selected background and white text, and every other row the unselected style. setRoutes only
 * stores the caller's list, so the caller must trigger a refresh. Each bind also hands the row and
 * its position to prepareItemView from the base adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import base.BaseRecyclerAdapter;
import routes.RouteManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import transit.Route;

public class RouteAdapter extends BaseRecyclerAdapter<RouteAdapter.RouteViewHolder> {

    /**
     * Kept by reference from setRoutes; while null, getItemCount reports 0 rows.
     */
    private List<Route> routes;

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        holder.bind(routes.get(position), position);
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_route, parent, false);
        return new RouteViewHolder(view);
    }

    /**
     * No notify call is made here, so rows already on screen keep their old content until the
     * caller refreshes the adapter.
     */
    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    @Override
    public int getItemCount() {
        return routes != null ? routes.size() : 0;
    }

    class RouteViewHolder extends RecyclerView.ViewHolder {

        private final TextView routeText;

        public RouteViewHolder(View itemView) {
            super(itemView);
            routeText = itemView.findViewById(R.id.route_item_root);
        }

        void bind(Route route, int position) {
            if (route == null) {
                return;
            }
            TaxophoneApplication application = TaxophoneApplication.getApplication();
            final Route selectedRoute = RouteManager.getInstance().getSelectedRoute();
            routeText.setText(route.getName());
            // The selected route is fetched again on each bind and ids are compared with ==, so a
            // new selection shows only on rows that are rebound.
            if (selectedRoute != null && selectedRoute.getId() == route.getId()) {
                routeText.setBackgroundResource(R.drawable.route_item_back_selected);
                routeText.setTextColor(ContextCompat.getColor(application, R.color.white));
            } else {
                routeText.setBackgroundResource(R.drawable.route_item_back_unselected);
                routeText.setTextColor(ContextCompat.getColor(application, R.color.order_history_text_color));
            }
            prepareItemView(routeText, position);
        }
    }
}
