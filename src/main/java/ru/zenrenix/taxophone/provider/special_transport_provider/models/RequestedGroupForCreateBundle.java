/*
 * Adds the car, driver and crew ids of one chosen crew to the crew type and time range held by
 * CrewTimeRange; CreateOrderBundleRequest builds one per crew slot, with times already formatted
 * in the order zone.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RequestedGroupForCreateBundle extends CrewTimeRange
{
	@SerializedName("car_id")
	public long carId;

	@SerializedName("driver_id")
	public int driverId;

	@SerializedName("crew_id")
	public int crewId;

	public RequestedGroupForCreateBundle(int crewTypeId, String startTime, String finishTime, long carId, int driverId, int crewId)
	{
		super(crewTypeId, startTime, finishTime);
		this.carId = carId;
		this.driverId = driverId;
		this.crewId = crewId;
	}
}
