package catalog;

import com.google.gson.annotations.SerializedName;

/**
 * A numbered choice from a server list (cancel reason, promo): number, title and description,
 * and whether the user picked it.
 */
public class Option {
    @SerializedName("number")
    private int number;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;

    private boolean selected;

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
