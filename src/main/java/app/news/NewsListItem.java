package app.news;

import java.util.Date;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * News item with a mutable read flag kept outside the NewsItem fields.
 */
public final class NewsListItem extends NewsItem {

    /**
     * Not passed to the superclass constructor; only this class tracks it.
     */
    private boolean read;

    public NewsListItem(Long id, String title, String text, Date receivedDate, String url, boolean shown, String imageUrl, boolean read, Date expiredDate, Integer importance) {
        super(id, title, text, receivedDate, url, shown, imageUrl, expiredDate, importance);
        this.read = read;
    }

    public final boolean isRead2() {
        return read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The item that the stored news cursor points at, e.g. the one a push opened.
     */
    private boolean highlighted;

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * An opened item shows its body; that is the same flag as read.
     */
    public boolean isOpened() {
        return read;
    }

    public void setOpened(boolean opened) {
        this.read = opened;
    }
}
