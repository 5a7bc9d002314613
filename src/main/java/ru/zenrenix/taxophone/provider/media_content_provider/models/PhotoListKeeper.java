/*
 * Keeps three lists of photo strings and turns them into JSON and back through one shared Gson
 * instance. fromJsonString never returns null. A keeper read from JSON can still hold null lists
 * when a key is missing, which is why isEmpty checks each list for null.
 */
package ru.zenrenix.taxophone.provider.media_content_provider.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a trip's feedback kept across restarts as JSON: the ones picked, the ones already
 * sent and the ones added after the first send.
 */
public class PhotoListKeeper {
    private static final Gson GSON = new Gson();

    @SerializedName("selected")
    private List<String> selected;

    @SerializedName("send")
    private List<String> send;

    @SerializedName("added")
    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        // The lists are copied, so later changes to the caller's lists do not reach the keeper; a
        // null argument becomes an empty list.
        this.selected = selected != null ? new ArrayList<>(selected) : new ArrayList<>();
        this.send = send != null ? new ArrayList<>(send) : new ArrayList<>();
        this.added = added != null ? new ArrayList<>(added) : new ArrayList<>();
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        return GSON.toJson(keeper);
    }

    /**
     * An empty keeper for a missing or unreadable text.
     */
    public static PhotoListKeeper fromJsonString(String json) {
        PhotoListKeeper keeper = null;
        if (json != null && !json.isEmpty()) {
            try {
                // Gson does not run the constructor here, so a key missing from the text leaves
                // its list null. The text "null" gives a null keeper, which the fallback below
                // replaces.
                keeper = GSON.fromJson(json, PhotoListKeeper.class);
            } catch (JsonParseException e) {
                keeper = null;
            }
        }
        return keeper != null ? keeper : new PhotoListKeeper(null, null, null);
    }

    public boolean isEmpty() {
        // A null list counts as empty, the same as a list with no items.
        return (selected == null || selected.isEmpty()) && (send == null || send.isEmpty())
                && (added == null || added.isEmpty());
    }

    /**
     * The getters return the kept lists themselves, not copies, so changing them changes the
     * keeper.
     */
    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }
}
