// Stand-in for RssItem of the SAX RSS reader library nl.matshofman.saxrssreader (no release on any registry).
package nl.matshofman.saxrssreader;

public class RssItem {

    private String title;
    private String link;
    private String description;
    private String content;

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * The item's content:encoded text.
     */
    public String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content;
    }
}
