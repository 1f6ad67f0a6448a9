/*
 * A plain mutable holder, built empty and filled through setters, with every getter returning its
 * field unchanged. The one conversion is in setData, which turns raw text into a JSONArray, so
 * readers of getData get the parsed visits or null and never the original string.
 */
package in.ixradex.discover_branding;
// One form statistics record (form_builder_stats): visitor IP, form URL, visits as a JSON array and its times.

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class FormStatisticsItem {
    private int id, user_id;
    private String ip, url;
    private JSONArray data;
    private long created, updated;

    public FormStatisticsItem() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public JSONArray getData() {
        return data;
    }

    /**
     * Parses the text as a JSON array. Text that is not one, such as "{}" or "abc", is logged as a
     * warning and sets data to null, discarding any earlier value, so callers of getData must
     * check for null.
     */
    public void setData(String data) {
        try {
            this.data = new JSONArray(data);
        } catch (JSONException e) {
            Log.w("DS_FORM_STATS", "setData: " + e);
            this.data = null;
        }
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
