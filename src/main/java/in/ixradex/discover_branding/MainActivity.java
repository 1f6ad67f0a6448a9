/*
 * Launcher screen that decides where the user goes first. onCreate sets up the layout, the job
 * dispatcher and helper objects, and loads any saved geolocation. onStart initializes Firebase,
 * publishes the app, auth and current user to mCons, and prepares the country list; init runs on
 * the UI thread only once that succeeds. init records which permissions are already granted and
 * starts a background job and a network monitor. A user with a stored device ID is sent to
 * FirstPage or Login; without an ID, the phone-state permission flow runs first and ends in
 * goToLogin.
 */
package in.ixradex.discover_branding;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "Main_Activity";
    Context context;
    ExtraFunctions functions;
    MFunctions mFuncs;
    FirebaseJobDispatcher firebaseJobDispatcher;
    LinearLayout llButtons;

    FirebaseUser fUser;
    FirebaseAuth fAuth;

    Button btnLogin;
    Button btnRegister;

    TextView tvMainBrandName;

    /**
     * Becomes true once the explanatory dialog has been shown, after which both
     * checkImeiPermission and showMessageBeforeReadStatePermission go straight to the system
     * request; a denial resets it so the dialog appears again.
     */
    boolean isPermissionMessageSeen = false;
    /**
     * Set only after a denial, so the repeated dialog gains a Cancel button that closes the app;
     * the first dialog offers only OK.
     */
    boolean isRequiredMessageNegativeButton = false;
    /**
     * Cached geolocation text from shared storage, or null when none is stored or it failed to
     * parse; validateUser uses it to decide whether a lookup is needed before opening FirstPage.
     */
    String geoData = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);

        this.context = this;
        llButtons = findViewById(R.id.llMainActivityButtonsForm);

        firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));

        // Kept in mCons so that init can start the job later through
        // mCons.getFirebaseJobDispatcher().
        mCons.setFirebaseJobDispatcher(firebaseJobDispatcher);
        functions = new ExtraFunctions(this);
        mFuncs = new MFunctions(this);
        // handleSSLHandshake is called only on devices below API 26.
        if(Build.VERSION.SDK_INT < 26){
            ExtraFunctions.handleSSLHandshake();
        }
        geoData = functions.readShared("GEO_DATA", "GEO_DATA");
        // If the stored text can't be parsed, geoData is reset to null so validateUser fetches a
        // new location instead of going straight to FirstPage.
        if (geoData != null)
            try {
                functions.setGeoLocation(geoData);
            } catch (JSONException e) {
                e.printStackTrace();
                geoData = null;
            }

        btnLogin = findViewById(R.id.btnMainLogin);
        btnRegister = findViewById(R.id.btnMainRegister);

        tvMainBrandName = findViewById(R.id.tvMainBrandName);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; fUser is null when nobody is signed in, and that null is what mCons
        // receives.
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(this);
        mCons.setFirebaseApp(firebaseApp);
        fAuth = FirebaseAuth.getInstance();
        mCons.setFirebaseAuth(fAuth);
        fUser = fAuth.getCurrentUser();
        mCons.setFirebaseUser(fUser);

        // init waits for the country list; both callbacks switch to the UI thread before touching
        // views. On failure the dialog cannot be cancelled and has no buttons, so the user has to
        // restart the app.
        functions.prepareCountries(new ExtraFunctions.CountriesPreparedListener() {
            @Override
            public void onPrepared() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                });
            }

            @Override
            public void onFailed(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context)
                                .setCancelable(false)
                                .setTitle("Error..!")
                                .setMessage("Please restart application!")
                                .create()
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Gathers the device ID, the stored user and the granted permissions, then either validates
     * the user or starts the phone-state permission flow. The job and the network monitor start in
     * both cases.
     */
    void init(){
        String DEVICE_ID = functions.getDeviceID();
        String userData = mFuncs.getUser(this);
        User user = new User();
        // With no stored data the User stays as constructed, and validateUser decides the route by
        // whether getName() is null.
        if (userData != null) {
            user.setUserData(userData);
        }

        // Runtime permission checks exist only from API 23, so on older devices these mCons flags
        // are not set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                mCons.setStoragePermission(true);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                mCons.setContactPermission(true);
        }

        // Without a device ID the user is not validated here, because the permission flow ends in
        // goToLogin instead.
        if(DEVICE_ID == null){
            checkImeiPermission(this);
        }else {
            validateUser(user, DEVICE_ID);
        }

        if (mCons.getFirebaseJobDispatcher() != null) {
            Main.startJob(mCons.getFirebaseJobDispatcher());
        }

        // registerDefaultNetworkCallback needs API 24, hence the guard. The callbacks keep the
        // shared mCons.isNetworkAvailable flag current, and both loss and unavailability clear it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MyBackgroundWorks.CheckInternet(this, new MyBackgroundWorks.MyNetworkStateListener() {
                @Override
                public void onAvailable(Network network) {
                    mCons.isNetworkAvailable = true;
                }

                @Override
                public void onUnavailable() {
                    mCons.isNetworkAvailable = false;
                }

                @Override
                public void onLost(Network network) {
                    mCons.isNetworkAvailable = false;
                }
            });
        }
    }

    /**
     * A named user goes to FirstPage: directly when geoData is cached, otherwise through
     * getClientGeoLocation with that intent, and only if CheckInternet reports a connection. With
     * no connection nothing more happens here. A user without a name is sent to login.
     */
    private void validateUser(User user, String DEVICE_ID) {
        mCons.setDeviceId(DEVICE_ID);
        if (user.getName() != null) {
            mCons.setUser(user);
            if(geoData != null){
                startActivity(new Intent(MainActivity.this, FirstPage.class));
                // finish() takes the launcher off the back stack, so Back from FirstPage does not
                // return here.
                finish();
            }else {
                boolean isNetwork = functions.CheckInternet(MainActivity.this, true);
                if(isNetwork)
                    functions.getClientGeoLocation(MainActivity.this, new Intent(MainActivity.this, FirstPage.class), true);
            }
        } else {
            goToLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, which is the phone-state request made by
        // askReadStatePermission.
        switch (requestCode) {
            case 1:

                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mCons.setPhoneStatePermission(true);
                    // Reads the ID again now that access is allowed and saves it under
                    // DS_UNIQUE_ID/IMEI, the key prepareDeviceID reads back.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        String DEVICE_ID = functions.getDeviceID();

                        ExtraFunctions extraFunctions = new ExtraFunctions(getBaseContext());
                        extraFunctions.saveShared("DS_UNIQUE_ID", "IMEI", DEVICE_ID);

                        mCons.setDeviceId(DEVICE_ID);

                    }

                    // Login follows any grant, even if the permission check above fails and no ID
                    // was stored.
                    goToLogin();

                    Toast.makeText(MainActivity.this, "Already Granted - 4", Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing the seen flag forces the explanatory dialog again, this time with
                    // Cancel, so a denial loops back to the dialog instead of continuing.
                    isPermissionMessageSeen = false;
                    isRequiredMessageNegativeButton = true;
                    showMessageBeforeReadStatePermission(this);
                }
                break;
        }
    }
    /**
     * Above API 22 the permission is checked at runtime. Both rationale branches act the same way:
     * first the explanatory dialog, then the system request. When access is already granted, login
     * follows only if an ID is obtained. At API 22 or lower the permission is granted at install,
     * so the ID is saved and login follows at once.
     */
    void checkImeiPermission(Context context){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_PHONE_STATE)) {
                    if(!isPermissionMessageSeen){
                        showMessageBeforeReadStatePermission(context);
                    }else {
                        askReadStatePermission(context);
                    }
                } else {
                    if(!isPermissionMessageSeen){
                        showMessageBeforeReadStatePermission(context);
                    }else {
                        askReadStatePermission(context);
                    }
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                String DEVICE_ID = functions.getDeviceID();
                mCons.setPhoneStatePermission(true);
                if(DEVICE_ID != null)
                    goToLogin();
            }
        }else {
            // Install-time permission path: the ID is saved under the same key that
            // onRequestPermissionsResult uses.
            String DEVICE_ID = functions.getDeviceID();

            Log.w("DS_MAINACTIVITY", "DEVICE ID: " + DEVICE_ID);
            ExtraFunctions extraFunctions = new ExtraFunctions(context);
            extraFunctions.saveShared("DS_UNIQUE_ID", "IMEI", DEVICE_ID);

            mCons.setDeviceId(DEVICE_ID);
            mCons.setPhoneStatePermission(true);
            Toast.makeText(context, "Already Granted - 3", Toast.LENGTH_SHORT).show();
            goToLogin();
        }
    }
    void askReadStatePermission(Context context){
        // Request code 1 ties the answer to the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    /**
     * When the dialog has already been seen, it is skipped and the system request is made
     * directly. Otherwise the flag is set before showing, so later calls go straight to the
     * request.
     */
    void showMessageBeforeReadStatePermission(Context context){
        if(isPermissionMessageSeen){

            askReadStatePermission(context);
        }else {
            isPermissionMessageSeen = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle("Information")
                    .setMessage("To complete the licensing process need the device unique identifier. So please allow Phone State Permission to get the device unique identifier.")
                    .setIcon(R.mipmap.ic_logo)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            askReadStatePermission(context);
                        }
                    });

            if (isRequiredMessageNegativeButton) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends the task to the background and then ends the process, so
                        // the app cannot be used without this permission.
                        moveTaskToBack(true);
                        System.exit(0);
                    }
                });
            }
            builder.show();
        }
    }

    /**
     * Makes two geolocation calls, first with no intent and false, then with the Login intent and
     * true; any move to Login is left to getClientGeoLocation.
     */
    void goToLogin(){
        functions.getClientGeoLocation(MainActivity.this, null, false);
        Intent intent = new Intent(MainActivity.this, Login.class);
        functions.getClientGeoLocation(MainActivity.this, intent, true);
    }

    /**
     * Uses a device ID already saved under DS_UNIQUE_ID/IMEI and goes to login without asking
     * again; only when none is saved does it fall back to the permission flow.
     */
    void prepareDeviceID(Context context){
        ExtraFunctions extraFunctions = new ExtraFunctions(context);
        String DEVICE_ID = extraFunctions.readShared("DS_UNIQUE_ID", "IMEI");

        if(DEVICE_ID != null){
            Log.w("DS_MAINACTIVITY", "DEVICE ID: " + DEVICE_ID);
            mCons.setDeviceId(DEVICE_ID);
            goToLogin();
        }else {
            checkImeiPermission(context);
        }
    }

}
