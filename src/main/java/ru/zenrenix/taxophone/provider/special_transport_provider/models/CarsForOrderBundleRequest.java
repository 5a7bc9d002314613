/*
 * Holds the body of a request for cars for an order bundle, serialized by Gson under the
 * snake_case keys on each field. The constructor stores its arguments as given except the
 * requirements, which initRequirementsList turns into RequestRequirement entries carrying an id
 * and one value slot chosen by the requirement's value type.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import app.address2.AddressItem;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

@Keep
public class CarsForOrderBundleRequest
{
	@SerializedName("order_bundle_type_id")
	private int workTypeId;

	@SerializedName("start_time_iso8601")
	private String startTime;

	@SerializedName("duration")
	private int duration;

	@SerializedName("addresses")
	private List<AddressItem> addresses;

	@SerializedName("vehicles")
	private List<CrewTimeRange> vehicles;

	@SerializedName("client_id")
	private Integer clientId;

	@SerializedName("requirements")
	private List<RequestRequirement> requirements;

	/**
	 * Wire form of one requirement: the id plus at most one of the three value fields, the rest
	 * left null; Object typing lets each slot hold whatever the matching getter returns.
	 */
	@Keep
	public static class RequestRequirement
	{
		@SerializedName("id")
		long id;

		@SerializedName("str_value")
		Object stringValue;

		@SerializedName("num_value")
		Object numberValue;

		@SerializedName("bool_value")
		Object booleanValue;
	}

	public CarsForOrderBundleRequest(int workTypeId, String startTime, int duration, List<AddressItem> addresses, List<CrewTimeRange> vehicles, Integer clientId, List<Requirement> requirements)
	{
		this.workTypeId = workTypeId;
		this.startTime = startTime;
		this.duration = duration;
		this.addresses = addresses;
		this.vehicles = vehicles;
		this.clientId = clientId;
		this.requirements = initRequirementsList(requirements);
	}

	/**
	 * Returns null, not an empty list, for null or empty input; requirements with no value or no
	 * value type are skipped, while any other entry reaches the switch and is added, even in the
	 * default case with only its id set.
	 */
	private List<RequestRequirement> initRequirementsList(List<Requirement> requirements)
	{
		if(requirements == null || requirements.isEmpty()) return null;

		List<RequestRequirement> requestRequirements = new ArrayList<>();
		for(final Requirement requirement : requirements)
		{
			if(requirement == null) continue;

			final Requirement.Value value = requirement.getValue();
			if(value == null) continue;

			final Requirement.ValueType valueType = value.getValueType();
			if(valueType == null) continue;

			RequestRequirement requestRequirement = new RequestRequirement();
			requestRequirement.id = requirement.getRequirementId();
			// BOOL fills bool_value and STR fills str_value; every other handled type, ENUM
			// included, goes into num_value.
			switch(valueType)
			{
				case BOOL:
					requestRequirement.booleanValue = value.getBooleanValue();
					break;

				case ENUM:
					requestRequirement.numberValue = value.getValueByName();
					break;

				case STR:
					requestRequirement.stringValue = value.getStringValue();
					break;

				case NUM:
					requestRequirement.numberValue = value.getCurrentValue();
					break;

				// NUM_LIST prefers the current value and falls back to the first listed option;
				// for example, no current value and options 2.0 and 5.0 send 2.0, and with no
				// options num_value stays null.
				case NUM_LIST:
				{
					if(value.getCurrentValue() != null)
					{
						requestRequirement.numberValue = value.getCurrentValue();
					}
					else
					{
						List<Double> typeValues = value.getTypeNumListValues();
						if(typeValues != null && !typeValues.isEmpty())
						{
							requestRequirement.numberValue = typeValues.get(0);
						}
					}
				}
				break;

				// Both date types send the timestamp from getTimeStampValue in num_value.
				case DATE:
				case DATE_TIME:
					requestRequirement.numberValue = value.getTimeStampValue();
					break;

				default:
					break;
			}
			requestRequirements.add(requestRequirement);
		}
		return requestRequirements;
	}
}
