/*
 * Null-tolerant helpers over the client account lists. getClientList copies a list without its
 * null entries, and every other list method works on that copy, so a null list acts as empty and
 * the caller's list is never reordered. Other methods turn favourite addresses into history
 * addresses and back, and build the JSON bodies for the family account and employee requests.
 */
package clientdata;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * List and conversion helpers for the client accounts of the signed-in phone.
 */
public final class ClientInfoHelper {

    private ClientInfoHelper() {
    }

    /** By account name, case-insensitive; unnamed accounts last. */
    public static Comparator<ClientInfo> getComparator() {
        return (a, b) -> {
            String nameA = a.getAccountName();
            String nameB = b.getAccountName();
            // When a name is missing, two nulls give 0, a null first name gives 1 and a null
            // second name gives -1. So [null, "Bob", "alice"] sorts to "alice", "Bob", null.
            if (nameA == null || nameB == null) return nameA == null ? (nameB == null ? 0 : 1) : -1;
            return nameA.compareToIgnoreCase(nameB);
        };
    }

    public static List<ClientInfo> getClientList(List<ClientInfo> clients) {
        List<ClientInfo> result = new ArrayList<>();
        if (clients != null) {
            for (ClientInfo client : clients) {
                if (client != null) result.add(client);
            }
        }
        return result;
    }

    public static List<ClientInfo> sortClients(List<ClientInfo> clients) {
        List<ClientInfo> result = getClientList(clients);
        Collections.sort(result, getComparator());
        return result;
    }

    public static boolean hasClientsInfo(List<ClientInfo> clients) {
        // True when at least one non-null account is present.
        return !getClientList(clients).isEmpty();
    }

    /** The client's own (individual) account, else the first one. */
    public static ClientInfo getDefaultClient(List<ClientInfo> clients) {
        List<ClientInfo> nonNullClients = getClientList(clients);
        // The scan runs in list order, so the first individual account found is returned. A list
        // holding only nulls, or a null list, gives null.
        for (ClientInfo client : nonNullClients) {
            if (client.getClientType() == ClientInfo.ClientType.INDIVIDUAL) return client;
        }
        return nonNullClients.isEmpty() ? null : nonNullClients.get(0);
    }

    public static ClientInfo findClient(List<ClientInfo> clients, String name) {
        for (ClientInfo client : getClientList(clients)) {
            // Matches getName exactly, not the account name the comparator uses. A null name
            // matches nothing and gives null.
            if (name != null && name.equals(client.getName())) return client;
        }
        return null;
    }

    /** Marks the given account as the chosen one (by id) and clears the mark on the others. */
    public static void markSelected(List<ClientInfo> clients, ClientInfo selected) {
        for (ClientInfo client : getClientList(clients)) {
            // A null selection clears the mark on every account.
            client.setSelected(selected != null && client.getClientId() == selected.getClientId());
        }
    }

    public static List<HistoryAddress> getHistoryAddresses(ClientInfo client) {
        List<HistoryAddress> result = new ArrayList<>();
        if (client != null && client.getFavouriteAddresses() != null) {
            for (ClientInfo.Favourite favourite : client.getFavouriteAddresses()) {
                // Null favourites and those reporting an empty address are left out.
                if (favourite != null && !favourite.isEmptyAddress()) result.add(new HistoryAddress(favourite));
            }
        }
        return result;
    }

    public static List<ClientInfo.Favourite> toFavourites(List<HistoryAddress> addresses) {
        List<ClientInfo.Favourite> result = new ArrayList<>();
        if (addresses != null) {
            for (HistoryAddress address : addresses) {
                if (address == null) continue;
                // Each address goes through AddressBeforeCreating into an AddressItem, and the
                // address's own name becomes the favourite's name; null entries are skipped.
                AddressItem item = new AddressItem(new AddressBeforeCreating(address), false);
                result.add(new ClientInfo.Favourite(item, address.getName()));
            }
        }
        return result;
    }

    public static JsonObject familyAccountToJson(ChangeFamilyAccountRequest request) {
        JsonObject json = new JsonObject();
        json.addProperty("client_id", request.getClientId());
        json.addProperty("family_account_use_cashless", request.isUseCashless());
        json.addProperty("family_account_use_bonus", request.isUseBonus());
        json.addProperty("family_account_use_bank_card", request.isUseBankCard());
        json.addProperty("notify_family_member_finish_order", request.isNotifyMemberFinishOrder());
        json.addProperty("notify_family_member_create_order", request.isNotifyMemberCreateOrder());
        // card_id is sent only when the request has one; the flags are always sent.
        if (request.getCardId() != null) json.addProperty("card_id", request.getCardId());
        return json;
    }

    public static JsonObject employeeToJson(ChangeEmployeeRequest request) {
        JsonObject json = new JsonObject();
        json.addProperty("client_id", request.getClientId());
        json.addProperty("action", request.getAction());
        // employee_id is added only when above 0, so a request with id 0 goes without it. Name and
        // phone are left out when null.
        if (request.getEmployeeId() > 0) json.addProperty("employee_id", request.getEmployeeId());
        if (request.getName() != null) json.addProperty("name", request.getName());
        if (request.getPhone() != null) json.addProperty("phone", request.getPhone());
        return json;
    }
}
