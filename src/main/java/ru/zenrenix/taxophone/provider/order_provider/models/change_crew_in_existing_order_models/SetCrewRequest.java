package ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Body of set_crew: the crew chosen for an existing order (0 leaves the choice to the service).
 * The token goes in the header, so it is not serialized.
 */
@Keep
public class SetCrewRequest {
    public transient String authToken;

    @SerializedName("order_id")
    public int orderId;

    @SerializedName("crew_id")
    public int crewId;
}
