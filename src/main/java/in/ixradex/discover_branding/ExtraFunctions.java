/*
 * Provides device-bound helpers for licensing, local storage, notifications and server calls, all
 * working through one Context that each instance holds. Data is kept in three places:
 * SharedPreferences files, text files under the app's internal files directory, and a license
 * folder under external storage. Sensitive text is encrypted either through MFunctions or through
 * encrypt and decrypt, whose key and IV generateKeyIV slices from a SHA-512 hash of the persisted
 * device ID and publishes to mCons before each use. Server exchanges follow one pattern: build
 * JSON, encrypt it, form-encode it, send it off the main thread, then apply the reply on the main
 * looper to mCons, the local database or stored files. mCons is the shared state across these
 * methods: the device ID, user, key material, geo data and countries are all written there as side
 * effects. CloseApplication and restartApp end the process, so the dialogs and cleanup paths that
 * call them do not return to normal flow.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Although it extends Activity, each instance is built directly with a Context and used as a
 * helper object. Preferences, files, dialogs and system services go through that stored context
 * rather than through the Activity itself.
 */
public class ExtraFunctions extends Activity {
    private static final String TAG = "DS_EXTRA";
    /**
     * Holds the Base64 form that setString writes and getString reads. readlicense and
     * sendTokenToServer also assign it directly, and sendTokenToServer stores a form body rather
     * than Base64, so the last writer decides what getString returns.
     */
    String string;
    Context context;
    /**
     * Holds the most recent custom dialog built by GetLicense, DateError or confirmCloseApp; each
     * of these calls replaces it.
     */
    Alertdialog dialog;
    /**
     * The download thread in downloadAndSetImageFromUrl writes this field. It is copied into a
     * final local before posting, so the main-thread runnable works with one fixed reference even
     * if another download starts.
     */
    Bitmap bmp = null;
    /**
     * Filled by GetLicense: Jobject1 holds the whole parsed response and Jobject holds its 'user'
     * object.
     */
    JSONObject Jobject, Jobject1;
    /**
     * Holds the last geo parsing error, set through setError. getClientGeoLocation shows it when a
     * response is empty, so it may be left over from an earlier call.
     */
    private String error = null;

    /**
     * The context has to be stored before any other method runs, because preferences, files and
     * dialogs all resolve through it. The same context also goes to mCons.setKeyContext, so
     * constructing an instance changes that shared setting.
     */
    public ExtraFunctions(Context ctx) {
        context = ctx;
        mCons.setKeyContext(ctx);
    }

    /**
     * Stores the MFunctions-encrypted text in preferences file DS_BRANDING under key USER and
     * overwrites any earlier value. SAVE_USER writes the same slot, and getUser or GET_USER reads
     * it back.
     */
    void saveUser(String newData) {
        String encrypted = MFunctions.encrypt(newData);
        saveShared("DS_BRANDING", "USER", encrypted);
    }

    /**
     * Returns the decrypted user text, or null when nothing has been saved. The ctx argument is
     * not read, which is why sendTokenToServer can pass null.
     */
    String getUser(Context ctx) {
        String userData = readShared("DS_BRANDING", "USER");
        if (userData != null) {
            return MFunctions.decrypt(userData);
        }
        return null;
    }

    /**
     * Reads THOUGHTS/.thoughts from internal storage and decrypts it with MFunctions. A missing
     * directory or file yields null without any decryption attempt.
     */
    String getThoughts() {
        String thoughts = readLocalFile("THOUGHTS", ".thoughts");
        if (thoughts != null) {
            thoughts = MFunctions.decrypt(thoughts);
        }
        return thoughts;
    }

    /**
     * Passing false does nothing. With true, the task moves to the background and the process then
     * exits with status 0, so no code after the call runs.
     */
    public void CloseApplication(Boolean permit) {
        if (permit) {
            moveTaskToBack(true);
            System.exit(0);
        }
    }

    void SAVE_USER(String user) {
        String encrypted = MFunctions.encrypt(user);
        saveShared("DS_BRANDING", "USER", encrypted);
    }

    /**
     * Uses the same preferences slot and the same decryption as getUser, but takes no context.
     */
    String GET_USER() {
        String user = readShared("DS_BRANDING", "USER");
        if (user != null) {
            return MFunctions.decrypt(user);
        }
        return null;
    }

    /**
     * Decodes the field with Base64.DEFAULT and builds a String in the platform default charset.
     * The field has to be assigned first, by setString or a license read.
     */
    public String getString() {
        return new String(Base64.decode(string, Base64.DEFAULT));
    }

    public void setString(String string) {
        // Base64.DEFAULT wraps its output with a line break every 76 characters, and makelicense
        // writes that text to disk unchanged. readlicense drops the breaks when it joins lines,
        // and decoding accepts either form.
        this.string = Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
    }

    /**
     * Spawns a ping process with a single echo request and blocks the calling thread until it
     * ends. Only exit status 0 counts as connected, and a ping binary that cannot be started
     * surfaces as an IOException rather than false. Because it blocks, it should not be called on
     * the main thread.
     */
    public boolean isConnected() throws InterruptedException, IOException {
        String command = "ping -c 1 google.com";
        return Runtime.getRuntime().exec(command).waitFor() == 0;
    }

