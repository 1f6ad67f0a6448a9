/*
 * Holds the table name and key column name for licinfo; the constructor sets no helper or context
 * and creates no table.
 */
package in.ixradex.discover_branding.MyDatabase;

import android.content.Context;

public class MODEL_LICINFO {

    public static final String _ID = "id";
    public static final String TABLE_NAME = "licinfo";

    private String error = null;

    MyDatabase helper;
    Context context;

    public MODEL_LICINFO(Context context) {

    }


}
