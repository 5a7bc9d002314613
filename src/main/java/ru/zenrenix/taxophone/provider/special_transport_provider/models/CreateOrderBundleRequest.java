/*
 * Builds the body of the create order bundle request from an order draft and the result of a
 * bundle check. The constructor takes the work type and duration from OrderManager's current
 * service, the priority and vehicle slots from the check, the start time from TimeManager's order
 * time text, and the address list from the draft points. The start time and the vehicle times are
 * each formatted with a zone from TimeManager.createZone.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.order3.OrderDraft;
import app.time.TimeManager;
import app.util.DateUtils2;

import com.google.gson.annotations.SerializedName;

import order.OrderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.timezone.DriverTrack;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

@Keep
public class CreateOrderBundleRequest
{
	// --- Field name constants ---

	public static final String ID_FIELD   = "id";
	/**
	 * Null constant passed to setDisplayTitle on each point before it is wrapped.
	 */
	public static final String NULL_VALUE = null;
	public static final String STR_FIELD  = "str_value";
	public static final String NUM_FIELD  = "num_value";
	public static final String BOOL_FIELD = "bool_value";

	@SerializedName("comment")
	private String comment;

	@SerializedName("order_bundle_type_id")
	private int workTypeId;

	@SerializedName("duration")
	private int duration;

	@SerializedName("priority")
	private int priority;

	@SerializedName("start_time_iso8601")
	private String startTime;

	@SerializedName("vehicles")
	private List<RequestedGroupForCreateBundle> vehicles;

	@SerializedName("addresses")
	private List<AddressItem> addresses;

	// --- Constructor ---

	public CreateOrderBundleRequest(OrderDraft draft, OrderBundleCheck bundleCheck)
	{
		this.comment = draft.getComment();

		// Determine work type and duration from current bundle work select.
		WorkType workSelect = OrderManager.getInstance().getService();
		// With no current service, workTypeId and duration keep their default of 0.
		if(workSelect != null)
		{
			duration = workSelect.getDuration();
			workTypeId = workSelect.getTypeId();
		}

		this.priority = bundleCheck.getPriority();
		this.startTime = convertTimeToIso8601(draft);
		this.vehicles = initTransportItemGroups(bundleCheck);

		this.addresses = new ArrayList<>();
		for(AddressBeforeCreating point : draft.getPoints())
		{
			if(point == null) continue;
			// Clears the display title on the draft's own point objects, so the draft changes too,
			// before each is wrapped into an AddressItem; null points are skipped.
			point.setDisplayTitle(NULL_VALUE);
			addresses.add(new AddressItem(point, true));
		}
	}

	// --- Private helpers ---

	private String convertTimeToIso8601(OrderDraft draft)
	{
		String dateTimeString = TimeManager.getInstance().getOrderTimeText(draft, false);

		// Expects fourteen digits laid out as year, month, day, hour, minute and second with no
		// separators.
		String dateRegex = "^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$";

		Pattern datePattern = Pattern.compile(dateRegex);

		Matcher dateMatcher = datePattern.matcher(dateTimeString);

		// Starts from the current time, so text that does not match the pattern sends the current
		// moment instead of failing.
		Calendar calendar = Calendar.getInstance();
		DriverTrack zone = TimeManager.getInstance().createZone();

		if(dateMatcher.matches())
		{
			if(dateMatcher.groupCount() == 6)
			{
				calendar.set(Calendar.YEAR, Integer.parseInt(dateMatcher.group(1)));
				// Calendar months count from zero, so the text 03 becomes month index 2.
				calendar.set(Calendar.MONTH, Integer.parseInt(dateMatcher.group(2)) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateMatcher.group(3)));
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateMatcher.group(4)));
				calendar.set(Calendar.MINUTE, Integer.parseInt(dateMatcher.group(5)));
				calendar.set(Calendar.SECOND, Integer.parseInt(dateMatcher.group(6)));
			}
		}

		return DateUtils2.formatDate(calendar.getTime(), zone);
	}

	private List<RequestedGroupForCreateBundle> initTransportItemGroups(OrderBundleCheck bundleCheck)
	{
		List<RequestedGroupForCreateBundle> vehicleItems = new ArrayList<>();
		List<CrewSlot> groupItems = bundleCheck.getGroups();

		// An empty check result sends vehicles as null rather than an empty list;
		// OrderBundleCheck.getGroups never returns null, so the isEmpty call never meets null.
		if(groupItems.isEmpty()) return null;

		DriverTrack zone = TimeManager.getInstance().createZone();
		// A non-empty group list needs a zone; without one the constructor fails with
		// IllegalStateException.
		if(zone == null)
		{
			throw new IllegalStateException("required parameter not exists");
		}

		for(CrewSlot groupItem : groupItems)
		{
			// Slots that are null or lack a crew type are left out; a missing start or finish time
			// stays null in the request.
			if(groupItem == null) continue;

			CrewType crewType = groupItem.crewType;
			if(crewType == null) continue;

			String startTime = null;
			if(groupItem.startTime != null)
			{
				startTime = DateUtils2.formatDate(groupItem.startTime, zone);
			}

			String finishTime = null;
			if(groupItem.finishTime != null)
			{
				finishTime = DateUtils2.formatDate(groupItem.finishTime, zone);
			}

			// crewInfo is read without a null check, so every slot that reaches this point must
			// carry one.
			RequestedGroupForCreateBundle tItemGroup = new RequestedGroupForCreateBundle(
					crewType.getTypeId(),
					startTime,
					finishTime,
					groupItem.crewInfo.getCarId(),
					groupItem.crewInfo.getDriverId(),
					groupItem.crewInfo.getCrewId());
			vehicleItems.add(tItemGroup);
		}
		return vehicleItems;
	}
}
