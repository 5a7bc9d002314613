/*
 * Gson-mapped reply to a preliminary cost request: a route, a list of per-crew-group costs, a
 * prize flag and a trip duration in minutes. findCost picks the Cost entry for a crew type,
 * getCurrentCost does so for the crew type CrewManager reports as current, and equals compares two
 * replies by their cost lists only.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import order_map.GeoPosition;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;

import app.crew.CrewManager;

public class OrderPreliminaryInfo {

    @Keep
    public enum TariffKind {
        @SerializedName("normal") NORMAL,
        @SerializedName("increased") INCREASED,
        @SerializedName("reduced") REDUCED
    }

    @SerializedName("route")
    private GeoPosition route[];
    @SerializedName("costs")
    private List<Cost> costs;
    @SerializedName("is_prize")
    private boolean isPrize;
    @SerializedName("duration_minutes")
    private int durationMinutes;

    private boolean costsEqual(List<Cost> c1, List<Cost> c2) {
        // Null on either side counts as different, so two replies that both lack costs are equal
        // only when they are the same object; otherwise entries are compared pairwise in order, so
        // [a, b] and [b, a] differ.
        if ((c1 == null) || (c2 == null))
            return false;

        int count = c1.size();
        if (count != c2.size())
            return false;

        for (int i = 0; i < count; ++i) {
            if (!c1.get(i).equals(c2.get(i)))
                return false;
        }

        return true;
    }

    public Cost findCost(CrewType crewType) {
        // Falls back to a new empty Cost (cost 0, crew group 0, NORMAL tariff) for a null crew
        // type or no match, so callers never get null.
        if (crewType == null) return new Cost();
        if (costs != null) {
            for (Cost cost : costs) {
                // The first entry whose crewGroupId equals the crew type's id wins; null entries
                // are skipped.
                if ((cost != null) && (cost.crewGroupId == crewType.getTypeId())) {
                    return cost;
                }
            }
            // Если искомого экипажа нет в ответе, то берётся первая цена в списке.
            if (crewType instanceof PlaceholderCrewType) {
                if (!costs.isEmpty()) {
                    final Cost cost = costs.get(0);
                    if (cost != null) {
                        return cost;
                    }
                }
            }
        }

        return new Cost();
    }

    public Cost getCurrentCost() {
        return findCost(CrewManager.getInstance().getCurrentCrewType());
    }

    public List<Cost> getCosts() {
        return costs;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderPreliminaryInfo that = (OrderPreliminaryInfo) o;
        // Route, prize flag and duration are ignored here.
        return costsEqual(costs, that.costs);
    }

    public GeoPosition[] getRoute() {
        return route == null ? new GeoPosition[0] : route;
    }

    public boolean isPrize() {
        return isPrize;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void setRoute(GeoPosition[] route) {
        this.route = route;
    }

    @Keep
    public static class Cost {

        @SerializedName("cost")
        private double cost;
        @SerializedName("estimated_source_time")
        private String estimatedSourceTime;
        @SerializedName("crew_group_id")
        private int crewGroupId;
        /**
         * Set to NORMAL in the field initializer, so a reply without tariff_kind still reads as
         * NORMAL once Gson has built the object through the no-argument constructor.
         */
        @SerializedName("tariff_kind")
        private TariffKind tariffKind = TariffKind.NORMAL;
        @SerializedName("tariff_comment")
        private String tariffComment;

        Cost() { }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Cost cost1 = (Cost) o;
            // Matches on crew group, cost and tariff kind; estimatedSourceTime and tariffComment
            // do not take part. Double.compare treats NaN as equal to itself and 0.0 as different
            // from -0.0.
            return (crewGroupId == cost1.crewGroupId)
                    && (Double.compare(cost1.cost, cost) == 0)
                    && (tariffKind == cost1.tariffKind);
        }

        public double getCost() {
            return cost;
        }

        public int getCrewGroupId() {
            return crewGroupId;
        }

        public String getEstimatedSourceTime() {
            return estimatedSourceTime;
        }

        public String getTariffComment() {
            return tariffComment;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }
    }
}
