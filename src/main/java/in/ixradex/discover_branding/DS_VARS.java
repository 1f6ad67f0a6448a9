/*
 * Holds named string, int, float and boolean values in memory for the life of one instance, backed
 * by a ContentValues map.
 */
package in.ixradex.discover_branding;

import android.content.ContentValues;
import android.content.Context;

public class DS_VARS {
    Context context;
    ContentValues contentValues = new ContentValues();

    public DS_VARS(Context c) {
        context = c;
    }

    public String getVarS(String Key) {
        return contentValues.getAsString(Key);
    }

    public void setVarS(String Key, String value) {
        contentValues.put(Key, value);
    }

    /**
     * getVarI, getVarF and getVarB unbox what ContentValues returns, so a missing key gives null
     * and a NullPointerException; setting a key again replaces its value.
     */
    public int getVarI(String Key) {
        return contentValues.getAsInteger(Key);
    }

    public void setVarI(String Key, int value) {
        contentValues.put(Key, value);
    }

    public float getVarF(String Key) {
        return contentValues.getAsFloat(Key);
    }

    public void setVarF(String Key, float value) {
        contentValues.put(Key, value);
    }

    public boolean getVarB(String Key) {
        return contentValues.getAsBoolean(Key);
    }

    public void setVarB(String Key, boolean value) {
        contentValues.put(Key, value);
    }
}
