package e3;

import java.io.Serializable;

/**
 * One blacklisted URL as the blacklist store keeps it. The list screens read it as
 * getItemName/getItemUrl, the editor as getName/getUrl: one set of fields.
 */
public class BlacklistItem implements Serializable {
    private long id;
    private String name;
    private String url;
    private String category;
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

    public String getItemName() {
        return getName();
    }

    public void setItemName(String name) {
        setName(name);
    }

    public String getItemUrl() {
        return getUrl();
    }

    public void setItemUrl(String url) {
        setUrl(url);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
