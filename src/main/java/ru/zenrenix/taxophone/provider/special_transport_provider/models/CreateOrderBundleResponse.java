/*
 * Parses the reply to a bundle creation: Gson fills the nested Data object from the data key, and
 * the getters read the bundle id, nearest available time and vehicle list from it. Each getter
 * dereferences data, so it needs a reply that carried that key.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CreateOrderBundleResponse extends ResponseBase
{
	@Keep
	private static class Data
	{
		@SerializedName("order_bundle_id")
		private int orderBundleId;

		@SerializedName("nearest_available_time_iso8601")
		private String nearestAvailableTime;

		@SerializedName("vehicles")
		List<CrewDetails> vehicles = new ArrayList<>();
	}

	@SerializedName("data")
	private Data data;

	public String getNearestAvailableTime()
	{
		return this.data.nearestAvailableTime;
	}

	public int getOrderBundleId()
	{
		return this.data.orderBundleId;
	}

	public List<CrewDetails> getVehicles()
	{
		return this.data.vehicles;
	}
}
