/*
 * Turns a bundle check reply into the app's view of it: the scalar fields are copied once in the
 * constructor, and the reply's vehicles become CrewSlot entries in groups through addCrewGroups.
 * The nearest available time can later be parsed into a Calendar or a zone, and both parsers
 * reject an empty value. CreateOrderBundleRequest reads the priority and groups from here.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.text.TextUtils;

import app.util.DateUtils2;

import clientinfo.ClientInfoRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.crew5.AssignedCrew;

import app.timezone.DriverTrack;

import app.json.adapters.OrderBundleHelper;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class OrderBundleCheck
{
	private boolean success;
	private boolean incorrectData;
	private boolean canUseManualSelect;
	private int     duration;
	private String incorrectDataMessage;
	private String  nearestAvailableTime;
	private int     priority;
	private String  startTime;

	private List<CrewSlot> groups = new ArrayList<>();

	/**
	 * A null reply leaves every field at its default, with groups empty.
	 */
	public OrderBundleCheck(OrderBundleCheckResponse checkResponse)
	{
		if(checkResponse != null)
		{
			success = checkResponse.isSuccess();
			nearestAvailableTime = checkResponse.getNearestAvailableTime();
			priority = checkResponse.getPriority();
			duration = checkResponse.getDuration();
			startTime = checkResponse.getStartTime();

			canUseManualSelect = checkResponse.isManualSelectAllowed();

			incorrectData = checkResponse.isIncorrectData();
			incorrectDataMessage = checkResponse.getIncorrectDataMessage();

			List<CrewDetails> assignedCrews = checkResponse.getVehicles();
			if(assignedCrews != null && assignedCrews.size() > 0)
			{
				addCrewGroups(assignedCrews, false);
			}
		}
	}

	/**
	 * Appends to groups rather than replacing it.
	 */
	private void addCrewGroups(List<CrewDetails> assignedCrews, boolean skipNotFilteredGroups)
	{
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		// Without a current client nothing is added, even if the reply listed vehicles.
		if(clientInfo == null) return;

		List<Integer> useCrewGroups = null;
		boolean groupsFilter = false;

		// The group filter is active only when the client enables it and its list is non-empty.
		if(clientInfo.isUseCrewGroupsFilter())
		{
			useCrewGroups = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
			if(useCrewGroups != null && !useCrewGroups.isEmpty())
			{
				groupsFilter = true;
			}
		}

		for(CrewDetails assignedCrew : assignedCrews)
		{
			if(assignedCrew == null) continue;

			int crewGroupId = assignedCrew.getCrewGroupId();
			// A crew outside the filter is dropped only when skipNotFilteredGroups is true; the
			// constructor passes false, so such crews are still kept.
			if(groupsFilter && !useCrewGroups.contains(crewGroupId))
			{
				if(skipNotFilteredGroups)
				{
					continue;
				}
			}

			boolean success = assignedCrew.isAvailable();
			// The crew group id selects the crew type; a crew whose id matches none gets no slot,
			// since the add below needs a non-null type.
			CrewType crewType = OrderBundleHelper.findCrewType(crewGroupId);
			AssignedCrew model = new AssignedCrew(assignedCrew);

			// Start and finish strings are parsed only when present, otherwise the slot gets null
			// dates.
			Date startDate = null;
			if(assignedCrew.getStartTime() != null)
			{
				startDate = DateUtils2.parseCalendar(assignedCrew.getStartTime()).getTime();
			}

			Date finishDate = null;
			if(assignedCrew.getFinishTime() != null)
			{
				finishDate = DateUtils2.parseCalendar(assignedCrew.getFinishTime()).getTime();
			}

			if(crewType != null)
			{
				CrewSlot groupItem = new CrewSlot(crewType, model, startDate, finishDate, success);
				groups.add(groupItem);
			}
		}
	}

	public void clearNearestAvailableTime()
	{
		// Sets an empty string, after which both nearest available parsers throw
		// IllegalArgumentException.
		nearestAvailableTime = "";
	}

	public int getDuration()
	{
		return duration;
	}

	public String getIncorrectDataMessage()
	{
		return incorrectDataMessage;
	}

	public Calendar getNearestAvailableCalendar() throws IllegalArgumentException
	{
		// Null or empty text throws instead of parsing, so callers check getNearestAvailableTime
		// first or catch the exception.
		if(TextUtils.isEmpty(nearestAvailableTime))
		{
			throw new IllegalArgumentException();
		}

		return DateUtils2.parseCalendar(nearestAvailableTime);
	}

	public String getNearestAvailableTime()
	{
		return nearestAvailableTime;
	}

	public int getPriority()
	{
		return priority;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public DriverTrack getNearestAvailableTimeValue() throws IllegalArgumentException
	{
		if(TextUtils.isEmpty(nearestAvailableTime))
		{
			throw new IllegalArgumentException();
		}

		// Parses the same text with DateUtils2.parseZone after the same empty check.
		return DateUtils2.parseZone(nearestAvailableTime);
	}

	public List<CrewSlot> getGroups()
	{
		// A null set through setGroups is replaced by an empty list here, so callers never receive
		// null.
		if(groups == null) groups = new ArrayList<>();
		return groups;
	}

	public boolean isManualSelectAllowed()
	{
		return canUseManualSelect;
	}

	public boolean isIncorrectData()
	{
		return incorrectData;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public void setGroups(List<CrewSlot> groups)
	{
		this.groups = groups;
	}
}
