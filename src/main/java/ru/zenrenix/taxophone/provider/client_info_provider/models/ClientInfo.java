/*
 * Holds one client account's profile and settings as Gson fills them from JSON, and turns the raw
 * server flags into answers about payment methods, bonuses, family accounts and referral codes.
 * Most derived checks combine two or more flags, and canUseCards, isCashlessShared and
 * isBonusAllowed first branch on isIndividualWithEmployeeName. Fields stay as deserialized apart
 * from clientType and the transient selected flag, which have setters. The nested Favourite both
 * writes and reads a packed address string of the form comment /city/ *poi address*entrance, so
 * its builder and its parsers must agree on that slash and asterisk layout.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import app.util.MathUtils;

import app.address2.AddressItem;

import app.events.VirtualServiceManager;

import city.City;

public class ClientInfo {

    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;

    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;

    @SerializedName("use_bonus_sum_rounding")
    private boolean useBonusSumRounding;

    /**
     * Used only through getEffectiveBonusSumRounding, and only while useBonusSumRounding is true.
     */
    @SerializedName("bonus_sum_rounding")
    private double bonusSumRounding;

    @SerializedName("birthday")
    private String birthday;

    /**
     * Filled from the can_use_special_transport key; besides its own getter it gates
     * getOrderBundleTypeFilter.
     */
    @SerializedName("can_use_special_transport")
    private boolean canUseJaldaTo;

    @SerializedName("use_order_bundle_type_filter")
    private boolean useOrderBundleTypeFilter;

    /**
     * Read only through getOrderBundleTypeFilter, which hands it out only when
     * useOrderBundleTypeFilter and canUseJaldaTo are both true.
     */
    @SerializedName("order_bundle_type_filter")
    private List<Integer> orderBundleTypeFilter;

    @SerializedName("can_use_tips")
    private boolean canUseTips;

    @SerializedName("use_cashless_account")
    private boolean useCashlessAccount;

    @SerializedName("can_replenish_balance_by_bank_card")
    private boolean canReplenishBalanceByBankCard;

    @SerializedName("can_use_family_account")
    private boolean canUseFamilyAccount;

    @SerializedName("family_account_use_cashless")
    private boolean familyAccountUseCashless;

    @SerializedName("family_account_use_bonus")
    private boolean familyAccountUseBonus;

    @SerializedName("family_account_use_bank_card")
    private boolean familyAccountUseBankCard;

    @SerializedName("notify_family_member_create_order")
    private boolean notifyFamilyMemberCreateOrder;

    @SerializedName("notify_family_member_finish_order")
    private boolean notifyFamilyMemberFinishOrder;

    /**
     * Null when the key is absent; hasEmployees treats null and an empty list alike.
     */
    @SerializedName("employees")
    private List<Employee> employees;

    @SerializedName("payment_gate_owner_id")
    private String paymentGateOwnerId;

    @SerializedName("invited_clients_count")
    private int invitedClientsCount;

    @SerializedName("referrer_bonus_total_sum")
    private double referrerBonusTotalSum;

    @SerializedName("finished_orders_count")
    private int finishedOrdersCount;

    @SerializedName("use_cashless_account_history")
    private boolean useCashlessAccountHistory;

    @SerializedName("use_bonus_account_history")
    private boolean useBonusAccountHistory;

    @SerializedName("no_cash_payment")
    private boolean noCashPayment;

    @SerializedName("can_use_bonus")
    private boolean canUseBonus;

    /**
     * Null when the JSON omits the key; getFavouriteAddresses returns it as is.
     */
    @SerializedName("favourite_addresses")
    private List<Favourite> favouriteAddresses;

    @SerializedName("bonus_balance")
    private double bonusBalance;

    @SerializedName("disable_sms")
    private boolean disableSms;

    @SerializedName("use_min_balance_for_use_bonus")
    private boolean useMinBalanceForUseBonus;

    @SerializedName("disable_callback")
    private boolean disableCallback;

    /**
     * Consulted only while useMinBalanceForUseBonus is true, both in isBonusPaymentAvailable and
     * in getEffectiveMinBalanceForBonus.
     */
    @SerializedName("min_balance_for_use_bonus")
    private double minBalanceForUseBonus;

    @SerializedName("use_invoice_for_payment")
    private boolean useInvoiceForPayment;

    @SerializedName("use_max_bonus_sum")
    private boolean useMaxBonusSum;

    @SerializedName("use_auction_orders")
    private boolean useAuctionOrders;

    /**
     * Caps the spendable bonus only while useMaxBonusSum is true; see getAvailableBonusSum.
     */
    @SerializedName("max_bonus_sum")
    private double maxBonusSum;

    @SerializedName("use_route_transport")
    private boolean useRouteTransport;

    @SerializedName("balance")
    private double balance;

    @SerializedName("use_min_balance_for_use_cashless")
    private boolean useMinBalanceForUseCashless;

    @SerializedName("min_balance_for_use_cashless")
    private double minBalanceForUseCashless;

    @SerializedName("use_min_balance")
    private boolean useMinBalance;

    @SerializedName("min_balance")
    private double minBalance;

    @SerializedName("use_cashless")
    private boolean useCashless;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("invite_referral_code")
    private String inviteReferralCode;

    @SerializedName("invite_referral_code_used")
    private boolean inviteReferralCodeUsed;

    @SerializedName("email")
    private String email;

    @SerializedName("use_email_informing")
    private boolean useEmailInforming;

    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;

    @SerializedName("default_crew_group")
    private int defaultCrewGroup;

    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;

    /**
     * An id of 0 makes isNewClient true, and only a positive id makes isActive true, so a negative
     * id is neither.
     */
    @SerializedName("id")
    private int clientId;

    @SerializedName("name")
    private String name;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    /**
     * Compared against the strings entity and individual; getClientType maps any other string to
     * INDIVIDUAL.
     */
    @SerializedName("client_type")
    private String clientType;

    @SerializedName("card_id")
    private String cardId;

    @SerializedName("hide_locator")
    private boolean hideLocator;

    @SerializedName("verified")
    private boolean verified;

    // the client chosen among the accounts of the signed-in phone
    private transient boolean selected;

    /**
     * Required, together with one more flag, by isBankCardReplenishAllowed,
     * isInvoicePaymentAllowed, isAvailableBalanceShown and isClientBalanceAllowed.
     */
    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;

    /**
     * Gson builds ClientInfo through its implicit no-argument constructor, so this -1 survives
     * when the JSON has no rating key.
     */
    @SerializedName("rating")
    private double rating = -1;

    public String getInviteReferralCode() {
        return inviteReferralCode;
    }

    public double getReferrerBonusTotalSum() {
        return referrerBonusTotalSum;
    }

    public int getFinishedOrdersCount() {
        return finishedOrdersCount;
    }

    /**
     * Null and empty lists both count as no employees, so hasFamily and isFamilyAccountOwner need
     * at least one entry.
     */
    public boolean hasEmployees() {
        return employees != null && !employees.isEmpty();
    }

    public boolean isBankCardReplenishAllowed() {
        return canReplenishBalanceByBankCard && taxophoneCanViewBalance;
    }

    public boolean canUseFamilyAccount() {
        return canUseFamilyAccount;
    }

    public boolean canUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean canUseReferralCodes() {
        return canUseReferralCodes;
    }

    public boolean canUseJaldaTo() {
        return canUseJaldaTo;
    }

    public boolean canUseTips() {
        return canUseTips;
    }

    public boolean isNoCashPayment() {
        return noCashPayment;
    }

    public boolean isDisableCallback() {
        return disableCallback;
    }

    public boolean isDisableSms() {
        return disableSms;
    }

    /**
     * A null client type is simply not an entity.
     */
    public boolean isEntity() {
        return clientType != null && clientType.equals("entity");
    }

    public boolean isIndividualWithEmployeeName() {
        // Like isIndividual, this returns false when clientType is null. It needs
        // a positive employeeId, a non-empty employeeName and no employees list.
        return "individual".equals(clientType) && employeeId > 0 && employeeName != null && !employeeName.isEmpty() && !hasEmployees();
    }

    public boolean isIndividualFamilyAccount() {
        return clientType.equals("individual") && canUseFamilyAccount();
    }

    public boolean isFamilyAccountUseBankCard() {
        return familyAccountUseBankCard;
    }

    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isFamilyAccountUseCashless() {
        return familyAccountUseCashless;
    }

    public boolean isRegularAccount() {
        return !canUseFamilyAccount && !familyAccountUseCashless && !familyAccountUseBankCard;
    }

    public boolean isIndividual() {
        return clientType != null && clientType.equals("individual");
    }

    /**
     * An empty employeeName still passes here; only a null one fails.
     */
    public boolean isIndividualWithoutEmployee() {
        return clientType.equals("individual") && employeeId == 0 && employeeName != null;
    }

    public boolean isInviteReferralCodeUsed() {
        return inviteReferralCodeUsed;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    public boolean isNewClient() {
        return clientId == 0;
    }

    public boolean canUseBonusAccountHistory() {
        return useBonusAccountHistory && canUseBonus;
    }

    public boolean isUseAuctionOrders() {
        return useAuctionOrders;
    }

    public boolean isUseBonusSumRounding() {
        return useBonusSumRounding;
    }

    /**
     * With the minimum-balance rule on, only a bonusBalance strictly above minBalanceForUseBonus
     * counts and canUseBonus is not checked; a minimum of 100 with a balance of 100 gives false.
     * With the rule off, canUseBonus must be set and the balance must exceed 0.
     */
    public boolean isBonusPaymentAvailable() {
        if (isUseMinBalanceForUseBonus()) {
            double minBalanceForUseBonus = getMinBalanceForUseBonus();
            return getBonusBalance() > minBalanceForUseBonus;
        } else {
            return isCanUseBonus() && getBonusBalance() > 0;
        }
    }

    public boolean isUseCashlessAccount() {
        return useCashlessAccount;
    }

    public String getBirthday() {
        return birthday;
    }

    public boolean canUseCashlessAccountHistory() {
        return useCashlessAccountHistory && useCashlessAccount;
    }

    public double getMinBalanceForUseBonus() {
        return minBalanceForUseBonus;
    }

    public boolean isUseCrewGroupsFilter() {
        return useCrewGroupsFilter;
    }

    /**
     * Gives 0 when the rule is off, so a comparison against it needs no separate flag check; a
     * minimum of 50 with the flag clear yields 0.
     */
    public double getEffectiveMinBalanceForBonus() {
        return useMinBalanceForUseBonus ? minBalanceForUseBonus : 0;
    }

    public boolean isUseEmailInforming() {
        return useEmailInforming;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClientInfo that = (ClientInfo) o;

        // Names compare case-insensitively; a null name equals only a null name. hashCode uses
        // clientId alone to stay consistent with this.
        return clientId == that.clientId && (name == null ? that.name == null : name.equalsIgnoreCase(that.name));
    }

    @Override
    public int hashCode() {
        return clientId;
    }

    public double getMaxBonusSum() {
        return maxBonusSum;
    }

    public boolean isInvoicePaymentAllowed() {
        return useInvoiceForPayment && taxophoneCanViewBalance && isEntity();
    }

    /**
     * For example, maxBonusSum 50 and bonusBalance 80 give 50; with the cap flag clear the same
     * client gets 80.
     */
    public double getAvailableBonusSum() {
        // A capped client reports the lower of maxBonusSum and the actual bonusBalance.
        return useMaxBonusSum ? Math.min(maxBonusSum, bonusBalance) : bonusBalance;
    }

    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }

    /**
     * The 0.01 floor keeps a zero or negative setting from becoming a step of 0: a stored 0
     * becomes 0.01, a stored 5 stays 5, and with the flag clear the result is 0.
     */
    public double getEffectiveBonusSumRounding() {
        return useBonusSumRounding ? Math.max(bonusSumRounding, 0.01) : 0.;
    }

    public boolean isNotifyFamilyMemberCreateOrder() {
        return notifyFamilyMemberCreateOrder;
    }

    public boolean isNotifyFamilyMemberFinishOrder() {
        return notifyFamilyMemberFinishOrder;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public double getMinBalanceForCashless() {
        return minBalanceForUseCashless;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public double getMinBalance() {
        return minBalance;
    }

    public boolean isCanUseBonus() {
        return canUseBonus;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isUseMinBalanceForUseBonus() {
        return useMinBalanceForUseBonus;
    }

    /**
     * Any value other than entity, including individual and any unrecognised string, maps to
     * INDIVIDUAL.
     */
    public ClientType getClientType() {
        switch (clientType) {
            case "entity":
                return ClientType.ENTITY;
            case "individual":
                return ClientType.INDIVIDUAL;
            default:
                return ClientType.INDIVIDUAL;
        }
    }

    public boolean isUseMaxBonusSum() {
        return useMaxBonusSum;
    }

    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    /**
     * When all three conditions hold the caller gets the stored list itself, not a copy; otherwise
     * a fresh empty ArrayList is built on each call, so the result is never null.
     */
    public List<Integer> getOrderBundleTypeFilter() {
        if (useOrderBundleTypeFilter && canUseJaldaTo && orderBundleTypeFilter != null) {
            return orderBundleTypeFilter;
        } else {
            return new ArrayList<>();
        }
    }

    public boolean isUseMinBalanceForUseCashless() {
        return useMinBalanceForUseCashless;
    }

    public int getDefaultCrewGroup() {
        return defaultCrewGroup;
    }

    public boolean isUseMinBalance() {
        return useMinBalance;
    }

    public String getEmail() {
        return email;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public List<Employee> getEmployees() {
        return employees;
    }

    public List<Favourite> getFavouriteAddresses() {
        return favouriteAddresses;
    }

    @Override
    public String toString() {
        return "ClientInfo{" +
                "id=" + clientId +
                ", name='" + name + '\'' +
                ", type=" + clientType +
                "'}";
    }

    public int getClientId() {
        return clientId;
    }

    public int getInvitedClientsCount() {
        return invitedClientsCount;
    }

    public String getName() {
        return name;
    }

    public String getPaymentGateOwnerId() {
        return paymentGateOwnerId;
    }

    /**
     * The -1 default also goes through this rounding, so callers see it rather than 0 when the
     * JSON carried no rating.
     */
    public double getRating() {
        return MathUtils.round(rating, 2);
    }

    public String getReferralCode() {
        return referralCode;
    }

    /**
     * Decimal text of clientId; an id of 42 gives the string 42.
     */
    public String getAccountId() {
        return String.valueOf(clientId);
    }

    /** Name of the account as shown: the employee's name for a family or company member. */
    public String getAccountName() {
        // An empty employeeName falls back to name just like a null one.
        return employeeName != null && !employeeName.isEmpty() ? employeeName : name;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * Uses the capped sum, so with useMaxBonusSum set and maxBonusSum 0 this is false even when
     * bonusBalance is positive.
     */
    public boolean hasBonusAmount() {
        return getAvailableBonusSum() > 0;
    }

    public boolean isActive() {
        return clientId > 0;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * selected is transient, so Gson neither reads nor writes it and it starts false on every
     * freshly parsed object.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Any client that is not an individual with an employee name may use cards; such a family
     * member may do so only when familyAccountUseBankCard is set.
     */
    public boolean canUseCards() {
        return !isIndividualWithEmployeeName() || familyAccountUseBankCard;
    }

    /**
     * useCashless alone is not enough: the client must also have noCashPayment or be an entity.
     */
    public boolean isCashlessDefault() {
        return useCashless && (noCashPayment || isEntity());
    }

    public boolean isCashlessShared() {
        return isIndividualWithEmployeeName() && familyAccountUseCashless;
    }

    /**
     * Family members with an employee name follow the family bonus flag; all other clients follow
     * their own canUseBonus.
     */
    public boolean isBonusAllowed() {
        return isIndividualWithEmployeeName() ? familyAccountUseBonus : canUseBonus;
    }

    public boolean isAvailableBalanceShown() {
        return taxophoneCanViewBalance && useCashlessAccount;
    }

    public boolean isClientBalanceAllowed() {
        return taxophoneCanViewBalance && canReplenishBalanceByBankCard;
    }

    public boolean hasFamily() {
        return canUseFamilyAccount && hasEmployees();
    }

    public boolean isFamilyAccountOwner() {
        return canUseFamilyAccount && hasEmployees();
    }

    public boolean isFamilyAccountActive() {
        return familyAccountUseCashless || familyAccountUseBonus || familyAccountUseBankCard;
    }

    public boolean isLocatorHidden() {
        return hideLocator;
    }

    @Keep
    public enum ClientType {
        ENTITY,
        INDIVIDUAL
    }

    @Keep
    public static class Employee {

        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        @SerializedName("phone")
        private String phone;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * A saved address whose address field packs several parts into one string; the constructor
     * writes it, and the getters below cut it apart by slash and asterisk positions.
     */
    @Keep
    public static class Favourite {

        @SerializedName("name")
        private String name;

        @SerializedName("address")
        private String address;

        @SerializedName("lat")
        private double lat;

        @SerializedName("lon")
        private double lon;

        /**
         * A null addressItem leaves every field at its default, so the object reports
         * isEmptyAddress as true. With a comment present the packed form is built; otherwise the
         * plain address is stored as is.
         */
        public Favourite(AddressItem addressItem, String name) {

            if (addressItem == null) {
                return;
            }

            this.name = name;
            this.lat = addressItem.getLatitude();
            this.lon = addressItem.getLongitude();

            if (addressItem.hasComment()) {
                address = buildPoiTmAddress(addressItem);
            } else {
                address = addressItem.getAddress();
            }
        }

        /**
         * Finds the first and last slash in getFullAddress and cuts the text between them out of
         * getAddress as the poi address. Fewer than two distinct slashes fall back to the plain
         * address. The result looks like Work /Kazan/ *Main St 5*3. When the item has no entrance,
         * the string ends in an asterisk.
         */
        private String buildPoiTmAddress(AddressItem addressItem) {

            int firstIndex = addressItem.getFullAddress().indexOf("/");
            int secondIndex = addressItem.getFullAddress().lastIndexOf("/");

            if (firstIndex == -1 || secondIndex == -1 || firstIndex == secondIndex) {
                return addressItem.getAddress();
            }

            String address = addressItem.getAddress();
            String poiAddressFull = address.substring(firstIndex + 1, secondIndex);

            // The city is found first so it can be stripped out of the poi address, leaving the
            // street.
            String city = getCityFromPoiAddress(poiAddressFull);
            String street = getAddressFromPoiAddress(poiAddressFull, city);
            String entrance = addressItem.getEntrance() != null ? addressItem.getEntrance() : "";
            String comment = addressItem.getComment();

            return comment + " /" + city + "/ *" + street + "*" + entrance;
        }

        /**
         * Removes every occurrence of city, then one leading and one trailing comma, then trims.
         * For example, Kazan, Main St 5 with city Kazan yields Main St 5. Text that does not
         * contain the city is returned unchanged.
         */
        private String getAddressFromPoiAddress(String poiAddress, String city) {
            if (poiAddress.contains(city)) {
                String temp = poiAddress.replace(city, "");
                if (temp.startsWith(",")) {
                    temp = temp.substring(1);
                }
                if (temp.endsWith(",")) {
                    temp = temp.substring(0, temp.length() - 1);
                }

                return temp.trim();
            }

            return poiAddress;
        }

        /**
         * Joins the text before the first slash with the text after the last slash, minus one
         * leading comma. It then drops everything from the last asterisk on, so the entrance is
         * cut off. Fewer than two distinct slashes give an empty string.
         */
        private String getAddressFromTM() {
            if (address == null || address.isEmpty()) {
                return "";
            }

            int firstIndex = address.indexOf("/");
            int lastIndex = address.lastIndexOf("/");

            if (firstIndex <= -1 || lastIndex <= -1 || firstIndex == lastIndex) {
                return "";
            }

            String firstPart = address.substring(0, firstIndex);
            String secondPart = address.substring(lastIndex + 1);

            if (secondPart.startsWith(",")) {
                secondPart = secondPart.substring(1).trim();
            }

            String result = firstPart + secondPart;

            int entranceIndex = result.lastIndexOf("*");
            if (entranceIndex != -1) {
                result = result.substring(0, entranceIndex);
            }

            return result.trim();
        }

        /**
         * Returns the trimmed text between the first and last slash; Work /Kazan/ *Main St 5*3
         * gives Kazan.
         */
        private String getCityFromPoiAddress() {
            if (address == null || address.isEmpty()) {
                return "";
            }

            int firstIndex = address.indexOf("/");
            int secondIndex = address.lastIndexOf("/");

            if (firstIndex <= -1 || secondIndex <= -1 || firstIndex == secondIndex) {
                return "";
            }

            return address.substring(firstIndex + 1, secondIndex).trim();
        }

        /**
         * Tries each token against the city list case-insensitively and returns the list's own
         * spelling on a match. Both comma and space are delimiters, so each token is a single
         * word.
         */
        private String getCityFromPoiAddress(String poiAddress) {
            List<City> cities = VirtualServiceManager.getInstance().getCities(true);
            if (cities != null && !cities.isEmpty()) {
                StringTokenizer st = new StringTokenizer(poiAddress, ", ", false);

                while (st.hasMoreElements()) {
                    String cityName = st.nextToken().trim();
                    for (City city : cities) {
                        if (city.getName().equalsIgnoreCase(cityName)) {
                            return city.getName();
                        }
                    }
                }
            }

            //город по списку не определён - берём первую часть до запятой, если она не пустая
            //ожидаем что-то типа: город, ...
            int indexOf = poiAddress.indexOf(", ");
            // Kazan, Main St 5 yields Kazan here. An input that starts with a comma and space
            // leaves c empty, so the whole input is returned.
            if (indexOf != -1) {
                String c = poiAddress.substring(0, indexOf).trim();
                if (!c.isEmpty()) {
                    return c;
                }
            }

            return poiAddress;
        }

        private String getCityFromTM() {
            if (address == null || address.isEmpty()) {
                return "";
            }

            int firstIndex = address.indexOf("/");
            int lastIndex = address.lastIndexOf("/");

            if (firstIndex <= -1 || lastIndex <= -1 || firstIndex == lastIndex) {
                return "";
            }

            return address.substring(firstIndex + 1, lastIndex).trim();
        }

        /**
         * Everything after the last asterisk, trimmed; Work /Kazan/ *Main St 5*3 gives 3. A packed
         * string ending in an asterisk, as built when the item had no entrance, yields null rather
         * than an empty string.
         */
        public String getEntrance() {
            if (address == null || address.isEmpty()) {
                return null;
            }

            int firstIndex = address.lastIndexOf("*");

            if (firstIndex != -1) {
                String entrance = address.substring(firstIndex + 1);

                if (!entrance.isEmpty()) {
                    return entrance.trim();
                }
            }

            return null;
        }

        public double getLatitude() {
            return lat;
        }

        public double getLongitude() {
            return lon;
        }

        public String getName() {
            return name;
        }

        /**
         * Untrimmed text between the first and last asterisk, for example Main St 5 in Work
         * /Kazan/ *Main St 5*3. Fewer than two asterisks give null.
         */
        public String getPoiAddress() {
            if (address == null || address.isEmpty()) {
                return null;
            }

            int firstIndex = address.indexOf("*");
            int secondIndex = address.lastIndexOf("*");

            if (firstIndex <= -1 || secondIndex <= -1 || firstIndex == secondIndex) {
                return null;
            }

            return address.substring(firstIndex + 1, secondIndex);
        }

        public String getSubtitle() {
            return getAddressFromTM();
        }

        /**
         * Combines city and poi address as Kazan, Main St 5. With no city it returns the poi
         * address, which can be null; an empty address gives an empty string.
         */
        public String getSubtitleFromPoiAddress() {
            if (address == null || address.isEmpty()) {
                return "";
            }

            String city = getCityFromPoiAddress();
            String poiAddress = getPoiAddress();

            if (!city.isEmpty() && poiAddress != null && !poiAddress.isEmpty()) {
                return city + ", " + poiAddress;
            } else if (!city.isEmpty() && (poiAddress == null || poiAddress.isEmpty())) {
                return city;
            }

            return poiAddress;
        }

        public String getTitle() {
            return getCityFromTM();
        }

        /**
         * Text before the first slash, which the constructor fills with the item's comment, for
         * example Work.
         */
        public String getTitleFromPoiAddress() {
            if (address == null || address.isEmpty()) {
                return "";
            }

            int firstIndex = address.indexOf("/");

            if (firstIndex != -1) {
                return address.substring(0, firstIndex).trim();
            } else {
                return "";
            }
        }

        public String getTmAddress() {
            return address;
        }

        /**
         * True for an object built from a null addressItem, since all four fields then keep their
         * defaults.
         */
        public boolean isEmptyAddress() {
            return (name == null || name.isEmpty())
                    && (address == null || address.isEmpty())
                    && lat == 0
                    && lon == 0;
        }

        /**
         * True exactly when getPoiAddress finds a non-empty segment between two asterisks.
         */
        public boolean isPoi() {
            String poiAddress = getPoiAddress();
            return poiAddress != null && !poiAddress.isEmpty();
        }

        @Override
        public String toString() {
            return "Favourite{" +
                    "name='" + name + '\'' +
                    ", address='" + address + '\'' +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }
}
