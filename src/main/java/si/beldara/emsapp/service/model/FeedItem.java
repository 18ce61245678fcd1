/*
 * Holds one RSS item's fields as plain values that are set one by one; each field stays null, or
 * zero for the id, until its setter is called, and no setter checks its input.
 */
package si.beldara.emsapp.service.model;

import java.util.Date;

/**
 * One item of the RSS feed. The title is the item's identity.
 */
public class FeedItem {

    private int id;
    private String title;
    private String link;
    private String description;
    private String content;
    private String category1;
    private String category2;
    /**
     * Kept as the very Date object passed to the setter and returned as is, so a caller that
     * changes it changes this item too.
     */
    private Date pubDate;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCategory1() {
        return category1;
    }

    public void setCategory1(String category1) {
        this.category1 = category1;
    }

    public void setCategory2(String category2) {
        this.category2 = category2;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }
}
