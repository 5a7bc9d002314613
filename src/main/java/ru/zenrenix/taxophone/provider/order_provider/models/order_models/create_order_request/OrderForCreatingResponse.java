/*
 * Holds the server's reply to order creation: a numeric code and an optional data block, read by
 * Gson. Its predicates turn codes and data flags into outcomes that callers branch on, and each
 * returns false rather than throwing when code or data is missing. The nested exceptions let
 * callers report rejection, conflict or a creation error, the last of these with the reply's data
 * attached.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import app.util.CollectionUtils;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

public class OrderForCreatingResponse {

  @SerializedName("code")
  public Integer code;

  @SerializedName("data")
  public Data data;

  /**
   * Values of incorrect_field. Gson maps a name it does not know to null, so errorSource is null
   * both for a missing field and for an unknown one.
   */
  @Keep
  public enum ErrorSource {
    @SerializedName("SourceTime")
    SOURCE_TIME,
    @SerializedName("Attributes")
    ATTRIBUTES,
    @SerializedName("CrewGroup")
    CREW_GROUP,
    @SerializedName("Client")
    CLIENT,
    @SerializedName("SourceAddress")
    SOURCE_ADDRESS,
    @SerializedName("DestinationAddress")
    DESTINATION_ADDRESS
  }

  @Keep
  public static class Data {

    @SerializedName("incorrect_field")
    public ErrorSource errorSource;

    @SerializedName("message")
    public String message;

    @SerializedName("order_id")
    public Long orderId;

    @SerializedName("can_create_order")
    public boolean canCreateOrder;

    @SerializedName("route_info")
    private RouteInfo routeInfo;

    @SerializedName("need_bids")
    public boolean needBids;

    @SerializedName("need_auction")
    public boolean needAuction;

    @SerializedName("need_confirmation")
    public boolean needConfirmation;

    @SerializedName("prepayment_required")
    public boolean prepaymentRequired;

    @SerializedName("warning")
    public String warning;

    public RouteInfo getRouteInfo() {
      return routeInfo;
    }


  }

  public String getMessage() {
    // Never null: returns empty text when data or its message is missing.
    return data != null && data.message != null ? data.message : "";
  }

  public Long getOrderId() {
    return data != null ? data.orderId : null;
  }

  public boolean isCode8() {
    return code != null && code.equals(8);
  }

  public boolean isCode112() {
    return code != null && code.equals(112);
  }

  public boolean isCode106() {
    return code != null && code.equals(106);
  }

  public boolean isCode135() {
    return code != null && code.equals(135);
  }

  public boolean isCode122() {
    return code != null && code.equals(122);
  }

  public boolean isCode140() {
    return code != null && code.equals(140);
  }

  public boolean isSuccess() {
    return code != null && code.equals(0);
  }

  public boolean hasRouteSuggests() {
    // Code 135 with no data gives false.
    return code != null && code.equals(135) && data != null && data.routeInfo != null && !CollectionUtils.isEmptyList(data.routeInfo.getRouteSuggests());
  }

  /** No reply or no code: the outcome is unknown. */
  public boolean isError() {
    return code == null;
  }

  public boolean isOrderCreated() {
    // A code of 0 without an order id counts as success but not as a created order.
    return isSuccess() && getOrderId() != null;
  }

  public boolean isFailed() {
    return isCode8();
  }

  public boolean isRetryable() {
    return isCode140();
  }

  public boolean hasNoCrews() {
    return isCode106();
  }

  public boolean isInsufficientFunds() {
    // Code 122 splits on prepaymentRequired: missing data or a false flag means plain insufficient
    // funds, a true flag means the prepayment case, so exactly one of the two holds for any 122
    // reply.
    return isCode122() && (data == null || !data.prepaymentRequired);
  }

  public boolean isInsufficientFundsForPrepayment() {
    return isCode122() && data != null && data.prepaymentRequired;
  }

  /**
   * This and the auction and confirmation checks read only data flags and ignore the code.
   */
  public boolean isBidsRequired() {
    return data != null && data.needBids;
  }

  public boolean isAuctionRequired() {
    return data != null && data.needAuction;
  }

  /** The order no longer exists on the server. */
  public boolean isCancelled() {
    return code != null && code.equals(104);
  }

  public boolean isNeedConfirmation() {
    return data != null && data.needConfirmation;
  }

  public boolean hasWarning() {
    return data != null && data.warning != null && !data.warning.isEmpty();
  }

  public boolean hasAttributeErrors() {
    return data != null && data.errorSource == ErrorSource.ATTRIBUTES;
  }

  public boolean hasAttributeError() {
    return hasAttributeErrors();
  }

  /** The server's message about the rejected attributes. */
  public String getAttributeErrors() {
    // Returns the message only when incorrect_field is Attributes, and empty text otherwise.
    return hasAttributeErrors() ? getMessage() : "";
  }

  public static final class OrderRejectedException extends Exception {

  }

  public static final class OrderConflictException extends Exception {

  }

  /**
   * errorData is null when the exception is built from a message alone.
   */
  public static final class OrderCreatingException extends Exception {
    Data errorData;

    public OrderCreatingException(String message) {
      super(message);
      errorData = null;
    }

    public OrderCreatingException(String message, Data errorData) {
      super(message);
      this.errorData = errorData;
    }

    public Data getErrorData() {
      return errorData;
    }
  }

  public void setCode(Integer code) {
    this.code = code;
  }
}
