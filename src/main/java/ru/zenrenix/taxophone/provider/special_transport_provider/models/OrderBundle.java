/*
 * Represents an order bundle read from JSON or built from a FreightOrder, with a state that drives
 * isNew, isLocked and a localized state label. Equality and hashing use only the id, so two
 * instances with the same id match in sets and maps whatever their other fields hold.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.os.Build;

import androidx.annotation.Keep;

import app.address2.AddressItem;

import com.google.gson.annotations.SerializedName;

import freight.FreightOrder;

import java.util.ArrayList;
import java.util.List;

import app.timezone.DriverTrack;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderBundle
{
	@Keep
	public enum State
	{
		/**
		 * Gson maps the lowercase strings in the JSON to these constants; their order must match
		 * stateNames, which getStateName indexes by ordinal.
		 */
		@SerializedName("new")
		NEW,

		@SerializedName("confirmed")
		CONFIRMED,

		@SerializedName("completed")
		COMPLETED
	}

	@SerializedName("id")
	private long id;

	@SerializedName("comment")
	private String comment;

	@SerializedName("order_bundle_type_id")
	private int workTypeId;

	@SerializedName("duration")
	private int duration;

	@SerializedName("start_time_iso8601")
	private String startTime;

	@SerializedName("state")
	private State state;

	@SerializedName("addresses")
	private List<AddressItem> addresses;

	/**
	 * Filled from a FreightOrder or through setters in the shown code.
	 */
	private DriverTrack       timeZone;
	private List<Requirement> requirements;

	/**
	 * Resolved once when the class loads, so TaxophoneApplication.instance() must be ready by
	 * then; entries follow the State order NEW, CONFIRMED, COMPLETED, and a new state without a
	 * name here would overrun the array.
	 */
	private static final String[] stateNames = new String[]{TaxophoneApplication.instance().getString(R.string.special_transport_list_state_new), TaxophoneApplication.instance().getString(R.string.special_transport_list_state_confirmed), TaxophoneApplication.instance().getString(R.string.special_transport_list_state_completed)};

	public OrderBundle()
	{
	}

	/**
	 * Comment and state are not copied, so a bundle built this way has a null state and
	 * getStateName returns an empty string; a null order leaves every field at its default.
	 */
	public OrderBundle(FreightOrder order)
	{
		if(order != null)
		{
			id = order.getId();
			if(order.getWorkType() != null) workTypeId = order.getWorkType().getTypeId();
			startTime = order.getStartTime();
			duration = order.getDuration();
			if(order.getAddress() != null)
			{
				// The order's single address becomes a one-element list, and the requirements go
				// into a new list, so adding to or removing from this list does not change the
				// order's list.
				addresses = new ArrayList<>();
				addresses.add(order.getAddress());
			}
			timeZone = order.getTimeZone();
			if(order.getRequirements() != null)
			{
				requirements = new ArrayList<>(order.getRequirements());
			}
		}
	}

	public List<AddressItem> getAddresses()
	{
		return addresses;
	}

	public DriverTrack getTimeZone()
	{
		return timeZone;
	}

	public int getDuration()
	{
		return duration;
	}

	public long getId()
	{
		return id;
	}

	public List<Requirement> getRequirements()
	{
		return requirements;
	}

	@Override
	public boolean equals(final Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		final OrderBundle that = (OrderBundle) o;

		// Only the id is compared, matching hashCode.
		return id == that.id;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public State getState()
	{
		return state;
	}

	public String getStateName()
	{
		String name = "";

		// A null state gives an empty name instead of an index lookup.
		if(state != null) name = stateNames[state.ordinal()];

		return name;
	}

	@Override
	public int hashCode()
	{
		// Both branches give the same hash for ids from 0 up to Integer.MAX_VALUE, since the upper
		// half of the long is zero then; an id of 42 hashes to 42 either way.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Long.hashCode(id) : (int) id;
	}

	public int getWorkTypeId()
	{
		return workTypeId;
	}

	public boolean isNew()
	{
		return state != null && state == State.NEW;
	}

	public void setAddresses(List<AddressItem> addresses)
	{
		this.addresses = addresses;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setTimeZone(DriverTrack timeZone)
	{
		this.timeZone = timeZone;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setRequirements(List<Requirement> requirements)
	{
		this.requirements = requirements;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	public void setWorkTypeId(int workTypeId)
	{
		this.workTypeId = workTypeId;
	}

	/** A confirmed or completed bundle can no longer be changed. */
	public boolean isLocked()
	{
		// A null state makes this false while isNew is false too, so a bundle with no state is
		// neither new nor locked.
		return state != null && state != State.NEW;
	}
}
