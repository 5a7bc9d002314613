package app.crew3;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import app.crew.CrewManager;
import app.crew5.AssignedCrew;
import app.crew5.KeyPoint;
import app.orders.OrderListManager;
import routes.RouteManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * List operations on the crews shown around the client (matched by crew id): merging fresh
 * results, filtering by route, crew type or offer, sorting.
 */
public final class OrderListUtils {

    private OrderListUtils() {
    }

    private static final Comparator<AssignedCrew> BY_DISTANCE = (a, b) -> Double.compare(a.getDistance(), b.getDistance());

    public static AssignedCrew findOrderById(List<AssignedCrew> crews, int crewId) {
        if (crews == null) return null;
        for (AssignedCrew crew : crews) {
            if (crew != null && crew.getCrewId() == crewId) return crew;
        }
        return null;
    }

    public static Integer indexOfOrder(List<AssignedCrew> crews, AssignedCrew crew) {
        if (crews != null && crew != null) {
            for (int i = 0; i < crews.size(); i++) {
                AssignedCrew next = crews.get(i);
                if (next != null && next.getCrewId() == crew.getCrewId()) return i;
            }
        }
        return -1;
    }

    public static boolean containsOrder(List<AssignedCrew> crews, AssignedCrew crew) {
        return indexOfOrder(crews, crew) >= 0;
    }

