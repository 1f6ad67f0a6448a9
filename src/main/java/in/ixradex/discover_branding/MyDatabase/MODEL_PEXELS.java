/*
 * Stores Pexels image records in a local SQLite table and converts rows back into PexelImage
 * objects. The constructor creates or widens the table through the shared MyDatabase helper before
 * any other method runs. create and update flatten an image into ContentValues: numbers become
 * strings, and the category map becomes a JSON array of id/name objects. read reverses both
 * conversions, and update and delete select rows by the image id. create calls read to skip ids
 * that are already stored, so inserting the same image twice leaves one row.
 */
package in.ixradex.discover_branding.MyDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MODEL_PEXELS {

    public static final String _ID = "id";
    public static final String TABLE_NAME = "pexels";
    public static final String CATEGORIES = "categories";
    public static final String P_WIDTH = "width";
    public static final String P_HEIGHT = "height";
    public static final String P_URL = "url";
    public static final String P_PHOTOGRAPHER = "photographer";
    public static final String P_PHOTOGRAPHER_URL = "photographer_url";
    public static final String P_PHOTOGRAPHER_ID = "photographer_id";
    public static final String P_AVG_COLOR = "avg_color";
    public static final String P_SRC = "src";
    public static final String P_LIKED = "liked";
    public static final String CREATE_AT = "create_at";
    public static final String UPDATE_AT = "update_at";

    /**
     * Column names pair with COLUMNS_TYPES by index; widths, heights and photographer ids are kept
     * as TEXT and parsed back to long in read.
     */
    public static final String[] COLUMNS = {
            _ID, CATEGORIES, P_WIDTH, P_HEIGHT, P_URL,
            P_PHOTOGRAPHER, P_PHOTOGRAPHER_URL, P_PHOTOGRAPHER_ID,
            P_AVG_COLOR, P_SRC, P_LIKED, CREATE_AT, UPDATE_AT
    };

    public static final String[] COLUMNS_TYPES = {
            "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER", "TEXT", "TEXT"
    };

    private final static String TAG = "MODEL_PEXELS";
    private String error = null;

    MyDatabase helper;
    Context context;

    public MODEL_PEXELS(Context context) {
        this.context = context;
        helper = MyDatabase.getInstance(context, null, -1);
        boolean check = helper.initializeTable(helper.getWritableDatabase(), TABLE_NAME, COLUMNS, COLUMNS_TYPES, "");
        if (!check) {
            error = MyDatabase.getError();
        }
    }

    public String getError() {
        return error;
    }

    /**
     * Returns the new row id from insert, or the existing id when a row with that id is already
     * present, so a repeated create does not overwrite stored data.
     */
    public long create(PexelImage img) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // A non-positive id is left out of the values so SQLite assigns one through AUTOINCREMENT;
        // a positive id that is not yet stored is inserted explicitly.
        if (img.getId() > 0) {
            ArrayList<PexelImage> images = read("SELECT * FROM " + TABLE_NAME + " WHERE " + _ID + " = ?", new String[]{String.valueOf(img.getId())});
            if (images != null && images.size() > 0)
                return img.getId();
            else
                values.put(_ID, img.getId());
        }
        // Categories are serialised as, for example, a map {3="Nature"} becoming
        // [{"id":3,"name":"Nature"}]; an entry that fails to serialise is skipped and the rest are
        // kept.
        JSONArray jsonArray = new JSONArray();
        if (img.getCategories() != null) {
            for (Map.Entry<Integer, String> entry : img.getCategories().entrySet()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", entry.getKey());
                    jsonObject.put("name", entry.getValue());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An empty map writes nothing, so the column stays null and read leaves the image's
            // categories unset.
            if (jsonArray.length() > 0)
                values.put(CATEGORIES, jsonArray.toString());
        }

        values.put(P_WIDTH, String.valueOf(img.getWidth()));
        values.put(P_HEIGHT, String.valueOf(img.getHeight()));
        values.put(P_URL, img.getUrl());
        values.put(P_PHOTOGRAPHER, img.getPhotographer());
        values.put(P_PHOTOGRAPHER_URL, img.getPhotographer_url());
        values.put(P_PHOTOGRAPHER_ID, String.valueOf(img.getPhotographer_id()));
        values.put(P_AVG_COLOR, img.getAvg_color());
        // src is stored as its string form; read hands that string back to setSrc, which can throw
        // JSONException.
        values.put(P_SRC, img.getSrc().toString());
        values.put(P_LIKED, img.getLiked());
        // Timestamps are epoch milliseconds stored as text; zero or negative values are replaced
        // with the current time, so every inserted row has both fields set.
        if (img.getCreate_at() > 0)
            values.put(CREATE_AT, String.valueOf(img.getCreate_at()));
        else
            values.put(CREATE_AT, String.valueOf(System.currentTimeMillis()));
        if (img.getUpdate_at() > 0)
            values.put(UPDATE_AT, String.valueOf(img.getUpdate_at()));
        else
            values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));

        // SQLiteDatabase.insert returns -1 if the row could not be inserted.
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Runs any caller-supplied SELECT with bound arguments and maps each row to a PexelImage; the
     * query must return all the columns read below, since getColumnIndex yields -1 for a missing
     * one.
     */
    public ArrayList<PexelImage> read(String query, String[] values) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(query, values);
        // The list stays null when the query matches no rows, so callers must test for null rather
        // than only for an empty list.
        ArrayList<PexelImage> arrayList = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PexelImage img = new PexelImage();
                img.setId(cursor.getInt(cursor.getColumnIndex(_ID)));
                // Width, height and photographer id go through Long.parseLong, so a null or
                // non-numeric stored value throws NumberFormatException.
                img.setWidth(Long.parseLong(cursor.getString(cursor.getColumnIndex(P_WIDTH))));
                img.setHeight(Long.parseLong(cursor.getString(cursor.getColumnIndex(P_HEIGHT))));
                img.setUrl(cursor.getString(cursor.getColumnIndex(P_URL)));
                img.setPhotographer(cursor.getString(cursor.getColumnIndex(P_PHOTOGRAPHER)));
                img.setPhotographer_url(cursor.getString(cursor.getColumnIndex(P_PHOTOGRAPHER_URL)));
                img.setPhotographer_id(Long.parseLong(cursor.getString(cursor.getColumnIndex(P_PHOTOGRAPHER_ID))));
                img.setAvg_color(cursor.getString(cursor.getColumnIndex(P_AVG_COLOR)));
                try {
                    img.setSrc(cursor.getString(cursor.getColumnIndex(P_SRC)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                img.setLiked(cursor.getInt(cursor.getColumnIndex(P_LIKED)));
                // Timestamps are parsed only when present, so a row with null create_at or
                // update_at keeps the PexelImage default for that field.
                if (cursor.getString(cursor.getColumnIndex(CREATE_AT)) != null)
                    img.setCreate_at(Long.parseLong(cursor.getString(cursor.getColumnIndex(CREATE_AT))));
                if (cursor.getString(cursor.getColumnIndex(UPDATE_AT)) != null)
                    img.setUpdate_at(Long.parseLong(cursor.getString(cursor.getColumnIndex(UPDATE_AT))));
                // Rebuilds the id-to-name map from the JSON array written by create or update; a
                // malformed array is logged and the image is returned without categories.
                String strImgCat = cursor.getString(cursor.getColumnIndex(CATEGORIES));
                if (strImgCat != null && strImgCat.length() > 0) {
                    try {
                        JSONArray jsonArray = new JSONArray(strImgCat);
                        Map<Integer, String> imgCats = new HashMap<>();
                        if (jsonArray.length() > 0) {
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(index);
                                imgCats.put(jsonObject.getInt("id"), jsonObject.getString("name"));
                            }
                        }
                        if (imgCats.size() > 0)
                            img.setCategories(imgCats);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The list is created lazily on the first row, which is why an empty result stays
                // null.
                if (arrayList == null)
                    arrayList = new ArrayList<PexelImage>();
                arrayList.add(img);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return arrayList;
    }

    /**
     * Rewrites every data column of the row whose id matches img and returns the number of rows
     * changed, 0 when no row has that id; create_at is never touched.
     */
    public int update(PexelImage img) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        JSONArray jsonArray = new JSONArray();
        if (img.getCategories() != null) {
            for (Map.Entry<Integer, String> entry : img.getCategories().entrySet()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", entry.getKey());
                    jsonObject.put("name", entry.getValue());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With a null or empty category map the categories column is omitted, so the
            // previously stored categories remain.
            if (jsonArray.length() > 0)
                values.put(CATEGORIES, jsonArray.toString());
        }

        values.put(P_WIDTH, String.valueOf(img.getWidth()));
        values.put(P_HEIGHT, String.valueOf(img.getHeight()));
        values.put(P_URL, img.getUrl());
        values.put(P_PHOTOGRAPHER, img.getPhotographer());
        values.put(P_PHOTOGRAPHER_URL, img.getPhotographer_url());
        values.put(P_PHOTOGRAPHER_ID, String.valueOf(img.getPhotographer_id()));
        values.put(P_AVG_COLOR, img.getAvg_color());
        values.put(P_SRC, img.getSrc().toString());
        values.put(P_LIKED, img.getLiked());
        // update_at always takes the current time, ignoring any value set on img.
        values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));

        return db.update(TABLE_NAME, values, _ID + " = ?", new String[]{String.valueOf(img.getId())});
    }

    /**
     * Removes the row by img's id and returns the number of rows deleted, 0 if none matched.
     */
    public int delete(PexelImage img) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete(TABLE_NAME, _ID + " = ?", new String[]{String.valueOf(img.getId())});
    }
}
