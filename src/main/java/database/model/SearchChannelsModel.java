package database.model;

/**
 * A category or a channel of the channel directory, read by Gson from the servers' JSON,
 * so the field names are the JSON keys.
 */
public class SearchChannelsModel {
    private String rss_titulo;
    private String rss_desc;
    private String rss_link;
    private String URL;

    public String getRss_titulo() {
        return rss_titulo;
    }

    public void setRss_titulo(String rss_titulo) {
        this.rss_titulo = rss_titulo;
    }

    public String getRss_desc() {
        return rss_desc;
    }

    public void setRss_desc(String rss_desc) {
        this.rss_desc = rss_desc;
    }

    public String getRss_link() {
        return rss_link;
    }

    public void setRss_link(String rss_link) {
        this.rss_link = rss_link;
    }

    public String getURL() {
        return URL;
    }
}
