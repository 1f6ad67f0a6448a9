/*
 * Wraps one shared SQLiteOpenHelper for the app's database, and lets each model class create or
 * extend its own table at runtime. Models call getInstance and then initializeTable with parallel
 * column-name and type arrays. initializeTable checks sqlite_master for the table, then either
 * runs a generated CREATE TABLE or calls checkColumns to add missing columns. Failures travel back
 * through one static error string, which each model copies right after initializeTable returns
 * false. onCreate and onUpgrade are empty, so no schema work happens in the usual helper
 * callbacks.
 */
package in.ixradex.discover_branding.MyDatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabase extends SQLiteOpenHelper {

    private static String DB_NAME = "DS";
    private static int DB_VERSION = 1;
    Context context;

    /**
     * Static and shared by all tables, so it holds only the outcome of the latest initialization
     * or column check.
     */
    private static String error;

    static String getError() {
        return error;
    }

    static void setError(String error) {
        MyDatabase.error = error;
    }

    MyDatabase(Context context, String DB_NAME, int DB_VERSION) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    static MyDatabase sql;

    /**
     * Non-null names and versions other than -1 overwrite the stored defaults, but only the first
     * call actually builds the singleton; later arguments change the statics without reopening the
     * database.
     */
    static synchronized MyDatabase getInstance(Context context, String dbName, int dbVersion) {
        if (dbName == null)
            dbName = DB_NAME;
        else
            DB_NAME = dbName;

        if (dbVersion == -1)
            dbVersion = DB_VERSION;
        else
            DB_VERSION = dbVersion;
        if (sql == null) {
            sql = new MyDatabase(context, dbName, dbVersion);
        }
        return sql;
    }

    /**
     * Uses the stored name and version, which an earlier call to the three-argument overload may
     * already have replaced.
     */
    static synchronized MyDatabase getInstance(Context context) {

        if (sql == null) {
            sql = new MyDatabase(context, DB_NAME, DB_VERSION);
        }
        return sql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns true when the table was created or its columns were checked without a recorded
     * error, and false otherwise.
     */
    boolean initializeTable(SQLiteDatabase db, String tableName, String[] columns,
                            String[] columnsType, String tableType) {
        if (!db.isOpen()) {
            error = "Database is not opened!";
        }
        boolean is = isTableExists(tableName);
        // Clears any error from earlier work, so the check below sees only what this table's
        // creation or column check recorded.
        setError(null);
        if (!is) {
            db.execSQL(getCreateQuery(tableName, columns, columnsType, tableType));
        } else {
            checkColumns(db, tableName, columns, columnsType);
        }

        if (getError() != null) {
            error = getError();
            if (error.equals(tableName + " data not found!")) {
                db.execSQL(getCreateQuery(tableName, columns, columnsType, tableType));
            }
            return false;
        }

        return true;
    }

    /**
     * sqlite_master holds one row per schema object, so a matching table row means the table
     * exists.
     */
    boolean isTableExists(String tableName) {
        Cursor c = this.getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
        boolean a = false;
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            a = true;
        }
        if (c != null)
            c.close();
        return a;
    }

    /**
     * For example, tableName "pexel_categories", columns {id, name} and an empty tableType give
     * "CREATE TABLE IF NOT EXISTS pexel_categories (id INTEGER PRIMARY KEY AUTOINCREMENT, name
     * TEXT);"; a non-empty tableType such as "x" adds "_x" to the table name.
     */
    static String getCreateQuery(String tableName, String[] columns, String[] columnsType, String tableType) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(tableType.length() == 0 ? "" : "_" + tableType).append(" (");
        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            String type = columnsType[i];
            // The first column gets no leading comma and is marked as the autoincrement primary
            // key, which is why every model lists id first.
            if (i > 0 && !col.equals("id")) {
                query.append(", ");
                query.append(col).append(" ").append(type);
            } else {
                query.append(col).append(" ").append(type);
                query.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        query.append(");");
        return query.toString();
    }

    /**
     * Adds each expected column missing from an existing table; existing columns are never dropped
     * or retyped, and any exception's message is stored as the static error.
     */
    static void checkColumns(SQLiteDatabase db, String tableName, String[] columns, String[] columnsType) {
        Cursor dbcc = null;
        try {
            // table_info returns one row per existing column, with its name and type.
            dbcc = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (dbcc != null && dbcc.getCount() != columns.length) {
                for (int i = 0; i < columns.length; i++) {
                    boolean available = false;
                    if (dbcc.moveToFirst()) {
                        do {
                            String col = dbcc.getString(dbcc.getColumnIndex("name"));
                            dbcc.getString(dbcc.getColumnIndex("type"));
                            if (col.equals(columns[i])) {
                                available = true;
                            }
                        } while(dbcc.moveToNext());
                    }
                    // Each missing column is added with its declared type; existing rows get null
                    // in it.
                    if (!available) {
                        db.execSQL("ALTER TABLE " + tableName
                                + " ADD COLUMN " + columns[i] + " " + columnsType[i]);
                    }
                }
            } else {
                setError((tableName + " data not found!"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                setError(e.getMessage());
        } finally {
            if (dbcc != null)
                dbcc.close();
        }
    }

}
