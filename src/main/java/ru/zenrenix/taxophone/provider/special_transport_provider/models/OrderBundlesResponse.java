package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to fetch_order_bundles: the client's bundles; a missing "data" yields an empty list.
 */
@Keep
public class OrderBundlesResponse extends ResponseBase
{
	@Keep
	private static class Data
	{
		@SerializedName("order_bundles")
		private List<OrderBundle> orderBundles;
	}

	@SerializedName("data")
	private Data data;

	public List<OrderBundle> getOrderBundles()
	{
		return (this.data != null && this.data.orderBundles != null) ? this.data.orderBundles : new ArrayList<>();
	}
}
