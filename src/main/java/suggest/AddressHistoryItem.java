/*
 * Builds one remembered address from its stored JSON and ranks such entries by how often and how
 * recently they were used, leaving display text and coordinates to its SuggestItem.
 */
package suggest;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.saved.SavedAddressesImporter;

public class AddressHistoryItem implements Comparable<AddressHistoryItem> {

	private String value;
	private int count;
	private String entrance;
	private String apartment;
	private String comment;
	private SuggestItem suggestItem;
	private Date lastDate;


	public AddressHistoryItem(JsonObject json) {
		value = SavedAddressesImporter.getOptionalString("value", json);
		// count, suggest_item and last_date are required: a missing one makes the Gson calls
		// throw.
		count = json.get("count").getAsInt();
		entrance = SavedAddressesImporter.getOptionalString("entrance", json);
		apartment = SavedAddressesImporter.getOptionalString("apartment", json);
		comment = SavedAddressesImporter.getOptionalString("comment", json);
		suggestItem = new SuggestItem(json.getAsJsonObject("suggest_item"));
		try {
			// Dates are day.month.year; an unparsable date falls back to now, which gives the
			// entry a very high score.
			lastDate = new SimpleDateFormat("dd.MM.yyyy").parse(json.get("last_date").getAsString());
		} catch (ParseException exc) {
			lastDate = new Date();
			exc.printStackTrace();
		}
	}


	// usage count per millisecond elapsed since the last use
	private double score() {
		if (lastDate == null) {
			return 0;
		}
		// 4 uses with the last one 2 days (172,800,000 ms) ago give about 2.3e-8; a date at the
		// current millisecond divides by zero and gives an infinite or NaN score.
		return count / (double)(new Date().getTime() - lastDate.getTime());
	}


	@Override
	public int compareTo(AddressHistoryItem other) {
		// Negated so that sorting puts the highest score first.
		return -Double.valueOf(score()).compareTo(other.score());
	}


	public int getCount() {
		return count;
	}


	public String getDisplayText() {
		return suggestItem != null ? suggestItem.formatDisplayName() : "";
	}


	public String getEntrance() {
		return entrance;
	}


	public Date getLastDate() {
		return lastDate;
	}


	public double getLatitude() {
		return suggestItem != null ? suggestItem.getGeoPoint().getLatitude() : 0.0;
	}


	public double getLongitude() {
		return suggestItem != null ? suggestItem.getGeoPoint().getLongitude() : 0.0;
	}


	public String getKind() {
		return suggestItem != null && suggestItem.isFromMap() ? "map" : "search";
	}


	public String getValue() {
		return value;
	}
}
