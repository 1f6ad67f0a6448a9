/*
 * Manages a local SQLite database with a CATEGORIES table and an IMAGES table, and maps their rows
 * to OfflineCategories and OfflineImages objects. Insert methods upsert: they look the row up by
 * _ID, update it when found and insert it otherwise. Category lookup, insert and update go through
 * the db field, so open() must be called first, and again after a category insert, which closes
 * that handle. Image methods and both deletes get their own handle from the helper. Query methods
 * return null rather than an empty list when nothing matches.
 */
package in.ixradex.discover_branding;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class OfflineGallery extends SQLiteOpenHelper {
    private static final String TAG = "DS_OFF_GLRY";
    public static final String DB = "OFFLINE_GALLERY";
    public static final int VERSION = 1;
    /**
     * Key column for every lookup, update and delete in this class.
     */
    public static final String ID = "_ID";
    public static String TABLE_CATEGORIES = "CATEGORIES";
    public static String TABLE_IMAGES = "IMAGES";

    public static final String[] columnsWithOffline = new String[]{ID, "NAME", "URL", "CATEGORY","OFFLINE"};
    public static final String[] columnsWithoutOffline = new String[]{ID, "NAME", "URL", "CATEGORY"};

    SQLiteDatabase db;

    public OfflineGallery(Context context) {
        super(context, DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; the empty suffix makes each CREATE
        // use the plain table name.
        db.execSQL(getCategoryTableQuery(""));
        db.execSQL(getImagesTableQuery(""));
        Log.w("DS_OFFLINE_DATA", "CREATED");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For each table, the steps are: create a copy named with the new version (for example
        // CATEGORIES_2), copy every row with SELECT *, drop the old table, and rename the copy
        // back. SELECT * needs the old and new tables to have the same column count and order.
        // Each table has its own try, so a failure on CATEGORIES is logged and IMAGES is still
        // attempted.
        try {
            db.execSQL(getCategoryTableQuery("_" + newVersion));
            db.execSQL("INSERT INTO " + TABLE_CATEGORIES + "_" + newVersion + " SELECT * FROM " + TABLE_CATEGORIES + ";");
            db.execSQL("DROP TABLE " + TABLE_CATEGORIES + ";");
            db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + "_" + newVersion + " RENAME TO " + TABLE_CATEGORIES + ";");
        } catch (Exception e) {
            Log.w(TAG, "onUpgrade: TABLE_CATEGORIES Table - " + e);
        }
        try {
            db.execSQL(getImagesTableQuery("_" + newVersion));
            db.execSQL("INSERT INTO " + TABLE_IMAGES + "_" + newVersion + " SELECT * FROM " + TABLE_IMAGES + ";");
            db.execSQL("DROP TABLE " + TABLE_IMAGES + ";");
            db.execSQL("ALTER TABLE " + TABLE_IMAGES + "_" + newVersion + " RENAME TO " + TABLE_IMAGES + ";");
        } catch (Exception e) {
            Log.w(TAG, "onUpgrade: TABLE_IMAGES Table - " + e);
        }

        Log.w("DS_OFFLINE_DATA", "UPGRADED");

    }

    /**
     * The flag is appended to the table name: onCreate passes "" and onUpgrade passes "_" plus the
     * version. _ID is AUTOINCREMENT, but insertCategory supplies it explicitly, so the stored IDs
     * match the caller's IDs.
     */
    private String getCategoryTableQuery(String flag) {
        return "CREATE TABLE " + TABLE_CATEGORIES + flag + " (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "MAIN TEXT, " +
                "MAIN_ICON TEXT, " +
                "MAIN_SORT TEXT, " +
                "CHILD TEXT, " +
                "CHILD_ICON TEXT, " +
                "CHILD_SORT TEXT);";
    }

    /**
     * _ID here is a plain INTEGER with no key, so the table itself accepts duplicate IDs. The
     * lookup in insertImage before each insert is what keeps one row per ID.
     */
    private String getImagesTableQuery(String flag) {
        return "CREATE TABLE " + TABLE_IMAGES + flag + " (" +
                "_ID INTEGER, " +
                "NAME TEXT, " +
                "URL TEXT, " +
                "CATEGORY TEXT, " +
                "OFFLINE TEXT);";
    }

    boolean open() {
        try {
            // Assigns the db field that getCategories, insertCategory and updateCategory use.
            // Returns false when the database cannot be opened.
            db = getWritableDatabase();

            return db.isOpen();
        } catch (SQLiteException e) {
            new Exception("Error: Offline database not open");
        }
        return false;
    }

    boolean insertCategory(OfflineCategories offlineCategories) {


        boolean rowID = false;
        // Looks the ID up through getCategories; a non-null result means the row exists, and it is
        // updated instead of inserted.
        String query = "SELECT * FROM " + OfflineGallery.TABLE_CATEGORIES + " WHERE " + OfflineGallery.ID + " = ?";
        ArrayList<OfflineCategories> ref = getCategories(query, new String[]{String.valueOf(offlineCategories.getID())});
        if (ref != null && ref.size() > 0) {
            rowID = updateCategory(offlineCategories);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(OfflineGallery.ID, offlineCategories.getID());
            cv.put("MAIN", offlineCategories.getMAIN());
            cv.put("MAIN_ICON", offlineCategories.getMAIN_ICON());
            cv.put("MAIN_SORT", offlineCategories.getMAIN_SORT());
            cv.put("CHILD", offlineCategories.getCHILD());
            cv.put("CHILD_ICON", offlineCategories.getCHILD_ICON());
            cv.put("CHILD_SORT", offlineCategories.getCHILD_SORT());
            // insert returns -1 on failure, which becomes false below.
            long insert = db.insert(OfflineGallery.TABLE_CATEGORIES,
                    null,
                    cv
            );

            // Closes the shared db handle, so the next category call needs open() again. The
            // update branch leaves the handle open.
            db.close();

            if (insert == -1) {
                rowID = false;
            } else
                rowID = true;



        }
        return rowID;
    }

    /**
     * Runs any raw query on the db field and builds one object per row. The query must return all
     * seven columns read below; a failed read is caught and logged, and only the rows already
     * added are kept.
     */
    ArrayList<OfflineCategories> getCategories(String QUERY, String[] args) {
        ArrayList<OfflineCategories> list = new ArrayList<>();
        String[] CATEGORIES = new String[]{
                ID,
                "MAIN",
                "MAIN_ICON",
                "MAIN_SORT",
                "CHILD",
                "CHILD_ICON",
                "CHILD_SORT"};

        Cursor categories = null;
        try {

            categories = db.rawQuery(QUERY, args);
            if (categories != null && categories.moveToFirst()) {
                do {
                    OfflineCategories category = new OfflineCategories();
                    category.setID(categories.getInt(categories.getColumnIndex(ID)));
                    category.setMAIN(categories.getString(categories.getColumnIndex(CATEGORIES[1])));
                    category.setMAIN_ICON(categories.getString(categories.getColumnIndex(CATEGORIES[2])));
                    category.setMAIN_SORT(categories.getString(categories.getColumnIndex(CATEGORIES[3])));
                    category.setCHILD(categories.getString(categories.getColumnIndex(CATEGORIES[4])));
                    category.setCHILD_ICON(categories.getString(categories.getColumnIndex(CATEGORIES[5])));
                    category.setCHILD_SORT(categories.getString(categories.getColumnIndex(CATEGORIES[6])));

                    list.add(category);

                } while (categories.moveToNext());
            }

        } catch (Exception e) {
            Log.w("DS_OfflineGallery", "GET CATEGORIES: " + e);
        } finally {
            if (categories != null)
                categories.close();
        }

        // An empty list becomes null, which is why insertCategory tests ref != null.
        if (list.size() <= 0)
            list = null;
        return list;
    }

    boolean updateCategory(OfflineCategories offlineCategories) {

        String[] Columns = new String[]{
                "MAIN",
                "MAIN_ICON",
                "MAIN_SORT",
                "CHILD",
                "CHILD_ICON",
                "CHILD_SORT"};

        ContentValues cv = new ContentValues();
        cv.put(Columns[0], offlineCategories.getMAIN());
        cv.put(Columns[1], offlineCategories.getMAIN_ICON());
        cv.put(Columns[2], offlineCategories.getMAIN_SORT());
        cv.put(Columns[3], offlineCategories.getCHILD());
        cv.put(Columns[4], offlineCategories.getCHILD_ICON());
        cv.put(Columns[5], offlineCategories.getCHILD_SORT());

        // _ID itself is not changed. The result is true only when at least one row with that ID
        // was updated, so an ID that is not stored gives false.
        return db.update(OfflineGallery.TABLE_CATEGORIES, cv, ID + " = ?", new String[]{String.valueOf(offlineCategories.getID())}) > 0;
    }

    int deleteCategory(OfflineCategories offlineCategories) {
        // Uses its own writable handle, so it does not need open(); it returns the number of rows
        // removed.
        return getWritableDatabase().delete(OfflineGallery.TABLE_CATEGORIES, ID + " = ?", new String[]{String.valueOf(offlineCategories.getID())});
    }


    boolean insertImage(OfflineImages images) {
        boolean rowID;
        // Handle used for the insert only; the lookup and the update path get their own handles.
        SQLiteDatabase db1 = getWritableDatabase();
        String query = "SELECT * FROM " + OfflineGallery.TABLE_IMAGES + " WHERE " + OfflineGallery.ID + " = ?";
        ArrayList<OfflineImages> ref = getImages(query, new String[]{String.valueOf(images.getID())});
        if (ref != null && ref.size() > 0) {
            rowID = updateImages(images);
        } else {
            ContentValues values = new ContentValues();
            values.put(ID, images.getID());
            values.put("NAME", images.getNAME());
            values.put("URL", images.getURL());
            values.put("CATEGORY", images.getCATEGORY());
            // OFFLINE is written only when non-null; on insert, an omitted column is stored as
            // NULL.
            if (images.getOFFLINE() != null)
                values.put("OFFLINE", images.getOFFLINE());

            long insert = db1.insert(OfflineGallery.TABLE_IMAGES,
                    null,
                    values
            );
            if (insert == -1) {
                rowID = false;
            } else
                rowID = true;
        }

        return rowID;
    }

    ArrayList<OfflineImages> getImages(String QUERY, String[] args) {
        // A local handle that shadows the db field, so image queries need no call to open().
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<OfflineImages> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(QUERY, args);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    OfflineImages offlineImages = new OfflineImages();
                    offlineImages.setID(cursor.getInt(cursor.getColumnIndex(ID)));
                    offlineImages.setNAME(cursor.getString(cursor.getColumnIndex("NAME")));
                    offlineImages.setURL(cursor.getString(cursor.getColumnIndex("URL")));
                    offlineImages.setCATEGORY(cursor.getString(cursor.getColumnIndex("CATEGORY")));
                    offlineImages.setOFFLINE(cursor.getString(cursor.getColumnIndex("OFFLINE")));

                    list.add(offlineImages);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.w("DS_OfflineGallery", "GET IMAGES: " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (list.size() <= 0)
            list = null;

        return list;
    }

    boolean updateImages(OfflineImages offlineImages) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("NAME", offlineImages.getNAME());
        values.put("URL", offlineImages.getURL());
        values.put("CATEGORY", offlineImages.getCATEGORY());
        // Skipping a null OFFLINE keeps the stored value, so an update without an OFFLINE value
        // does not clear it.
        if (offlineImages.getOFFLINE() != null)
            values.put("OFFLINE", offlineImages.getOFFLINE());

        int update = db.update(OfflineGallery.TABLE_IMAGES, values, ID + " = ?", new String[]{String.valueOf(offlineImages.getID())});


        return update > 0;
    }

    boolean deleteImage(OfflineImages images) {
        // True when one or more rows were removed. Because IMAGES accepts duplicate IDs, every row
        // with that ID is deleted.
        int delete = getWritableDatabase().delete(OfflineGallery.TABLE_IMAGES, ID + " = ?", new String[]{String.valueOf(images.getID())});

        return delete > 0;
    }

}
