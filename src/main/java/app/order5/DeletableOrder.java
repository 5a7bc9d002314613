/*
 * Gson-mapped pair of order and crew ids.
 */
package app.order5;

import com.google.gson.annotations.SerializedName;

public class DeletableOrder {

    @SerializedName("order_id")
    public long orderId;

    @SerializedName("crew_id")
    public long crewId;


    public DeletableOrder(long orderId, long crewId) {
        this.orderId = orderId;
        this.crewId = crewId;
    }

    /**
     * Complete only when both ids are non-zero: (42, 0) gives false.
     */
    public boolean isComplete() {
        return orderId != 0 && crewId != 0;
    }
}
