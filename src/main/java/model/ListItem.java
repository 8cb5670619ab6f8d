package model;

/**
 * One of the URL blocker's lists: its id and its entries, one a line.
 */
public class ListItem {
    private final long id;
    private final String content;

    public ListItem(long id, String content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
