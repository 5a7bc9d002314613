/*
 * Models one operation in a client's account history as Gson reads it from JSON. Each JSON key is
 * bound to a field by @SerializedName, and the string codes of oper_type and kind are mapped onto
 * the nested enums. Instances are built either by Gson through the no-argument constructor or
 * through the full constructor. Only getters are exposed, so nothing changes a field after
 * construction. Identity rests on operationId alone: two items with the same id are equal and hash
 * alike whatever their other fields hold, so a set of items keeps one entry per operation id.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

@Keep
public class AccountHistoryItem {

    @SerializedName("id")
    protected int operationId;

    @SerializedName("create_time")
    protected String createTime;

    @SerializedName("sum")
    protected double sum;

    /**
     * A code that Gson cannot match to any constant leaves this null, so callers may see a null
     * type; the same holds for operationKind.
     */
    @SerializedName("oper_type")
    protected OperationType operationType;

    @SerializedName("order_id")
    protected long orderId;

    /**
     * Absent keys leave this and cancelledByOperId at 0, as with orderId.
     */
    @SerializedName("cancelled_oper_id")
    protected long cancelledOperId;

    @SerializedName("cancelled_by_oper_id")
    protected long cancelledByOperId;

    @SerializedName("kind")
    protected OperationKind operationKind;

    public AccountHistoryItem() {
    }

    public AccountHistoryItem(int operationId, String createTime, double sum, OperationType operationType, long orderId,
                              long cancelledOperId, long cancelledByOperId, OperationKind operationKind) {
        this.operationId = operationId;
        this.createTime = createTime;
        this.sum = sum;
        this.operationType = operationType;
        this.orderId = orderId;
        this.cancelledOperId = cancelledOperId;
        this.cancelledByOperId = cancelledByOperId;
        this.operationKind = operationKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccountHistoryItem item = (AccountHistoryItem) o;
        return operationId == item.operationId;
    }

    public long getCancelledByOperId() {
        return cancelledByOperId;
    }

    public long getCancelledOperId() {
        return cancelledOperId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getOperationId() {
        return operationId;
    }

    public OperationKind getOperationKind() {
        return operationKind;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public long getOrderId() {
        return orderId;
    }

    public double getSum() {
        return sum;
    }

    @Override
    public int hashCode() {
        return Objects.hash(operationId);
    }

    /**
     * Only the id and the two enum values are printed; sum, time, order and linked ids are left
     * out.
     */
    @Override
    public String toString() {
        return "AccountHistoryItem{" +
                "operationId=" + operationId +
                ", operationType=" + operationType +
                ", operationKind=" + operationKind +
                '}';
    }

    @Keep
    public enum OperationType {

        @SerializedName("receipt")
        RECEIPT,

        @SerializedName("expense")
        EXPENSE
    }

    @Keep
    public enum OperationKind {

        @SerializedName("order_payment")
        ORDER_PAYMENT,

        @SerializedName("order_extra_operations")
        ORDER_EXTRA_OPERATIONS,

        @SerializedName("referral")
        REFERRAL,

        @SerializedName("referrer")
        REFERRER,

        @SerializedName("promo_code")
        PROMO_CODE,

        @SerializedName("cancel_order_penalty")
        CANCEL_ORDER_PENALTY,

        @SerializedName("replenish_balance")
        REPLENISH_BALANCE,

        @SerializedName("other")
        OTHER
    }

    /**
     * No field or method of AccountHistoryItem uses this enum.
     */
    @Keep
    public enum AccountKind {
        CASHLESS,
        BONUS
    }
}
