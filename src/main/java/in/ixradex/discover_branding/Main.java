/*
 * An entry activity that reads the device id from mCons, saves it, and schedules a recurring
 * background job through FirebaseJobDispatcher. PrepareUser then loads the stored user record and
 * sends the app to one of several places depending on its state: the license start page through an
 * agreement dialog, an expiry reminder or renewal dialog, or straight on to FirstPage. If routing
 * throws, the license directory is deleted and the app restarts into mainPermit. The class also
 * supplies CheckInternet, which other screens call on a plain instance to test connectivity and
 * open NetError when offline.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

public class Main extends AppCompatActivity {
    Activity activity = Main.this;
    JSONObject j, o;
    DbHelper MYDB;
    Cursor data;
    ExtraFunctions dsa;
    UserDetails ud;
    String name, mobile, email, dealerNumber, city, designation, demoDate, country, state, website, refId, regDate;
    Button openApp;
    String DeviceID;
    static FirebaseJobDispatcher dispatcher;
    private Menu mainMenu;
    Calendar calendar;
    int Id;
    TelephonyManager tm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            }
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }
        MYDB = new DbHelper(Main.this);

        calendar = Calendar.getInstance();

        dsa = new ExtraFunctions(Main.this);
        // When the device id is null, no user check runs and the screen stays as laid out, but the
        // job is still scheduled below.
        DeviceID = mCons.getDeviceId();
        if (DeviceID != null) {
            // The id is saved in shared preferences (file "myImei", key "imei") and written back
            // to mCons before PrepareUser uses it.
            dsa.saveShared("myImei", "imei", DeviceID);
            mCons.setDeviceId(DeviceID);
            PrepareUser();
        }
        startJob(mCons.getFirebaseJobDispatcher());

    }
    /**
     * Schedules a recurring job that runs jobService under the tag "ds-start-service". It requires
     * any network, has an execution window of 10 to 60 seconds and uses exponential retry. With
     * setReplaceCurrent(false), a job already scheduled under this tag is kept, not replaced.
     * mustSchedule throws if scheduling fails.
     */
    public static void startJob(FirebaseJobDispatcher firebaseJobDispatcher){
        Log.w("DS_MAIN", "JOB DISPATCHED");
        Job job = firebaseJobDispatcher.newJobBuilder()
                .setLifetime(2)
                .setRecurring(true)
                .setReplaceCurrent(false)
                .setService(jobService.class)
                .setTag("ds-start-service")
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setTrigger(Trigger.executionWindow(1 * 10, 60 * 1))
                .build();
        firebaseJobDispatcher.mustSchedule(job);

    }

    /**
     * Routing is checked in this order: no stored record, then a server result marked invalid,
     * then a customer id of zero or less, then expiry within 15 days either side, then expired.
     * Otherwise the app goes straight to FirstPage.
     */
    private void PrepareUser() {
        try {
            // A failure here is only logged and shown in a toast, and the user check below still
            // runs.
            dsa.readLocalFile("DS_TOKEN", "IS_SEND");
        } catch (Exception e) {
            Log.w("DS_MAIN","SEND_TOKEN=> "+e);
            Toast.makeText(Main.this, "main92X"+e, Toast.LENGTH_LONG).show();
        }
        // If generateKeyIV returns false, none of the routing below runs and this activity stays
        // open with no dialog.
        if (dsa.generateKeyIV(DeviceID)) {
            try {
                ud = dsa.getUser_2();
                // check if user data exist or not
                if (ud != null) {
                    // check if server data is correct or not
                    if (ud.isServer_Result()) {
                        // A valid server result with no customer id shows the server's title and
                        // message. Continue then starts the agreement flow toward
                        // LicensePanelStartPage, and its decline listener exits the process.
                        if (ud.getCUST_ID() <= 0) {
                            Alertdialog a = new Alertdialog(Main.this, ud.getTITLE(), ud.getMESSAGE());
                            a.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dsa.UserAgree(new Intent(Main.this, LicensePanelStartPage.class), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface x, int i) {
                                            moveTaskToBack(true);
                                            System.exit(0);
                                        }
                                    });
                                }
                            });
                            a.SetCancelable(false);
                            a.ShowDialog();
                        } else if (ud.getDaysLeft() > -16 && ud.getDaysLeft() < 16) {
                            // For 0 to 15 days, e.g. 5 on a registered license, the text reads
                            // "...registered license have only 5 days left to renew.Kindly renew
                            // your subscription...". For -1 to -15 days, the expiry date follows
                            // either "has been expired on " or "expiry date is ", depending on
                            // isEXPIRED.
                            String message = "Dear " + ud.getNAME() + ", Your DS Branding " + (ud.isREGISTERED() ? "registered" : "demo") + " license " + (ud.getDaysLeft() < 16 && ud.getDaysLeft() > -1 ? "have only " + ud.getDaysLeft() + " days left to renew" : (ud.isEXPIRED() ? "has been expired on " : "expiry date is ") + ud.geteDate() + "-" + ud.geteMonth() + "-" + ud.geteYear()) + ".Kindly " + (ud.isREGISTERED() ? "renew your subscription" : "purchase subscription") + " for uninterrupted services";
                            Alertdialog a = new Alertdialog(Main.this, "DS Reminder", message);
                            a.setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Main.this, Webview.class).putExtra("url", "https://payments.example/payOnline"));
                                    dialog.dismiss();
                                }
                            });
                            a.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(Main.this, FirstPage.class));
                                    finish();
                                }
                            });
                            a.SetCancelable(false);
                            a.ShowDialog();
                        } else if (ud.isEXPIRED()) {
                            Alertdialog a = new Alertdialog(Main.this, ud.getTITLE(), ud.getMESSAGE());
                            a.setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Main.this, Webview.class).putExtra("url", "https://payments.example/payOnline"));
                                    dialog.dismiss();
                                }
                            });
                            a.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(Main.this, FirstPage.class));
                                    finish();
                                }
                            });
                            a.SetCancelable(false);
                            a.ShowDialog();
                        } else {
                            startActivity(new Intent(Main.this, FirstPage.class));
                            finish();
                        }
                    } else {
                        // A server result marked invalid removes the stored user through DbHelper
                        // before the server's message and the agreement flow are shown.
                        MYDB.deleteUser(null);
                        Alertdialog a = new Alertdialog(Main.this, ud.getTITLE(), ud.getMESSAGE());
                        a.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dsa.UserAgree(new Intent(Main.this, LicensePanelStartPage.class), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface x, int i) {
                                        moveTaskToBack(true);
                                        System.exit(0);
                                    }
                                });
                            }
                        });
                        a.SetCancelable(false);
                        a.ShowDialog();
                    }
                } else {
                    // With no stored user at all, the agreement flow starts at once, with no
                    // message before it.
                    dsa.UserAgree(new Intent(Main.this, LicensePanelStartPage.class), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface x, int i) {
                            moveTaskToBack(true);
                            System.exit(0);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.w("DS_MAIN","PREPARE USER=> "+e);
                Toast.makeText(Main.this, "main210X"+e, Toast.LENGTH_LONG).show();

                // The license directory is on external storage when storage permission is granted,
                // and otherwise is "files" under internal storage. The restart into mainPermit
                // runs only if that directory existed.
                try {
                    if (mCons.isStoragePermission()) {
                        // checking if write permission is allowed or not
                        File file = dsa.getLicenseDirectory("files");
                        if (file.exists()) {
                            file.delete();
                            dsa.restartApp(100, 100, Main.this, mainPermit.class);
                        }
                    } else {
                        File file = new File(getFilesDir(), "files");
                        if (file.exists()) {
                            file.delete();
                            dsa.restartApp(100, 100, Main.this, mainPermit.class);
                        }
                    }
                } catch (Exception e1) {
                    Log.w("DS_MAIN","Error: 219x005 - "+e1);
                    Toast.makeText(Main.this, "Error: 220x00515", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Alertdialog a = new Alertdialog(Main.this, "Confirmation!", "Are you sure to exit?");
        a.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alert, int which) {
                moveTaskToBack(true);
                System.exit(0);
            }
        });
        a.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alert, int which) {
                alert.dismiss();
            }
        });
        a.ShowDialog();
    }

    /**
     * Returns true unless no connection is found or an exception occurs. On a missing connection
     * it also opens NetError and shows a toast, so callers only need to stop on false.
     */
    public boolean CheckInternet(Context c, String backFileName) {
        boolean internet=true;
        try {
            // Below 29 the active network is queried directly; from 29 on, the
            // mCons.isNetworkAvailable flag is read as it stands.
            if(mCons.getAppVersion(c)<29) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(c.CONNECTIVITY_SERVICE);
                NetworkInfo n = cm.getActiveNetworkInfo();
                if (n == null || !n.isConnected()) {
                    internet = false;
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that may not be an
                    // activity. backFileName travels as the "back" extra and may be null.
                    c.startActivity(new Intent(c, NetError.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("back", backFileName));
                    Toast.makeText(c, "INTERNET CONNECTION UNAVAILABLE!", Toast.LENGTH_SHORT).show();
                }
            }else{
                if(!mCons.isNetworkAvailable){
                    internet = false;
                    c.startActivity(new Intent(c, NetError.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("back", backFileName));
                    Toast.makeText(c, "INTERNET CONNECTION UNAVAILABLE!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any exception counts as no connection.
            internet = false;
            e.printStackTrace();
            Toast.makeText(c, "Internet Error : "+e, Toast.LENGTH_LONG).show();
        }
        return internet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item id is passed to menuFunctions, and true is returned for all of them.
        menuFunctions mf = new menuFunctions(this, item.getItemId());
        mf.onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        new MenuInflater(this).inflate(R.menu.main_menu, menu);
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_MENU)) {
            // Relies on mainMenu, which onCreateOptionsMenu sets. A menu key press before that
            // point has no menu to open.
            mainMenu.performIdentifierAction(R.id.main_menu, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
