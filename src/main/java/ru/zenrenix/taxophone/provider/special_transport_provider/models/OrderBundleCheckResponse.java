/*
 * Gson target for the bundle check reply, which OrderBundleCheck copies field by field. The
 * nearest time and vehicle getters are package-private and read by OrderBundleCheck in the same
 * package.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderBundleCheckResponse
{
	@SerializedName("success")
	private boolean success;

	@SerializedName("duration")
	private int duration;

	@SerializedName("nearest_available_time_iso8601")
	private String nearestAvailableTime;

	@SerializedName("start_time_iso8601")
	private String startTime;

	@SerializedName("priority")
	private int priority;

	/**
	 * Starts as true, so a reply without this key allows manual selection; Gson keeps the
	 * initializer value when it builds the object through the implicit no-argument constructor.
	 */
	@SerializedName("can_use_manual_select_mode")
	private boolean canUseManualSelect = true;

	@SerializedName("incorrect_data")
	private boolean incorrectData;

	@SerializedName("incorrect_data_message")
	private String incorrectDataMessage;

	/**
	 * Starts as an empty list so a reply without vehicles still gives a non-null list, unless the
	 * JSON sets the key to null.
	 */
	@SerializedName("vehicles")
	private List<CrewDetails> vehicles = new ArrayList<>();

	public int getDuration()
	{
		return this.duration;
	}

	public String getIncorrectDataMessage()
	{
		return this.incorrectDataMessage;
	}

	String getNearestAvailableTime()
	{
		return this.nearestAvailableTime;
	}

	public int getPriority()
	{
		return this.priority;
	}

	public String getStartTime()
	{
		return this.startTime;
	}

	List<CrewDetails> getVehicles()
	{
		return this.vehicles;
	}

	public boolean isManualSelectAllowed()
	{
		return this.canUseManualSelect;
	}

	public boolean isIncorrectData()
	{
		return this.incorrectData;
	}

	public boolean isSuccess()
	{
		return this.success;
	}
}
