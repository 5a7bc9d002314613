package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Route data of an order creation reply: the stops nearest to the order's ends and the bus routes
 * that link them.
 */
@Keep
public class RouteInfo {
    @SerializedName("source_stop_id")
    private Long sourceStopId;
    @SerializedName("dest_stop_id")
    private Long destStopId;
    @SerializedName("route_suggests")
    private List<RouteSuggest> routeSuggests;

    public Long getSourceStopId() {
        return sourceStopId;
    }

    public Long getDestStopId() {
        return destStopId;
    }

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }
}
