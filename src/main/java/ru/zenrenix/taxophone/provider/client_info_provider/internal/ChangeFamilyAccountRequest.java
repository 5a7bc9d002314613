/*
 * Holds one client's payment and notification settings for family members. The constructor sets
 * every field once, and the getters only read them back; nothing here checks or changes them.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.internal;

/**
 * What the members of the client's family account may pay with (change_family_account).
 */
public class ChangeFamilyAccountRequest {
    private final int clientId;
    private final boolean useCashless;
    private final boolean useBonus;
    private final boolean useBankCard;
    private final boolean notifyMemberFinishOrder;
    private final boolean notifyMemberCreateOrder;
    private final String cardId;
    private final boolean cardMatch;

    /**
     * The parameters give notifyMemberCreateOrder before notifyMemberFinishOrder, the reverse of
     * the field order. Passing them the other way round would swap the two notifications without
     * any error.
     */
    public ChangeFamilyAccountRequest(int clientId, boolean useCashless, boolean useBonus, boolean useBankCard,
                                      boolean notifyMemberCreateOrder, boolean notifyMemberFinishOrder, String cardId,
                                      boolean cardMatch) {
        this.clientId = clientId;
        this.useCashless = useCashless;
        this.useBonus = useBonus;
        this.useBankCard = useBankCard;
        this.notifyMemberFinishOrder = notifyMemberFinishOrder;
        this.notifyMemberCreateOrder = notifyMemberCreateOrder;
        this.cardId = cardId;
        this.cardMatch = cardMatch;
    }

    public int getClientId() {
        return clientId;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public boolean isNotifyMemberFinishOrder() {
        return notifyMemberFinishOrder;
    }

    public boolean isNotifyMemberCreateOrder() {
        return notifyMemberCreateOrder;
    }

    public String getCardId() {
        return cardId;
    }

    /** The card is among the chosen items: available to the family (the card's family_available). */
    public boolean isFamilyAvailable() {
        // Returns the cardMatch flag exactly as it was passed. cardId is kept separately and is
        // not compared with anything here.
        return cardMatch;
    }
}
