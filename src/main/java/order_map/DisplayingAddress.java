/*
 * Holds one address in a single display form, built from a pending address, a search suggestion or
 * a history entry. Each constructor maps its source's fields onto the same title, subtitle, name,
 * coordinates and flags, and a null source leaves every field at its default. Only the title can
 * be changed after construction.
 */
package order_map;

import android.text.TextUtils;

import address.model.SuggestedAddress;
import app.address2.AddressBeforeCreating;
import app.address2.CoordinatesAddress;
import app.model.HistoryAddress;
import app.util.Titled;

public class DisplayingAddress implements Titled {


    private String title;
    private String subtitle;
    /**
     * Полный адрес.
     */
    private String fullAddress;
    /**
     * Название места.
     */
    private String name;
    /**
     * Краткое название адреса.
     */
    private String shortTitle;
    /**
     * Set only from a history entry's POI flag; stays null for other sources, which makes
     * isSuggested false.
     */
    private Integer suggested;

    /**
     * Coordinates stay 0 when the source is null.
     */
    private double longitude = 0;
    private double latitude = 0;
    private boolean reachable;
    /**
     * Set only from a suggestion that carries an address type; null otherwise.
     */
    private AddressPrecision type;
    private boolean precise;
    /**
     * Короткое примечание к адресу.
     */
    private String note;
    /**
     * Флаг указывающий что данный адрес получен из координат.
     */
    private boolean fromCoordinates;

    public DisplayingAddress() {
    }

    public DisplayingAddress(AddressBeforeCreating address) {
        if (address == null) {
            return;
        }
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        // The entrance number becomes the short title that getFormattedTitle prefers over the
        // title.
        this.shortTitle = address.getEntranceNumber();
        // True only for a CoordinatesAddress source.
        this.fromCoordinates = address instanceof CoordinatesAddress;
        this.precise = address.isResolved();
        this.name = address.getName();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.fullAddress = address.getStreet();
        this.reachable = address.hasLocation();
    }

    public DisplayingAddress(SuggestedAddress address) {
        if (address == null) {
            return;
        }
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        // One trailing comma is removed after trimming, so "a, b , " becomes "a, b"; a subtitle
        // without a trailing comma keeps its spaces.
        if (this.subtitle != null && this.subtitle.trim().endsWith(",")) {
            this.subtitle = this.subtitle.trim();
            this.subtitle = this.subtitle.substring(0, this.subtitle.length() - 1);
        }
        // Suggestions have no short title, so getFormattedTitle falls back to the title.
        this.shortTitle = null;
        if (address.getAddressType() != null) {
            // Maps by name: both enums name the kinds HOUSE, STREET, POINT and UNKNOWN.
            this.type = AddressPrecision.valueOf(address.getAddressType().name());
        }
        this.precise = address.isPrecise();
        this.name = address.getName();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.fullAddress = address.getFullAddress();
        this.reachable = address.hasLocation();
        // The suggestion's POI text is kept as the address note.
        this.note = address.getPoi();
    }

    public DisplayingAddress(HistoryAddress address) {
        if (address == null) {
            return;
        }
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.shortTitle = address.getEntrance();
        // A history entry counts as precise only when it has a name; an empty name leaves name
        // null.
        this.precise = !TextUtils.isEmpty(address.getName());
        if (!TextUtils.isEmpty(address.getName())) {
            this.name = address.getName();
        }
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.suggested = address.getPoiFlag();
        this.fullAddress = address.getCleanCity();
        // Reachable only when the clean POI flag is exactly 1.
        this.reachable = address.getCleanPoiFlag() == 1;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public AddressPrecision getType() {
        return type;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getFormattedAddress() {
        // All commas are removed from the title before the subtitle is joined on, so title "a, b"
        // and subtitle "c" give "a b, c".
        return String.format("%1$s, %2$s", title.replaceAll(",", ""), subtitle);
    }

    /** The short title when there is one, else the title. */
    public String getFormattedTitle() {
        return !TextUtils.isEmpty(shortTitle) ? shortTitle : title;
    }

    /** The address came from the suggestions (history stores that as 1). */
    public boolean isSuggested() {
        return suggested != null && suggested == 1;
    }

    public boolean isReachable() {
        return reachable;
    }

    public boolean isPrecise() {
        return precise;
    }

    public boolean isFromCoordinates() {
        return fromCoordinates;
    }

    @Override
    public String toString() {
        return "DisplayingAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", name='" + name + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Mirrors the suggestion address kinds by name.
     */
    public enum AddressPrecision {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT
    }
}
