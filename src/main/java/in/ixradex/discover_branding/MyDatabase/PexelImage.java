/*
 * A plain mutable holder: fields start at 0 or null and change only through setters. The getters
 * return the stored objects themselves, so editing the map or JSON object that a getter returns
 * also changes this image. The src field can be set from a JSONObject or from JSON text; only the
 * text form parses, and it throws instead of swallowing errors.
 */
package in.ixradex.discover_branding.MyDatabase;
// One Pexels photo as stored in the pexels table; src holds the size renditions ("tiny", "medium", "large", "original", ...).

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PexelImage {
    private int id = 0;
    private long width = 0;
    private long height = 0;
    private String url = null;
    private String photographer = null;
    private String photographer_url = null;
    private long photographer_id = 0;
    private String avg_color = null;
    /**
     * Stays null until either setSrc overload runs, so callers of getSrc must check for null
     * before reading a size.
     */
    private JSONObject src = null;
    private int liked = 0;
    /**
     * Integer keys map to text. The field is null until setCategories runs, and setCategories
     * stores the given map itself rather than a copy.
     */
    private Map<Integer, String> categories = null;
    private long create_at = 0;
    private long update_at = 0;

    public PexelImage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPhotographer() {
        return photographer;
    }

    public void setPhotographer(String photographer) {
        this.photographer = photographer;
    }

    public String getPhotographer_url() {
        return photographer_url;
    }

    public void setPhotographer_url(String photographer_url) {
        this.photographer_url = photographer_url;
    }

    public long getPhotographer_id() {
        return photographer_id;
    }

    public void setPhotographer_id(long photographer_id) {
        this.photographer_id = photographer_id;
    }

    public String getAvg_color() {
        return avg_color;
    }

    public void setAvg_color(String avg_color) {
        this.avg_color = avg_color;
    }

    public JSONObject getSrc() {
        return src;
    }

    public void setSrc(JSONObject src) {
        this.src = src;
    }

    /**
     * A JSONException from bad text propagates before the assignment, so the earlier src is kept.
     * This differs from FormStatisticsItem.setData, which logs the error and sets its field to
     * null.
     */
    public void setSrc(String src) throws JSONException {
        this.src = new JSONObject(src);
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public Map<Integer, String> getCategories() {
        return categories;
    }

    public void setCategories(Map<Integer, String> categories) {
        this.categories = categories;
    }

    public long getCreate_at() {
        return create_at;
    }

    public void setCreate_at(long create_at) {
        this.create_at = create_at;
    }

    public long getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(long update_at) {
        this.update_at = update_at;
    }
}
