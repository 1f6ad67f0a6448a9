/*
 * Screen where a returning user re-enters registration details to recover a license. onCreate
 * wires the form, picks a device identifier and may prefill fields from a JSON "client" extra. A
 * click runs validate, then preparePostData, then an internet check, then recoverLicense. The
 * checked values pass between these steps through the c-prefixed fields and the request body
 * through postData, so preparePostData must follow validate and recoverLicense must follow both.
 * recoverLicense posts on a worker thread, saves the reply, reloads ud and shows a dialog whose
 * buttons depend on the result.
 */
package in.ixradex.discover_branding;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself so the single recover button can be routed through
 * onClick by view id.
 */
public class ExistingUser extends AppCompatActivity implements View.OnClickListener {

    /**
     * Form inputs, looked up once in onCreate; validate reads them and onCreate may prefill them.
     */
    EditText name, mobile, newMobile,email, add1, add2, city, zip, state, country;
    Button recover;
    /**
     * Filled in onCreate from ud's IMEI when present, otherwise from mCons.getDeviceId(); sent as
     * "IMEI" and also handed to getPostCode.
     */
    String DeviceID = null;
    Activity activity = this;
    /**
     * Stays null unless the "client" extra parses as JSON; prefill in onCreate is skipped while it
     * is null.
     */
    JSONObject client = null;
    /**
     * Set by preparePostData to the string returned by dse.encrypt; recoverLicense sends it as the
     * only form parameter.
     */
    private String postData = null;
    /**
     * Created on the UI thread before the request and dismissed and reset to null after it, so a
     * later click builds a fresh dialog.
     */
    private ProgressDialog pd = null;
    ExtraFunctions dse;
    /**
     * Read from the "SR" extra and forwarded by onBackPressed under the key "sr".
     */
    private String SR = null;
    /**
     * Snapshot of the form text taken by validate and read by preparePostData.
     */
    String cName, cMobile, cNewMobile, cEmail, cCity, cAdd1, cAdd2, cZip, cState, cCountry;
    UserDetails ud;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_user);
        try{
            // getSupportActionBar() returns null when the theme has no action bar; the catch below
            // logs that and lets the screen load anyway.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        }catch (Exception e){
            Log.w("DS Nav:",e);
        }

        // Default user record; replaced below when the intent carries "transfer".
        ud = mCons.getUserDetails();

        dse = new ExtraFunctions(ExistingUser.this);
        name = (EditText) findViewById(R.id.etExistingUserName);
        mobile = (EditText) findViewById(R.id.etExistingUserMobile);
        newMobile = (EditText) findViewById(R.id.etExistingUserNewMobile);
        email = (EditText) findViewById(R.id.etExistingUserEmail);
        add1 = (EditText) findViewById(R.id.etExistingUserAdd1);
        add2 = (EditText) findViewById(R.id.etExistingUserAdd2);
        city = (EditText) findViewById(R.id.etExistingUserCity);
        zip = (EditText) findViewById(R.id.etExistingUserPostal);
        state = (EditText) findViewById(R.id.etExistingUserState);
        country = (EditText) findViewById(R.id.etExistingUserCountry);

        recover = (Button) findViewById(R.id.btnExistingUserRegister);
        recover.setOnClickListener(this);

        if (getIntent().hasExtra("SR")) {
            SR = getIntent().getStringExtra("SR");
        }

        boolean transfer = false;
        try {
            if (getIntent().hasExtra("transfer")) {
                // hasExtra was just true, so transfer is always true here; if getUser_2 then
                // throws, transfer stays true while ud keeps the mCons record.
                transfer = getIntent().hasExtra("transfer");
                ud = dse.getUser_2();
            }
        } catch (Exception e){
            Log.w("DS_EXISTING_USER","GET_USER=> "+e);
        }
        //To check from new reg. page
        if (getIntent().hasExtra("client")) {
            try {
                // A parse failure leaves client null, which skips the prefill block.
                client = new JSONObject(getIntent().getStringExtra("client"));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("DS_EXISTING_USER","FETCH_USER_FROM_NEW_REG=> "+e);
            }
        }

        // The IMEI stored in ud wins over the current device id, so a record carried over keeps
        // its original identifier.
        if (ud.getIMEI() != null) {
            DeviceID = ud.getIMEI();
        } else {
            DeviceID = mCons.getDeviceId();
        }

        // Prefill happens only for a transfer flagged as transferred; each getString throws on a
        // missing key, so if "EMAIL" is absent, name and the mobile field are filled and the
        // remaining fields stay empty.
        if(transfer && ud.isTRANSFERED()) {
            try {
                if (client != null) {
                    name.setText(client.getString("NAME"));
                    // When the changed value is "imei", the stored number goes into the
                    // registered-mobile field; otherwise it goes into the new-mobile field and the
                    // user must type the registered number.
                    if(ud.getCHANGED() != null && ud.getCHANGED().equals("imei")) {
                        mobile.setText(client.getString("MOBILE"));
                        Toast.makeText(ExistingUser.this, "Please enter new mobile number if you want to change and click on 'Recover License'.", Toast.LENGTH_LONG).show();
                    } else {
                        newMobile.setText(client.getString("MOBILE"));
                        Toast.makeText(ExistingUser.this, "Please enter your registered mobile number and click on 'Recover License'", Toast.LENGTH_LONG).show();
                    }
                    email.setText(client.getString("EMAIL"));
                    add1.setText(client.getString("ADDRESS1"));
                    add2.setText(client.getString("ADDRESS2"));
                    city.setText(client.getString("CITY"));
                    zip.setText(client.getString("POSTAL"));
                    state.setText(client.getString("STATE"));
                    country.setText(client.getString("COUNTRY"));
                }
            } catch (JSONException e) {
                Log.w("DS_EXISTING_USER","FETCH_USER_FROM_NEW_REG-1=> "+e);
            }
        }
    }

    public void PostExistingUser(String Name, String Mobile, String newMobile, String Email, String add1, String add2, String City){}
    /**
     * Making the view focusable first matters because requestFocus does nothing on a view that
     * cannot take focus.
     */
    void setFocus(View view) {
        view.setFocusable(true);
        view.requestFocus();
    }

    /**
     * Every check runs instead of stopping at the first failure, so each bad field gets its own
     * error; focus ends on the last failing field because setFocus is called in order.
     */
    Boolean validate() {
        Boolean result = true;
        cName = name.getText().toString();
        cMobile = mobile.getText().toString();
        cNewMobile  = newMobile.getText().toString();
        cEmail = email.getText().toString();
        cAdd1 = add1.getText().toString();
        cAdd2 = add2.getText().toString();
        cCity = city.getText().toString();
        cZip = zip.getText().toString();
        cState = state.getText().toString();
        cCountry = country.getText().toString();

        // Lengths count raw text including spaces, so "  a" passes the three-character minimum.
        if (cName.length() < 3) {
            name.setError("Please enter a valid name!");
            setFocus(name);
            Toast.makeText(ExistingUser.this, "Please enter a valid name!", Toast.LENGTH_LONG).show();
            result = false;
        }
        if (cMobile.length() < 10) {
            mobile.setError("Please enter a valid mobile number!");
            setFocus(mobile);
            Toast.makeText(ExistingUser.this, "Please enter a valid mobile number!", Toast.LENGTH_LONG).show();
            result = false;
        }
        // An empty new-mobile field falls back to the registered number, so NEW_MOBILE equals
        // MOBILE when the user wants no change.
        if (cNewMobile.equals("")) {
            cNewMobile = mobile.getText().toString();
        } else {
            if (cNewMobile.length() < 10) {
                newMobile.setError("Please enter a valid mobile number!");
                setFocus(newMobile);
                Toast.makeText(ExistingUser.this, "Please enter a valid mobile number!", Toast.LENGTH_LONG).show();
                result = false;
            }
        }
        if (!isValidEmail(cEmail)) {
            email.setError("Please enter a valid email address!");
            setFocus(email);
            Toast.makeText(ExistingUser.this, "Please enter a valid email address!", Toast.LENGTH_LONG).show();
            result = false;
        }
        if (cCity.length() < 3) {
            city.setError("Please enter a valid city name!");
            setFocus(city);
            Toast.makeText(ExistingUser.this, "Please enter a valid city name!", Toast.LENGTH_LONG).show();
            result = false;
        }
        // The second address line has no check and may be empty.
        if (cAdd1.length() < 3) {
            add1.setError("Please enter a valid address1");
            setFocus(add1);
            Toast.makeText(ExistingUser.this, "Please enter a valid address1!", Toast.LENGTH_LONG).show();
            result = false;
        }
        // Postal codes need four or more characters, one less than the other text minimums.
        if (cZip.length() < 4) {
            zip.setError("Please enter a valid zip/postal code!");
            setFocus(zip);
            Toast.makeText(ExistingUser.this, "Please enter a valid zip/postal code!", Toast.LENGTH_LONG).show();
            result = false;
        }
        if (cState.length() < 3) {
            state.setError("Please enter a valid state!");
            setFocus(state);
            Toast.makeText(ExistingUser.this, "Please enter a valid state!", Toast.LENGTH_LONG).show();
            result = false;
        }
        if (cCountry.length() < 3) {
            country.setError("Please enter a valid country!");
            setFocus(country);
            Toast.makeText(ExistingUser.this, "Please enter a valid country!", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Builds the request JSON from the validated snapshot plus DeviceID and stores its encrypted
     * text in postData; returns false only when a JSONException is thrown.
     */
    Boolean preparePostData() {
        Boolean result = true;
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("NAME", cName);
            jobj.put("MOBILE", cMobile);
            jobj.put("NEW_MOBILE", cNewMobile);
            jobj.put("EMAIL", cEmail);
            jobj.put("ADDRESS1", cAdd1);
            jobj.put("ADDRESS2", cAdd2);
            jobj.put("CITY", cCity);
            jobj.put("POSTAL", cZip);
            jobj.put("STATE", cState);
            jobj.put("COUNTRY", cCountry);
            jobj.put("IMEI", DeviceID);
            String readToken =dse.readlicense("DS_TOKEN","token");
            // "TOKEN" is added only when readlicense returns a stored value, so first-time devices
            // send no token key.
            if (readToken!=null) {
                jobj.put("TOKEN", readToken);
            }


            // A failure from getPostCode is logged and "VALIDATION" is simply left out; the
            // request still goes ahead.
            try{
                jobj.put("VALIDATION",dse.getPostCode(DeviceID));


            }
            catch (Exception e){
                Log.w("DS_EXISTING_USER","ERR1=>"+e);}

            String encData = dse.encrypt(jobj.toString());
            postData = encData;
        } catch (JSONException e) {
            Log.w("DS_EXISTING_USER","PREPARE_POST=> "+e);
            result = false;
        }
        return result;
    }

    /**
     * The && chain short-circuits: no JSON is built for invalid input and no request starts
     * without a connection.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnExistingUserRegister) {
            if (validate()) {
                if(preparePostData()) {
                    if (dse.CheckInternet(ExistingUser.this, true)) {
                        recoverLicense();
                    }
                }
            }
        }
    }

    /**
     * Networking runs on a new thread because Android throws NetworkOnMainThreadException on the
     * UI thread; the dialog and every view change are posted back with runOnUiThread.
     */
    private void recoverLicense() {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = "";
                    ExistingUser.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A dialog still showing from an earlier tap is reused rather than
                            // stacked.
                            if (pd == null || !pd.isShowing()) {
                                pd = new ProgressDialog(ExistingUser.this);
                                pd.setTitle("Please wait..!");
                                pd.setIcon(R.mipmap.ic_logo);
                                pd.setMessage("Loading...");
                                pd.show();
                            }
                        }
                    });
                    HttpURLConnection conn = null;
                    try {

                        Log.w("DS_EXISTING_USER","REG_URL=> "+mCons.getRegistrationUrl());
                        URL url = new URL(mCons.getRegistrationUrl());
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        // The body is a single form field, existingUser=<URL-encoded postData>, so
                        // the encrypted text survives characters such as '+' or '='.
                        String data = URLEncoder.encode("existingUser", "UTF-8") + "=" + URLEncoder.encode(postData, "UTF-8");
                        Log.w("DS_EXISTING_USER","POST=> "+data);
                        bwriter.write(data);
                        bwriter.flush();
                        bwriter.close();
                        os.close();
                        InputStream is = conn.getInputStream();
                        // Lines are joined without separators, so a multi-line reply reaches
                        // decrypt and the saved file as one string.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            response += line;
                        }
                        reader.close();
                        is.close();
                        conn.disconnect();
                    } catch (NullPointerException e) {
                        Log.w("DS_EXISTING_USER","ERR2=> "+e);
                    } catch (MalformedURLException e) {
                        Log.w("DS_EXISTING_USER","ERR2=> "+e);
                    } catch (IOException e) {
                        Log.w("DS_EXISTING_USER","ERR3=> "+e);
                    } finally {
                        if (conn != null) conn.disconnect();
                    }

                    // Anonymous classes may capture only effectively final locals, hence this copy
                    // of the accumulated text.
                    final String finalResponse = response;
                    ExistingUser.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                                pd = null;
                            }
                            // An empty reply shows nothing further, leaving the form as it was.
                            if (finalResponse != null && !finalResponse.equals("")) {
                                Log.w("DS_EXISTING_USER","SERVER_RESPONSE=> " + finalResponse);
                                try {
                                    // The decrypted text is only logged; the steps below work from
                                    // the raw reply.
                                    String oneCheck = dse.decrypt(finalResponse);
                                    Log.w("DS_EXISTING_USER","SERVER_RESPONSE=> " + oneCheck);
                                } catch (Exception e){
                                    Log.w("DS_EXISTING_USER","SERVER_RESPONSE_ERROR=> "+e);
                                }
                                try {

                                    // The raw reply is written through saveOrEditLocalFile before
                                    // ud is reloaded by getUser_2, and the reloaded title, message
                                    // and flags drive the dialog.
                                    dse.saveOrEditLocalFile("files", ".ds", finalResponse, true);
                                    ud = dse.getUser_2();
                                    Alertdialog alert = new Alertdialog(ExistingUser.this, ud.getTITLE(), ud.getMESSAGE());
                                    // On a positive server result the user is inserted into the
                                    // local database; only if the insert succeeds are Renew and
                                    // Continue attached, otherwise the dialog shows with no
                                    // buttons added.
                                    if (ud.isServer_Result()) {
                                        DbHelper dbHelper = new DbHelper(ExistingUser.this);
                                        if(dbHelper.insertUser(ud)) {
                                            // Expired licenses get an extra Renew button that
                                            // opens the payment page in Webview without closing
                                            // this screen.
                                            if (ud.isEXPIRED()) {
                                                alert.setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        startActivity(new Intent(ExistingUser.this, Webview.class).putExtra("url",mCons.onlinePaymentUrl));
                                                    }
                                                });
                                            }
                                            alert.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Continue finishes this activity so back from
                                                    // FirstPage does not return to the recovery form.
                                                    startActivity(new Intent(ExistingUser.this, FirstPage.class));
                                                    finish();
                                                }
                                            });

                                        }
                                    } else {
                                        alert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }

                                    alert.ShowDialog();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.w("DS_EXISTING_USER","GETTING SERVER RESPONSE=> " + e);
                                }
                            }
                        }
                    });
                }
            });
            t.start();
    }

    private boolean isValidEmail(String email) {
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        // The pattern is compiled again on each call; it runs once per validate.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Back always opens LicensePanelStartPage rather than the previous screen, passing SR when one
     * was received.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ExistingUser.this, LicensePanelStartPage.class);
        if(SR != null) {
            intent.putExtra("sr",SR);
        }
        startActivity(intent);
        finish();
    }
    /**
     * Set in onCreateOptionsMenu; onKeyDown needs it to exist before the menu key can open the
     * submenu.
     */
    private Menu mainMenu;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the action-bar up arrow, is handed to menuFunctions by id, and
        // returning true stops default handling.
        new menuFunctions(ExistingUser.this,item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.main_menu,menu);
        mainMenu = menu;
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The hardware menu key opens the main_menu submenu directly instead of the overflow
        // panel.
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    mainMenu.performIdentifierAction(R.id.main_menu, 0);

                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        try{
            // Users without a positive customer id have the info, notified and reload-gallery
            // entries hidden and disabled; a null ud or a missing submenu throws and is caught,
            // leaving the menu unchanged.
            if (ud.getCUST_ID() <= 0){
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == R.id.main_menu){
                        SubMenu subMenu = item.getSubMenu();
                        for (int j=0;j<subMenu.size();j++)
                        {
                            MenuItem mi=subMenu.getItem(j);
                            if (mi.getItemId()==R.id.main_menu_info || mi.getItemId()==R.id.main_menu_notified || mi.getItemId()==R.id.main_menu_reload_gallery_data){
                                mi.setEnabled(false);
                                mi.setVisible(false);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is handled when the first result is not READ_PHONE_STATE or was not
        // granted.
        if (requestCode == 0 && grantResults.length > 0 && (!Manifest.permission.READ_PHONE_STATE.equals(permissions[0]) || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // shouldShowRequestPermissionRationale returns false once the user has chosen not to
            // be asked again, so the app settings page is the only way left to grant the
            // permission.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                Alertdialog alert = new Alertdialog(ExistingUser.this,"Permission Denied!","Please Allow to Phone Permission if you required to register this application");
                alert.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // FLAG_ACTIVITY_NEW_TASK opens the system settings page as its own task,
                        // apart from this app's back stack.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())).addCategory(Intent.CATEGORY_DEFAULT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
                alert.ShowDialog();

            }
        }
    }
}
