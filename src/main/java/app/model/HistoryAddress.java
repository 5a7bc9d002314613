/*
 * Models one remembered address: text, entrance, coordinates, visit count, last trip date, POI
 * flags and a content hash. Each constructor maps a different source type onto these fields, and
 * the history-based ones compute the hash as a SHA-1 hex of title plus subtitle after punctuation
 * removal. Two comparators order by name or by newest trip first. isSamePlace is a looser match
 * than equals: it ignores hash, count, id, source and flags and rounds coordinates, while equals
 * compares most fields exactly.
 */
package app.model;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;

import address.model.SuggestedAddress;

import app.util.Locatable;
import app.util.MathUtils;
import app.util.StringUtils;
import app.util.Titled;

import app.rx.schedulers.DebugLogger;

import suggest.AddressHistoryItem;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class HistoryAddress implements Locatable, Titled {
    /**
     * Flags are ints used as booleans: 1 means set, 0 means not set, as isPoi reads poiFlag.
     */
    private int cleanPoiFlag = 0;
    private Integer id;
    private String title;
    private String subtitle;
    private String entrance;
    private double latitude;
    private double longitude;
    private String obtainedFrom;
    private int count;
    private Date lastTripDate;
    /**
     * Null when hashing fails or when the object came from the SuggestedAddress constructor, which
     * never sets it.
     */
    private String hash;
    private String name;
    private int poiFlag = 0;
    private String cleanCity;

    public static class ByNameComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress addr1, HistoryAddress addr2) {
            // A null address or name on either side makes the pair compare as equal.
            if (addr1 != null && addr2 != null && addr1.name != null && addr2.name != null)
                return addr1.name.compareTo(addr2.name);
            return 0;
        }
    }

    public static class ByDateComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress addr1, HistoryAddress addr2) {
            // Arguments are swapped to sort newest first, e.g. a March trip lands before a January
            // one; a null date compares as equal.
            if (addr1 != null && addr2 != null && addr1.lastTripDate != null && addr2.lastTripDate != null)
                return addr2.lastTripDate.compareTo(addr1.lastTripDate);
            return 0;
        }
    }

    public HistoryAddress() {}

    public HistoryAddress(HistoryAddress other) {
        // Copies every field except cleanPoiFlag and cleanCity, which stay 0 and null; a null
        // source leaves an object with all defaults.
        if (other != null) {
            this.id = other.id;
            this.title = other.title;
            this.subtitle = other.subtitle;
            this.entrance = other.entrance;
            this.latitude = other.latitude;
            this.longitude = other.longitude;
            this.obtainedFrom = other.obtainedFrom;
            this.count = other.count;
            this.lastTripDate = other.lastTripDate;
            this.hash = other.hash;
            this.name = other.name;
            this.poiFlag = other.poiFlag;
        }
    }

    public HistoryAddress(AddressHistoryItem item) {
        // id, name and the POI flags keep their defaults here.
        this.title = item.getValue();
        this.subtitle = item.getDisplayText();
        this.entrance = item.getEntrance();
        this.latitude = item.getLatitude();
        this.longitude = item.getLongitude();
        this.obtainedFrom = item.getKind();
        this.count = item.getCount();
        this.lastTripDate = item.getLastDate();
        // String concatenation turns a null title or subtitle into the text null, so the hash is
        // still computed.
        this.hash = sha1Hex(this.title + this.subtitle);
    }

    public HistoryAddress(AddressBeforeCreating addressBeforeCreating) {
        this.title = addressBeforeCreating.getTitle();
        this.subtitle = addressBeforeCreating.getSubtitle();
        // Drops one trailing comma after trimming, e.g. " Main St, " becomes "Main St"; this runs
        // before hashing so the hash uses the trimmed subtitle.
        if (this.subtitle != null && this.subtitle.trim().endsWith(",")) {
            this.subtitle = this.subtitle.trim();
            this.subtitle = this.subtitle.substring(0, this.subtitle.length() - 1);
        }
        // The entrance is the built address details with one leading asterisk removed, e.g. "*3"
        // becomes "3".
        this.entrance = stripAsterisk(new AddressItem(addressBeforeCreating, true).buildAddressDetails(addressBeforeCreating, true));
        this.latitude = addressBeforeCreating.getLatitude();
        this.longitude = addressBeforeCreating.getLongitude();
        this.obtainedFrom = addressBeforeCreating.getObtainedFrom();
        this.count = 1;
        this.lastTripDate = new Date();
        this.hash = sha1Hex(this.title + this.subtitle);
        this.id = addressBeforeCreating.getDatabaseId();
        this.poiFlag = addressBeforeCreating.hasDisplayTitle() ? 1 : 0;
        this.name = addressBeforeCreating.getName();
        this.cleanPoiFlag = addressBeforeCreating.isResolved() ? 1 : 0;
        // An empty street is stored as null, so callers see only null or non-empty text.
        this.cleanCity = addressBeforeCreating.getStreet() != null && !addressBeforeCreating.getStreet().isEmpty() ? addressBeforeCreating.getStreet() : null;
    }

    public HistoryAddress(ClientInfo.Favourite favourite) {
        // A null favourite or one with an empty address leaves every field at its default.
        if (favourite != null && !favourite.isEmptyAddress())
            if (favourite.isPoi()) {
                this.title = favourite.getTitleFromPoiAddress();
                this.subtitle = favourite.getSubtitleFromPoiAddress();
                this.entrance = favourite.getEntrance();
                this.latitude = favourite.getLatitude();
                this.longitude = favourite.getLongitude();
                this.name = favourite.getName();
                this.count = 1;
                this.lastTripDate = new Date();
                this.hash = sha1Hex(this.title + this.subtitle);
                this.poiFlag = 1;
            } else {
                // In this branch title is read from getSubtitle and subtitle from getTitle.
                this.title = favourite.getSubtitle();
                this.subtitle = favourite.getTitle();
                this.entrance = favourite.getEntrance();
                this.latitude = favourite.getLatitude();
                this.longitude = favourite.getLongitude();
                this.name = favourite.getName();
                this.count = 1;
                this.lastTripDate = new Date();
                this.hash = sha1Hex(this.title + this.subtitle);
                this.poiFlag = 0;
            }
    }

    public HistoryAddress(SuggestedAddress suggestedAddress) {
        // Only identity, text, location and POI fields are set; count stays 0, date and hash stay
        // null, so equals, which requires a non-null hash, never matches this object with another.
        if (suggestedAddress != null) {
            this.id = suggestedAddress.getDatabaseId();
            this.title = suggestedAddress.getTitle();
            this.subtitle = suggestedAddress.getSubtitle();
            this.entrance = suggestedAddress.getEntranceNumber();
            this.latitude = suggestedAddress.getLatitude();
            this.longitude = suggestedAddress.getLongitude();
            this.poiFlag = (suggestedAddress.getPoi() != null && !suggestedAddress.getPoi().isEmpty()) ? 1 : 0;
            this.name = suggestedAddress.getName();
        }
    }

    private String sha1Hex(String data) {
        // The hash is taken over the output of removePunctuation, not the raw text.
        data = StringUtils.removePunctuation(data);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data.getBytes("UTF-8"));
            byte[] hashBytes = digest.digest();
            StringBuilder result = new StringBuilder();

            for (byte b : hashBytes) {
                // Adding 256 to the unsigned byte gives 256 to 511, which is always three hex
                // digits starting with 1; dropping that digit leaves two zero-padded ones, e.g.
                // 0x0A gives 266, "10a", "0a", and -1 gives 511, "1ff", "ff", so 20 digest bytes
                // yield 40 characters.
                result.append(Integer.toString((b & 255) + 256, 16).substring(1));
            }

            return result.toString();
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    private String stripAsterisk(String entrance) {
        return (entrance != null && entrance.startsWith("*")) ? entrance.substring(1) : entrance;
    }

    public void setCleanPoiFlag(int cleanPoiFlag) {
        this.cleanPoiFlag = cleanPoiFlag;
    }

    public void setPoiFlag(int poiFlag) {
        this.poiFlag = poiFlag;
    }

    public void setLastTripDate(Date lastTripDate) {
        this.lastTripDate = lastTripDate;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean hasLocation() {
        // The point 0,0 counts as having no location.
        return latitude != 0.0D || longitude != 0.0D;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public int getCount() {
        return count;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getHash() {
        return hash;
    }

    public Integer getId() {
        return id;
    }

    public int getCleanPoiFlag() {
        return cleanPoiFlag;
    }

    public int getPoiFlag() {
        return poiFlag;
    }

    public boolean isPoi() {
        return this.poiFlag == 1;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }

    public double getLatitudeValue() {
        return latitude;
    }

    public double getLongitudeValue() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isEmptyAddress() {
        // A null title is always empty; otherwise only an empty title with no subtitle and both
        // coordinates exactly 0 counts, so title "" with subtitle "x" is not empty.
        return title == null || (title.isEmpty() && (subtitle == null || subtitle.isEmpty()) && (latitude == 0D && longitude == 0D));
    }

    public boolean isSamePlace(HistoryAddress otherAddress) {
        // For each text field a null on either side counts as a match; otherAddress itself must
        // not be null.
        boolean isEqual = title == null || otherAddress.title == null || title.equals(otherAddress.title);
        isEqual = isEqual && (subtitle == null || otherAddress.subtitle == null || subtitle.equals(otherAddress.subtitle));
        isEqual = isEqual && (entrance == null || otherAddress.entrance == null || entrance.equals(otherAddress.entrance));
        isEqual = isEqual && (name == null || otherAddress.name == null || name.equals(otherAddress.name));
        // Coordinates match after MathUtils.round to 6 places instead of exactly as in equals.
        isEqual = isEqual && Double.compare(MathUtils.round(latitude, 6), MathUtils.round(otherAddress.latitude, 6)) == 0;
        isEqual = isEqual && Double.compare(MathUtils.round(longitude, 6), MathUtils.round(otherAddress.longitude, 6)) == 0;
        return isEqual;
    }

    @Override
    public String toString() {
        return "HistoryAddress{" +
                "id=" + id  +
                ", title='" + title + "'" +
                ", subtitle='" + subtitle + "'" +
                ", entranceNumber='" + entrance + "'" +
                ", lat=" + latitude  +
                ", lon=" + longitude  +
                ", obtainedFrom='" + obtainedFrom + "'" +
                ", count=" + count  +
                ", lastTripDate=" + lastTripDate  +
                ", hash='" + hash + "'" +
                ", name='" + name + "'" +
                ", isPoi=" + poiFlag  +
                ", isCleanPoi=" + cleanPoiFlag  +
                ", cleanCity='" + cleanCity + "'" +
                '}';
    }

    public void setCleanCity(String cleanCity) {
        this.cleanCity = cleanCity;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public double getLatitude() {
        return this.latitude;
    }

    @Override
    public double getLongitude() {
        return this.longitude;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * A null id, entrance or source is a wildcard, while title, subtitle and hash must be non-null
     * and equal; hashCode uses only the fields that must always match, so it agrees with this
     * equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so a subclass instance is never equal to a HistoryAddress.
        if (o == null || getClass() != o.getClass()) return false;

        HistoryAddress otherAddress = (HistoryAddress) o;

        boolean isEqual = (id == null || otherAddress.id == null || id.equals(otherAddress.id));
        isEqual = isEqual && (title != null && title.equals(otherAddress.title));
        isEqual = isEqual && (subtitle != null && subtitle.equals(otherAddress.subtitle));
        isEqual = isEqual && (entrance == null || otherAddress.entrance == null || entrance.equals(otherAddress.entrance));
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to NaN, in line with
        // Double.hashCode below.
        isEqual = isEqual && (Double.compare(latitude, otherAddress.latitude) == 0);
        isEqual = isEqual && (Double.compare(longitude, otherAddress.longitude) == 0);
        isEqual = isEqual && (obtainedFrom == null || otherAddress.obtainedFrom == null || obtainedFrom.equals(otherAddress.obtainedFrom));
        // The visit count and POI flag must match too, so the same place with a different count is
        // not equal; name is not compared.
        isEqual = isEqual && count == otherAddress.count;
        isEqual = isEqual && (hash != null && hash.equals(otherAddress.hash));
        isEqual = isEqual && (poiFlag == otherAddress.poiFlag);

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Double.valueOf(x).hashCode agrees with the Double.compare checks in equals.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + Double.valueOf(latitude).hashCode();
        result = 31 * result + Double.valueOf(longitude).hashCode();
        result = 31 * result + count;
        result = 31 * result + (hash != null ? hash.hashCode() : 0);
        result = 31 * result + poiFlag;
        return result;
    }
}
