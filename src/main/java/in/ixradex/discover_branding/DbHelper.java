/*
 * Stores the app's local data in one SQLite database with six tables: users, notifications,
 * transactions, forms, form responses and form statistics. Objects are mapped to rows and back. A
 * single shared instance from getInstance serves every insert, get, update and delete method.
 * Schema changes are repaired by checkColumns, which adds any column listed in a table's name/type
 * arrays that the live table lacks. Upgrades rebuild each table through a temporary copy. Several
 * methods report problems through one static error string instead of throwing, and the get methods
 * run caller-supplied SQL and return null rather than an empty list when nothing matches.
 */
package in.ixradex.discover_branding;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each table has three definitions that must agree by column name: a hand-written CREATE
 * statement, a name array and a parallel type array. The arrays drive checkColumns and the upgrade
 * copy; the CREATE statements are used only when a table is first built.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = "DS_HELPER";
    //        Table Names
    static final String USER_TABLE = "USERS";
    static final String NOTIFICATION_TABLE = "NOTIFICATIONS";
    static final String TABLE_TRANSACTIONS = "TRANSACTIONS";
    static final String TABLE_FORMS = "FORMS";
    static final String TABLE_FORM_STATS = "form_builder_stats";
    static final String TABLE_FORMS_RESPONSE = "FORMS_RESPONSE";
    /**
     * Singleton filled lazily by getInstance; package code can also read it directly.
     */
    static DbHelper dbHelper;
    /**
     * Static, so it is shared by every caller. It is overwritten by the latest setError and
     * cleared only where initializeTable resets it, so a caller should read it right after the
     * call it cares about.
     */
    static String error;
    //     User Table Columns
    static final String ID = "ID";
    static final String NAME = "NAME";
    static final String DESIGNATION = "DESIGNATION";
    static final String MOBILE = "MOBILE";
    static final String EMAIL = "EMAIL";
    static final String ADDRESS1 = "ADDRESS1";
    static final String ADDRESS2 = "ADDRESS2";
    static final String CITY = "CITY";
    static final String POSTAL = "POSTAL";
    static final String STATE = "STATE";
    static final String IMEI = "IMEI";
    static final String COUNTRY = "COUNTRY";
    static final String WEBSITE = "WEBSITE";
    static final String REF_ID = "REF_ID";
    static final String DEALER_NUMBER = "DEALER_NUMBER";
    static final String REG_DATE = "REG_DATE";
    static final String DEMO_DATE = "DEMO_DATE";
    static final String EXPIRY_DATE = "EXPIRY_DATE";
    //     Notification Table Columns
    static final String NOTIFICATION_DATA = "DATA";
    static final String NOTIFICATION_DATETIME = "DATEANDTIME";
    static final String NOTIFICATION_READ = "READ";
    static final String NOTIFICATION_OPEN = "OPEN";
    //      Transactions Table Columns
    final static String TRANSACTION_ONLINE_ID = "TRANSACTION_ONLINE_ID";
    final static String TRANSACTION_FOR = "TRANSACTION_FOR";
    final static String TRANSACTION_AMOUNT = "AMOUNT";
    final static String TRANSACTION_STATUS = "STATUS";
    final static String TRANSACTION_DETAILS = "TRANSACTION_DETAILS";
    final static String TRANSACTION_RESPONSE = "TRANSACTION_RESPONSE";
    //    all tables columns
    static final String CREATE_AT = "CREATE_AT";
    static final String UPDATE_AT = "UPDATE_AT";
    //    Form builder table columns
    static final String FORM_NAME = "FORM_NAME";
    static final String FORM_PROFILE_DETAILS = "PROFILE_DETAILS";
    static final String FORM_NOTIFY = "FORM_NOTIFY";
    static final String FORM_ONLINE_ID = "ONLINE_ID";
    static final String FORM_SERVICES = "SERVICES";
    static final String FORM_FIELDS = "FORM_FIELDS";
    static final String FORM_DATA = "FORM_DATA";
    static final String FORM_EXPIRY = "FORM_EXPIRY";
    //    Form Response Table Columns
    static final String FORMS_RESPONSE_ONLINE_ID = "ONLINE_ID";
    static final String FORMS_RESPONSE_FORM_ID = "FORM_ID";
    static final String FORMS_RESPONSE_DATA = "RESPONSE";
    //    Form Stats Table Columns
    static final String FORM_STATS_USER = "user_id";
    static final String FORM_STATS_IP = "ip";
    static final String FORM_STATS_URL = "url";
    static final String FORM_STATS_DATA = "data";
    //    Database
    static final String DB = "DISCOVER";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and runs
     * onUpgrade when it is higher. For this value the upgrade's temporary tables are named like
     * USERS_30.
     */
    static final int VERSION = 30;
    /**
     * Holds no ID entry, so checkColumns and the upgrade copy never look at the users key column.
     */
    private final String[] table_user_columns = new String[]{
            NAME, DESIGNATION, MOBILE, EMAIL, ADDRESS1, ADDRESS2, CITY, STATE, POSTAL, IMEI,
            COUNTRY, WEBSITE, REF_ID, DEALER_NUMBER, REG_DATE, DEMO_DATE, EXPIRY_DATE

    };
    /**
     * Parallel to table_user_columns: entry i is the SQL type of column i, and both arrays must
     * have the same length or upgradeDatabase refuses to run.
     */
    private final String[] table_user_columns_type = new String[]{
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"

    };
    private final String[] table_notification_columns = new String[]{
            ID, NOTIFICATION_DATA, NOTIFICATION_DATETIME, NOTIFICATION_READ, NOTIFICATION_OPEN
    };
    private final String[] table_notification_columns_type = new String[]{
            "INTEGER", "TEXT", "TEXT", "INTEGER", "INTEGER"
    };
    private final String[] table_transaction_columns = new String[]{
            ID, TRANSACTION_ONLINE_ID, TRANSACTION_FOR, TRANSACTION_AMOUNT, TRANSACTION_STATUS, TRANSACTION_DETAILS, TRANSACTION_RESPONSE,
            CREATE_AT, UPDATE_AT
    };
    private final String[] table_transaction_columns_type = new String[]{
            "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT"
    };
    /**
     * Lists FORM_DATA and FORM_EXPIRY, which the FORMS CREATE statement lacks. checkColumns
     * therefore adds these two columns whenever it runs on the forms table.
     */
    private String[] table_form_columns = new String[]{
            ID, FORM_ONLINE_ID, FORM_NAME, FORM_PROFILE_DETAILS, FORM_NOTIFY, FORM_SERVICES, FORM_FIELDS,
            FORM_DATA, FORM_EXPIRY, CREATE_AT, UPDATE_AT
    };
    private String[] table_form_columns_types = new String[]{
            "INTEGER", "INTEGER", "TEXT", "TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"
    };
    private final String[] table_form_responses_columns = new String[]{
            ID, FORMS_RESPONSE_FORM_ID, FORMS_RESPONSE_ONLINE_ID, FORMS_RESPONSE_DATA, CREATE_AT, UPDATE_AT
    };
    private final String[] table_form_responses_columns_type = new String[]{
            "INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT"
    };
    private final String[] table_form_stats_columns = new String[]{
            ID, FORM_STATS_USER, FORM_STATS_IP, FORM_STATS_URL, FORM_STATS_DATA, CREATE_AT, UPDATE_AT
    };
    private final String[] table_form_stats_columns_type = new String[]{
            "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"
    };
    /**
     * Written only by insertNotifications. It holds the row id of the last notification insert, or
     * -1 if that insert failed.
     */
    private long lastInsertedID = -1;

    /**
     * Passes a null cursor factory, so default cursors are used. SQLiteOpenHelper opens or creates
     * the file only on the first getReadableDatabase or getWritableDatabase call.
     */
    DbHelper(Context context) {
        super(context, DB, null, VERSION);
    }

    /**
     * Returns the shared message last recorded by any method here, or null if initializeTable
     * cleared it and nothing has failed since.
     */
    static String getError() {
        return error;
    }

    /**
     * Replaces, rather than appends to, the current message. upgradeDatabase concatenates by hand
     * when it wants to keep earlier messages.
     */
    static void setError(String err) {
        error = err;
    }

    /**
     * alterName is appended as given, so callers pass "" for the real table or "_" plus the
     * version for the upgrade copy. Example: "_30" gives TRANSACTIONS_30.
     */
    private String getTransactionsTableQuery(String alterName) {
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE_TRANSACTIONS + "" + alterName + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TRANSACTION_ONLINE_ID + " INTEGER, "
                + TRANSACTION_FOR + " TEXT, "
                + TRANSACTION_AMOUNT + " TEXT, "
                + TRANSACTION_DETAILS + " TEXT, "
                + TRANSACTION_RESPONSE + " TEXT, "
                + TRANSACTION_STATUS + " TEXT, "
                + CREATE_AT + " TEXT, "
                + UPDATE_AT + " TEXT"
                + ");";
    }

    /**
     * The statement creates nine columns while table_form_columns lists eleven. FORM_DATA and
     * FORM_EXPIRY reach the table only through checkColumns.
     */
    private String getFormBuilderTableQuery(String alterName) {
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE_FORMS + alterName + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FORM_ONLINE_ID + " INTEGER, "
                + FORM_NAME + " TEXT, "
                + FORM_PROFILE_DETAILS + " TEXT, "
                + FORM_SERVICES + " TEXT, "
                + FORM_FIELDS + " TEXT, "
                + FORM_NOTIFY + " INTEGER, "
                + CREATE_AT + " TEXT, "
                + UPDATE_AT + " TEXT"
                + ");";
    }

    /**
     * Same pattern as the other builders: alterName is concatenated directly onto
     * form_builder_stats.
     */
    public String getFormStatsTableQuery(String alterName) {
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE_FORM_STATS + alterName + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FORM_STATS_USER + " INTEGER, "
                + FORM_STATS_IP + " TEXT, "
                + FORM_STATS_URL + " TEXT, "
                + FORM_STATS_DATA + " TEXT, "
                + CREATE_AT + " TEXT, "
                + UPDATE_AT + " TEXT"
                + ");";
    }

    /**
     * Builds the response table with its local FORM_ID and ONLINE_ID link columns plus the
     * RESPONSE text.
     */
    private String getFormsResponseTableQuery(String alterName) {
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE_FORMS_RESPONSE + alterName + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FORMS_RESPONSE_FORM_ID + " INTEGER, "
                + FORMS_RESPONSE_ONLINE_ID + " INTEGER, "
                + FORMS_RESPONSE_DATA + " TEXT, "
                + CREATE_AT + " TEXT, "
                + UPDATE_AT + " TEXT"
                + ");";
    }

    /**
     * Synchronized so concurrent first calls create only one helper. Once it exists, the context
     * argument of later calls is ignored.
     */
    static synchronized DbHelper getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new DbHelper(context);
        }
        return dbHelper;
    }

    /** Allows to initialize Table */
    boolean initializeTable(SQLiteDatabase db, String tableName, String[] table_columns, String[] table_columns_type, String alterName) {
        // The message set here is discarded by the setError(null) call a few lines below.
        if (!db.isOpen()) {
            error = "Database is not opened!";
        }
        // Uses the passed handle, not getReadableDatabase, so this can run on a database that is
        // still being opened.
        boolean isTableExists = isTableExists(db, tableName);
        // Clears the shared error so that the check below sees only errors raised by this call's
        // create or checkColumns.
        setError(null);
        if (!isTableExists) {
            db.execSQL(getCreateQuery(tableName, table_columns, table_columns_type, alterName));
        } else {
            checkColumns(db, tableName, table_columns, table_columns_type);
        }
        if (getError() != null) {
            error = getError();
            // On the not-found message the CREATE IF NOT EXISTS statement is run again. It changes
            // nothing when a table of that name exists, and the method still returns false.
            if (error.equals(tableName + " data not found!")) {
                db.execSQL(getCreateQuery(tableName, table_columns, table_columns_type, alterName));
            }
            return false;
        }
        return true;
    }

    /**
     * Builds a CREATE statement from the parallel name/type arrays. Unlike the hand-written
     * builders, it inserts "_" itself: tableName FORMS with alterName "7" gives FORMS_7, and an
     * empty alterName gives FORMS. Example: columns {ID, FORM_ONLINE_ID} with types {INTEGER,
     * INTEGER} produce "CREATE TABLE IF NOT EXISTS FORMS (ID INTEGER PRIMARY KEY AUTOINCREMENT,
     * ONLINE_ID INTEGER);".
     */
    static String getCreateQuery(String tableName, String[] table_columns, String[] table_columns_type, String alterName) {
        StringBuilder qry = new StringBuilder(
                "CREATE TABLE IF NOT EXISTS " + tableName + (alterName.length() == 0 ? "" : "_" + alterName) + " (");
        // Indexes table_columns_type with the same i, so the type array must be at least as long
        // as the name array or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < table_columns.length; i++) {
            String column = table_columns[i];
            String columnType = table_columns_type[i];
            // Index 0 always takes the else branch, so the first array entry becomes the key.
            // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so that entry's type
            // must be INTEGER. The comparison is case-sensitive, so the upper-case ID constant is
            // not matched here.
            if (i > 0 && !column.equals("id")) {
                qry.append(", ");
                qry.append(column);
                qry.append(" ");
                qry.append(columnType);
            } else {
                qry.append(column);
                qry.append(" ");
                qry.append(columnType);
                qry.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        qry.append(");");
        return qry.toString();
    }

    /**
     * Runs once, when the database file has no tables yet. Each table is created from its
     * hand-written statement and then passed through checkColumns, which adds FORM_DATA and
     * FORM_EXPIRY to FORMS (9 live columns versus 11 listed). For tables whose counts already
     * match, checkColumns leaves a "data not found!" message in the shared error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
//        initializing users table
        String query = getUserTableQuery("");
        db.execSQL(query);
        // The user table has 18 live columns, ID plus 17, against 17 listed. The counts differ, so
        // every listed name is checked and none is missing.
        checkColumns(db, USER_TABLE, table_user_columns, table_user_columns_type);
//        initializing notifications table
        query = getNotificationsTableQuery("");
        db.execSQL(query);
        checkColumns(db, NOTIFICATION_TABLE, table_notification_columns, table_notification_columns_type);
//        initializing transactions table
        query = getTransactionsTableQuery("");
        db.execSQL(query);
        checkColumns(db, TABLE_TRANSACTIONS, table_transaction_columns, table_transaction_columns_type);
//        initializing forms table
        query = getFormBuilderTableQuery("");
        db.execSQL(query);
        checkColumns(db, TABLE_FORMS, table_form_columns, table_form_columns_types);
//        initializing form's responses table
        query = getFormsResponseTableQuery("");
        db.execSQL(query);
        checkColumns(db, TABLE_FORMS_RESPONSE, table_form_responses_columns, table_form_responses_columns_type);
//        initializing statistics table
        query = getFormStatsTableQuery("");
        db.execSQL(query);
        checkColumns(db, TABLE_FORM_STATS, table_form_stats_columns, table_form_stats_columns_type);
    }

    /**
     * Runs inside the transaction SQLiteOpenHelper opens for upgrades. Every table is handled in
     * its own try block, so a failure in one table is logged and the rest still upgrade, and the
     * transaction still commits.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Makes sure every table exists before the rebuilds. The IF NOT EXISTS statements
            // leave existing tables and their rows alone.
            onCreate(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*upgrading user table*/
        try {
            // Adds any missing listed column to the live table first, so every listed column can
            // be read from it during the copy.
            checkColumns(db, USER_TABLE, table_user_columns, table_user_columns_type);
            // For version 30 this yields a CREATE statement for USERS_30, which upgradeDatabase
            // fills and then renames to USERS.
            String qryGPImg = getUserTableQuery("_" + newVersion);
            upgradeDatabase(db, qryGPImg, USER_TABLE, USER_TABLE + "_" + newVersion, table_user_columns, table_user_columns_type);
        } catch (Exception e) {
            Log.w(TAG, "onUpgrade: USER_TABLE Table - " + e);
        }
        /*upgrading notification table*/
        try {
            checkColumns(db, NOTIFICATION_TABLE, table_notification_columns, table_notification_columns_type);
            String qryNotification = getNotificationsTableQuery("_" + newVersion);
            upgradeDatabase(db, qryNotification, NOTIFICATION_TABLE, NOTIFICATION_TABLE + "_" + newVersion, table_notification_columns, table_notification_columns_type);
        } catch (Exception e) {
            Log.w(TAG, "onUpgrade: NOTIFICATION_TABLE Table - " + e);
        }
        /*upgrading transaction table*/
        try {
            checkColumns(db, TABLE_TRANSACTIONS, table_transaction_columns, table_transaction_columns_type);
            String qryTransaction = getTransactionsTableQuery("_" + newVersion);
            upgradeDatabase(db, qryTransaction, TABLE_TRANSACTIONS, TABLE_TRANSACTIONS + "_" + newVersion, table_transaction_columns, table_transaction_columns_type);
        } catch (Exception e) {
            Log.w(TAG, "onUpgrade: TABLE_TRANSACTIONS Table - " + e);
        }
        /*upgrading form builder table*/
        try {
            checkColumns(db, TABLE_FORMS, table_form_columns, table_form_columns_types);
            String qryTransaction = getFormBuilderTableQuery("_" + newVersion);
            upgradeDatabase(db, qryTransaction, TABLE_FORMS, TABLE_FORMS + "_" + newVersion, table_form_columns, table_form_columns_types);
        } catch (Exception e) {
            Log.w(TAG, "onUpgrade: FORM_BUILDER TEMP Table - " + e);
        }
        /*upgrading form responses table*/
        try {
            checkColumns(db, TABLE_FORMS_RESPONSE, table_form_responses_columns, table_form_responses_columns_type);
            String qryTransaction = getFormsResponseTableQuery("_" + newVersion);
            upgradeDatabase(db, qryTransaction, TABLE_FORMS_RESPONSE, TABLE_FORMS_RESPONSE + "_" + newVersion, table_form_responses_columns, table_form_responses_columns_type);
        } catch (Exception e) {
            Log.w(TAG, "onUpgrade: FORM_BUILDER TEMP Table - " + e);
        }
        // Form statistics use the same rebuild, but a failure here only prints a stack trace
        // instead of logging with TAG.
        try {
            checkColumns(db, TABLE_FORM_STATS, table_form_stats_columns, table_form_stats_columns_type);
            String qryTransaction = getFormStatsTableQuery("_" + newVersion);
            upgradeDatabase(db, qryTransaction, TABLE_FORM_STATS, TABLE_FORM_STATS + "_" + newVersion, table_form_stats_columns, table_form_stats_columns_type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ID is declared here but is absent from table_user_columns. The upgrade copy therefore does
     * not carry it over, and copied users get fresh AUTOINCREMENT keys.
     */
    private String getUserTableQuery(String alterName) {
        return "CREATE TABLE IF NOT EXISTS "
                + USER_TABLE + alterName + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME + " TEXT, "
                + DESIGNATION + " TEXT, "
                + MOBILE + " TEXT, "
                + EMAIL + " TEXT, "
                + ADDRESS1 + " TEXT, "
                + ADDRESS2 + " TEXT, "
                + CITY + " TEXT, "
                + POSTAL + " TEXT, "
                + STATE + " TEXT, "
                + IMEI + " TEXT, "
                + COUNTRY + " TEXT, "
                + WEBSITE + " TEXT, "
                + REF_ID + " TEXT, "
                + DEALER_NUMBER + " TEXT, "
                + REG_DATE + " TEXT, "
                + DEMO_DATE + " TEXT, "
                + EXPIRY_DATE + " TEXT"
                + ");";
    }

    /**
     * Five columns, the same count as table_notification_columns. checkColumns therefore takes its
     * not-found branch for this table and checks no names.
     */
    private String getNotificationsTableQuery(String alterName) {
        return "CREATE TABLE IF NOT EXISTS "
                + NOTIFICATION_TABLE + alterName + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NOTIFICATION_DATA + " TEXT, "
                + NOTIFICATION_DATETIME + " TEXT, "
                + NOTIFICATION_OPEN + " INTEGER, "
                + NOTIFICATION_READ + " INTEGER"
                + ");";
    }

    /** Allows to check either table is exists or not */
    boolean isTableExists(SQLiteDatabase db, String tableName) {
        // Looks the name up in sqlite_master with type 'table'. It is true only for a table of
        // exactly this name; views and indexes don't count. The caller's db is used, as
        // getReadableDatabase throws while onUpgrade is still opening it.
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='"
                + tableName + "'";

        // The name is spliced into the SQL text, so it must be a plain identifier without quotes.
        Cursor cursor = db.rawQuery(query, null);

        try {
            // moveToFirst is true when the single matching row is present. The finally block
            // closes the cursor on every path, including this early return.
            if (cursor != null && cursor.getCount() > 0) {
                return cursor.moveToFirst();
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Allows to upgrade database manually */
    private void upgradeDatabase(SQLiteDatabase db, String query, String tableName, String tempTableName, String[] table_columns, String[] table_columns_type) {
        // Guards the parallel lookup below, which indexes the type array with positions found in
        // the name array.
        if (table_columns.length != table_columns_type.length) {
            setError("Mismatch length of column names and types!");
            return;
        }
        // Reached only when the real table is still missing, for example because onCreate's
        // statement failed. The temp statement is then renamed in its text and run as the real
        // table, and nothing needs copying.
        if (!isTableExists(db, tableName)) {
            // String.replace swaps every occurrence, turning "CREATE TABLE IF NOT EXISTS USERS_30
            // (" into the same statement for USERS.
            query = query.replace(tempTableName, tableName);
            db.execSQL(query);
            checkColumns(db, tableName, table_columns, table_columns_type);
            return;
        }
        // Ensures the source table has every listed column, so that SELECT * returns them all for
        // the copy.
        checkColumns(db, tableName, table_columns, table_columns_type);
        // If a table with the temp name already exists, IF NOT EXISTS keeps it and its rows, and
        // the copy adds to them.
        db.execSQL(query);
        // This must run before the copy. The FORMS temp statement lacks FORM_DATA and FORM_EXPIRY,
        // so without this step insertOrThrow would fail on those columns and every form row would
        // be skipped.
        checkColumns(db, tempTableName, table_columns, table_columns_type);
        // Reads every row and every column of the old table. Columns are matched by name, so their
        // order in the two tables need not agree.
        String qry = "SELECT * FROM " + tableName;
        Cursor cursor = db.rawQuery(qry, null);
        //        copy existing rows into the temporary table
        if (cursor != null && cursor.moveToFirst()) {
            // Column count of the source row. It may exceed the listed columns, for example the ID
            // column, which is not listed for users.
            int count = cursor.getColumnCount();
            do {
                ContentValues values = new ContentValues();
                for (int i = 0; i < count; i++) {
                    String columnName = cursor.getColumnName(i);
                    String columnType = null;
                    int idx = -1;
                    // Finds the declared type by name. The loop does not break, so with duplicate
                    // names the last match wins, and a column not listed keeps idx -1 and is left
                    // out.
                    for (int j = 0; j < table_columns.length; j++) {
                        if (columnName.equals(table_columns[j])) {
                            idx = j;
                        }
                    }
                    if (idx > -1) {
                        columnType = table_columns_type[idx];
                    }
                    // Only the NULL case changes anything here. The value is then left out of
                    // ContentValues, so the temp column takes its default, which is NULL.
                    boolean isNull = false;
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            isNull = true;
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            break;
                        default:
                            break;
                    }
                    // The declared type, not the stored SQLite type, chooses the getter. The
                    // arrays here only use INTEGER and TEXT, so the BLOB, DOUBLE, LONG and STRING
                    // cases are never reached by the shown tables.
                    if (columnType != null) {
                        if (!isNull) {
                            switch (columnType) {
                                case "BLOB":
                                    values.put(columnName, cursor.getBlob(i));
                                    break;
                                case "DOUBLE":
                                    values.put(columnName, cursor.getDouble(i));
                                    break;
                                // getInt returns a 32-bit int, so INTEGER columns are copied as
                                // Java ints.
                                case "INTEGER":
                                    values.put(columnName, cursor.getInt(i));
                                    break;
                                case "LONG":
                                    values.put(columnName, cursor.getLong(i));
                                    break;
                                case "STRING":
                                case "TEXT":
                                    values.put(columnName, cursor.getString(i));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // One failing row does not stop the copy. Its message replaces the shared error
                // and the loop moves to the next row.
                try {
                    long result = db.insertOrThrow(tempTableName, null, values);
                    if (result == -1) {
                        error = (getError() != null ? getError() + "\n" : "") + cursor.getPosition() + " Position's row is not inserted!";
                        setError(error);
                    }
                } catch (Exception e) {
                    setError(e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // The old table is dropped even if some rows failed to copy. Those rows then exist nowhere
        // but in the recorded error message.
        db.execSQL("DROP TABLE " + tableName);
        // Renaming the filled temp table back to the real name gives it the new schema under the
        // name every other method uses.
        db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + tableName);
    }

    /** Allows to check columns in a table and existence */
    static void checkColumns(SQLiteDatabase db, String tableName, String[] table_columns, String[] table_columns_type) {
        try {
            Cursor cc = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            boolean isTableColumnAvail;
            // Names are compared only when the live column count differs from the listed count.
            // Example: FORMS has 9 live columns against 11 listed, so the loop runs and adds
            // FORM_DATA TEXT and FORM_EXPIRY TEXT. Equal counts skip the check entirely, even if
            // the names differ.
            if (cc != null && cc.getCount() != table_columns.length) {
                //                check for table columns
                for (int i = 0; i < table_columns.length; i++) {
                    isTableColumnAvail = false;
                    // Rewinds the cursor for each listed column, so the check is a full nested
                    // scan of live columns for each listed name.
                    if (cc.moveToFirst()) {
                        do {
                            String name = cc.getString(cc.getColumnIndex("name"));
                            String type = cc.getString(cc.getColumnIndex("type"));
                            if (name.equals(table_columns[i])) {
                                isTableColumnAvail = true;
                            }
                        } while (cc.moveToNext());
                    }
                    // ADD COLUMN appends the column with a NULL value in every existing row.
                    // Readers such as getForms null-check these columns for that reason.
                    if (!isTableColumnAvail) {
                        String qry = "ALTER TABLE " + tableName + " ADD COLUMN " + table_columns[i] + " " + table_columns_type[i];
                        db.execSQL(qry);
                    }
                }
            } else {
                // Reached when the counts match or the cursor is null. The message feeds
                // initializeTable's not-found branch.
                setError(tableName + " data not found!");
            }
            if (cc != null) {
                cc.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                setError(e.getMessage());
            }
        }
    }

    /**
     * The row key is the customer id from the object, not an AUTOINCREMENT value. Inserting an id
     * that already exists violates the primary key, and insert then returns -1, giving false.
     */
    Boolean insertUser(UserDetails newUser) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, newUser.getCUST_ID());
        values.put(NAME, newUser.getNAME());
        values.put(DESIGNATION, newUser.getDESIGNATION());
        values.put(MOBILE, newUser.getMOBILE());
        values.put(EMAIL, newUser.getEMAIL());
        values.put(ADDRESS1, newUser.getADD1());
        values.put(ADDRESS2, newUser.getADD2());
        values.put(CITY, newUser.getCITY());
        values.put(POSTAL, newUser.getPOSTAL());
        values.put(STATE, newUser.getSTATE());
        values.put(IMEI, newUser.getIMEI());
        values.put(COUNTRY, newUser.getCOUNTRY());
        values.put(WEBSITE, newUser.getWEBSITE());
        values.put(REF_ID, newUser.getREF_ID());
        values.put(DEALER_NUMBER, newUser.getDEALER_NUMBER());
        values.put(REG_DATE, newUser.getREG_DATE());
        values.put(DEMO_DATE, newUser.getDEMO_DATE());
        values.put(EXPIRY_DATE, newUser.getEXPIRY_DATE());

        // SQLiteDatabase.insert reports failure as -1 instead of throwing, so the boolean reflects
        // constraint errors too.
        long result = db.insert(USER_TABLE, null, values);
        return result != -1;
    }

    /**
     * Reads only the first row of USERS and returns null when the table is empty. Address, postal,
     * IMEI and expiry fields are not selected, so the returned object is not given those values by
     * this method.
     */
    UserDetails getUser() throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();
        // The projection must contain every column read below; getColumnIndex returns -1 for an
        // unselected column.
        String[] columns = new String[]{
                ID,
                NAME,
                DESIGNATION,
                MOBILE,
                EMAIL,
                CITY,
                STATE,
                COUNTRY,
                WEBSITE,
                REF_ID,
                DEALER_NUMBER,
                REG_DATE,
                DEMO_DATE
        };
        UserDetails userDetails = null;
        Cursor c = db.query(USER_TABLE, columns, null, null, null, null, null);
//        retrieve user data
        if (c != null && c.moveToFirst()) {
            // The object is taken from mCons instead of being constructed, filled in place, and
            // handed back through mCons.setUserDetails.
            userDetails = mCons.getUserDetails();

            userDetails.setCUST_ID(c.getInt(c.getColumnIndex(ID)));
            userDetails.setNAME(c.getString(c.getColumnIndex(NAME)));
            userDetails.setDESIGNATION(c.getString(c.getColumnIndex(DESIGNATION)));
            userDetails.setMOBILE(c.getString(c.getColumnIndex(MOBILE)));
            userDetails.setEMAIL(c.getString(c.getColumnIndex(EMAIL)));
            userDetails.setCITY(c.getString(c.getColumnIndex(CITY)));
            userDetails.setSTATE(c.getString(c.getColumnIndex(STATE)));
            userDetails.setCOUNTRY(c.getString(c.getColumnIndex(COUNTRY)));
            userDetails.setWEBSITE(c.getString(c.getColumnIndex(WEBSITE)));
            userDetails.setREF_ID(c.getString(c.getColumnIndex(REF_ID)));
            userDetails.setDEALER_NUMBER(c.getString(c.getColumnIndex(DEALER_NUMBER)));
            userDetails.setREG_DATE(c.getString(c.getColumnIndex(REG_DATE)));
            userDetails.setDEMO_DATE(c.getString(c.getColumnIndex(DEMO_DATE)));
            mCons.setUserDetails(userDetails);
        }
        if (c != null) {
            c.close();
        }
        return userDetails;
    }

    /**
     * Updates by customer id and returns true only when at least one row changed. IMEI is not in
     * the values, so it keeps its stored value.
     */
    Boolean updateUser(UserDetails user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;
        values = new ContentValues();
        values.put(NAME, user.getNAME());
        values.put(DESIGNATION, user.getDESIGNATION());
        values.put(MOBILE, user.getMOBILE());
        values.put(EMAIL, user.getEMAIL());
        values.put(ADDRESS1, user.getADD1());
        values.put(ADDRESS2, user.getADD2());
        values.put(CITY, user.getCITY());
        values.put(POSTAL, user.getPOSTAL());
        values.put(STATE, user.getSTATE());
        values.put(COUNTRY, user.getCOUNTRY());
        values.put(WEBSITE, user.getWEBSITE());
        values.put(REF_ID, user.getREF_ID());
        values.put(DEALER_NUMBER, user.getDEALER_NUMBER());
        values.put(REG_DATE, user.getREG_DATE());
        values.put(DEMO_DATE, user.getDEMO_DATE());
        values.put(EXPIRY_DATE, user.getEXPIRY_DATE());
        // The id is concatenated into the WHERE clause rather than bound as an argument.
        long result = db.update(USER_TABLE, values, ID + " = " + user.getCUST_ID(), null);
        return result > 0;
    }

    /**
     * Called by insertNotifications after every insert, whether it succeeded or not.
     */
    void setLastInsertedID(long id) {
        lastInsertedID = id;
    }

    long getLastInsertedID() {
        return lastInsertedID;
    }

    /** Allows to insert notifications in database */
    Boolean insertNotifications(int notificationID, String data, String datetime, int open, int read) {
        // A notificationID above 0 is stored as the row key. Zero or a negative id lets
        // AUTOINCREMENT choose one, and a duplicate positive id makes insert return -1.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        if (notificationID > 0) {
            values.put(ID, notificationID);
        }

        values.put(NOTIFICATION_DATA, data);
        values.put(NOTIFICATION_DATETIME, datetime);
        values.put(NOTIFICATION_OPEN, open);
        values.put(NOTIFICATION_READ, read);

        long result = db.insert(NOTIFICATION_TABLE, null, values);

        // Stores the new row id, or -1 on failure, so callers can read it back through
        // getLastInsertedID.
        setLastInsertedID(result);
        return result != -1;
    }

    /** Allows to get notification from database */
    ArrayList<NotificationDetails> getNotifications(String query, String[] params) {
        // Runs the caller's SQL as given. Every column read below must appear in the result, or
        // getColumnIndex returns -1 and the read fails. The method returns null, not an empty
        // list, when no row matches.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<NotificationDetails> notificationDetails;
        notificationDetails = new ArrayList<>();
        String[] columns = new String[]{
                ID,
                NOTIFICATION_DATA,
                NOTIFICATION_DATETIME,
                NOTIFICATION_OPEN,
                NOTIFICATION_READ
        };
        // params bind to the ? placeholders in the caller's query in order.
        Cursor c = db.rawQuery(query, params);
        //        retrieve notification's data
        if (c.moveToFirst()) {
            do {
                NotificationDetails item = new NotificationDetails();
                item.set_ID(c.getInt(c.getColumnIndex(ID)));
                item.setRead(c.getInt(c.getColumnIndex(NOTIFICATION_READ)));
                item.setOpen(c.getInt(c.getColumnIndex(NOTIFICATION_OPEN)));
                item.setDateTime(c.getString(c.getColumnIndex(NOTIFICATION_DATETIME)));
                item.setDATA(c.getString(c.getColumnIndex(NOTIFICATION_DATA)));
                // DATA is parsed as JSON. ids and imageUrl are optional, while message, ticker and
                // title are required: if one is missing, getString throws, and the fields after
                // it, including url and urlText, stay unset. The item is still added with the
                // fields set before the failure.
                try {
                    JSONObject object = new JSONObject(c.getString(c.getColumnIndex(NOTIFICATION_DATA)));
                    if (object.has("ids")) {
                        item.setCustIDs(object.getString("ids"));
                    }
                    if (object.has("imageUrl")) {
                        item.setImagesUrls(object.getString("imageUrl"));
                    }
                    item.setMessage(object.getString("message"));
                    item.setTicker(object.getString("ticker"));
                    item.setTitle(object.getString("title"));
                    if (object.has("url")) {
                        item.setUrl(object.getString("url"));
                    }
                    if (object.has("urlText")) {
                        item.setUrlText(object.getString("urlText"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notificationDetails.add(item);
            } while (c.moveToNext());
            c.close();
            return notificationDetails;
        } else {
            c.close();
            return null;
        }
    }

    /** Allows to update notification in database */
    int updateNotification(int id, int open, int read) {
        // Passing -1 for open or read leaves that column unchanged. Passing -1 for both leaves the
        // values empty, and SQLiteDatabase.update rejects empty values with an exception.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;
        values = new ContentValues();
        if (open != -1) {
            values.put(NOTIFICATION_OPEN, open);
        }
        if (read != -1) {
            values.put(NOTIFICATION_READ, read);
        }
        // Matches with LIKE against the id's decimal text and returns the number of rows changed.
        return db.update(
                NOTIFICATION_TABLE, values,
                ID + " LIKE ?",
                new String[]{String.valueOf(id)}
        );
    }

    /** Allows to delete notification from database */
    public boolean deleteNotification(int id) {
        // True when a row with this id was deleted; false when none matched.
        SQLiteDatabase db = this.getWritableDatabase();
        int res = db.delete(NOTIFICATION_TABLE, ID + " = ?", new String[]{String.valueOf(id)});
        return res > 0;
    }

    Boolean deleteUser(UserDetails user) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result;
        // A null user deletes every row in USERS, while a user deletes only the row with its
        // customer id.
        if (user == null) {
            result = db.delete(USER_TABLE, null, null);
        } else {
            result = db.delete(USER_TABLE, ID + " = " + user.getCUST_ID(), null);
        }
        return result > 0;
    }

    /** Allows to insert transaction in database */
    long insertTransaction(Transaction transaction) {
        // Returns the new row id, or -1 either when the given positive id already exists (error
        // set) or when insert fails. An id of 0 or less lets AUTOINCREMENT choose the key.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Checks for an existing row through getTransactions, which returns null when the id is
        // free.
        if (transaction.getId() > 0) {
            ArrayList<Transaction> items =
                    getTransactions("SELECT * FROM " + TABLE_TRANSACTIONS + " WHERE " + ID + " = ?",
                            new String[]{String.valueOf(transaction.getId())});
            if (items != null && items.size() > 0) {
                setError("Transaction is already exists!");
                return -1;
            }
            values.put(ID, transaction.getId());
        }
        values.put(TRANSACTION_FOR, transaction.getFor());
        // The amount is stored as text, and getTransactions parses it back with Float.parseFloat.
        // For example, a float 12.5 is stored as "12.5".
        values.put(TRANSACTION_AMOUNT, String.valueOf(transaction.getAmount()));
        if (transaction.getStatus() != null) {
            values.put(TRANSACTION_STATUS, transaction.getStatus());
        }
        if (transaction.getDetails() != null) {
            values.put(TRANSACTION_DETAILS, transaction.getDetails().toString());
        }
        if (transaction.getResponse() != null) {
            values.put(TRANSACTION_RESPONSE, transaction.getResponse().toString());
        }
        if (transaction.getOnlineID() > 0) {
            values.put(TRANSACTION_ONLINE_ID, transaction.getOnlineID());
        }

        // Timestamps are epoch milliseconds stored as text. A value of 0 or less is replaced by
        // the current time, so every inserted row has both timestamps for getTransactions to
        // parse.
        if (transaction.getCreate_at() > 0) {
            values.put(CREATE_AT, String.valueOf(transaction.getCreate_at()));
        } else {
            values.put(CREATE_AT, String.valueOf(System.currentTimeMillis()));
        }

        if (transaction.getUpdate_at() > 0) {
            values.put(UPDATE_AT, String.valueOf(transaction.getUpdate_at()));
        } else {
            values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));
        }
        return db.insert(TABLE_TRANSACTIONS, null, values);
    }

    /**
     * Runs caller SQL whose result must include all nine transaction columns. It returns null, not
     * an empty list, when nothing matches.
     */
    ArrayList<Transaction> getTransactions(String query, String[] params) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Transaction> dataItems;
        Cursor c = db.rawQuery(query, params);
        if (c != null && c.moveToFirst()) {
            dataItems = new ArrayList<Transaction>();
            do {
                Transaction form = new Transaction();
                form.setId(c.getInt(c.getColumnIndex(ID)));
                form.setOnlineID(c.getInt(c.getColumnIndex(TRANSACTION_ONLINE_ID)));
                form.setFor(c.getString(c.getColumnIndex(TRANSACTION_FOR)));
                // Float.parseFloat throws on a NULL amount, so every row read here needs AMOUNT
                // set. insertTransaction always sets it.
                form.setAmount(Float.parseFloat(c.getString(c.getColumnIndex(TRANSACTION_AMOUNT))));
                form.setStatus(c.getString(c.getColumnIndex(TRANSACTION_STATUS)));
                Log.w(TAG, "getTransactions status: " + c.getString(c.getColumnIndex(TRANSACTION_STATUS)));
                form.setDetails(c.getString(c.getColumnIndex(TRANSACTION_DETAILS)));
                Log.w(TAG, "getTransactions details: " + c.getString(c.getColumnIndex(TRANSACTION_DETAILS)));
                form.setResponse(c.getString(c.getColumnIndex(TRANSACTION_RESPONSE)));
                Log.w(TAG, "getTransactions: response " + c.getString(c.getColumnIndex(TRANSACTION_RESPONSE)));
                // The timestamps are parsed as long; a NULL CREATE_AT or UPDATE_AT throws
                // NullPointerException and aborts the read.
                form.setCreate_at(Long.parseLong(c.getString(c.getColumnIndex(CREATE_AT))));
                form.setUpdate_at(Long.parseLong(c.getString(c.getColumnIndex(UPDATE_AT))));
                dataItems.add(form);
            } while (c.moveToNext());
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            return null;
        }
        return dataItems;
    }

    /**
     * CREATE_AT is never touched, and UPDATE_AT is always set to now. Null status, details or
     * response and a non-positive online id leave the stored values as they are. Returns the
     * number of rows changed, which is 0 when the id is not found.
     */
    int updateTransaction(Transaction transaction) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TRANSACTION_FOR, transaction.getFor());
        values.put(TRANSACTION_AMOUNT, String.valueOf(transaction.getAmount()));
        if (transaction.getStatus() != null) {
            values.put(TRANSACTION_STATUS, transaction.getStatus());
        }
        if (transaction.getDetails() != null) {
            values.put(TRANSACTION_DETAILS, transaction.getDetails().toString());
        }
        if (transaction.getResponse() != null) {
            values.put(TRANSACTION_RESPONSE, transaction.getResponse().toString());
        }
        if (transaction.getOnlineID() > 0) {
            values.put(TRANSACTION_ONLINE_ID, transaction.getOnlineID());
        }

        values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));
        return db.update(TABLE_TRANSACTIONS, values, ID + " = ?", new String[]{String.valueOf(transaction.getId())});
    }

    /**
     * Deletes by local id only and returns the number of rows removed.
     */
    int deleteTransaction(Transaction transaction) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_TRANSACTIONS, ID + " = ?", new String[]{String.valueOf(transaction.getId())});
    }

    /**
     * Adds FORM_DATA and FORM_EXPIRY through checkColumns before building the values, so the
     * insert can write them. Returns the new row id, or -1 with the error set when a matching form
     * exists.
     */
    long insertForm(FormBuilderForm form) {
        SQLiteDatabase db = this.getWritableDatabase();
        checkColumns(db, TABLE_FORMS, table_form_columns, table_form_columns_types);
        ContentValues values = new ContentValues();
        // A form counts as a duplicate if either its local id or, when positive, its online id is
        // already stored. Example: id 0 and onlineID 42 give WHERE ID = '0' OR ONLINE_ID = '42';
        // AUTOINCREMENT keys start at 1, so only the online id can match.
        String query = " WHERE " + ID + " = ?";
        String[] params = new String[]{
                form.getId() + ""
        };
        if (form.getOnlineID() > 0) {
            query += " OR " + FORM_ONLINE_ID + " = ?";
            params = new String[]{
                    form.getId() + "",
                    form.getOnlineID() + ""
            };
        }
        ArrayList<FormBuilderForm> formBuilderForms =
                getForms("SELECT * FROM " + TABLE_FORMS + query,
                        params);
        // getForms sets "Form(s) not found" in the shared error when no duplicate exists, so that
        // message remains after a successful insert.
        if (formBuilderForms != null && formBuilderForms.size() > 0) {
            setError("Form already exists with id:" + form.getId() + ", onlineID:" + form.getOnlineID());
            return -1;
        }
        if (form.getId() > 0) {
            values.put(ID, form.getId());
        }
        values.put(FORM_ONLINE_ID, form.getOnlineID());
        values.put(FORM_NAME, form.getName());
        if (form.getProfileDetails() != null) {
            values.put(FORM_PROFILE_DETAILS, form.getProfileDetails().toString());
        }
        if (form.getServices() != null) {
            values.put(FORM_SERVICES, form.getServices().toString());
        }
        if (form.getFormFields() != null) {
            values.put(FORM_FIELDS, form.getFormFields().toString());
        }
        values.put(FORM_NOTIFY, form.getNotify());
        if (form.getCreateAt() > 0) {
            values.put(CREATE_AT, String.valueOf(form.getCreateAt()));
        } else {
            values.put(CREATE_AT, String.valueOf(System.currentTimeMillis()));
        }

        if (form.getUpdateAt() > 0) {
            values.put(UPDATE_AT, String.valueOf(form.getUpdateAt()));
        } else {
            values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));
        }
        if (form.getFormData() != null) {
            values.put(FORM_DATA, form.getFormData().toString());
        }
        // An expiry of -1 means none, and the column is then left NULL.
        if (form.getFormExpiry() > -1) {
            values.put(FORM_EXPIRY, String.valueOf(form.getFormExpiry()));
        }
        // insertOrThrow throws SQLException on failure instead of returning -1. A duplicate local
        // id that slipped past the check above therefore surfaces as an exception here.
        return db.insertOrThrow(TABLE_FORMS, null, values);
    }

    /**
     * Runs caller SQL over FORMS and returns null when nothing matches or the query fails before
     * the first row. If a row fails partway through, the forms read so far are returned and the
     * exception message is recorded.
     */
    ArrayList<FormBuilderForm> getForms(String query, String[] params) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Runs before the query so that SELECT * also returns the columns older tables lack.
        checkColumns(db, TABLE_FORMS, table_form_columns, table_form_columns_types);
        ArrayList<FormBuilderForm> formBuilderForms = null;
        Cursor c = null;
        try {
            c = db.rawQuery(query, params);
            // The cursor may be closed twice, here and in finally; a second close has no effect.
            if (c != null && c.moveToFirst()) {
                formBuilderForms = new ArrayList<FormBuilderForm>();
                do {
                    FormBuilderForm form = new FormBuilderForm();
                    form.setId(c.getInt(c.getColumnIndex(ID)));
                    form.setName(c.getString(c.getColumnIndex(FORM_NAME)));
                    form.setOnlineID(c.getInt(c.getColumnIndex(FORM_ONLINE_ID)));
                    form.setProfileDetails(c.getString(c.getColumnIndex(FORM_PROFILE_DETAILS)));
                    form.setServices(c.getString(c.getColumnIndex(FORM_SERVICES)));
                    form.setFormFields(c.getString(c.getColumnIndex(FORM_FIELDS)));
                    // NOTIFY, FORM_DATA and FORM_EXPIRY are read only when the result has the
                    // column, so queries that do not select them still map. FORM_DATA and
                    // FORM_EXPIRY also skip NULL values left by ADD COLUMN.
                    if (c.getColumnIndex(FORM_NOTIFY) > -1) {
                        form.setNotify(c.getInt(c.getColumnIndex(FORM_NOTIFY)));
                    }
                    form.setCreateAt(Long.parseLong(c.getString(c.getColumnIndex(CREATE_AT))));
                    form.setUpdateAt(Long.parseLong(c.getString(c.getColumnIndex(UPDATE_AT))));
                    if (c.getColumnIndex(FORM_DATA) > -1 && c.getString(c.getColumnIndex(FORM_DATA)) != null) {
                        form.setFormData(c.getString(c.getColumnIndex(FORM_DATA)));
                    }
                    if (c.getColumnIndex(FORM_EXPIRY) > -1 && c.getString(c.getColumnIndex(FORM_EXPIRY)) != null) {
                        form.setFormExpiry(Long.parseLong(c.getString(c.getColumnIndex(FORM_EXPIRY))));
                    }
                    formBuilderForms.add(form);
                } while (c.moveToNext());
                c.close();
            } else {
                // Records a message rather than throwing; the null return is what callers test.
                setError("Form(s) not found");
            }
        } catch (Exception e) {
            // Any failure, including a NULL timestamp in Long.parseLong, ends up here.
            e.printStackTrace();
            setError(e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return formBuilderForms;
    }

    /**
     * Overwrites the stored form by local id. Unlike updateTransaction, null profile details,
     * services, fields or form data clear the column. Expiry is kept when -1, CREATE_AT is never
     * changed, and the method returns rows changed or -1 if the update threw.
     */
    int updateForm(FormBuilderForm form) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        checkColumns(db, TABLE_FORMS, table_form_columns, table_form_columns_types);
        values.put(FORM_ONLINE_ID, form.getOnlineID());
        values.put(FORM_NAME, form.getName());
        // putNull writes SQL NULL, which getForms then passes to the setters as a null string.
        if (form.getProfileDetails() != null) {
            values.put(FORM_PROFILE_DETAILS, form.getProfileDetails().toString());
        } else {
            values.putNull(FORM_PROFILE_DETAILS);
        }
        if (form.getServices() != null) {
            values.put(FORM_SERVICES, form.getServices().toString());
        } else {
            values.putNull(FORM_SERVICES);
        }
        if (form.getFormFields() != null) {
            values.put(FORM_FIELDS, form.getFormFields().toString());
        } else {
            values.putNull(FORM_FIELDS);
        }
        values.put(FORM_NOTIFY, form.getNotify());

        values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));
        if (form.getFormData() != null) {
            values.put(FORM_DATA, form.getFormData().toString());
        } else {
            values.putNull(FORM_DATA);
        }
        // Only expiry uses -1 to mean leave unchanged, because a stored expiry cannot be cleared
        // by this method.
        if (form.getFormExpiry() > -1) {
            values.put(FORM_EXPIRY, String.valueOf(form.getFormExpiry()));
        }
        // Stays -1 only when db.update throws; a missing id returns 0 instead.
        int result = -1;
        try {
            result = db.update(TABLE_FORMS, values, ID + " = ?", new String[]{String.valueOf(form.getId())});
        } catch (Exception e) {
            e.printStackTrace();
            setError(e.getMessage());
        }
        return result;
    }

    /**
     * A null form deletes every row in FORMS. Otherwise only the row with the form's local id is
     * deleted. Returns the count.
     */
    int deleteForm(FormBuilderForm form) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result;
        // Response rows that point at the deleted forms are not removed here.
        if (form == null) {
            result = db.delete(TABLE_FORMS, null, null);
        } else {
            result = db.delete(TABLE_FORMS, ID + " = ?", new String[]{String.valueOf(form.getId())});
        }
        return result;
    }

    /**
     * A positive id that already exists returns that same id with the error set, so a caller sees
     * the same value as for a fresh insert and must check getError. Otherwise it returns the new
     * row id, or -1 on failure.
     */
    long insertFormResponse(FormResponse formResponse) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (formResponse.getId() > 0) {
            ArrayList<FormResponse> formResponses =
                    getFormResponses("SELECT * FROM " + TABLE_FORMS_RESPONSE + " WHERE " + ID + " = ?",
                            new String[]{String.valueOf(formResponse.getId())});
            if (formResponses != null && formResponses.size() > 0) {
                setError("Record ID already exists!");
                // Returns the existing id, not -1, so a repeated insert looks successful to a
                // caller that checks only the value.
                return formResponse.getId();
            }
            values.put(ID, formResponse.getId());
        }
        values.put(FORMS_RESPONSE_FORM_ID, formResponse.getFormID());
        values.put(FORMS_RESPONSE_ONLINE_ID, formResponse.getOnlineID());
        if (formResponse.getResponse() != null) {
            values.put(FORMS_RESPONSE_DATA, formResponse.getResponse().toString());
        }

        // Both timestamps are always the current time; any times held by the object are ignored.
        values.put(CREATE_AT, String.valueOf(System.currentTimeMillis()));
        values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));
        return db.insert(TABLE_FORMS_RESPONSE, null, values);
    }

    /**
     * Runs caller SQL over FORMS_RESPONSE and returns null when nothing matches. The timestamps
     * are parsed as long and must not be NULL.
     */
    ArrayList<FormResponse> getFormResponses(String query, String[] params) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<FormResponse> formResponses;
        Cursor c = db.rawQuery(query, params);
        if (c != null && c.moveToFirst()) {
            formResponses = new ArrayList<FormResponse>();
            do {
                FormResponse response = new FormResponse();
                response.setId(c.getInt(c.getColumnIndex(ID)));
                response.setFormID(c.getInt(c.getColumnIndex(FORMS_RESPONSE_FORM_ID)));
                response.setOnlineID(c.getInt(c.getColumnIndex(FORMS_RESPONSE_ONLINE_ID)));
                response.setResponse(c.getString(c.getColumnIndex(FORMS_RESPONSE_DATA)));
                response.setCreateAt(Long.parseLong(c.getString(c.getColumnIndex(CREATE_AT))));
                response.setUpdateAt(Long.parseLong(c.getString(c.getColumnIndex(UPDATE_AT))));
                formResponses.add(response);
            } while (c.moveToNext());
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            formResponses = null;
        }
        return formResponses;
    }

    /**
     * Null response leaves the stored RESPONSE as it is, and UPDATE_AT is always refreshed.
     * Returns rows changed.
     */
    int updateFormResponse(FormResponse formResponse) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(FORMS_RESPONSE_FORM_ID, formResponse.getFormID());
        values.put(FORMS_RESPONSE_ONLINE_ID, formResponse.getOnlineID());
        if (formResponse.getResponse() != null) {
            values.put(FORMS_RESPONSE_DATA, formResponse.getResponse().toString());
        }
        values.put(UPDATE_AT, String.valueOf(System.currentTimeMillis()));
        return db.update(TABLE_FORMS_RESPONSE, values, ID + " = ?", new String[]{String.valueOf(formResponse.getId())});
    }

    /**
     * Builds CSV text with the header ID,DATA,DATETIME and one line per matching response, or
     * returns null when the query finds nothing. All response fields are folded into the single
     * DATA cell so that the row keeps three columns.
     */
    String prepareResponsesForCSV(String query, String[] params) {
        StringBuilder r = new StringBuilder();
        ArrayList<FormResponse> formResponses = getFormResponses(query, params);
        if (formResponses != null && formResponses.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            // This is the ID constant's value, so the header begins with "ID".
            r.append(ID);
            r.append(",");
            r.append("DATA");
            r.append(",");
            r.append("DATETIME");
            r.append("\n");

            JSONObject jsonObject;
            for (FormResponse response : formResponses) {
                r.append(response.getId() + ",");
                // A null response is treated as an empty object, so the row still gets an id and a
                // time.
                jsonObject = response.getResponse() != null ? response.getResponse() : new JSONObject();
                try {
                    // Each key becomes "key:value | "; the trailing separator is trimmed below.
                    // Example: {"name":"A, B","age":3} becomes name:A| B | age:3 after the comma
                    // replacement.
                    Iterator<String> keys = jsonObject.keys();
                    String temp = "";
                    while (keys.hasNext()) {
                        String key = keys.next();
                        temp += key + ":" + jsonObject.get(key) + " | ";
                    }
                    // An empty response appends nothing, not even the comma, so its line is just
                    // id, comma and time: two fields instead of three.
                    if (temp.length() > 0) {
                        // Every pair ends with " | ", so the last three characters are always that
                        // separator when temp is not empty.
                        if (temp.substring(temp.length() - 3).equals(" | ")) {
                            temp = temp.substring(0, temp.length() - 3);
                        }
                        // Commas inside values would split the CSV cell, so they are turned into
                        // "|". replace already changes every occurrence, so the loop runs once.
                        if (temp.contains(",")) {
                            while (temp.contains(",")) {
                                temp = temp.replace(",", "|");
                            }
                        }
                        if (temp.contains("\n")) {
                            while (temp.contains("\n")) {
                                temp = temp.replace("\n", " ");
                            }
                        }
                        r.append(temp);
                        r.append(",");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // CREATE_AT is epoch milliseconds and is formatted as dd-MM-yyyy HH:mm:ss in the
                // device's default time zone.
                Date date = new Date();
                date.setTime(response.getCreateAt());
                r.append(sdf.format(date));
                r.append("\n");
            }
        } else {
            return null;
        }
        return r.toString();
    }

    /**
     * Deletes by local id and returns the number of rows removed.
     */
    int deleteFormResponse(FormResponse formResponse) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_FORMS_RESPONSE, ID + " = ?", new String[]{String.valueOf(formResponse.getId())});
    }

    /**
     * Acts as an upsert. An existing positive id is updated and that id returned. A new positive
     * id is inserted as the key. An id of 0 or less gets an AUTOINCREMENT key. Timestamps come
     * from the object, not the clock.
     */
    long insertStats(FormStatisticsItem statisticsItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Looks up the id through getFormStats, which returns null when it is free.
        if (statisticsItem.getId() > 0) {
            ArrayList<FormStatisticsItem> statisticsItems = getFormStats("SELECT * FROM " + TABLE_FORM_STATS + " WHERE " + ID + " = ?", new String[]{String.valueOf(statisticsItem.getId())});
            if (statisticsItems != null && statisticsItems.size() > 0) {
                // If the update changes no row, the code falls through to an insert without an
                // explicit ID, so a new row with a fresh key is added and its id returned.
                if (updateFormStats(statisticsItem)) {
                    return statisticsItem.getId();
                }
            } else {
                values.put(ID, statisticsItem.getId());
            }
        }
        values.put(FORM_STATS_USER, statisticsItem.getUser_id());
        if (statisticsItem.getIp() != null) {
            values.put(FORM_STATS_IP, statisticsItem.getIp());
        }
        if (statisticsItem.getUrl() != null) {
            values.put(FORM_STATS_URL, statisticsItem.getUrl());
        }
        if (statisticsItem.getData() != null) {
            values.put(FORM_STATS_DATA, statisticsItem.getData().toString());
        }
        // Stored as decimal text from the object's values, so getFormStats can parse them back
        // with Long.parseLong.
        values.put(CREATE_AT, String.valueOf(statisticsItem.getCreated()));
        values.put(UPDATE_AT, String.valueOf(statisticsItem.getUpdated()));
        return db.insert(TABLE_FORM_STATS, null, values);
    }

    /**
     * Runs caller SQL over form_builder_stats and returns null when nothing matches. The IP, URL
     * and data setters are called only for non-NULL values.
     */
    ArrayList<FormStatisticsItem> getFormStats(String query, String[] params) {
        ArrayList<FormStatisticsItem> statisticsItems;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, params);
        if (c != null && c.moveToFirst()) {
            statisticsItems = new ArrayList<>();
            do {
                FormStatisticsItem statisticsItem = new FormStatisticsItem();
                statisticsItem.setId(c.getInt(c.getColumnIndex(ID)));
                statisticsItem.setUser_id(c.getInt(c.getColumnIndex(FORM_STATS_USER)));
                if (c.getString(c.getColumnIndex(FORM_STATS_IP)) != null) {
                    statisticsItem.setIp(c.getString(c.getColumnIndex(FORM_STATS_IP)));
                }
                if (c.getString(c.getColumnIndex(FORM_STATS_URL)) != null) {
                    statisticsItem.setUrl(c.getString(c.getColumnIndex(FORM_STATS_URL)));
                }
                if (c.getString(c.getColumnIndex(FORM_STATS_DATA)) != null) {
                    statisticsItem.setData(c.getString(c.getColumnIndex(FORM_STATS_DATA)));
                }
                // A NULL timestamp here throws NullPointerException from Long.parseLong, and the
                // cursor is then left open.
                statisticsItem.setCreated(Long.parseLong(c.getString(c.getColumnIndex(CREATE_AT))));
                statisticsItem.setUpdated(Long.parseLong(c.getString(c.getColumnIndex(UPDATE_AT))));
                statisticsItems.add(statisticsItem);
            } while(c.moveToNext());
        } else {
            statisticsItems = null;
        }
        if (c != null) {
            c.close();
        }
        return statisticsItems;
    }

    /**
     * Replaces every field of the row with this id, including CREATE_AT, and clears IP, URL and
     * data when they are null. Returns true when a row changed.
     */
    boolean updateFormStats(FormStatisticsItem statisticsItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FORM_STATS_USER, statisticsItem.getUser_id());
        if (statisticsItem.getIp() != null) {
            values.put(FORM_STATS_IP, statisticsItem.getIp());
        } else {
            values.putNull(FORM_STATS_IP);
        }
        if (statisticsItem.getUrl() != null) {
            values.put(FORM_STATS_URL, statisticsItem.getUrl());
        } else {
            values.putNull(FORM_STATS_URL);
        }
        if (statisticsItem.getData() != null) {
            values.put(FORM_STATS_DATA, statisticsItem.getData().toString());
        } else {
            values.putNull(FORM_STATS_DATA);
        }
        // Concatenating onto "" stores the numbers as text, matching how insertStats writes them.
        values.put(CREATE_AT, "" + statisticsItem.getCreated());
        values.put(UPDATE_AT, "" + statisticsItem.getUpdated());
        int res = db.update(TABLE_FORM_STATS, values, ID + " = ?", new String[]{String.valueOf(statisticsItem.getId())});
        return res > 0;
    }

    /**
     * The caller supplies the WHERE clause and its ? arguments. A null clause deletes every row.
     * Returns true if at least one row was removed.
     */
    boolean deleteFormStats(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        int res = db.delete(TABLE_FORM_STATS, whereClause, whereArgs);
        return res > 0;
    }
}