    /**
     * On Android N and later the answer comes only from the mCons.isNetworkAvailable flag;
     * ConnectivityManager is queried only below N. With permit true, a negative result opens
     * NetError as a new task, which works even when ctx is not an Activity. Exceptions in the
     * older path are logged and reported as false.
     */
    public boolean CheckInternet(Context ctx, Boolean permit) {
        boolean exist = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mCons.isNetworkAvailable) {
                exist = true;
            } else if (permit) {
                Intent intent = new Intent(ctx, NetError.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } else {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = null;
                if (connectivityManager != null) {
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                }
                // The two halves reduce to: no active network, or one that is neither connected
                // nor connecting. A network that is still connecting therefore counts as
                // available. For example, isConnected false with isConnectedOrConnecting true goes
                // to the else branch and returns true.
                if ((activeNetwork == null || !activeNetwork.isConnected()) && (activeNetwork == null || !activeNetwork.isConnectedOrConnecting())) {
                    if (permit) {
                        ctx.startActivity(new Intent(ctx, NetError.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } else {
                    exist = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.w(TAG, "Check_Internet=> " + ex);
            }
        }
        return exist;
    }

    /**
     * Copies the fields of the 'user' object into ContentValues under the app's own key names.
     * Every key is read with a throwing getter, so one missing or mistyped key stops the copy. The
     * values put before that point stay in the returned object, and a toast asks the user to
     * remove the file from the app's external data folder. A null response shows a non-cancelable
     * dialog whose Continue button opens LicensePanelStartPage, and an empty ContentValues is
     * returned.
     */
    public ContentValues GetLicense(String responseText) {
        ContentValues contentValues = new ContentValues();
        try {
            if (responseText != null) {
                Jobject1 = new JSONObject(responseText);
                Jobject = Jobject1.getJSONObject("user");

                contentValues.put("Method", Jobject.getString("METHOD"));
                contentValues.put("UserId", Jobject.getInt("ID"));
                contentValues.put("Name", Jobject.getString("NAME"));
                contentValues.put("Mobile", Jobject.getString("MOBILE"));
                contentValues.put("Imei", Jobject.getString("IMEI"));
                contentValues.put("Registered_Date", Jobject.getString("REGISTERED_DATE"));
                contentValues.put("Demo_Date", Jobject.getString("DEMO_DATE"));
                contentValues.put("Expiry_Date", Jobject.getString("EXPIRY_DATE"));
                contentValues.put("Message", Jobject.getString("MESSAGE"));
                contentValues.put("Registered", Jobject.getBoolean("REGISTERED"));
                contentValues.put("Ref_ID", Jobject.getString("REFERER_ID"));
                contentValues.put("Dealer_Number", Jobject.getString("DEALER_NUMBER"));
                contentValues.put("City", Jobject.getString("CITY"));
                contentValues.put("State", Jobject.getString("STATE"));
                contentValues.put("Country", Jobject.getString("COUNTRY"));
                contentValues.put("Email", Jobject.getString("EMAIL"));
                contentValues.put("Title", Jobject.getString("TITLE"));
                contentValues.put("License", Jobject.getBoolean("LICENSE"));
                contentValues.put("Expired", Jobject.getBoolean("EXPIRED"));
                contentValues.put("User", Jobject.getString("USER"));
                contentValues.put("R", Jobject.getInt("R"));
                contentValues.put("S", Jobject.getInt("S"));
            } else {
                dialog = new Alertdialog(context, "Invalid Details:", "Something wrong!");
                dialog.SetCancelable(false);
                dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int i) {
                        context.startActivity(new Intent(context, LicensePanelStartPage.class));
                    }
                });
                dialog.ShowDialog();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.w("DS_EXTRA_GetLicense", ex);
            String error = "Please Remove a File From : SD Card -> Android -> data -> " + context.getPackageName();
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }
        return contentValues;
    }

    /**
     * Computes the usable window size: the window bounds minus the navigation bar and display
     * cutout insets. The insets are taken ignoring visibility, so a hidden navigation bar still
     * counts. For bounds of 1080x2400 with a top inset of 80 and a bottom inset of 126, the result
     * is 1080x2194.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    Size getScreenSize(WindowMetrics windowMetrics) {
        Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int insetsWidth = insets.right + insets.left;
        int insetsHeight = insets.top + insets.bottom;
        Rect bounds = windowMetrics.getBounds();
        return new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
    }

    /**
     * Rebuilds the current user from the encrypted files/.ds record in internal storage, then
     * syncs the local database and mCons with it. When that record is missing or only one
     * character long, the database copy from getUserData is returned instead; if that fails, app
     * data is cleared and null is returned. Parse failures on the record also call clearAppData,
     * which may schedule a restart, and the partly filled UserDetails is still returned.
     */
    public UserDetails getUser_2() {
        // Read once up front. A non-null device ID later takes precedence over the imei stored in
        // the record.
        String imei = getDeviceID();
        UserDetails userDetails = new UserDetails();
        DbHelper database = new DbHelper(context);
        String encryptedData = readLocalFile("files", ".ds");

        if (encryptedData != null && encryptedData.length() > 1) {
            // The decryption key is derived from the device ID. A record encrypted under a
            // different device ID therefore does not yield valid JSON, and both the JSON catch
            // block and the generic catch block end in clearAppData.
            String Response = decrypt(encryptedData);
            // The marker test runs on the stored text, not on the decrypted Response. When it
            // matches, the method returns null before the database is touched.
            if (encryptedData.contains("<br /><b>Notice</b>")) {
                return null;
            }
            try {
                JSONObject Json = new JSONObject(Response);
                UserDetails u = database.getUser();
                // Designation and website are not read from the record, so they are carried over
                // from the database copy before updateUser writes the merged details back.
                if (u != null && u.getDESIGNATION() != null) {
                    userDetails.setDESIGNATION(u.getDESIGNATION());
                }
                if (u != null && u.getWEBSITE() != null) {
                    userDetails.setWEBSITE(u.getWEBSITE());
                }

                if (Json.has("result")) {
                    userDetails.setServer_Result(Json.getBoolean("result"));
                }
                if (Json.has("title")) {
                    userDetails.setTITLE(Json.getString("title"));
                }
                if (Json.has("msg")) {
                    userDetails.setMESSAGE(Json.getString("msg"));
                }
                if (Json.has("changed")) {
                    userDetails.setCHANGED(Json.getString("changed"));
                }
                if (Json.has("changedData")) {
                    userDetails.setCHANGED_DATA(Json.getString("changedData"));
                }
                if (Json.has("transfer")) {
                    userDetails.setTRANSFERED(Json.getBoolean("transfer"));
                }
                // The has check guards the throwing getString. Inside 'data', every field is
                // required except reg_date, account_active, expired and, when a device ID exists,
                // imei; a missing required field jumps to the JSONException path.
                if (Json.has("data") && Json.getString("data") != null) {
                    JSONObject Json2 = Json.getJSONObject("data");
                    userDetails.setCUST_ID(Json2.getInt("id"));
                    userDetails.setNAME(Json2.getString("name"));
                    userDetails.setMOBILE(Json2.getString("mobile"));
                    userDetails.setEMAIL(Json2.getString("email"));
                    userDetails.setADD1(Json2.getString("address1"));
                    userDetails.setADD2(Json2.getString("address2"));
                    userDetails.setCITY(Json2.getString("city"));
                    userDetails.setPOSTAL(Json2.getString("postal"));
                    userDetails.setSTATE(Json2.getString("state"));
                    userDetails.setCOUNTRY(Json2.getString("country"));
                    if (imei != null) {
                        userDetails.setIMEI(imei);
                    } else {
                        userDetails.setIMEI(Json2.getString("imei"));
                    }
                    userDetails.setREF_ID(Json2.getString("ref_id"));
                    userDetails.setDEALER_NUMBER(Json2.getString("dealer_number"));
                    userDetails.setDEMO_DATE(Json2.getString("demo_date"));
                    userDetails.setEXPIRY_DATE(Json2.getString("expiry_date"));

                    if (Json2.has("reg_date")) {
                        userDetails.setREG_DATE(Json2.getString("reg_date"));
                    }

                    // Registration is true only when account_active equals 1. A missing key or any
                    // other number leaves the user unregistered, and a non-numeric value throws.
                    if (Json2.has("account_active") && Json2.getInt("account_active") == 1) {
                        userDetails.setREGISTERED(true);
                    } else {
                        userDetails.setREGISTERED(false);
                    }

                    if (Json2.has("expired")) {
                        userDetails.setEXPIRED(Json2.getBoolean("expired"));
                    } else {
                        // Without a server 'expired' flag, expiry is computed against today's date
                        // in the Asia/Kolkata zone. All three tests must pass: the expiry year is
                        // not after this year, the expiry month is not after this month, and the
                        // expiry day is strictly before today. Calendar months are zero-based,
                        // hence the +1. When any test fails, EXPIRED is not set here.
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                        int dd = calendar.get(Calendar.DATE);
                        int mm = calendar.get(Calendar.MONTH) + 1;
                        int yy = calendar.get(Calendar.YEAR);
                        if (userDetails.geteYear() <= yy &&
                                userDetails.geteMonth() <= mm &&
                                userDetails.geteDate() < dd) {
                            userDetails.setEXPIRED(true);
                        }
                    }

                    // A ref_id or dealer_number equal to the exact string "0" means none. Any
                    // other value, including an empty string, sets the flag.
                    if (Json2.getString("ref_id").equals("0")) {
                        userDetails.setREFERED(false);
                    } else {
                        userDetails.setREFERED(true);
                    }
                    if (Json2.getString("dealer_number").equals("0")) {
                        userDetails.setDEALER(false);
                    } else {
                        userDetails.setDEALER(true);
                    }
                    // updateUser receives the merged details, and getUserData later reads the user
                    // back through the same DbHelper when the .ds record is absent.
                    database.updateUser(userDetails);
                    mCons.setUserDetails(userDetails);
                } else {
                    Log.w(TAG, "GET_USER=> USER DATA NOT AVAILABLE!");
                }
            } catch (JSONException js) {
                js.printStackTrace();
                clearAppData();
            } catch (Exception ex) {
                Log.w(TAG, "GET_USER_DATA=> " + ex);
                clearAppData();
            }

        } else {
            try {
                userDetails = getUserData();
            } catch (Exception ex) {
                Log.w(TAG, "GET_USER_DATABASE=> " + ex);
                clearAppData();
                Log.w(TAG, "GET_USER=> USER FILE NOT AVAILABLE!");
                return null;
            }
        }
        return userDetails;
    }

    /**
     * Targets the 'files' folder in the external license directory when mCons reports storage
     * permission. Otherwise it targets internal files/files, the same folder that readLocalFile
     * uses for .ds and ivk. Whenever that folder existed, a restart to mainPermit is scheduled 500
     * ms later, whatever delete returned. Exceptions, including a null license directory, are only
     * logged.
     */
    void clearAppData() {
        try {
            if (mCons.isStoragePermission()) {
                File dataDir = null;
                dataDir = getLicenseDirectory("files");
                if (dataDir.exists()) {
                    dataDir.delete();
                    restartApp((long) 500, (long) 500, context, mainPermit.class);
                }
            } else {
                File dataDir = new File(context.getFilesDir(), "files");
                if (dataDir.exists()) {
                    dataDir.delete();
                    restartApp((long) 500, (long) 500, context, mainPermit.class);
                }
            }

        } catch (Exception ex) {
            Log.w("DS_MAIN", "Error: 219x005 - " + ex);
        }
    }

    /**
     * apply writes asynchronously, but the in-memory value updates at once, so a readShared right
     * afterwards already sees it. The first argument names the preferences file.
     */
    void saveShared(String package_5, String key, String value) {
        SharedPreferences shared = context.getSharedPreferences(package_5, MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns null when the key is absent. A value stored under the same key with a non-String
     * type makes getString throw ClassCastException.
     */
    String readShared(String package_5, String key) {
        SharedPreferences shared = context.getSharedPreferences(package_5, MODE_PRIVATE);
        return (shared.getString(key, null));
    }

    /**
     * Removing a key that is absent has no effect. As in saveShared, the write to disk is
     * asynchronous.
     */
    void removeShared(String package_5, String key) {
        SharedPreferences shared = context.getSharedPreferences(package_5, MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Posts a reminder notification; tapping it opens ContactPage on top of its parent back stack,
     * with the extras Renew=true and message. The current time is saved under Alarm_For_Renew_time
     * before anything else, so it is stored even if building the notification later fails. Any
     * exception, including one from a null user, is logged and the notification is skipped.
     */
    void ViewRenewNotification(Context ctx, User user) {
        try {
            saveShared("Alarm_For_Renew_time", "alarm_time", String.valueOf(System.currentTimeMillis()));
            // The truncated millisecond clock serves as the notification ID, so repeated calls add
            // separate notifications instead of replacing one.
            int id = (int) System.currentTimeMillis();
            Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;
            // Between 0 and 15 days left gives the countdown wording; any other value names the
            // expiry date instead. For example, a registered user with 7 days left gets '...
            // registered license have only 7 days left to renew.Kindly renew your subscription for
            // uninterrupted services'. An unregistered user gets the 'demo' and 'purchase
            // subscription' wording.
            String msg = "Dear " + user.getName() + ", Your DS Branding " + (user.isREGISTERED() ? "registered" : "demo") + " license " +
                    (user.getExpiryInDays() < 16 && user.getExpiryInDays() > -1 ? "have only " + user.getExpiryInDays() + " days left to renew" :
                            ((user.isEXPIRED() ? "has been expired on" : "expiry date is ") + user.getExpiryDateString()))
                    + ".Kindly " + (user.isREGISTERED() ? "renew your subscription" : "purchase subscription") + " for uninterrupted services";
            // Importance matters only when a channel is created, which happens in the Android O
            // branch below. The value is chosen by SDK level here but read only in that branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
            }
            Intent intent = null;
            intent = new Intent(ctx, ContactPage.class);
            intent.putExtra("Renew", true);
            intent.putExtra("message", msg);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(ContactPage.class);
            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this target.
            // The newest call's message extra therefore also appears behind any older reminder
            // still shown.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Channel DS_BRANDING_02 is registered on every call. Once it exists, the system
                // keeps its original importance, so later changes to IMPORTANCE do not affect
                // installs where the channel already exists.
                NotificationChannel notificationChannel = new NotificationChannel("DS_BRANDING_02", "DS REMINDER", IMPORTANCE);
                builder = new NotificationCompat.Builder(ctx, "DS_BRANDING_02");
                if (notifManager != null) {
                    notifManager.createNotificationChannel(notificationChannel);
                }
            } else {
                builder = new NotificationCompat.Builder(ctx);
            }
            builder.setSmallIcon(R.mipmap.ic_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_logo));
            builder.setAutoCancel(true);
            builder.setSound(alarm);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle("DS Renew Reminder");
            builder.setTicker("DS Renew Reminder");
            builder.setContentText(msg);
            // Without a NotificationManager the user sees a toast instead, and the notification is
            // not retried.
            if (notifManager != null) {
                notifManager.notify(id, builder.build());
            } else {
                Toast.makeText(ctx, "Error: DS RENEW NOTIFICATION", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Log.w("DS_Extra", "Alarm_Notification=> " + ex);
        }

    }


    /**
     * Returns the database user. Only when the user exists and preferences myImei/imei also hold a
     * value does that IMEI get applied and the user get published to mCons; otherwise the raw
     * database result is returned and mCons is untouched. If getUser throws, null is returned; if
     * a later step throws, the user read so far is returned.
     */
    UserDetails getUserData() {
        DbHelper dbHelper = new DbHelper(context);
        UserDetails userDetails = null;
        try {
            userDetails = dbHelper.getUser();
            String mImei = readShared("myImei", "imei");

            if (userDetails != null && mImei != null) {
                userDetails.setIMEI(mImei);
                mCons.setDeviceId(mImei);
                mCons.setUserDetails(userDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w(TAG, "GET_USER=> " + ex);
        }
        return userDetails;
    }

    /**
     * The key and IV are refreshed from the device ID through generateKeyIV before the DSENCRYPT
     * object is created. Without a device ID that step is skipped, and mCons keeps its earlier key
     * and IV values. The output is hex text from bytesToHex, or null when encryption throws.
     */
    public String encrypt(String string) {
        String enc = null;
        String device_id = getDeviceID();
        if (device_id != null) {
            generateKeyIV(device_id);
        }
        try {
            DSENCRYPT cipher = new DSENCRYPT();
            byte[] encrypted = cipher.encrypt(string);
            enc = DSENCRYPT.bytesToHex(encrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w("DS_LOG", "FUNC-ENC - " + ex);
        }
        return enc;
    }

    /**
     * Mirrors encrypt: the same key refresh, then DSENCRYPT.decrypt on the hex text. The bytes
     * become a String in the platform default charset. Null input or any decryption failure
     * returns null, so callers must handle null before parsing JSON.
     */
    public String decrypt(String encrypted) {
        String dec = null;
        String device_id = getDeviceID();
        if (device_id != null) {
            generateKeyIV(device_id);
        }
        DSENCRYPT cipher = new DSENCRYPT();
        try {
            if (encrypted != null) {
                byte[] bceEncrypt = cipher.decrypt(encrypted);
                dec = new String(bceEncrypt);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dec;
    }

    /**
     * Writes content as Base64, through setString, into fileName under the external license
     * directory. If that directory is missing and cannot be created, the plain, unencoded content
     * goes to the same path and name in internal storage instead, and readlicense's fallback reads
     * it back without decoding. An exception while checking the directory is logged and the
     * external write is still attempted. A failed write returns false, and the string field keeps
     * the new Base64 value either way.
     */
    public boolean makelicense(String path, String fileName, String content, Boolean permit) {
        Boolean success = false;
        setString(content);
        File rootDir = getLicenseDirectory(path);
        File licenseFile = null;
        try {
            if (!rootDir.exists()) {
                if (!rootDir.mkdirs()) {
                    success = saveOrEditLocalFile(path, fileName, content, permit);
                    return success;
                }
            }
        } catch (Exception ex) {
            Log.w("DS_157Err", ex.getMessage());
        }

        licenseFile = new File(rootDir, fileName);

        try {
            FileOutputStream ut = new FileOutputStream(licenseFile);
            ut.write(string.getBytes());
            ut.close();
            success = true;
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Reads rfile from the external license directory, joins its lines without separators and
     * decodes the Base64 into text. When the file does not exist, the internal copy is returned as
     * stored, with no Base64 step, which matches how makelicense writes its fallback. An I/O error
     * returns null.
     */
    public String readlicense(String path, String rfile) {
        String content = null;
        BufferedReader racc = null;
        String line = null;
        try {
            File rootDir = null;
            rootDir = getLicenseDirectory(path);
            File licenseFile = new File(rootDir.toString() + "/" + rfile);

            if (!licenseFile.exists()) {
                return readLocalFile(path, rfile);
            }
            racc = new BufferedReader(new InputStreamReader(
                    new FileInputStream(licenseFile), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            line = null;
            while ((line = racc.readLine()) != null) {
                sb.append(line);
            }
            // The file holds the Base64 form; getString() decodes the field
            string = sb.toString();
            content = getString();
            racc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return content;
    }


    /**
     * Creates or overwrites fileName under path in internal storage, or directly in the files root
     * when path is null, writing UTF-8 text. A failed mkdirs is logged, with a toast only when
     * permit is true, but the write is still attempted; it then fails with FileNotFoundException
     * and returns false. Returns true only after the writer closes without error.
     */
    public boolean saveOrEditLocalFile(String path, String fileName, String data, boolean permit) {
        File dataDirectory = null;
        try {
            if (path != null) {
                dataDirectory = new File(context.getFilesDir(), path);
                if (!dataDirectory.exists()) {
                    if (!dataDirectory.mkdirs()) {
                        if (permit) {
                            Toast.makeText(context, "Directory Not Created!", Toast.LENGTH_SHORT).show();
                        }
                        Log.w("DS_EXTRA_FILES", "Directory Not Created!");
                    }
                }
            } else {
                dataDirectory = context.getFilesDir();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w("DS_LOG", "FUNC-SAFIL-\n" + ex.toString());
        }
        if (dataDirectory == null) {
            return false;
        }
        File databaseFile = new File(dataDirectory, fileName);
        try {
            FileOutputStream itemData = new FileOutputStream(databaseFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(itemData, "UTF-8");
            BufferedWriter databaseFile_ = new BufferedWriter(outputStreamWriter);
            databaseFile_.write(data);

            databaseFile_.close();
            return true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.w("DS_LOG", "FN00090-\n" + ex.toString());

        } catch (IOException ex) {
            ex.printStackTrace();
            Log.w("DS_LOG", "FN00093-\n" + ex.toString());
        }
        return false;
    }

    /**
     * Reads fileName under path in internal storage, or in the files root for a null path. It
     * returns null when the directory or file is absent or reading fails. Lines are joined without
     * their line breaks, so multi-line content comes back as a single line.
     */
    public String readLocalFile(String path, String fileName) {
        File dataDirectory = null;
        if (path != null) {
            dataDirectory = new File(context.getFilesDir(), path);
            if (!dataDirectory.exists()) {
                Log.w(TAG, path + " Directory Not Found!");
                return null;
            }
        } else {
            dataDirectory = context.getFilesDir();
        }
        File databaseFile = null;
        try {
            databaseFile = new File(dataDirectory, fileName);
            if (!databaseFile.exists()) {
                return null;
            }
            FileInputStream purchased =
                    new FileInputStream(databaseFile);
            BufferedReader gpurData = new BufferedReader(new
                    InputStreamReader(purchased, "ISO-8859-1"));
            StringBuilder purchasedData = new StringBuilder();
            String line2;
            while ((line2 = gpurData.readLine()) != null) {
                purchasedData.append(line2);
            }
            gpurData.close();
            return purchasedData.toString();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the file existed and File.delete succeeded. A missing directory or
     * file returns false after a log line. File.delete is not recursive, so a non-empty directory
     * name also fails.
     */
    public boolean deleteLocalFile(String path, String filename) {
        File dataDirectory = null;
        if (path != null) {
            dataDirectory = new File(context.getFilesDir(), path);
            if (!dataDirectory.exists()) {
                Log.w("DS_LOG", "FUNC - DELFIL - PATH NOT EXIST");
                return false;
            }
        } else {
            dataDirectory = context.getFilesDir();
        }
        try {
            File willbeDeleted = new File(dataDirectory, filename);
            if (willbeDeleted.exists()) {
                return willbeDeleted.delete();
            } else {
                Log.w("DS_LOG", "FUNC - DELFIL - FILE NOT EXIST - " + willbeDeleted.getPath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a non-cancelable dialog with three exits. Settings opens the system settings screen.
     * Clear Error removes .ds from the external license directory and exits only if that removal
     * succeeded. Cancel exits at once. Neither argument is read.
     */
    public void DateError(Calendar can, String date) {
        dialog = new Alertdialog(context, "DATE AND TIME ERROR!", "Please Check Date And Time of Your Device and Try Again!\n");
        dialog.SetCancelable(false);
        dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        dialog.setButton("Clear Error", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteDir also handles a plain file: it skips the child loop and returns the
                // result of delete, so this works on the .ds file itself.
                File willbeDeleted = new File(getLicenseDirectory("files") + "/.ds");
                if (deleteDir(willbeDeleted)) {
                    Toast.makeText(context, "Please Restart DS Branding and Check Problem is Resolved", Toast.LENGTH_SHORT).show();
                    CloseApplication(true);
                }
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                CloseApplication(true);
            }
        });
        dialog.ShowDialog();
    }

    /**
     * Shows the terms in a non-cancelable AlertDialog, so the user has to press a button. I Agree
     * starts launch when it is not null and then dismisses. The negative button uses the caller's
     * clear listener, labelled Reject, when one is given, and a plain Dismiss otherwise.
     * Acceptance is not stored by this method.
     */
    public void UserAgree(Intent launch, DialogInterface.OnClickListener clear) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("DS Branding\nTerms of Use:");
        builder.setMessage("THE SOFTWARE IS PROVIDED 'AS IS'.\n" +
                "EXAMPLE CORP AND ITS AFFILIATES DO NOT WARRANT THAT: \n" +
                "a) YOUR USE OF THE SOFTWARE WILL BE UNINTERRUPTED OR ERROR-FREE, \n" +
                "b) THE SOFTWARE WILL MEET YOUR REQUIREMENTS,OR\n" +
                "c) THE SOFTWARE WILL OPERATE WITH THE HARDWARE OR SOFTWARE CONFIGURATION YOU CHOOSE. " +
                "NO REFUNDS ON THE PURCHASE OF THIS SOFTWARE SHALL BE ENTERTAINED UNDER ANY CIRCUMSTANCES. " +
                "THE USE OF THIS APPLICATION IS ALSO SUBJECT TO YOUR ACCEPTANCE OF TERMS. " +
                "\nd) FREE SERVICES ARE COMPLETELY FREE FOR REGISTERED USERS, IN FUTURE THEY MIGHT BE CLOSED.\n\n" +

                "The following requirements apply to your use of the Application:\n\n" +

                "You will not use any electronic communication feature of the Application for any purpose that is unlawful, tortious, abusive, " +
                "intrusive on another’s privacy, harassing, libelous, defamatory, embarrassing, obscene, threatening, or hateful.\n" +

                "You will not upload, post, reproduce, or distribute any information, software, or other material protected by copyright " +
                "or any other intellectual property right (as well as rights of publicity and privacy) without first obtaining the permission of the owner of such rights.\n" +

                "You will not collect or store personal data about other users.\n" +

                "You will not use the Application for any commercial purpose not expressly approved by Company in writing.\n" +

                "You will not upload, post, email, or otherwise transmit any advertising or promotional materials, " +
                "including without limitation, “junk mail,” “surveys,” “spam,” " +
                "“chain letters,” “pyramid schemes,” or any other form of solicitation or unauthorized communication.\n" +

                "You will not upload, post, email, or otherwise transmit any material that contains viruses or any other programming or secret code, " +
                "files, or programs which might interrupt, limit, or interfere with the functionality of any computer and/or mobile software or hardware or telecommunications equipment.\n\n" +

                "Disclaimer:\nWe Make this DS Branding App with 95% content of DS(Example Corp) Copyrighted and 5% content from Google . If You see a Picture or any other content " +
                "is another copyrighted then please send us Complete Details with registration number of copyrighted and Complete Details of copyright at support@help-desk.example.\n\n" +
                "This Agreement constitutes a binding agreement between you and Company, and is accepted by you upon your use of the Application. " +
                "This Agreement constitutes the entire agreement between you and Company regarding the use of the Application.");
        builder.setIcon(R.mipmap.ic_logo);
        builder.setCancelable(false);

        builder.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (launch != null) {
                    context.startActivity(launch);
                }
                dialog.dismiss();
            }
        });
        if (clear != null) {
            builder.setNegativeButton("Reject", clear);
        } else {
            builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds the dialog with the context argument rather than the field, so the caller can pass
     * the Activity currently showing. YES ends the process through CloseApplication, and CANCEL
     * only dismisses.
     */
    public void confirmCloseApp(Context context) {
        dialog = new Alertdialog(context, "Please Confirm..!", "Are you sure to exit ?");
        dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CloseApplication(true);
            }
        });
        dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        dialog.ShowDialog();
    }

    /**
     * Asks the media scanner to index one path. A null mime type lets the scanner infer the type
     * from the extension, and no completion callback is registered, so the method returns before
     * scanning finishes.
     */
    public void refreshGallery(Context ctx, File dest) {
        try {
            MediaScannerConnection.scanFile(ctx, new String[]{dest.getPath()}, null, null);
            Log.w("DS_EXTRA_SCAN", "Scan");
        } catch (Exception ex) {
            Log.w("DS_EXTRA_SCAN", ex);
        }
    }

    /**
     * Deletes the app cache directory recursively, including the directory itself. Returns false
     * if any entry fails or the directory is absent; exceptions are printed and also give false.
     */
    public boolean clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                return deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overrides Context.deleteFile with different resolution: names are looked up in the 'files'
     * folder of the external license directory, not in the app's private files directory. A null
     * name targets .ds. Returns false when the file is absent or deletion fails.
     */
    @Override
    public boolean deleteFile(String s) {
        File file;
        if (s == null) {
            file = new File(getLicenseDirectory("files") + "/.ds");
        } else {
            file = new File(getLicenseDirectory("files") + "/" + s);
        }
        if (file.exists()) {

            return file.delete();
        } else {
            return false;
        }

    }

    /**
     * Removes depth-first: children are deleted before their parent. The first failure stops the
     * walk, leaving entries already deleted gone and the rest in place. A plain file skips the
     * loop and is deleted directly, and null returns false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * Builds <external storage>/Android/data/<package>/<folder> without creating it; callers
     * create or check it themselves. The data-directory branch runs only when
     * getExternalStorageState returns null, and an exception returns null.
     */
    public File getLicenseDirectory(String folder) {
        File out = null;
        try {
            if (Environment.getExternalStorageState() != null) {
                out = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName(), folder);
            } else {
                out = new File(Environment.getDataDirectory() + "/Android/data/" + context.getPackageName(), folder);
            }
        } catch (Exception ex) {
            Log.w("DS eFunctions2", ex);
        }
        return out;
    }

    /**
     * On Android Q and later, the app-specific Pictures directory is used. Earlier versions use
     * the external storage root when it is mounted and the data directory otherwise. Any
     * exception, such as getExternalFilesDir returning null, yields null.
     */
    File getExternalStorage() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).getPath());
            } else {
                return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? new File(Environment.getExternalStorageDirectory().getPath()) :
                        new File(Environment.getDataDirectory().getPath());
            }
        } catch (Exception ex) {
            Log.w("DS_EXTRA_EXT_STORAGE", "" + ex);
        }
        return null;
    }

    /**
     * Appends DS_Images to the result of getExternalStorage and tries to create it. A failed
     * mkdirs shows a toast unless the context is a DSServices instance, but the File is still
     * returned. Only an exception during these steps gives null.
     */
    File getStorageDirectory() {
        File storageDirectory = null;
        try {
            storageDirectory = new File(getExternalStorage(), "DS_Images");
            if (!storageDirectory.exists()) {
                if (!storageDirectory.mkdirs()) {
                    if (!(context instanceof DSServices)) {
                        Toast.makeText(context, "DS_images directory is not created please create directory manually!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception ex) {
            Log.w("DS eFunctions", ex);
            return null;
        }
        return storageDirectory;
    }

    /**
     * Builds only the path; the JPEG file itself is not created. The nested mkdirs repeats the one
     * in getStorageDirectory and shows its own toast on failure. A null storage directory throws
     * at the log line, and the method then returns null.
     */
    File profilePicturePath() {
        File profileFile = null;
        try {
            File file = getStorageDirectory();
            Log.w(TAG, "PROFILE_PIC_PATH: " + file.toString());
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Toast.makeText(context, "Profile Picture Directory Not Found!", Toast.LENGTH_SHORT).show();
                }
            }
            profileFile = new File(file, "Profile_Picture.jpeg");
        } catch (Exception ex) {
            Log.w("DS_EXTRA_PROFILE_PATH", "Eroro:135153- " + ex);
        }
        return profileFile;
    }

    /**
     * After milliSeconds on the main looper, sets an RTC alarm 100 ms ahead that starts aClass,
     * then exits the process, so the activity comes back in a new process. FLAG_CANCEL_CURRENT
     * with the fixed request code replaces any restart intent scheduled earlier. startDelay is not
     * read. If posting fails, a toast asks for a manual restart.
     */
    public void restartApp(long milliSeconds, long startDelay, Context ctx, Class<?> aClass) {
        try {
            Handler handler = new Handler(ctx.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mStartActivity = new Intent(ctx, aClass);
                    int mPendingIntentId = 123456;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
            }, milliSeconds);
        } catch (Exception e) {
            String errorString = "Please Restart Application!\n" + ((e.getMessage() != null) ? e.getMessage() : "");
            Toast.makeText(ctx, errorString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the token pair to the registration URL from mCons, but only when a device ID exists
     * and the payload encrypts; otherwise it returns without a request. The user ID comes from
     * mCons or, failing that, from the stored user text, and defaults to 0. The outcome is
     * recorded as YES or NO in the internal file DS_TOKEN/IS_SEND.
     */
    public void sendTokenToServer(String token, String oToken) {
        String postData = null;
        String imei = getDeviceID();
        User user = mCons.getUser();
        JSONObject data = new JSONObject();
        if (imei != null) {
            if (user == null) {
                try {
                    String userData = getUser(null);
                    if (userData != null) {
                        user = new User();
                        user.setUserData(userData);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "SEND_TOKEN_GET_USER=> " + ex);
                }
            }

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("TOKEN", token);
                jsonData.put("OLD_TOKEN", oToken);
                if (imei != null) {
                    // VALIDATION is a random slice of the device ID's SHA-512 hex with its end
                    // offset, built by getPostCode, so the same token produces a different payload
                    // on each call.
                    jsonData.put("VALIDATION", getPostCode(imei));
                    jsonData.put("IMEI", imei);
                }
                if (user != null && user.getUserID() > 0) {
                    jsonData.put("id", user.getUserID());
                } else {
                    jsonData.put("id", 0);
                }
                postData = MFunctions.encrypt(jsonData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "SEND_TOKEN_PREPARE=> " + e);
            }
        }
        if (postData == null) {
            return;
        }
        try {
            // The form body is written into the shared string field, which replaces any Base64
            // value held for getString.
            string = URLEncoder.encode("setToken", "UTF-8") + "=" + URLEncoder.encode(postData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (string == null) {
            return;
        }
        Log.w(TAG, "sendTokenToServer: send token to server");
        // The listener posts to the main looper before writing the flag file. Only the exact
        // decrypted reply 'Token Successfully Saved' records YES; any other reply, or an exception
        // while handling it, records NO. An empty or null reply writes nothing, and onFailed only
        // logs, so IS_SEND keeps its previous value in those cases.
        MyBackgroundWorks.serverRequest(context, mCons.getRegistrationUrl(), string, "POST", "application/x-www-form-urlencoded", new MyBackgroundWorks.ServerRequestListener() {

            @Override
            public void onComplete(String mResponse) {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mResponse != null && !mResponse.isEmpty()) {
                                String response = MFunctions.decrypt(mResponse);
                                if (response == null || response.equals("") || !response.equals("Token Successfully Saved")) {
                                    saveOrEditLocalFile("DS_TOKEN", "IS_SEND", "NO", false);
                                } else {
                                    saveOrEditLocalFile("DS_TOKEN", "IS_SEND", "YES", false);
                                }
                            }
                        } catch (Exception e) {
                            Log.w("DS_TOKEN", "Response=> " + e);
                            saveOrEditLocalFile("DS_TOKEN", "IS_SEND", "NO", false);
                        }
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                Log.w(TAG, "onFailed: 1096" + message);
            }

            @Override
            public boolean doBefore() {
                return true;
            }
        });
    }


    /**
     * Parses a push payload. ids, message, title, ticker and notificationID are required and throw
     * JSONException when absent. url, urlButtonText and imageUrl are optional and stay unset when
     * missing. The exception propagates to the caller.
     */
    public NotificationDetails getNotification(String data) throws JSONException {
        NotificationDetails details = new NotificationDetails();
        JSONObject jsonObject = new JSONObject(data);
        details.setCustIDs(jsonObject.getString("ids"));
        details.setMessage(jsonObject.getString("message"));
        details.setTitle(jsonObject.getString("title"));
        details.setTicker(jsonObject.getString("ticker"));
        if (jsonObject.has("url")) {
            details.setUrl(jsonObject.getString("url"));
        }
        if (jsonObject.has("urlButtonText")) {
            details.setUrlText(jsonObject.getString("urlButtonText"));
        }
        if (jsonObject.has("imageUrl")) {
            details.setImagesUrls(jsonObject.getString("imageUrl"));
        }
        details.set_ID(jsonObject.getInt("notificationID"));
        return details;
    }

    /**
     * Downloads on a new thread and updates the views only from a runnable posted to the main
     * looper. If no bitmap is available, the runnable returns early and the progress bar stays
     * visible. With resizeView, the view height is set so the image fills the screen width at its
     * own aspect ratio: a screen width of 1080 and an 800x600 bitmap give 1080*600/800 = 810 px.
     */
    public void downloadAndSetImageFromUrl(String url, ImageView image, ProgressBar progressBar, boolean resizeView, DisplayMetrics displayMetrics) {
        Log.w(TAG, "Download Image Initiated");
        new Thread(() -> {
            // Try-with-resources closes the stream. decodeStream returns null for data it cannot
            // decode, and the main-thread null check then skips the update.
            try (InputStream in = new URL(url).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("DS_LOG", "FUNC-DOWNLOAD-BMP -- " + e);
                e.printStackTrace();
            }
            Handler mHandler = new Handler(context.getMainLooper());
            final Bitmap bitmap = bmp;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bitmap == null) {
                        return;
                    }
                    Log.w(TAG, "Bitmap Height => " + bitmap.getHeight() + " | " + image.getMeasuredHeight());
                    Log.w(TAG, "Bitmap Width => " + bitmap.getWidth() + " | " + image.getMeasuredWidth());
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    image.setImageBitmap(bitmap);
                    if (resizeView) {
                        ViewGroup.LayoutParams params = image.getLayoutParams();
                        int newHeight = (displayMetrics.widthPixels * bitmap.getHeight()) / bitmap.getWidth();
                        Log.w(TAG, "Resized Height => " + newHeight + " | " + bitmap.getHeight());
                        params.height = newHeight;
                        image.setLayoutParams(params);
                    }
                }
            });
        }).start();
    }

    /**
     * Returns the resize-service address with url appended, unchanged, as the imageSrc query
     * value.
     */
    public String getLightImageUrl(String url) {
        return "https://app-server.example/branding/app/resizedImage.php?imageSrc=" + url;
    }

    /**
     * The result is pct * originalWidth / 100 + thisViewWidth, where pct comes from
     * getDifferenceInPercent(originalWidth, thisViewWidth); it is computed in float and rounded.
     */
    public int getResizedWidth(int originalWidth, int thisViewWidth) {
        return Math.round((float) getDifferenceInPercent(originalWidth, thisViewWidth) * originalWidth / 100 + thisViewWidth);
    }

    /**
     * Uses the same formula with the roles swapped: pct comes from
     * getDifferenceInPercent(thisViewHeight, originalHeight), is scaled by thisViewHeight and is
     * added to originalHeight.
     */
    public int getResizedHeight(int originalHeight, int thisViewHeight) {
        return Math.round((float) getDifferenceInPercent(thisViewHeight, originalHeight) * thisViewHeight / 100 + originalHeight);
    }

    public int getDifferenceInPercent(int large, int small) {
        return Math.round(((large - small) / large) * 100);
    }

    /**
     * Returns the raw text of internal file files/ivk, or null while generateKeyIV has not written
     * it yet.
     */
    public String getKeyIv() {
        return readLocalFile("files", "ivk");
    }

    /**
     * Hashes the device ID with SHA-512 into 128 hex characters and slices a 16-character key and
     * a 16-character IV from it. On first use k is 15 and v is 128 - 20 = 108, so the key is
     * hex[15..31) and the IV is hex[108..124). Later calls reuse these offsets from files/ivk.
     * Both slices and both offsets are published to mCons, and the method reports true when both
     * slices are non-empty.
     */
    public Boolean generateKeyIV(String d) {
        String mKey = "", mIV = "";
        boolean result = false;
        int k, v;
        String hashValue = getHashValue(d, null);
        String valKIV = getKeyIv();

        // Offsets of key and IV inside the hash are stored once as "ivOffset,keyOffset"
        if (valKIV == null) {
            v = (hashValue != null) ? hashValue.length() - 20 : 50;
            k = 15;
            // Saving with permit true shows a toast if the directory cannot be created. Because
            // the default offsets depend only on the 128-character hash length, deleting files/ivk
            // makes the next call recompute the same offsets and the same key for a given device
            // ID.
            saveOrEditLocalFile("files", "ivk", v + "," + k, true);
        } else {
            // The offsets are parsed without range checks. A non-numeric entry throws
            // NumberFormatException, and values too large for the hash make the substring calls
            // below throw StringIndexOutOfBoundsException.
            String[] kIVArray = valKIV.split(",");
            v = Integer.parseInt(kIVArray[0]);
            k = Integer.parseInt(kIVArray[1]);
        }
        mCons.setIDV(String.valueOf(v));
        mCons.setIDK(String.valueOf(k));
        mKey = hashValue.substring(k, k + 16);
        mIV = hashValue.substring(v, v + 16);

        mCons.setMcrypt_IV(mIV);
        mCons.setMcrypt_Key(mKey);

        if (!mKey.equals("") && !mIV.equals("")) {
            result = true;
        }

        return result;
    }

    /**
     * Picks start from mCons.getRandom between 0 and half the hash length (64 for SHA-512 hex),
     * and a length from getRandom between 5 and the remaining characters. For start 10 and count
     * 20, the result is the 20 hex characters from index 10 followed by '$30'. Null data or any
     * exception returns null.
     */
    String getPostCode(String data) {
        try {
            String hashValue = getHashValue(data, null);
            int start = 0;
            int count = 0;
            if (hashValue != null) {
                start = (int) Math.ceil(mCons.getRandom(0, hashValue.length() / 2));
                count = mCons.getRandom(5, (hashValue.length() - start));
            }
            if (hashValue != null) {
                // A random slice of the hash followed by "$" and its end offset
                String sub = new String(hashValue.getBytes(), start, count);
                return sub + "$" + (start + count);
            }
        } catch (Exception ex) {
            Log.w(TAG, "GET_POST_CODE=> " + ex);
        }
        return null;
    }

    /**
     * Slices by byte offsets of the platform-encoded bytes. This matches a character substring
     * only for single-byte text such as hex digits.
     */
    String getSubString(String str, int start, int count) {
        return new String(str.getBytes(), start, count);
    }

    /**
     * Digests the platform-default bytes of text and renders the digest as lowercase hex, two
     * digits per byte. SHA-512 is used unless alg names another algorithm. Null text or an unknown
     * algorithm returns null.
     */
    String getHashValue(String text, String alg) {
        String selectedAlg = "SHA-512";
        if (alg != null) {
            selectedAlg = alg;
        }
        if (text != null) {
            StringBuilder hexString = new StringBuilder();
            try {
                byte[] bytesOfMessage = text.getBytes();
                MessageDigest md = MessageDigest.getInstance(selectedAlg);
                md.update(bytesOfMessage);
                byte[] theDigest = md.digest();

                for (byte aTheDigest : theDigest) {
                    int data = aTheDigest & 0xff;
                    // Integer.toHexString drops leading zeros, so byte 0x0A would become 'a'. The
                    // extra '0' turns it into '0a' and keeps every byte two characters wide.
                    if (Integer.toHexString(data).length() == 1) hexString.append("0");
                    hexString.append(Integer.toHexString(data));
                }

                return hexString.toString();
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
                Log.w(TAG, "HASH_ERR=> " + ex);
            }
        }
        return null;
    }

    /**
     * Builds an encrypted license request from the stored user, device name, device ID, FCM tokens
     * and a validation code. It sends the request off the main thread and applies the reply in
     * onPostExecute, updating mCons and the saved user. No request is made when there is no device
     * ID or the payload does not encrypt.
     */
    public String checkLicense(Context ctx) throws Exception {
        String FCM_TOKEN = readShared("FCM_TOKEN", "FCM_TOKEN");
        String FCM_TOKEN_OLD = readShared("FCM_TOKEN_OLD", "FCM_TOKEN_OLD");
        final String[] rs = {null};
        String pData = null;
        String deviceID = getDeviceID();
        if (deviceID != null) {
            User u = mCons.getUser();
            // A user without a positive ID counts as missing. The replacement is published to
            // mCons only when MFunctions finds stored user text. onPostExecute later reads the
            // user back from mCons, so the reply is applied to whatever user mCons holds at that
            // time.
            if (u == null || u.getUserID() < 1) {
                u = new User();
                MFunctions fn = new MFunctions(ctx);
                String userData = fn.getUser(ctx);
                if (userData != null) {
                    u.setUserData(userData);
                    mCons.setUser(u);
                }
            }
            if (u != null) {
                JSONObject jsonObject = new JSONObject(u.getUserData());
                jsonObject.put("deviceName", getDeviceName());
                jsonObject.put("FCM_TOKEN", FCM_TOKEN);
                if (FCM_TOKEN_OLD != null) {
                    jsonObject.put("OLD_FCM_TOKEN", FCM_TOKEN_OLD);
                } else {
                    // org.json drops a key that is put with a null value, so OLD_FCM_TOKEN, and
                    // likewise FCM_TOKEN, is simply absent from the payload when no token is
                    // stored.
                    jsonObject.put("OLD_FCM_TOKEN", null);
                }
                jsonObject.put("deviceID", getDeviceID());
                jsonObject.put("validation", getPostCode(getDeviceID()));
                pData = MFunctions.encrypt(jsonObject.toString());
            }
        }

        String data = "";
        if (pData == null) {
            return null;
        }

        // The form body is data=<url-encoded ciphertext>&method=checkLicense.
        data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(pData, "UTF-8");
        data += "&" + URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("checkLicense", "UTF-8");

        String finalData = data;
        String finalPData = pData;
        new MyBackgroundWorks.BackgroundTask<String>(ctx) {

            @Override
            protected String doInBackground(String... strings) {
                String response = null;
                if (finalPData == null) {
                    return null;
                }
                try {
                    URL url = new URL("https://app-server.example/apps/dsBranding/");
                    HttpsURLConnection httpConnection = (HttpsURLConnection) url.openConnection();
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("ACCEPT", "*/*");
                    httpConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    DataOutputStream dstream = new DataOutputStream(httpConnection.getOutputStream());
                    dstream.writeBytes(finalData);
                    dstream.close();
                    // Only HTTP 200 reads the body. Any other status leaves the builder empty, so
                    // onPostExecute receives an empty string. An exception returns null, and
                    // processing is then skipped.
                    int responseCode = httpConnection.getResponseCode();
                    StringBuilder builder = new StringBuilder();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        String line;
                        InputStream stream = httpConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new
                                InputStreamReader(stream, "ISO-8859-1"));
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    }
                    httpConnection.disconnect();
                    response = builder.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String mResponse) {
                super.onPostExecute(mResponse);
                if (mResponse != null) {
                    String response = MFunctions.decrypt(mResponse);
                    Log.w(TAG, "onPostExecute: LICENSE response received");
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        MFunctions f = new MFunctions(context);
                        // A true result replaces the user data with the 'data' object, then
                        // applies either the per-device expiry from 'devices' or the form-builder
                        // credentials from 'formBuilder', never both. Any other result removes the
                        // stored user through MFunctions.removeUser.
                        if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            User nUser = mCons.getUser();
                            nUser.setUserData(jsonObject.getJSONObject("data").toString());
                            if (jsonObject.has("devices")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("devices");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    // A device entry applies only when its name matches
                                    // getDeviceName and its id matches getDeviceID. With several
                                    // matches, the last one's expiryDate wins.
                                    if (json.has("name") && json.getString("name").equals(getDeviceName())) {
                                        if (json.has("id") && json.getString("id").equals(getDeviceID())) {
                                            nUser.setExpiryDate(json.getString("expiryDate"));
                                        }
                                    }
                                }
                            } else {
                                if (jsonObject.has("formBuilder")) {
                                    JSONObject formBuilderJsonObject = jsonObject.getJSONObject("formBuilder");
                                    if (formBuilderJsonObject.has("user_id")) {
                                        nUser.setFormBuilderUserID(formBuilderJsonObject.getInt("user_id"));
                                    }
                                    if (formBuilderJsonObject.has("username")) {
                                        nUser.setFormBuilderUsername(formBuilderJsonObject.getString("username"));
                                    }
                                    if (formBuilderJsonObject.has("password")) {
                                        nUser.setFormBuilderPassword(formBuilderJsonObject.getString("password"));
                                    }
                                    if (formBuilderJsonObject.has("url")) {
                                        nUser.setFormBuilderUrl(formBuilderJsonObject.getString("url"));
                                    }
                                    if (formBuilderJsonObject.has("token")) {
                                        nUser.setFormBuilderToken(formBuilderJsonObject.getString("token"));
                                    }
                                }
                            }
                            mCons.setUser(nUser);
                            f.saveUser(context, nUser.getUserData());
                        } else {
                            f.removeUser(context);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        return rs[0];
    }

    /**
     * Applies the EXIF orientation recorded in the file at path to a bitmap that is already
     * decoded. Rotations of 90, 180 and 270 degrees and single-axis flips are handled. Transpose,
     * transverse, normal and unknown orientations return the input unchanged. An unreadable path
     * throws IOException to the caller.
     */
    public static Bitmap setImageOrientation(Bitmap bitmap, String path) throws IOException {
        ExifInterface exifInterface = new ExifInterface(path);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotate(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotate(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotate(bitmap, 270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                bitmap = flip(bitmap, true, false);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                bitmap = flip(bitmap, false, true);
                break;
        }
        return bitmap;
    }

    /**
     * Creates a new bitmap with filtering on and does not recycle the source. A rotation of 90 or
     * 270 swaps width and height, so a 200x100 source becomes 100x200.
     */
    public static Bitmap rotate(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * A scale of -1 on an axis mirrors along that axis. createBitmap then re-bases the result, so
     * a 200x100 source stays 200x100.
     */
    public static Bitmap flip(Bitmap source, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Returns the notification manager and, on Android O and later, registers channel
     * OFFLINE_GALLERY_SERVICE_NOTIFICATION_CHANNEL with channelName as its visible name. Calling
     * again with a different name renames the existing channel.
     */
    NotificationManager createServiceChannel(Context appContext, String channelName) {
        NotificationManager receivedManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            receivedManager = appContext.getSystemService(NotificationManager.class);
        } else {
            receivedManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("OFFLINE_GALLERY_SERVICE_NOTIFICATION_CHANNEL", channelName, importance);
            receivedManager.createNotificationChannel(channel);
        }
        return receivedManager;
    }

    /**
     * Reads the internal 'categories' file under path, decrypts it and returns the array stored
     * under categoryName. A missing file, a missing key or any parse error returns null rather
     * than the empty array created at the start.
     */
    JSONArray getOfflineCategoryData(String categoryName, String path) {
        JSONArray getSubCategories = new JSONArray();
        try {
            String catData = readLocalFile(path, "categories");
            if (catData != null) {
                JSONObject jsonObject = new JSONObject(decrypt(catData));
                if (jsonObject.has(categoryName)) {
                    getSubCategories = jsonObject.getJSONArray(categoryName);
                    return getSubCategories;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only for MEDIA_MOUNTED; read-only media and removed or shared storage count as
     * unavailable.
     */
    public static boolean isExternalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes on the data partition are the available block count times the block size. The
     * long getters are used from API 18 and the int getters before that, and the product is passed
     * to formatSize.
     */
    @SuppressWarnings("deprecation")
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Same computation as the available size, but with the total block count instead of the
     * available blocks.
     */
    @SuppressWarnings("deprecation")
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, totalBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }
        return formatSize(totalBlocks * blockSize);
    }

    /**
     * External counterpart of getAvailableInternalMemorySize; returns null when external storage
     * is not mounted read-write.
     */
    @SuppressWarnings("deprecation")
    public static String getAvailableExternalMemorySize() {

        if (isExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize, availableBlocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            return formatSize(availableBlocks * blockSize);
        } else {
            return null;
        }
    }

    /**
     * External counterpart of getTotalInternalMemorySize; returns null when external storage is
     * not mounted read-write.
     */
    @SuppressWarnings("deprecation")
    public static String getTotalExternalMemorySize() {
        if (isExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize, totalBlocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            }
            return formatSize(totalBlocks * blockSize);
        } else {
            return null;
        }
    }

    /**
     * Divides by 1024 at most twice with integer truncation, so MB is the largest unit and
     * fractions are dropped; commas are then inserted every three digits from the right. For
     * example, 2,000,000,000 bytes give 1953125 KB, then 1907 MB, formatted as '1,907MB'. A value
     * of 500 gives '500BYTE'.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        } else {
            suffix = "BYTE";
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // For a four-digit number commaOffset is 1, so one comma goes after the first digit.
        // Numbers of three digits or fewer give an offset of zero or less and get no comma.
        int commaOffset = resultBuffer.length() - 3;
        if (commaOffset != -1) {
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',');
                commaOffset -= 3;
            }
        }
        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Shows a blocking progress dialog, fetches geo data with a Volley GET, then continues to
     * intent. A successful parse stores the geo object in mCons and caches the raw JSON in
     * preferences GEO_DATA. When intent carries a 'country' extra, the intent starts only if the
     * lowercased country name equals that extra exactly, so the extra must be lowercase, for
     * example 'india'; otherwise the optional falseMessage extra is shown as a toast. closePage
     * finishes ctx, which must then be an Activity.
     */
    void getClientGeoLocation(Context ctx, Intent intent, boolean closePage) {
        Log.w(TAG, "getClientGeoLocation: geo location");
        // An array cell lets the anonymous runnables assign the dialog. Creating it is posted to
        // the main looper so the UI work happens on that thread.
        final ProgressDialog[] progressDialogs = {null};
        try {
            Handler handler = new Handler(ctx.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialogs[0] == null) {
                        progressDialogs[0] = new ProgressDialog(ctx);
                        progressDialogs[0].setCancelable(false);
                        progressDialogs[0].setTitle("Please wait..!");
                        progressDialogs[0].setMessage("Processing...");
                        progressDialogs[0].show();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        final String url = "https://geo-service.example/api/geo/?method=getGeoAll";

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Handler handler = new Handler(ctx.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "onPostExecute: Start");
                        // A non-empty response that fails to parse only records the error.
                        // Navigation still happens below, with the geo object in mCons left as it
                        // was.
                        if (response != null && response.length() >= 1) {
                            try {
                                setGeoLocation(response);
                                saveShared("GEO_DATA", "GEO_DATA", response);
                            } catch (JSONException jsner) {
                                setError(jsner.getMessage());
                            }
                        } else {
                            Toast.makeText(ctx, getError(), Toast.LENGTH_LONG).show();
                        }

                        try {
                            if (progressDialogs[0] != null && progressDialogs[0].isShowing()) {
                                progressDialogs[0].dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (intent != null) {
                            geoLocation geo = mCons.getGeo();
                            if (intent.hasExtra("country")) {
                                if (geo != null && geo.getCountryName() != null && geo.getCountryName().toLowerCase().equals(intent.getStringExtra("country"))) {
                                    ctx.startActivity(intent);
                                    if (closePage) {
                                        ((Activity) ctx).finish();
                                    }
                                } else if (intent.hasExtra("falseMessage")) {
                                    Toast.makeText(ctx, intent.getStringExtra("falseMessage"), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                ctx.startActivity(intent);
                                if (closePage) {
                                    ((Activity) ctx).finish();
                                }
                            }
                        }
                        Log.w(TAG, "onPostExecute: End- " + response);
                    }
                });
            }
        }, new Response.ErrorListener() {
            // On a network error the dialog is dismissed and intent is not started, so the
            // caller's navigation depends on a successful response.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(ctx, error.getMessage(), Toast.LENGTH_SHORT).show();
                try {
                    if (progressDialogs[0] != null && progressDialogs[0].isShowing()) {
                        progressDialogs[0].dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // A new queue is created on every call. Volley delivers onResponse on the main thread, so
        // the extra post inside it only defers the work to a later message.
        RequestQueue requestQueue = Volley.newRequestQueue(ctx);
        requestQueue.add(request);
        requestQueue.start();
    }

    /**
     * Every key is optional, and the raw response is also passed to the geoLocation constructor.
     * 'request' is copied into mCons as the IP as well as into the geo object. The finished object
     * replaces the geo in mCons only after all keys are read, so an exception partway through
     * leaves the previous geo in place.
     */
    void setGeoLocation(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        geoLocation geo = new geoLocation(response);

        if (jsonObject.has("request")) {
            geo.setIp(jsonObject.getString("request"));
            mCons.setIP(jsonObject.getString("request"));
        }
        if (jsonObject.has("city")) {
            geo.setCity(jsonObject.getString("city"));
        }
        if (jsonObject.has("region")) {
            geo.setRegion(jsonObject.getString("region"));
        }
        if (jsonObject.has("regionCode")) {
            geo.setRegionCode(jsonObject.getString("regionCode"));
        }
        if (jsonObject.has("regionName")) {
            geo.setRegionName(jsonObject.getString("regionName"));
        }
        if (jsonObject.has("areaCode")) {
            geo.setAreaCode(jsonObject.getString("areaCode"));
        }
        if (jsonObject.has("dmaCode")) {
            geo.setDmaCode(jsonObject.getString("dmaCode"));
        }
        if (jsonObject.has("countryCode")) {
            geo.setCountryCode(jsonObject.getString("countryCode"));
        }
        if (jsonObject.has("countryName")) {
            geo.setCountryName(jsonObject.getString("countryName"));
        }
        if (jsonObject.has("latitude")) {
            geo.setLatitude(jsonObject.getString("latitude"));
        }
        if (jsonObject.has("longitude")) {
            geo.setLongitude(jsonObject.getString("longitude"));
        }
        if (jsonObject.has("timezone")) {
            geo.setTimeZone(jsonObject.getString("timezone"));
        }
        if (jsonObject.has("currencyCode")) {
            geo.setCurrencyCode(jsonObject.getString("currencyCode"));
        }
        if (jsonObject.has("currencySymbol")) {
            geo.setCurrencySymbol(jsonObject.getString("currencySymbol"));
        }
        if (jsonObject.has("currencySymbol_UTF8")) {
            geo.setCurrencySymbolUtf8(jsonObject.getString("currencySymbol_UTF8"));
        }
        if (jsonObject.has("currencyConverter")) {
            geo.setCurrencyConverter(jsonObject.getString("currencyConverter"));
        }
        if (jsonObject.has("currency")) {
            geo.setCurrency(jsonObject.getString("currency"));
        }
        mCons.setGeo(geo);
    }

    private String getError() {
        return error;
    }

    void setError(String mError) {
        this.error = mError;
    }

    /**
     * Joins manufacturer and model with a space and capitalizes each word, so 'abc model x1'
     * becomes 'Abc Model X1'. Exceptions are logged and return null.
     */
    String getDeviceName() {
        String deviceName = null;
        try {
            deviceName = (Build.MANUFACTURER + " " + Build.MODEL);
            deviceName = capitalize(deviceName);
        } catch (Exception ex) {
            Log.w("DS_DEVICE_Error", ex.getMessage());
            ex.printStackTrace();
        }
        return deviceName;
    }

    /**
     * The first successful call persists ANDROID_ID, or a random UUID when that is null, under
     * DS_UNIQUE_ID/ID. Later calls return the stored value even if ANDROID_ID changes, and each
     * successful call mirrors it into mCons. Encryption keys come from this value through
     * generateKeyIV, so clearing that preference changes the key and leaves data encrypted earlier
     * undecodable.
     */
    String getDeviceID() {
        String deviceID = null;
        try {
            String deviceID2 = readShared("DS_UNIQUE_ID", "ID");
            String device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (device_id == null) {
                device_id = UUID.randomUUID().toString();
                Log.w("DS_UUID", device_id);
            }
            if (deviceID2 == null) {
                deviceID = device_id;
                saveShared("DS_UNIQUE_ID", "ID", deviceID);
                mCons.setDeviceId(deviceID);
            } else {
                deviceID = deviceID2;
                mCons.setDeviceId(deviceID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return deviceID;
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves every other
     * character as it is. Non-letters do not end the search for that first letter, so '1st gen'
     * becomes '1St Gen'. Empty or null input is returned unchanged.
     */
    String capitalize(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        char[] charArray = string.toCharArray();
        boolean fcw = true;
        StringBuilder stringBuilder = new StringBuilder();
        for (char c : charArray) {
            if (fcw && Character.isLetter(c)) {
                c = Character.toUpperCase(c);
                fcw = false;
            } else {
                if (Character.isWhitespace(c)) {
                    fcw = true;
                }
            }
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the last token stored under FCM_TOKEN, or null before one has been saved.
     */
    String getFCMToken() {
        String token = null;
        token = readShared("FCM_TOKEN", "FCM_TOKEN");
        return token;
    }

    /**
     * Posts one notification per schedule run; tapping it opens ManageSmsSchedules with
     * ContactPage as the parent back stack. First, the key '<id>-<onlineID>' is appended to the
     * comma-separated list in ALARM_TRIGGERED/KEYS; a key already present in that text makes the
     * method return without notifying. scheduleID is not read, because the schedule object
     * supplies the key.
     */
    public void viewSMSScheduleNotification(Context ctx, long scheduleID, User user, SmsSchedule schedule) {
        try {
            String KEYS = null;
            KEYS = readShared("ALARM_TRIGGERED", "KEYS");
            String currentKey = schedule.getId() + "-" + schedule.getOnlineID();
            if (KEYS != null) {
                if (!KEYS.contains(currentKey)) {
                    KEYS += ", " + currentKey;
                } else {
                    return;
                }
            } else {
                KEYS = currentKey;
            }
            saveShared("ALARM_TRIGGERED", "KEYS", KEYS);

            // Using the truncated millisecond clock as the ID keeps notifications for different
            // schedules separate.
            int id = (int) System.currentTimeMillis();
            String msg = "Dear " + user.getName() + ", Your DS Branding SMS Schedule '" +
                    schedule.getName() + "' is triggered.";
            int importance;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            } else {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            Intent intent = null;
            intent = new Intent(ctx, ManageSmsSchedules.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(ContactPage.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;

            // BigTextStyle is applied only on Android O and later, so older versions show the
            // message as a single collapsed line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(ctx, "DS_BRANDING_SMS_SCHEDULES").setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg));
                NotificationChannel notificationChannel = new NotificationChannel(
                        "DS_BRANDING_SMS_SCHEDULES", "DS SMS SCHEDULE", importance);
                if (notifManager != null) {
                    notifManager.createNotificationChannel(notificationChannel);
                }
            } else {
                builder = new NotificationCompat.Builder(ctx);
            }
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setSmallIcon(R.mipmap.ic_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_logo));
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle("DS SMS SCHEDULE TRIGGERED");
            builder.setTicker("DS SMS SCHEDULE TRIGGERED");
            builder.setContentText(msg);
            if (notifManager != null) {
                notifManager.notify(id, builder.build());
            }
        } catch (Exception ex) {
            Log.w("DS_Extra", "Alarm_Notification=> " + ex);
        }
    }

    /**
     * Asks the server to trigger schedule scheduleID, then reconciles per-recipient results into
     * SmsData. When the server reports result true with isCompleted, each SMSList entry is matched
     * by sendTo against data.schedule_data, updated, stamped and inserted as a sent SMS. The
     * schedule is then marked completed, a notification is shown and its dispatcher job is
     * cancelled. A false result, or true without isCompleted, sets a re-check alarm five minutes
     * ahead.
     */
    public void sendScheduleCommand(Context ctx, long scheduleID, int onlineID) {
        User u = mCons.getUser();
        SmsData smsData = new SmsData(ctx);
        String pData = null;
        if (u == null) {
            try {
                String userData = new MFunctions(ctx).getUser(ctx);
                if (userData != null) {
                    userData = MFunctions.decrypt(userData);
                }
                if (userData != null) {
                    u = new User();
                    u.setUserData(userData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Without a user from mCons or from storage, pData stays null and the method returns
        // before any request is made.
        User finalU = u;
        if (finalU != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userID", finalU.getUserID());
                jsonObject.put("deviceID", getDeviceID());
                jsonObject.put("deviceName", getDeviceName());
                jsonObject.put("scheduleID", scheduleID);
                jsonObject.put("onlineID", onlineID);
                jsonObject.put("validation", getPostCode(getDeviceID()));
                pData = MFunctions.encrypt(jsonObject.toString());
            } catch (JSONException eJson) {
                eJson.printStackTrace();
            }
        }

        String data = "";
        if (pData == null) {
            return;
        }
        try {
            // The body is method=triggerSchedule&data=<url-encoded ciphertext>. An encoding
            // failure sends an empty body.
            data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("triggerSchedule", "UTF-8");
            data += "&" + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(pData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            data = "";
        }

        MyBackgroundWorks.serverRequest(ctx, "https://app-server.example/apps/dsBranding/", data, "POST", "application/x-www-form-urlencoded",
                new MyBackgroundWorks.ServerRequestListener() {

                    @Override
                    public void onComplete(String mResponse) {
                        Handler handler = new Handler(ctx.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mResponse != null) {
                                    String response = MFunctions.decrypt(mResponse);
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        if (json.has("result")) {
                                            if (json.getBoolean("result")) {
                                                if (json.has("isCompleted")) {
                                                    // Only the first schedule row with this ID is
                                                    // updated. An empty result skips all updates, the
                                                    // notification and the job cancellation.
                                                    String where = "SELECT * FROM SCHEDULES WHERE ID = ?";
                                                    String[] args = {String.valueOf(scheduleID)};
                                                    ArrayList<SmsSchedule> schedules = smsData.getSchedule(where, args);
                                                    if (schedules != null && schedules.size() > 0) {
                                                        JSONArray sData = json.getJSONObject("data").getJSONArray("schedule_data");
                                                        SmsSchedule schedule = schedules.get(0);
                                                        ArrayList<SMSList> sList = schedule.getSmsList();
                                                        for (SMSList scheduleList : sList) {
                                                            // indexOf finds the first element equal to this
                                                            // entry; that slot is the one replaced after a
                                                            // successful insert.
                                                            int ix = sList.indexOf(scheduleList);
                                                            for (int i = 0; i < sData.length(); i++) {
                                                                JSONObject sendAns = sData.getJSONObject(i);
                                                                if (scheduleList.getSendTo().equals(sendAns.getString("sendTo")) && sendAns.has("resultData")) {
                                                                    JSONObject resData = sendAns.getJSONObject("resultData");
                                                                    if (resData.has("result") && resData.getBoolean("result")) {
                                                                        // JSONTokener looks ahead at the 'response' value to
                                                                        // decide whether it holds an object or an array. In
                                                                        // the array form, only the first element is read.
                                                                        Object obj = new JSONTokener(resData.get("response").toString()).nextValue();
                                                                        if (obj instanceof JSONObject) {
                                                                            JSONObject scURLText = resData.getJSONObject("response");
                                                                            if (scURLText.has("result")) {
                                                                                if (!json.getBoolean("result")) {
                                                                                    String err = "";
                                                                                    if (json.has("error")) {
                                                                                        err = json.getString("error");
                                                                                    }
                                                                                    if (json.has("balance")) {
                                                                                        JSONObject bal = json.getJSONObject("balance");
                                                                                        err += " and balance is (Promotional: " + bal.getString("promotional") + " | Transactional: " + bal.getString("transactional");
                                                                                    }
                                                                                    scheduleList.setStatus(err);
                                                                                    scheduleList.setDelivered(false);
                                                                                    scheduleList.setSent(false);
                                                                                    scheduleList.setSmsCount(0);
                                                                                } else {
                                                                                    // usedCredits and status are both optional here. A
                                                                                    // status equal to 'success' in any letter case marks
                                                                                    // the entry sent, and the schedule time becomes its
                                                                                    // send time.
                                                                                    if (scURLText.has("usedCredits")) {
                                                                                        scheduleList.setSmsCount(scURLText.getInt("usedCredits"));
                                                                                    }
                                                                                    if (scURLText.has("status")) {
                                                                                        scheduleList.setStatus(scURLText.getString("status"));
                                                                                        scheduleList.setSent(scURLText.getString("status").toLowerCase().equals("success"));
                                                                                        scheduleList.setSendTime(String.valueOf(schedule.getTime()));
                                                                                    } else if (scURLText.has("error")) {
                                                                                        scheduleList.setStatus(scURLText.getString("error"));
                                                                                    }
                                                                                }
                                                                            }
                                                                        } else if (obj instanceof JSONArray) {
                                                                            JSONArray jArray = resData.getJSONArray("response");
                                                                            JSONObject scURLText = jArray.getJSONObject(0);
                                                                            if (scURLText.has("result")) {
                                                                                if (scURLText.getBoolean("result")) {
                                                                                    // In the array form, usedCredits is read only when
                                                                                    // result is true, and it is then required. The send
                                                                                    // time is set whenever result is present.
                                                                                    scheduleList.setSmsCount(scURLText.getInt("usedCredits"));
                                                                                }
                                                                                if (scURLText.has("status")) {
                                                                                    scheduleList.setStatus(scURLText.getString("status"));
                                                                                    scheduleList.setSent(scURLText.getString("status").toLowerCase().equals("success"));
                                                                                } else if (scURLText.has("error")) {
                                                                                    scheduleList.setStatus(scURLText.getString("error"));
                                                                                }
                                                                                scheduleList.setSendTime(String.valueOf(schedule.getTime()));
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Every entry gets a fresh update time and a
                                                            // sent-SMS row, whether it matched a result or not.
                                                            // The list slot is replaced only when insertSentSMS
                                                            // returns a positive row ID.
                                                            scheduleList.setUpdateTime(String.valueOf(System.currentTimeMillis()));
                                                            long lid = smsData.insertSentSMS(scheduleList);
                                                            if (lid > 0) {
                                                                sList.set(ix, scheduleList);
                                                            }
                                                        }
                                                        schedule.setSmsList(sList);
                                                        schedule.setCompleted(true);
                                                        smsData.updateSchedule(schedule);
                                                        viewSMSScheduleNotification(ctx, scheduleID, finalU, schedule);
                                                        try {
                                                            // Cancellation is by the tag 'SEND_SMS_COMMAND_'
                                                            // plus the schedule ID; failures are only printed.
                                                            mCons.getFirebaseJobDispatcher().cancel("SEND_SMS_COMMAND_" + scheduleID);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } else {
                                                    // Not completed yet: check again in five minutes
                                                    Intent intent = new Intent(ctx, DSStartUpService.class);
                                                    intent.setAction("in.ixradex.discover_branding.DS_SMS_SCHEDULE");
                                                    intent.putExtra("scheduleID", scheduleID);
                                                    intent.putExtra("onlineID", onlineID);
                                                    long AlarmTime = System.currentTimeMillis() + (5 * 60 * 1000L);
                                                    setAlarm(intent, AlarmTime);
                                                }
                                            } else {
                                                // A false result takes the same five-minute re-check
                                                // as a run that has not finished.
                                                Intent intent = new Intent(ctx, DSStartUpService.class);
                                                intent.setAction("in.ixradex.discover_branding.DS_SMS_SCHEDULE");
                                                intent.putExtra("scheduleID", scheduleID);
                                                intent.putExtra("onlineID", onlineID);
                                                long AlarmTime = System.currentTimeMillis() + (5 * 60 * 1000L);
                                                setAlarm(intent, AlarmTime);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(String message) {
                        Log.w(TAG, "onFailed: 2587" + message);
                    }

                    @Override
                    public boolean doBefore() {
                        return true;
                    }
                });
    }

    /**
     * RTC_WAKEUP fires at the wall-clock time millis even while the device sleeps. The request
     * code is fixed and Intent equality ignores extras, so calls with equal intents share one
     * PendingIntent, and a new alarm replaces the one set before.
     */
    void setAlarm(Intent i, long millis) {
        AlarmManager alarmManager;
        PendingIntent pi = PendingIntent.getBroadcast(context, 13163, i, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pi);
    }

    /**
     * On Android Q and later, returns path under the app-specific directory for mode, creating
     * only the last level with mkdir. Earlier versions use path under DS_Images from
     * getStorageDirectory, or DS_Images itself for an empty path. A directory that cannot be
     * created is only logged, so callers must handle a File that does not exist.
     */
    public File getExternalDirectory(Context ctx, String mode, String path) {
        File directory = ctx.getExternalFilesDir(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            directory = new File(directory, path);
            if (!directory.exists()) {
                if (!directory.mkdir()) {
                    Log.w(TAG, "getExternalDirectory: DIRECTORY NOT FOUND - " + path);
                }
            }
        } else {
            if (path.length() > 0) {
                directory = new File(getStorageDirectory(), path);
            } else {
                directory = getStorageDirectory();
            }
        }
        return directory;
    }

    /**
     * Loads the country list on a new thread. The cached preference comes first, then the bundled
     * asset countries.json.ds, and a network request is queued only when both are null. The
     * listener is called on that worker thread, not on the main thread.
     */
    void prepareCountries(CountriesPreparedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://app-server.example/api/world/?getCountries&app=" + context.getPackageName();
                try {
                    StringBuilder response = new StringBuilder();
                    String cData = readShared("COUNTRIES", "COUNTRIES");
                    if (cData == null) {
                        cData = getFromAssets(context, "countries.json.ds");
                    }
                    if (cData == null) {
                        String finalCData = cData;
                        MyRepo repo = new MyRepo(context);
                        repo.addStringRequest(Request.Method.GET, "application/x-www-form-urlencoded", url, null,
                                context.getClass().getName(), new MyRepo.OnResponseListener() {
                                    @Override
                                    public void OnComplete(String response) {
                                        try {
                                            setCountries(response, finalCData);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void OnFailed(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                });
                    }
                    // response stays empty here, so setCountries works from cData. When cData is
                    // null this call sets nothing, and onPrepared still fires before the network
                    // reply arrives; that reply's own setCountries call fills mCons later.
                    setCountries(response.toString(), cData);
                    if (listener != null) {
                        listener.onPrepared();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * A non-empty response is used only when it starts with '['. Any other non-empty text is not
     * parsed, and cData is then ignored too, because cData is consulted only for an empty
     * response. A parsed list is cached in preferences COUNTRIES and published to mCons as Country
     * objects plus display names such as 'India (91)'. A missing id, sortname, name or phonecode
     * throws JSONException.
     */
    public void setCountries(String response, String cData) throws JSONException {
        JSONArray jsonArray = null;
        if (response.length() > 0) {
            if (response.indexOf('[') == 0) {
                jsonArray = new JSONArray(response);
                saveShared("COUNTRIES", "COUNTRIES", response);
            }
        } else if (cData != null) {
            jsonArray = new JSONArray(cData);
        }
        if (jsonArray != null) {
            saveShared("COUNTRIES", "COUNTRIES", jsonArray.toString());
            ArrayList<Country> countryList = new ArrayList<>();
            StringBuilder sbr = new StringBuilder();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject country = jsonArray.getJSONObject(i);
                Country currentCountry = new Country();
                currentCountry.setId(country.getInt("id"));
                currentCountry.setShortName(country.getString("sortname"));
                currentCountry.setName(country.getString("name"));
                currentCountry.setCode(country.getString("phonecode"));
                countryList.add(currentCountry);
                if (sbr.length() > 0) {
                    sbr.append(",");
                }
                sbr.append(country.getString("name")).append(" (").append(country.getString("phonecode")).append(")");
            }
            if (countryList.size() > 0) {
                mCons.setCountries(countryList);
                mCons.setCountriesNames(sbr.toString().split(","));
            }
        }
    }

    /**
     * Reads the asset in one read call sized by available(), decodes it as UTF-8 and logs the
     * whole content. Any failure returns null, which prepareCountries treats as no bundled list.
     */
    public String getFromAssets(Context ctx, String path) {
        String json = null;
        try {
            InputStream is = ctx.getAssets().open(path);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            Log.w(TAG, "getFromAssets: " + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Installs an SSL context built on the platform's default trust store as the process-wide
     * default socket factory for HttpsURLConnection. It affects every connection opened
     * afterwards, such as the one in checkLicense. Failures are ignored, and the previous factory
     * then stays in place.
     */
    public static void handleSSLHandshake() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    /**
     * prepareCountries calls these callbacks on its worker thread, so implementations must post to
     * the main thread before touching views. onFailed carries the JSONException message.
     */
    interface CountriesPreparedListener {
        void onPrepared();

        void onFailed(String error);
    }
}
