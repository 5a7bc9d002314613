/*
 * Helpers for crew route data between state refreshes: merging a new crew track into the point
 * queue carried by the active bid, rescaling point durations toward a target total, and pulling an
 * old time forward to one minute ago. mergeRouteInfo gives scaleQueueDurations a target of 10000
 * and the last request round-trip time stored in OrderManager, so route point timing depends on
 * how long the previous state request took.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.crew5.AssignedCrew;
import app.crew5.CrewTrack;
import app.crew5.KeyPoint;

import order.OrderManager;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import app.util.DateUtils2;

import app.time.TimeManager;

import app.order3.Order;

import app.orders.OrderListManager;

//методы обработки данных на маршруте
public class RouteQueueUtils {

    /**
     * Parses the text, removes the hours offset from TimeManager and compares the result with now.
     * A time more than 60 s in the past is replaced by now minus 60 s; a recent or future time
     * comes back as the original text.
     */
    public static String clampToOneMinuteAgo(String source) {
        Date sourceDate = DateUtils2.parse(source);
        sourceDate = TimeManager.getInstance().subtractHoursOffset(sourceDate);
        Date dateNow = new Date();
        long diff = dateNow.getTime() - sourceDate.getTime();
        if (diff > 60000) {
            Date oneMinuteAgo = new Date();
            oneMinuteAgo.setTime(dateNow.getTime() - 60000);
            source = DateUtils2.format(oneMinuteAgo);
        }
        return source;
    }

    /**
     * Changes durations in place. Example with target 10000: points of 2000 and 3000 sum to 5000,
     * below target, so the scale is 10000/5000*1.5 = 3 and they become 6000 and 9000, each plus
     * extraTime (divider 1). Three points of 5000 sum to 15000, above 12500, so each becomes 3333
     * plus extraTime/2. Nothing changes, and no extra time is added, when the total lies between
     * 10000 and 12500, is zero, or exceeds the target with two or fewer points.
     */
    public static void scaleQueueDurations(Queue<KeyPoint> queue, float maxQueueDuration, long extraTime) {
        if (queue == null) {
            return;
        }

        long fullDuration = 0;
        for (KeyPoint keyPoint : queue) {
            if (keyPoint == null) { continue; }
            fullDuration += keyPoint.getDuration();
        }

        // The size counts null entries too, and integer division drops any remainder of the extra
        // time.
        int queueDivider = queue.size() > 2 ? queue.size() - 1 : 1;
        long additionalDurationPerKeyPoint = extraTime / queueDivider;
        if (fullDuration > 0) {
            if (fullDuration < maxQueueDuration) {
                float durationScale = maxQueueDuration / fullDuration * 1.5f;
                for (KeyPoint keyPoint : queue) {
                    //удлиняем точки, если их общее время меньше заданного
                    if (keyPoint == null) { continue; }
                    keyPoint.setDuration((long) (keyPoint.getDuration() * durationScale));
                    keyPoint.setDuration(keyPoint.getDuration() + additionalDurationPerKeyPoint);
                }
            } else if (fullDuration > maxQueueDuration * 1.25 && queue.size() > 2) {
                float durationScale = maxQueueDuration / fullDuration;
                for (KeyPoint keyPoint : queue) {
                    //сокращаем точки, если их общее время заметно больше заданного
                    if (keyPoint == null) { continue; }
                    keyPoint.setDuration((long) (keyPoint.getDuration() * durationScale));
                    keyPoint.setDuration(keyPoint.getDuration() + additionalDurationPerKeyPoint);
                }
            }
        }
    }

    /**
     * Returns early unless both orders exist and both active bids are active. The old bid's queue
     * object is appended to, passed to OrderListManager.clearQueue, rescaled, and then handed to
     * the new bid through setRouteQueue.
     */
    public static void mergeRouteInfo(Order oldOrder, Order newOrder) {
        if (oldOrder == null || newOrder == null) {
            return;
        }

        AssignedCrew oldBid = oldOrder.getActiveBid();
        if (oldBid == null || !oldBid.isActive()) {
            return;
        }

        AssignedCrew newBid = newOrder.getActiveBid();
        if (newBid == null || !newBid.isActive()) {
            return;
        }

        CrewTrack newTrack = newOrder.getCrewTrack();
        Queue<KeyPoint> bidQueue = oldBid.getRouteQueue();

        if (newTrack != null) {
            List<KeyPoint> newTrackPoints = newTrack.getKeyPoints();

            if (newTrackPoints != null) {
                for (KeyPoint keyPoint : newTrackPoints) {
                    // contains uses KeyPoint equality, so a point already queued is not added
                    // again; new points join the tail in track order.
                    if (!bidQueue.contains(keyPoint)) {
                        bidQueue.offer(keyPoint);
                    }
                }

                if (!newTrackPoints.isEmpty()) {
                    KeyPoint lastPoint = newTrackPoints.get(newTrackPoints.size() - 1);
                    if (lastPoint != null) {
                        // A last point with a zero latitude or a zero longitude leaves the new
                        // bid's position unchanged.
                        if (lastPoint.getLatitude() != 0 && lastPoint.getLongitude() != 0) {
                            newBid.setLatitude(lastPoint.getLatitude());
                            newBid.setLongitude(lastPoint.getLongitude());
                        }
                    }
                }
            }
        }

        OrderListManager.getInstance().clearQueue(bidQueue);
        // The extra time is the round-trip time in ms of the last state request, as stored by
        // OrderStateLoader2.
        scaleQueueDurations(bidQueue, 10000, OrderManager.getInstance().getLastUpdateTime());
        newBid.setRouteQueue(bidQueue);
    }
}
