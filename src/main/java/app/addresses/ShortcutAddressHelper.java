/*
 * Decides whether a client's favourite list differs from the stored history addresses, and keeps
 * the id of the selected shortcut address under one preferences key. hasChanges first compares
 * sizes, then looks up every favourite among the addresses and every address among the favourites,
 * and both lookups go through isSameAddress. That comparison renders each side as a full departure
 * address joined by ", ", then matches the name and the address ignoring case, and the latitude
 * and longitude rounded to six places.
 */
package app.addresses;

import java.util.List;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.model.HistoryAddress;
import app.util.MathUtils;
import prefs.PrefsStore;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class ShortcutAddressHelper {

    public static void clearSelectedShortcut() {
        PrefsStore.remove("SelectedShortcutAddrId");
    }

    public static long getSelectedShortcutAddrId() {
        return PrefsStore.getLong("SelectedShortcutAddrId");
    }

    /**
     * A null on either side counts as a match, so a null favourite or address never by itself
     * reports a change. Null names and null built addresses compare as empty strings.
     */
    private static boolean isSameAddress(ClientInfo.Favourite favourite, HistoryAddress otherAddress) {
        if (favourite != null && otherAddress != null) {
            AddressItem a = new AddressItem(favourite);
            String aAddress = a.buildFullAddress(AddressItem.AddressType.DEPARTURE, ", ");
            String aName = favourite.getName() != null ? favourite.getName() : "";
            String aFullAddress = aAddress != null ? aAddress : "";
            Double aLatitude = MathUtils.round(favourite.getLatitude(), 6);
            Double aLongitude = MathUtils.round(favourite.getLongitude(), 6);

            AddressBeforeCreating bBeforeCreating = new AddressBeforeCreating(otherAddress);
            AddressItem b = new AddressItem(bBeforeCreating, true);
            String bAddress = b.buildFullAddress(AddressItem.AddressType.DEPARTURE, ", ");
            String bName = otherAddress.getName() != null ? otherAddress.getName() : "";
            String bFullAddress = bAddress != null ? bAddress : "";
            Double bLatitude = MathUtils.round(otherAddress.getLatitude(), 6);
            Double bLongitude = MathUtils.round(otherAddress.getLongitude(), 6);

            return aName.equalsIgnoreCase(bName) &&
                    aFullAddress.equalsIgnoreCase(bFullAddress) &&
                    aLatitude.equals(bLatitude) &&
                    aLongitude.equals(bLongitude);
        } else {
            return true;
        }
    }

    private static boolean containsAddress(ClientInfo.Favourite cliAddress, List<HistoryAddress> addresses) {
        for (HistoryAddress address : addresses) {
            if (isSameAddress(cliAddress, address)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsFavourite(List<ClientInfo.Favourite> favourites, HistoryAddress address) {
        for (ClientInfo.Favourite favourite : favourites) {
            if (isSameAddress(favourite, address)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasChanges(List<HistoryAddress> addresses, List<ClientInfo.Favourite> favourites) {
        if (addresses == null && favourites != null) return true;
        if (favourites == null && addresses != null) return true;
        if (addresses == null && favourites == null) return false;

        // Both directions are checked because either one alone misses duplicates: favourites [A,
        // A] against addresses [A, B] pass the first loop, since A is found, but B is not among
        // the favourites, so the second loop returns true.
        if (addresses.size() != favourites.size()) return true;
        for (ClientInfo.Favourite favourite : favourites) {
            if (favourite != null && !containsAddress(favourite, addresses)) {
                return true;
            }
        }
        for (HistoryAddress address : addresses) {
            if (!containsFavourite(favourites, address)) {
                return true;
            }
        }
        return false;
    }

    public static void setSelectedShortcutAddrId(long selectedShortcutAddrId) {
        // Ids of zero or below are ignored and the stored value stays as it was;
        // clearSelectedShortcut is the way to drop it.
        if (selectedShortcutAddrId > 0) {
            PrefsStore.putLong("SelectedShortcutAddrId", selectedShortcutAddrId);
        }
    }
}
