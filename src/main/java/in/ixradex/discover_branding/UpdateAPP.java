/*
 * Holds app-update details: getUpdateContent copies the version and release notes from an "update"
 * object in a server reply into ContentValues. The static store URL and JSON object are shared by
 * every instance and set through static or instance setters.
 */
package in.ixradex.discover_branding;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAPP {
    private static final String TAG = "UpdateAPP";
    Context context ;
    public final int lv = 10000;
    private String data = null;
    String versionCode,newVersionCode;
    /**
     * Static, so a value set through any instance is seen by all instances and by getPlayStoreUrl.
     */
    static String playStoreUrl;
    static JSONObject jsonObject;
    JSONArray jsonArray;
    JSONObject jsonObject1;

    static String getPlayStoreUrl() {
        return playStoreUrl;
    }

    public void setPlayStoreUrl(String playStoreUrl) {
        UpdateAPP.playStoreUrl = playStoreUrl;
    }
    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }
    public UpdateAPP(Context context) {
        this.context = context;
    }

    private String getNewVersionCode() {
        return newVersionCode;
    }

    private void setNewVersionCode(String newVersionCode) {
        this.newVersionCode = newVersionCode;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    static void setJsonObject(JSONObject jsonObject) {
        UpdateAPP.jsonObject = jsonObject;
    }

    /**
     * Returns empty values when there is no update object; if whatsnew is missing, newVersionCode
     * is already put, so only that key comes back after the error is logged.
     */
    public ContentValues getUpdateContent(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        try {
            if(jsonObject.has("update")){
                JSONObject jUpdaate = jsonObject.getJSONObject("update");
                // The new version is also stored in newVersionCode before being copied into the
                // values.
                setNewVersionCode(jUpdaate.getString("version"));
                values.put("newVersionCode",getNewVersionCode());
                values.put("newVersionData",jUpdaate.getString("whatsnew"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w("DS JSON ERROR",e);
        }
        return values;
    }

}
