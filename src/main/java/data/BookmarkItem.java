package data;

import java.io.Serializable;

/**
 * One browser bookmark. The list screen and the editor hand it to each other as the "item" extra.
 */
public class BookmarkItem implements Serializable {
    private long id;
    private String name;
    private String url;
    private boolean checked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
