/*
 * Parses a reply whose data object holds an order list; getOrders returns a new empty list when
 * data is absent, but passes through whatever Gson set for orders, null included, when data
 * exists.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class JaldaToOrderResponse extends ResponseBase
{
	@Keep
	private static class Data
	{
		@SerializedName("orders")
		private List<JaldaToOrder> orders;

		List<JaldaToOrder> getOrders()
		{
			return this.orders;
		}
	}

	@SerializedName("data")
	private Data data;

	public List<JaldaToOrder> getOrders()
	{
		return (this.data != null) ? this.data.getOrders() : new ArrayList<>();
	}
}
