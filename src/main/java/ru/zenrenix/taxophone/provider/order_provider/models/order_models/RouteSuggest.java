package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A bus route the server proposes for the order, and in which direction. */
@Keep
public class RouteSuggest {
    @SerializedName("route_id")
    private long routeId;
    @SerializedName("back_way")
    private boolean backWay;

    public long getRouteId() {
        return routeId;
    }

    public boolean isBackWay() {
        return backWay;
    }
}
