/*
 * Holds one news entry in memory: server item id, texts, timestamps, read and action flags,
 * picture URL and version, plus a local id. The full constructor starts every item unread and
 * turns an empty picture URL into null. equals compares content fields only, so two copies of an
 * entry match whatever their local id, dates or version.
 */
package ru.zenrenix.taxophone.provider.news_provider.models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsItem {
    /**
     * Local row id; the full constructor leaves it null until setId is called.
     */
    private Integer id;
    private Long itemId;
    /**
     * Empty-string defaults apply only with the no-argument constructor; the full constructor
     * overwrites them with whatever is passed, null included.
     */
    private String header = "";
    private String body = "";
    public Date createTime;
    private boolean wasRead = false;
    private String vtmKey = "";
    private boolean isAction;
    private String pictureUrl;
    public Date validDate;

    private Integer version;

    public NewsItem() {
    }

    public NewsItem(Long itemId, String header, String body, Date createTime, String vtmKey, boolean isAction, String pictureUrl, Date validDate, Integer version) {
        this.itemId = itemId;
        this.header = header;
        this.body = body;
        this.createTime = createTime;
        // Every item built here starts unread; read state changes only through setWasRead or
        // markWasRead.
        this.wasRead = false;
        this.vtmKey = vtmKey;
        this.isAction = isAction;
        // An empty picture URL is kept as null
        this.pictureUrl = pictureUrl != null && pictureUrl.equals("") ? null : pictureUrl;
        this.validDate = validDate;
        this.version = version;
    }

    public void setIsAction(boolean isAction) {
        this.isAction = isAction;
    }

    public String getBody() {
        return body;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getHeader() {
        return header;
    }

    public Integer getId() {
        return id;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public boolean isAction() {
        return isAction;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Integer getVersion() {
        return version;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    /**
     * Stores the value as given, without the constructor's empty-to-null step.
     */
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isWasRead() {
        return wasRead;
    }

    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }

    /**
     * Same effect as setWasRead.
     */
    public void markWasRead(boolean markRead) {
        this.wasRead = markRead;
    }

    /**
     * Returns the same flag as isWasRead.
     */
    public boolean isRead() {
        return wasRead;
    }

    /**
     * id, createTime, validDate and version play no part, so two items that differ only in version
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        NewsItem newsItem = (NewsItem) obj;

        // A null field equals only a null field, so copies with a null itemId, header, body,
        // vtmKey or pictureUrl still compare equal. Because the constructor turns "" into null,
        // items with no picture compare by a null pictureUrl.
        boolean isItemIdEqual = itemId == null ? newsItem.getItemId() == null : itemId.equals(newsItem.getItemId());
        boolean isHeaderEqual = header == null ? newsItem.getHeader() == null : header.equals(newsItem.getHeader());
        boolean isBodyEqual = body == null ? newsItem.getBody() == null : body.equals(newsItem.getBody());
        boolean isWasReadEqual = wasRead == newsItem.wasRead;
        boolean isVtmKeyEqual = vtmKey == null ? newsItem.getVtmKey() == null : vtmKey.equals(newsItem.getVtmKey());
        boolean isIsActionEqual = isAction == newsItem.isAction;
        boolean isPictureUrlEqual = pictureUrl == null ? newsItem.pictureUrl == null : pictureUrl.equals(newsItem.pictureUrl);

        return isItemIdEqual
                && isHeaderEqual
                && isBodyEqual
                && isWasReadEqual
                && isVtmKeyEqual
                && isIsActionEqual
                && isPictureUrlEqual;
    }

    @Override
    public String toString() {
        // Prints a short form, with createTime as day.month.two-digit year in the default locale
        // and time zone, or null when unset.
        return "NewsItem{" +
                "itemId=" + itemId +
                ", header='" + header + '\'' +
                ", wasRead=" + wasRead +
                ", createTime=" + (createTime == null ? "null" : new SimpleDateFormat("dd.MM.yy").format(createTime)) +
                "}";
    }
}
