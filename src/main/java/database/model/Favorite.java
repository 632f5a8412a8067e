package database.model;

/**
 * A channel: stored in the local database, and also read by Gson from the servers' JSON,
 * so the field names are the JSON keys.
 */
public class Favorite {
    private long id;
    private String URL = "";
    private String link = "";
    private String title = "";
    private String thumb = "";
    private String lastquery = "";
    private String timestamp;

    public Favorite() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getLastquery() {
        return lastquery;
    }

    public void setLastquery(String lastquery) {
        this.lastquery = lastquery;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
