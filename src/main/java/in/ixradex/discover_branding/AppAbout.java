/*
 * Shows the app's about and license screen: the installed version name, the user's license state,
 * ID, name, mobile number, device ID and expiry date. onCreate takes the user from mCons or,
 * failing that, from the string that MFunctions.getUser returns, then binds the views and wires
 * the website and transactions clicks. onStart reads the device ID, may run a license check
 * through ExtraFunctions, and then either fills the views or, when the user ID is not positive,
 * shows a dialog that leads to MainActivity. The options menu is inflated from main_menu, two of
 * its submenu entries are hidden, and each selection is passed to menuFunctions.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AppAbout extends AppCompatActivity implements View.OnClickListener {
    private Activity activity;
    TextView appVersion;
    private Context context;
    private String DeviceID = null;
    /**
     * Both values are read from mCons when the activity object is constructed, before onCreate
     * runs, so user may still be null at this point.
     */
    UserDetails ud = mCons.getUserDetails();
    User user = mCons.getUser();
    Menu mainMenu = null;
    ExtraFunctions extras = null;
    MFunctions functions = null;
    TextView registered = null;
    TextView id = null;
    TextView name = null;
    TextView mobile = null;
    TextView imei = null;
    TextView expiryDate = null;
    TextView openSite = null;
    Button viewTransactions = null;
    private TelephonyManager tm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_about);
        this.context = this;
        this.extras = new ExtraFunctions(this);
        this.functions = new MFunctions(this);
        // A user rebuilt from the stored string is also written back with mCons.setUser.
        if (this.user == null) {
            String u = this.functions.getUser(this);
            if (u != null) {
                this.user = new User();
                this.user.setUserData(u);
                mCons.setUser(this.user);
            }
        }
        // A user whose ID is below 1 is parsed again from the stored string; if that fails, the
        // error is only logged and the user is left as it was.
        if (this.user != null && this.user.getUserID() < 1) {
            try {
                this.user.setUserData(this.functions.getUser(this));
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("DS_APP_ABOUT", "GET_USER=> " + e);
            }
        }
        // Action bar setup is optional: any failure is logged and the rest of onCreate still runs.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_logo);
            }
        } catch (Exception nae) {
            Log.w("DS Nav:", nae);
        }
        this.appVersion = (TextView) findViewById(R.id.tvVersionCode);
        this.registered = (TextView) findViewById(R.id.tvRegisteredValue);
        this.id = (TextView) findViewById(R.id.tvRegisteredId);
        this.name = (TextView) findViewById(R.id.tvRegisteredName);
        this.mobile = (TextView) findViewById(R.id.tvRegisteredMobile);
        this.imei = (TextView) findViewById(R.id.tvRegisteredImei);
        this.expiryDate = (TextView) findViewById(R.id.tvExpiryDate);
        this.viewTransactions = (Button) findViewById(R.id.btnAppAboutViewTransactions);
        this.viewTransactions.setOnClickListener(this);
        this.openSite = (TextView) findViewById(R.id.tvAboutOpenWebsite);
        this.openSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAbout.this.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse("http://vendor-site.example")));
            }
        });
        try {
            // "phone" is the telephony service name; if the lookup throws, the trace is printed
            // and tm stays null.
            this.tm = (TelephonyManager) getSystemService("phone");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The device ID is read again on every start, so it is fresh each time the screen comes
        // back to the foreground.
        this.DeviceID = this.extras.getDeviceID();
        try {
            PackageManager manager = this.context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            String version = info.versionName;
            this.appVersion.setText(version);
            // The license check runs only when CheckInternet reports a connection and a device ID
            // was found.
            if (this.extras.CheckInternet(this, false) && this.DeviceID != null) {
                this.extras.checkLicense(this);
            }
            // Any exception in this block, including from getPackageInfo, is logged under
            // DS_About, and views not yet filled keep their earlier text.
            if (this.user.getUserID() > 0) {
                // An active-account value above 0 shows a registered license; 0 or below shows a
                // demo license.
                if (this.user.getAccount_active() > 0) {
                    this.registered.setText("Registered License");
                } else {
                    this.registered.setText("Demo License");
                }
                this.id.setText(String.valueOf(this.user.getUserID()));
                this.name.setText(this.user.getName());
                this.mobile.setText(this.user.getMobile());
                this.imei.setText(this.DeviceID);
                int day = this.user.getExp_date();
                int month = this.user.getExp_month();
                int year = this.user.getExp_year();
                // The numbers are joined with hyphens and no zero padding, so day 5 of month 3
                // shows as "5-3-" followed by the year.
                this.expiryDate.setText(day + "-" + month + "-" + year);
                // Duration 0 is Toast.LENGTH_SHORT, and the toast appears on every start for a
                // user with a positive ID.
                Toast.makeText(this, "Only " + this.user.getExpiryInDays() + " days are left to expire!", 0).show();
            } else {
                // On OK the dialog opens MainActivity for verification; this screen is not
                // finished and stays on the back stack.
                Alertdialog alert = new Alertdialog(this, "Verification Required!", "Dear User,\nPlease submit details to verify your license.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppAbout.this.startActivity(new Intent(AppAbout.this, (Class<?>) MainActivity.class));
                    }
                });
                alert.ShowDialog();
            }
        } catch (Exception e) {
            Log.w("DS_About", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity directly with finish.
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown: it walks the top-level items and, inside the main_menu
        // submenu, disables and hides the info and reload-gallery entries. Any error, such as a
        // missing submenu, is printed, and super still returns the menu.
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mItem = menu.getItem(i);
                int id = mItem.getItemId();
                if (id == R.id.main_menu) {
                    SubMenu mSubMenu = mItem.getSubMenu();
                    for (int i2 = 0; i2 < mSubMenu.size(); i2++) {
                        MenuItem sMenuItem = mSubMenu.getItem(i2);
                        int sitemId = sMenuItem.getItemId();
                        if (sitemId == R.id.main_menu_info || sitemId == R.id.main_menu_reload_gallery_data) {
                            sMenuItem.setEnabled(false);
                            sMenuItem.setVisible(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A new menuFunctions is built from the item ID for each selection, and returning true
        // marks every selection as handled.
        new menuFunctions(this, item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.main_menu, menu);
        // The menu is kept so that onKeyDown can open the main_menu submenu.
        this.mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 0 is KeyEvent.ACTION_DOWN and 82 is KEYCODE_MENU; any other key or action gets the
        // default handling, and a menu-key press opens the main_menu submenu instead.
        if (event.getAction() != 0 || keyCode != 82) {
            return super.onKeyDown(keyCode, event);
        }
        this.mainMenu.performIdentifierAction(R.id.main_menu, 0);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the transactions button uses this listener; the website text has its own anonymous
        // listener.
        switch (view.getId()) {
            case R.id.btnAppAboutViewTransactions:
                startActivity(new Intent(this, (Class<?>) Transactions.class));
                break;
        }
    }
}
