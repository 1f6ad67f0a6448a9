package in.ixradex.discover_branding;
// The text encryption shared with the server, and the signed-in user kept in preferences.

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MFunctions {
    private static final String TAG = "DS_MFUNCTIONS";
    Context context;

    public MFunctions(Context context) {
        this.context = context;
    }

    /**
     * DSENCRYPT with the key and IV mCons holds, as lowercase hex. Null on failure.
     */
    static String encrypt(String string) {
        String enc = null;
        try {
            DSENCRYPT cipher = new DSENCRYPT();
            enc = DSENCRYPT.bytesToHex(cipher.encrypt(string));
        } catch (Exception ex) {
            Log.w(TAG, "ENCRYPT=> " + ex);
        }
        return enc;
    }

    /**
     * Reverses encrypt and drops the trailing '\0' padding. Null on failure.
     */
    static String decrypt(String encrypted) {
        String dec = null;
        try {
            if (encrypted != null) {
                DSENCRYPT cipher = new DSENCRYPT();
                dec = new String(cipher.decrypt(encrypted));
                int end = dec.length();
                while (end > 0 && dec.charAt(end - 1) == '\0') {
                    end--;
                }
                dec = dec.substring(0, end);
            }
        } catch (Exception ex) {
            Log.w(TAG, "DECRYPT=> " + ex);
        }
        return dec;
    }

    /**
     * The stored user JSON in plain text, or null when no user is stored.
     */
    String getUser(Context ctx) {
        return new ExtraFunctions(ctx).getUser(ctx);
    }

    void saveUser(Context ctx, String userData) {
        new ExtraFunctions(ctx).saveUser(userData);
    }

    void removeUser(Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("DS_BRANDING", Context.MODE_PRIVATE).edit();
        editor.remove("USER");
        editor.apply();
    }
}
