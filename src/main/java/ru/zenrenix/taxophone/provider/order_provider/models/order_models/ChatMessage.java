/*
 * Models one chat message as Gson reads and writes it; SerializedName maps the enums to the
 * server's lowercase strings. equals and hashCode use only the id. Two objects with the same id
 * therefore match in sets and lookups even when their text or status differ. Messages built
 * without an id all have id 0 and all equal one another.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One message of the chat between client and driver of an order; equal when the ids are.
 */
@Keep
public class ChatMessage {

    @Keep
    public enum Status {
        /**
         * A status string that is not listed here is read by Gson as null, not as an error.
         */
        @SerializedName("sending") SENDING,
        @SerializedName("sent") SENT,
        @SerializedName("delivered") DELIVERED,
        @SerializedName("read") READ,
        @SerializedName("error") ERROR
    }

    @Keep
    public enum SenderType {
        @SerializedName("client") CLIENT,
        @SerializedName("driver") DRIVER,
        @SerializedName("operator") OPERATOR
    }

    @SerializedName("id")
    private long id;
    @SerializedName("text")
    private String text;
    @SerializedName("sender_type")
    private SenderType sender;
    @SerializedName("recipient_type")
    private SenderType recipient;
    @SerializedName("time")
    private String time;
    @SerializedName("status")
    private Status status;

    public ChatMessage() {
    }

    /**
     * A message built from text alone has id 0 and no sender, recipient, time or status until the
     * setters fill them in.
     */
    public ChatMessage(String text) {
        this.text = text;
    }

    public ChatMessage(long id, SenderType sender, SenderType recipient, String text, String time, Status status) {
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        this.text = text;
        this.time = time;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the same field as getText.
     */
    public String getMessage() {
        return text;
    }

    public SenderType getSenderType() {
        return sender;
    }

    public void setSender(SenderType sender) {
        this.sender = sender;
    }

    public SenderType getRecipientType() {
        return recipient;
    }

    public void setRecipient(SenderType recipient) {
        this.recipient = recipient;
    }

    /** Server time of the message, as the server writes it. */
    public String getDate() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the ids are compared. Because getClass is used rather than instanceof, a subclass
        // instance never equals a plain ChatMessage.
        return id == ((ChatMessage) o).id;
    }

    @Override
    public int hashCode() {
        // Derived from the id alone, to stay consistent with equals.
        return Long.hashCode(id);
    }
}
