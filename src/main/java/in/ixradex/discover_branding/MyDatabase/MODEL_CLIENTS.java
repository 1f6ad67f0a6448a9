/*
 * Declares the clients table schema as parallel column-name and SQL-type arrays, and makes sure
 * that table exists whenever an instance is built. The constructor gets the shared MyDatabase
 * helper and asks it to create the table, or to add any missing columns to an existing one. If
 * that step reports failure, it copies the helper's static error message into this object. Callers
 * should therefore check getError() right after construction.
 */
package in.ixradex.discover_branding.MyDatabase;

import android.content.Context;

public class MODEL_CLIENTS {
    static final String _ID = "id";
    static final String TABLE_NAME = "clients";
    static final String FIRST_NAME = "first_name";
    static final String LAST_NAME = "last_name";
    static final String MOBILE = "mobile";
    static final String EMAIL = "email";
    static final String ADDRESS1 = "address1";
    static final String ADDRESS2 = "address2";
    static final String CITY = "city";
    static final String ZIP_CODE = "zip_code";
    static final String STATE = "state";
    static final String COUNTRY = "country";
    static final String BUSINESS_CATEGORY = "business_category";
    static final String FAMILY_MEMBERS = "family_members";
    static final String PROFILE_PICTURE = "profile_picture";
    static final String MARITAL_STATUS = "marital_status";
    static final String CREATE_AT = "create_at";
    static final String UPDATE_AT = "update_at";

    static final String[] COLUMNS = new String[]{
            _ID, FIRST_NAME, LAST_NAME, MOBILE, EMAIL,
            ADDRESS1, ADDRESS2, CITY, ZIP_CODE, STATE,
            COUNTRY, BUSINESS_CATEGORY, FAMILY_MEMBERS,
            PROFILE_PICTURE, MARITAL_STATUS, CREATE_AT, UPDATE_AT
    };

    /**
     * Types pair with COLUMNS by index, so both arrays must keep the same length and order; the id
     * column becomes the autoincrement primary key when the table is created.
     */
    static final String[] COLUMNS_TYPE = new String[]{
            "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT"
    };

    private String error = null;

    MyDatabase helper;
    Context context;

    MODEL_CLIENTS(Context context) {
        this.context = context;
        // Passing null and -1 makes getInstance keep the stored database name and version instead
        // of replacing them.
        helper = MyDatabase.getInstance(context, null, -1);
        boolean check = helper.initializeTable(helper.getWritableDatabase(), TABLE_NAME, COLUMNS, COLUMNS_TYPE, "");
        if (!check) {
            error = MyDatabase.getError();
        }
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

}
