/*
 * A start screen where the user chooses to register as a new user, log in as an existing user,
 * open the contact page, share the app or exit. A value held in SR arrives as the "sr" extra of
 * the incoming intent. It is forwarded under the key "SR" to NewRegistration or ExistingUser, but
 * only after Main.CheckInternet succeeds. The options menu is trimmed according to whether a
 * stored user with a positive customer id exists. The inner getDealers task can also fill SR: it
 * posts a newInstall request to the registration URL and saves the reply as a license file.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LicensePanelStartPage extends AppCompatActivity implements View.OnClickListener {
private Menu mainMenu;
    Button newUser, existingUser, contactUs, exit,FB,SHARE;
    Main main;
    Context context;
    ExtraFunctions etc;
    Intent i;
    /**
     * Starts as null. It is filled from the incoming "sr" extra in onCreate or by getDealers, and
     * is forwarded with the upper-case key "SR".
     */
    public String SR = null;

    public String getSR() {
        return SR;
    }

    public void setSR(String SR) {
        this.SR = SR;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_panel_start_page);
        try {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
    } catch (Exception e) {
        Log.w("DS Nav:", e);
    }
        // Stored so that the inner getDealers task can build its ProgressDialog and Toast from
        // this activity.
        context = this;
        // Only CheckInternet is called on this instance. It is created with new rather than
        // launched, so its onCreate never runs.
        main = new Main();
        etc = new ExtraFunctions(this);
        newUser = findViewById(R.id.btnLicenseStartNewUser);
        existingUser = findViewById(R.id.btnLicenseStartExistingUser);
        contactUs = findViewById(R.id.btnLicenseStartContactUs);
        exit = findViewById(R.id.btnLicenseStartExit);
        FB = findViewById(R.id.btnLicensePanelFB);
        SHARE = findViewById(R.id.btnLicensePanelShare);
        newUser.setOnClickListener(this);
        existingUser.setOnClickListener(this);
        contactUs.setOnClickListener(this);
        exit.setOnClickListener(this);
        FB.setOnClickListener(this);
        SHARE.setOnClickListener(this);
        // Without the extra, SR stays null and that null is forwarded as it is.
        if(getIntent().hasExtra("sr")) {
            this.setSR(this.getIntent().getStringExtra("sr"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLicensePanelFB:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.facebook.com/exampleapp/"));
                startActivity(i);
                break;
            case R.id.btnLicensePanelShare:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                String sharebody = "Hello Friend! Download Amazing APP From: https://play.google.com/store/apps/details?id=in.ixradex.discover_branding and Make Your Own Brand Images, Thoughts and etc. and easy to use and Share your Brand.";
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharebody);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;
            case R.id.btnLicenseStartContactUs:
                startActivity(new Intent(this, ContactPage.class));
                break;
            case R.id.btnLicenseStartExit:
                // The Exit button goes through the same confirmation dialog as the back key
                // instead of closing at once.
                onBackPressed();
                break;
            case R.id.btnLicenseStartExistingUser:
                // When there is no connection, CheckInternet opens NetError itself (with a null
                // back target) and returns false, so nothing more happens here. On success this
                // screen finishes, so pressing back does not return to it.
                if (main.CheckInternet(LicensePanelStartPage.this, null)) {
                    startActivity(new Intent(LicensePanelStartPage.this, ExistingUser.class).putExtra("SR", getSR()));
                    finish();
                }
                break;
            case R.id.btnLicenseStartNewUser:
                if (main.CheckInternet(LicensePanelStartPage.this, null)) {
                    Intent i = new Intent(LicensePanelStartPage.this, NewRegistration.class);
                    i.putExtra("SR", getSR());
                    startActivity(i);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Alertdialog a = new Alertdialog(LicensePanelStartPage.this, "Confirmation!", "Are you sure to exit?");
        a.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The task is sent to the background first, and then System.exit(0) ends the whole
                // process, not just this activity.
                moveTaskToBack(true);
                System.exit(0);
            }
        });
        a.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        a.ShowDialog();
    }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       // Every item id is handed to menuFunctions, and true is returned for all items, so no
       // selection reaches the default handling.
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
        // The hardware menu key opens the main_menu submenu. This needs mainMenu, which is only
        // set once onCreateOptionsMenu has run.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_MENU)) {
            mainMenu.performIdentifierAction(R.id.main_menu, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stays null if reading the stored user throws, and that null is then treated like a user
        // without a customer id below.
        UserDetails userDetails = null;
        try {
            userDetails = etc.getUser_2();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DS_LICENSE_PANEL","GET USER=> "+e);
        }
        try {
            // The reload-gallery entry is hidden and disabled on this screen for every user.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.main_menu) {
                    SubMenu submenu = item.getSubMenu();
                    for (int j = 0; j < submenu.size(); j++) {
                        MenuItem subMenuItem = submenu.getItem(j);
                        switch (subMenuItem.getItemId()) {
                            case R.id.main_menu_reload_gallery_data:
                                subMenuItem.setEnabled(false);
                                subMenuItem.setVisible(false);
                                break;
                        }
                    }
                }
            }
            // With no user, or a customer id of zero or less, the info and notified entries are
            // hidden too. For example, CUST_ID 0 hides both entries, while CUST_ID 7 leaves them
            // visible.
            if (userDetails==null || userDetails.getCUST_ID()<=0) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == R.id.main_menu) {
                        SubMenu submenu = item.getSubMenu();
                        for (int j = 0; j < submenu.size(); j++) {
                            MenuItem subMenuItem = submenu.getItem(j);
                            switch (subMenuItem.getItemId()) {
                                case R.id.main_menu_info:
                                case R.id.main_menu_notified:
                                    subMenuItem.setEnabled(false);
                                    subMenuItem.setVisible(false);
                                    break;
                            }
                        }
                    }
                }
            }
        }catch (Exception c){
            c.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A background task that fetches a new-install value from the registration endpoint and keeps
     * the reply as SR and as a license file. The String arguments passed to doInBackground are not
     * read.
     */
    public class getDealers extends MyBackgroundWorks.BackgroundTask<String> {
        ProgressDialog pd = null;

        public getDealers(Context c) {
            super(c);
        }

        @Override
        protected Boolean onPreExecute() {
            super.onPreExecute();
            // The null check prevents a second dialog while one exists. The dialog cannot be
            // cancelled, so it stays up until onPostExecute dismisses it.
            if (pd == null) {
                pd = new ProgressDialog(context);
                pd.setTitle("Please wait..!");
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();
            }
            return true;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(mCons.getRegistrationUrl());
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                OutputStream out = con.getOutputStream();
                BufferedWriter bw = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));
                // The request body is a single form-encoded pair, method=newInstall.
                String s = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("newInstall", "UTF-8");
                bw.write(s);
                bw.flush();
                bw.close();
                out.flush();
                out.close();

                InputStream in = con.getInputStream();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(in, "ISO-8859-1"));
                String line;
                String code = "";
                // The reply is decoded as ISO-8859-1 and its lines are joined without separators,
                // so a reply of "ab" and then "cd" gives "abcd".
                while ((line = br.readLine()) != null) {
                    code = code + line;
                }
                br.close();
                in.close();
                con.disconnect();
                return code;

            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null return after an IOException is what onPostExecute reports as a connection
            // failure.
            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                    // Clearing pd lets a later run of this task create a new dialog.
                    pd = null;
                }
            } catch (Exception e) {
                Log.w("DS_225Err", e);
            }
            if (value != null) {
                setSR(value);
                // The reply is written through makelicense under "files" with the name
                // ".newInstall".
                etc.makelicense("files", ".newInstall", value, true);
            } else {
                Toast.makeText(context, "Error: Please Check Internet Connection. \nSERVER DATA = NULL", Toast.LENGTH_LONG).show();
            }
        }

    }
}
