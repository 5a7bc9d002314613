/*
 * Gson-mapped model of a rating given for an order, with optional text, attribute entries and
 * photo slots. It and both nested classes implement Serializable, so a whole Feedback, lists
 * included, can go through Java serialization as long as the list implementations are serializable
 * too.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Feedback implements Serializable {

    @SerializedName("rating")
    private int rating;

    @SerializedName("text")
    private String text;

    @SerializedName("attributes")
    private List<Attributes> attributes;

    @SerializedName("photos")
    private List<Photos> photos;

    /**
     * Stores both lists by reference, so later changes to the caller's lists show through the
     * getters.
     */
    public Feedback(int rating, String text, List<Attributes> attributes, List<Photos> photos) {
        this.rating = rating;
        this.text = text;
        this.attributes = attributes;
        this.photos = photos;
    }

    public List<Attributes> getAttributes() {
        return attributes;
    }

    public String getText() {
        return text;
    }

    public List<Photos> getPhotos() {
        return photos;
    }

    public int getRating() {
        return rating;
    }

    @Keep
    public static class Attributes implements Serializable {
        /**
         * Gson fills these fields from the annotated JSON keys; a missing key leaves 0 or false.
         */
        @SerializedName("id")
        private int id;
        @SerializedName("bool_value")
        private boolean value;

        public int getId() {
            return id;
        }
    }

    @Keep
    public static class Photos implements Serializable {
        @SerializedName("available")
        private boolean available;
        @SerializedName("number")
        private int number;

        public int getNumber() {
            return number;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
