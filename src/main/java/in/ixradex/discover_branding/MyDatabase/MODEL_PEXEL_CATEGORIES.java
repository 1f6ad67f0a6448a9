/*
 * Keeps a table of category names with numeric ids, used as a name-to-id lookup. The constructor
 * ensures the table exists through the shared helper, using whatever name and version the helper
 * singleton already holds. create first looks the name up with read and only inserts when no match
 * is found, so each name maps to one id. update and delete address rows by id and return the
 * number of rows affected.
 */
package in.ixradex.discover_branding.MyDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class MODEL_PEXEL_CATEGORIES {
    public static final String _ID = "id";
    public static final String TABLE_NAME = "pexel_categories";
    public static final String NAME = "name";
    public static final String CREATE_AT = "create_at";
    public static final String UPDATE_AT = "update_at";

    /**
     * Each name pairs by index with its SQL type; the first column, id, becomes the autoincrement
     * primary key.
     */
    public static final String[] COLUMNS = {_ID, NAME, CREATE_AT, UPDATE_AT};
    public static final String[] COLUMNS_TYPES = {"INTEGER", "TEXT", "TEXT", "TEXT"};

    private String error = null;

    private MyDatabase helper;
    Context context;

    public MODEL_PEXEL_CATEGORIES(Context context) {
        this.context = context;
        helper = MyDatabase.getInstance(context);
        boolean check = helper.initializeTable(helper.getWritableDatabase(), TABLE_NAME, COLUMNS, COLUMNS_TYPES, "");
        if (!check)
            error = MyDatabase.getError();
    }

    public String getError() {
        return error;
    }

    /**
     * For example, create("Nature") returns the stored id if that name exists; otherwise it
     * inserts a row and returns its new id, or -1 if insert fails.
     */
    public long create(String name) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int id = -1;
        Map<Integer, String> map = read("SELECT * FROM " + TABLE_NAME + " WHERE NAME = ?", new String[]{name});
        // If several rows share the name, the id taken is whichever the HashMap iterates first.
        if (map != null && map.size() > 0) {
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                id = entry.getKey();
                break;
            }
        }
        if (id > 0) {
            return id;
        }
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(CREATE_AT, String.valueOf(System.currentTimeMillis()));
        values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Returns id-to-name pairs for every row of the query, or null when nothing matches; the query
     * must select both the id and name columns.
     */
    public Map<Integer, String> read(String query, String[] values) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(query, values);
        Map<Integer, String> map = null;
        if (cursor != null && cursor.moveToFirst()) {
            map = new HashMap<>();
            do {
                int id = cursor.getInt(cursor.getColumnIndex(_ID));
                String cat = cursor.getString(cursor.getColumnIndex(NAME));
                map.put(id, cat);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return map;
    }

    /**
     * Renames the row with the given id and refreshes update_at; it returns the number of rows
     * changed.
     */
    public int update(String name, int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));

        return db.update(TABLE_NAME, values, _ID + " = ?", new String[]{String.valueOf(id)});
    }

    public int delete(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete(TABLE_NAME, _ID + " = ?", new String[]{String.valueOf(id)});
    }
}