    /** Same crews (by id) in the same order. */
    public static boolean areOrderListsEqual(List<AssignedCrew> first, List<AssignedCrew> second) {
        if (first == null || second == null) return first == second;
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            AssignedCrew a = first.get(i);
            AssignedCrew b = second.get(i);
            if (a == null || b == null ? a != b : a.getCrewId() != b.getCrewId()) return false;
        }
        return true;
    }

    public static String joinOrderIds(List<AssignedCrew> crews) {
        List<String> ids = new ArrayList<>();
        if (crews != null) {
            for (AssignedCrew crew : crews) {
                if (crew != null) ids.add(String.valueOf(crew.getCrewId()));
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Brings target up to date with fresh: known crews take the fresh data and keep the track
     * points they have not passed yet, new crews are added and crews no longer reported dropped.
     */
    public static void mergeOrderLists(List<AssignedCrew> target, List<AssignedCrew> fresh) {
        if (target == null || fresh == null) return;
        List<AssignedCrew> merged = new ArrayList<>();
        for (AssignedCrew crew : fresh) {
            if (crew == null) continue;
            AssignedCrew known = findOrderById(target, crew.getCrewId());
            if (known != null && known.getRouteQueue() != null) {
                Queue<KeyPoint> queue = known.getRouteQueue();
                for (KeyPoint point : crew.getRouteQueue()) {
                    if (!queue.contains(point)) queue.offer(point);
                }
                crew.setRouteQueue(queue);
            }
            merged.add(crew);
        }
        target.clear();
        target.addAll(merged);
    }

    /** Leaves only the newest point, so the marker goes straight to the last known position. */
    public static void interpolateTrack(Queue<KeyPoint> keyPoints) {
        if (keyPoints == null) return;
        KeyPoint last = null;
        for (KeyPoint point : keyPoints) {
            if (point != null) last = point;
        }
        keyPoints.clear();
        if (last != null) keyPoints.offer(last);
    }

    /** Crews with a known position. */
    public static List<AssignedCrew> filterActiveOrders(List<AssignedCrew> crews) {
        List<AssignedCrew> result = new ArrayList<>();
        if (crews != null) {
            for (AssignedCrew crew : crews) {
                if (crew != null && crew.hasLocation()) result.add(crew);
            }
        }
        return result;
    }

    /** Crews that made a price offer. */
    public static List<AssignedCrew> filterWithBonus(List<AssignedCrew> crews) {
        List<AssignedCrew> result = new ArrayList<>();
        if (crews != null) {
            for (AssignedCrew crew : crews) {
                if (crew != null && crew.getDriverCost() != null) result.add(crew);
            }
        }
        return result;
    }

    /** Crews with a position that are free (or busy ones too, when those are shown). */
    public static List<AssignedCrew> getAvailableOrders(List<AssignedCrew> crews) {
        boolean busyShown = OrderListManager.getInstance().isBusyCrewsShown();
        List<AssignedCrew> result = new ArrayList<>();
        for (AssignedCrew crew : filterActiveOrders(crews)) {
            if (busyShown || !crew.isEmptyCrew() && "free".equals(crew.getState())) result.add(crew);
        }
        return result;
    }

    /** Crews on the selected bus route. */
    public static List<AssignedCrew> filterByTariff(List<AssignedCrew> crews) {
        String routeId = getCurrentTariffId();
        List<AssignedCrew> result = new ArrayList<>();
        for (AssignedCrew crew : filterActiveOrders(crews)) {
            if (routeId != null && crew.getRouteId() != null && routeId.equals(String.valueOf(crew.getRouteId()))) {
                result.add(crew);
            }
        }
        return result;
    }

    public static List<AssignedCrew> filterByCurrentCrewType(List<AssignedCrew> crews) {
        CrewType type = CrewManager.getInstance().getCurrentCrewType();
        List<AssignedCrew> result = new ArrayList<>();
        for (AssignedCrew crew : filterActiveOrders(crews)) {
            if (type != null && type.getTypeId() != null && crew.getCrewGroupId() == type.getTypeId()) result.add(crew);
        }
        return result;
    }

    public static List<AssignedCrew> copyAndSortOrders(List<AssignedCrew> crews) {
        List<AssignedCrew> result = new ArrayList<>();
        if (crews != null) {
            for (AssignedCrew crew : crews) {
                if (crew != null) result.add(crew);
            }
        }
        Collections.sort(result, BY_DISTANCE);
        return result;
    }

    /** Crews with a position, nearest first. */
    public static List<AssignedCrew> prepareOrders(List<AssignedCrew> crews) {
        List<AssignedCrew> result = filterActiveOrders(crews);
        Collections.sort(result, BY_DISTANCE);
        return result;
    }

    /** The list for the crew list screen: favourites only when asked, sorted when asked, at most limit. */
    public static List<AssignedCrew> getOrdersForList(List<AssignedCrew> crews, boolean sort, boolean favouritesOnly, int limit) {
        List<AssignedCrew> result = new ArrayList<>();
        if (crews != null) {
            for (AssignedCrew crew : crews) {
                if (crew != null && (!favouritesOnly || crew.isFavourite())) result.add(crew);
            }
        }
        if (sort) Collections.sort(result, BY_DISTANCE);
        if (limit > 0) {
            for (Iterator<AssignedCrew> it = result.listIterator(Math.min(limit, result.size())); it.hasNext(); ) {
                it.next();
                it.remove();
            }
        }
        return result;
    }

    /** Id of the selected bus route while one is active; null otherwise. */
    public static String getCurrentTariffId() {
        RouteManager routes = RouteManager.getInstance();
        if (!routes.isRouteActive() || routes.getSelectedRoute() == null) return null;
        return String.valueOf(routes.getSelectedRoute().getId());
    }

    /** The selected crew type id when the list is limited to it; null otherwise. */
    public static String getCrewTypeKey() {
        CrewType type = CrewManager.getInstance().getCurrentCrewType();
        if (OrderListManager.getInstance().getCrewMode() != 1 || type == null || type.getTypeId() == null) return null;
        return String.valueOf(type.getTypeId());
    }

    /** Cheapest offer first; crews without an offer after them, nearest first. */
    public static Comparator<AssignedCrew> getPriceComparator() {
        return (a, b) -> {
            Double costA = a.getDriverCost();
            Double costB = b.getDriverCost();
            if (costA != null && costB != null && !costA.equals(costB)) return Double.compare(costA, costB);
            if (costA != null && costB == null) return -1;
            if (costA == null && costB != null) return 1;
            return BY_DISTANCE.compare(a, b);
        };
    }
}
