/*
 * Stateless helpers for orders and order drafts. They check that a route is usable, detect changes
 * between two versions of an order's route or between two map paths, copy a draft into a fresh one
 * after the server's creation response, build fixed lists of finish-order choices, and test a
 * planned time against the retry limit. They read app-wide singletons (CrewManager,
 * RequirementsManager, PaymentManager, VirtualServiceManager, OrderManager, TimeManager) and keep
 * no state of their own.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.crew.CrewManager;
import order_map.GeoPosition;
import order.OrderManager;
import app.order3.Order;
import app.order3.OrderWaypoint;
import app.order.payment.PaymentManager;
import app.requirements.RequirementsManager;
import app.events.VirtualServiceManager;
import app.time.TimeManager;
import app.util.DateUtils2;
import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderUtils
{

    /**
     * A route needs at least two entries, and every non-null entry must have a location. Null
     * entries are skipped but still count toward the minimum, so [A with location, null] passes
     * while [A without location, B] fails.
     */
    public static boolean hasValidRoute(final Order order)
    {
        if (order == null) return false;

        final List<AddressItem> points = order.getRoutePoints();
        if (points == null || points.size() < 2) return false;

        for (final AddressItem point : points)
        {
            if (point == null) continue;
            if (!point.hasLocation()) return false;
        }
        return true;
    }

    /**
     * Applies the same rules as hasValidRoute to a draft's points, including counting null entries
     * toward the minimum of two.
     */
    public static boolean hasValidOrderRoute(final OrderDraft draft)
    {
        if (draft == null) return false;

        final List<AddressBeforeCreating> points = draft.getPoints();
        if (points == null || points.size() < 2) return false;

        for (final AddressBeforeCreating point : points)
        {
            if (point == null) continue;
            if (!point.hasLocation()) return false;
        }
        return true;
    }

    /**
     * Returns an empty list, not null, when there is nothing to copy, so the target draft always
     * gets a non-null points list. Each point is rebuilt through AddressBeforeCreating's copy
     * constructor.
     */
    private static List<AddressBeforeCreating> copyRoutePoints(final List<AddressBeforeCreating> originPoints)
    {
        if (originPoints == null || originPoints.isEmpty()) return new ArrayList<>();

        final List<AddressBeforeCreating> points = new ArrayList<>();
        for (final AddressBeforeCreating originPoint : originPoints)
        {
            final AddressBeforeCreating point = new AddressBeforeCreating(originPoint);
            points.add(point);
        }
        return points;
    }

    /**
     * Unlike copyRoutePoints, this returns null for null or empty input. That keeps a draft with
     * no requirements counting as empty in OrderDraft.isEmpty.
     */
    private static List<Requirement> copyRequirements(final List<Requirement> originRequirements)
    {
        if (originRequirements == null || originRequirements.isEmpty()) return null;

        final List<Requirement> requirements = new ArrayList<>();
        for (final Requirement originRequirement : originRequirements)
        {
            final Requirement requirement = new Requirement(originRequirement);
            requirements.add(requirement);
        }
        return requirements;
    }

    /**
     * Builds a new list on each call, with four fixed string resources each passed false. The
     * double-brace form creates an anonymous ArrayList subclass.
     */
    public static List<OrderWaypoint> buildFinishBadChoices()
    {
        return new ArrayList<OrderWaypoint>()
        {{
            add(new OrderWaypoint(R.string.finish_order_choice_0_bad_msg, false));
            add(new OrderWaypoint(R.string.finish_order_choice_1_bad_msg, false));
            add(new OrderWaypoint(R.string.finish_order_choice_2_bad_msg, false));
            add(new OrderWaypoint(R.string.finish_order_choice_3_bad_msg, false));
        }};
    }

    public static List<OrderWaypoint> buildFinishGoodChoices()
    {
        return new ArrayList<OrderWaypoint>()
        {{
            add(new OrderWaypoint(R.string.finish_order_choice_0_good_msg, false));
            add(new OrderWaypoint(R.string.finish_order_choice_1_good_msg, false));
            add(new OrderWaypoint(R.string.finish_order_choice_2_good_msg, false));
            add(new OrderWaypoint(R.string.finish_order_choice_3_good_msg, false));
        }};
    }

    /**
     * Returns null if any argument is null. Otherwise it overwrites fields of destDraft and
     * returns that same object. The crew id and requirements come from the current CrewManager and
     * RequirementsManager state, not from originDraft. The payment-related flags and promo code
     * are copied only when PaymentManager has options, so without options destDraft keeps its
     * previous values for them. The destination address is replaced by the selected service name.
     */
    public static OrderDraft fillOrderDraft(final OrderForCreatingResponse response, final OrderDraft originDraft,
                                            final OrderDraft destDraft)
    {
        if (response == null) return null;

        if (originDraft == null || destDraft == null) return null;

        destDraft.setPoints(copyRoutePoints(originDraft.getPoints()));
        // originDraft's crew id is ignored here in favour of the current crew.
        destDraft.setCrewId(CrewManager.getInstance().getCurrentCrewId());
        final CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        final List<Requirement> requirements = RequirementsManager.getInstance()
            .getFilteredRequirements(crewType, false, true);
        destDraft.setRequirements(copyRequirements(requirements));
        destDraft.setComment(originDraft.getComment());
        destDraft.setClientName(originDraft.getClientName());
        destDraft.setClientPhone(originDraft.getClientPhone());
        destDraft.setCreatedAt(originDraft.getCreatedAt());
        destDraft.setCreationData(response.data);
        destDraft.setCanCreateOrder(response.data != null && response.data.canCreateOrder);
        destDraft.setFavourite(originDraft.getFavourite());

        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null)
        {
            destDraft.setFixedPrice(originDraft.isFixedPrice());
            destDraft.setSharedRide(originDraft.isSharedRide());
            destDraft.setCardOnly(originDraft.isCardOnly());
            destDraft.setPromoCode(originDraft.getPromoCode());
            destDraft.setPriority(originDraft.isPriority());
        }

        destDraft.setDestinationAddress(VirtualServiceManager.getInstance().getSelectedServiceName());

        return destDraft;
    }

    /**
     * Null orders and two null lists count as unchanged. One null list or a size difference counts
     * as changed. Pairs with a null entry or a missing location are skipped. Coordinates pass
     * through MathUtils.round with 6 before Double.compare, which, unlike ==, treats 0.0 and -0.0
     * as different.
     */
    public static boolean hasRouteCoordinatesChanged(final Order firstOrder, final Order secondOrder)
    {
        if (firstOrder == null || secondOrder == null) return false;

        final List<AddressItem> firstAddresses = firstOrder.getRoutePoints();
        final List<AddressItem> secondAddresses = secondOrder.getRoutePoints();

        if (firstAddresses == null && secondAddresses == null) return false;
        if (firstAddresses == null && secondAddresses != null) return true;
        if (secondAddresses == null && firstAddresses != null) return true;
        if (firstAddresses.size() != secondAddresses.size()) return true;

        final int count = secondAddresses.size();
        for (int index = 0; index < count; ++index)
        {
            final AddressItem firstAddress = firstAddresses.get(index);
            final AddressItem secondAddress = secondAddresses.get(index);
            if (firstAddress == null || secondAddress == null) continue;
            if (!firstAddress.hasLocation() || !secondAddress.hasLocation()) continue;

            final double firstLatitude = MathUtils.round(firstAddress.getLatitude(), 6);
            final double firstLongitude = MathUtils.round(firstAddress.getLongitude(), 6);
            final double secondLatitude = MathUtils.round(secondAddress.getLatitude(), 6);
            final double secondLongitude = MathUtils.round(secondAddress.getLongitude(), 6);

            final int resultLatitude = Double.compare(firstLatitude, secondLatitude);
            final int resultLongitude = Double.compare(firstLongitude, secondLongitude);

            if (resultLatitude != 0 || resultLongitude != 0) return true;
        }
        return false;
    }

    /**
     * Compares stops by full address through AddressItem.isSameAddress, skipping pairs with a null
     * entry. Unlike hasRouteCoordinatesChanged, a null first list counts as changed even when the
     * second is also null. Two empty lists count as unchanged.
     */
    public static boolean hasRouteStopsChanged(final Order firstOrder, final Order secondOrder)
    {
        if (firstOrder == null || secondOrder == null) return false;

        final List<AddressItem> firstAddresses = firstOrder.getRoutePoints();
        final List<AddressItem> secondAddresses = secondOrder.getRoutePoints();

        if (firstAddresses == null || (firstAddresses.isEmpty() && secondAddresses != null && !secondAddresses.isEmpty())) return true;
        if (secondAddresses == null || (secondAddresses.isEmpty() && !firstAddresses.isEmpty())) return true;

        final int topCount = firstAddresses.size();
        if (topCount != secondAddresses.size()) return true;

        for (int index = 0; index < topCount; ++index)
        {
            final AddressItem firstAddress = firstAddresses.get(index);
            final AddressItem secondAddress = secondAddresses.get(index);
            if (firstAddress == null || secondAddress == null) continue;

            if (!AddressItem.isSameAddress(firstAddress.getFullAddress(), secondAddress.getFullAddress())) return true;
        }
        return false;
    }

    /**
     * Null on either side counts as unchanged, and a length difference as changed. Otherwise, when
     * both ends differ but are swapped, the paths are compared in reverse, so [A,B,C] against
     * [C,B,A] is unchanged. In every other case they are compared index by index.
     */
    public static boolean hasPathChanged(final GeoPosition[] firstPath, final GeoPosition[] secondPath)
    {
        if (firstPath == null || secondPath == null) return false;

        if (firstPath.length != secondPath.length) return true;
        final int length = firstPath.length;

        final GeoPosition firstFirstPoint = firstPath[0];
        final GeoPosition secondFirstPoint = secondPath[0];

        final GeoPosition firstLastPoint = firstPath[length - 1];
        final GeoPosition secondLastPoint = secondPath[length - 1];

        // a path with swapped ends is compared in reverse order
        if (!firstFirstPoint.equals(secondFirstPoint) && !firstLastPoint.equals(secondLastPoint)
            && firstFirstPoint.equals(secondLastPoint) && firstLastPoint.equals(secondFirstPoint))
        {
            for (int index = 0; index < length; ++index)
            {
                if (!firstPath[index].equals(secondPath[length - 1 - index])) return true;
            }
        }
        else
        {
            for (int index = 0; index < length; ++index)
            {
                if (!firstPath[index].equals(secondPath[index])) return true;
            }
        }
        return false;
    }

    /**
     * An empty string, or a limit of 0, counts as valid. Otherwise the time is valid while "now"
     * is strictly before the planned time plus the limit. For example, 10:00 with a limit of 15 is
     * valid up to 10:14:59 and invalid from 10:15.
     */
    public static boolean isPlannedTimeValid(final String sourceTimeStr)
    {
        //пустое отложенное время всегда считается валидным
        if (!TextUtils.isEmpty(sourceTimeStr))
        {
            final int limitInMinutes = OrderManager.getInstance().getRetryLimit();
            if (limitInMinutes == 0) return true; //кейс бесконечности не проверяем
            final Calendar plannedTimeCal = DateUtils2.parseCalendar(sourceTimeStr);
            plannedTimeCal.add(Calendar.MINUTE, limitInMinutes);
            final Calendar currentTimeCal = Calendar.getInstance();
            // "Now" is taken after TimeManager's hours offset has been applied, and that shifted
            // value is what is compared with the planned time.
            final Date currentDate = TimeManager.getInstance().applyHoursOffset(new Date());
            currentTimeCal.setTime(currentDate);
            return currentTimeCal.before(plannedTimeCal);
        }
        return true;
    }

}
