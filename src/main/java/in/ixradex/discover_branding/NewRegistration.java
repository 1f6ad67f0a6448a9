/*
 * Registers a new user: the screen collects name, contact details, address, and either a referral
 * ID or a dealer number. It validates the input, builds a JSON object, encrypts it into postData
 * and posts it to the registration URL through a background task. The reply is saved locally and
 * read back as a UserDetails through ExtraFunctions, then shown in a dialog whose buttons depend
 * on whether the license was transferred, expired or accepted. Server data passed in the "SR"
 * extra supplies an area list; focusing the country field filters that list by city or state into
 * dealers, which the dealer radio button uses to prefill its number. The calls must run as
 * validate, then preparePost, then registerNow, because each reads fields the previous one set.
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the register button, both radio buttons and the country
 * field's focus, so onClick, onCheckedChanged and onFocusChange tell the sources apart by view ID.
 */
public class NewRegistration
        extends AppCompatActivity
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnFocusChangeListener {

    RadioGroup radioGroup;
    RadioButton refer, dealer;
    EditText RefDealer, name, mobile, email,
            add1, add2, city, zip, state, country;

    /**
     * Set by validate from the refer radio button, so after validate runs exactly one of the two
     * is true.
     */
    boolean isDealer, isRefer;

    Button register;
    /**
     * jo holds the last unencrypted registration object and is reused when the transfer dialog
     * hands it to ExistingUser; main and server are successive levels of the parsed SR extra.
     */
    JSONObject jo, server, main;
    /**
     * The c-prefixed strings are a snapshot of the form taken by validate and read by preparePost;
     * cRefer or cDealer holds "0" when its radio button is not checked.
     */
    String cName, cMobile, cEmail, cAdd1, cAdd2, cCity, cZip,
            cState, cCountry, cRefer, cDealer, DeviceID, SR;
    Menu mainMenu;
    DbHelper MYDB;
    TelephonyManager tm;
    Activity activity;

    /**
     * data is the area list from the server extra; dealers is built from it on demand by
     * prepareActiveDealerNumber and stays null until then, or for good if data is absent.
     */
    JSONArray data = null, dealers = null;
    /**
     * Holds the encrypted request body set by preparePost and sent by registerNow; it stays null
     * until preparePost succeeds.
     */
    private String postData = null;
    UserDetails ud = null;
    private ProgressDialog pd;
    ExtraFunctions dse;
    /**
     * Holds the message of the last network failure; it is cleared at the start of each request
     * and shown as a toast when the request returns no body.
     */
    String OnlineError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_registration);
        // getSupportActionBar returns null when the theme has no action bar; the catch only logs
        // that so the screen still loads.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            Log.w("DS_NEW_REG:", "NAVBAR=> " + e);
        }
        MYDB = new DbHelper(NewRegistration.this);
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // ----------get server data from calling activity---------------//
        if (getIntent().hasExtra("SR")) SR = getIntent().getStringExtra("SR");

        dse = new ExtraFunctions(NewRegistration.this);

        // The expected shape is an object whose "server" member holds a "data" array; any missing
        // level leaves data null, and malformed JSON is only logged, so the dealer list is simply
        // unavailable.
        try {
            if (SR != null) {
                main = new JSONObject(SR);

                // server data
                if (main.has("server")) server = main.getJSONObject("server");
                if (server != null) {
                    if (server.has("data")) data = server.getJSONArray("data");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w("DS_NEW_REG", "DEALER DATA=> " + SR);
            Log.w("DS_NEW_REG", "DEALER=> " + e);
        }

        // The app-wide device ID from mCons is preferred; the one from ExtraFunctions is used only
        // when that is null.
        if (mCons.getDeviceId() != null) {
            DeviceID = mCons.getDeviceId();
        } else {
            DeviceID = getDeviceId_2();
        }

        name = findViewById(R.id.etNewUserName);
        mobile = findViewById(R.id.etNewUserMobile);
        email = findViewById(R.id.etNewUserEmail);
        add1 = findViewById(R.id.etNewUserAdd1);
        add2 = findViewById(R.id.etNewUserAdd2);
        city = findViewById(R.id.etNewUserCity);
        zip = findViewById(R.id.etNewUserPostal);
        state = findViewById(R.id.etNewUserState);
        country = findViewById(R.id.etNewUserCountry);
        // Gaining focus on the country field triggers the dealer filter, which uses whatever city
        // and state have been typed by then.
        country.setOnFocusChangeListener(this);
        RefDealer = findViewById(R.id.etNewUserDealerOrRefer);
        radioGroup = findViewById(R.id.rbgNewUser);
        refer = findViewById(R.id.rbNewUserReferId);
        refer.setOnCheckedChangeListener(this);
        dealer = findViewById(R.id.rbNewUserDealerNumber);
        dealer.setOnCheckedChangeListener(this);
        register = findViewById(R.id.btnNewUserRegister);
        register.setOnClickListener(this);
    }

    private boolean isValidEmail(String email) {
        return Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                .matcher(email).matches();
    }

    /**
     * Back always returns to LicensePanelStartPage and finishes this screen, passing SR on under
     * the lowercase key "sr" when it is present.
     */
    @Override
    public void onBackPressed() {
        Intent first;
        first = new Intent(NewRegistration.this, LicensePanelStartPage.class);
        if (SR != null) {
            first.putExtra("sr", SR);
        }
        startActivity(first);
        finish();
    }

    /**
     * The view is made focusable first, because requestFocus has no effect on a view that cannot
     * take focus.
     */
    void setFocus(View touchFocus) {
        touchFocus.setFocusable(true);
        touchFocus.requestFocus();
    }

    /**
     * Copies every field into the c-prefixed strings and sets the mode flags, then checks each
     * rule independently so every bad field is flagged in one pass. Each failure calls setFocus,
     * so the last failing field in the order below ends up focused. Returns true only if no rule
     * fails.
     */
    public Boolean validate() {
        Boolean valid = true;
        cName = name.getText().toString();
        cMobile = mobile.getText().toString();
        cEmail = email.getText().toString();
        cAdd1 = add1.getText().toString();
        cAdd2 = add2.getText().toString();
        cCity = city.getText().toString();
        cZip = zip.getText().toString();
        cState = state.getText().toString();
        cCountry = country.getText().toString();
        // Both modes share the RefDealer field; only the checked button's value receives its text,
        // and if neither button is checked both values are "0".
        if (refer.isChecked()) cRefer = RefDealer.getText().toString();
        else cRefer = "0";
        if (dealer.isChecked()) cDealer = RefDealer.getText().toString();
        else cDealer = "0";

        // With no radio button checked, the else branch still sets isDealer, so the dealer check
        // below runs and rejects the "0" value.
        if (refer.isChecked()) {
            isRefer = true;
            isDealer = false;
        } else {
            isDealer = true;
            isRefer = false;
        }
        // Length checks use the raw text without trimming; for example "Ann" passes with length 3
        // while "Al" fails.
        if (cName.length() < 3) {
            valid = false;
            name.setError("Invalid Name!");
            setFocus(name);
            Toast.makeText(this, "Invalid Name!", Toast.LENGTH_LONG).show();
        }
        // Only the length is checked here, so any text of 10 or more characters passes, digits or
        // not.
        if (cMobile.length() < 10) {
            mobile.setError("Invalid Mobile Number!");
            valid = false;
            setFocus(mobile);
            Toast.makeText(this, "Invalid Mobile Number!", Toast.LENGTH_LONG).show();
        }
        if (!isValidEmail(cEmail)) {
            email.setError("Invalid Email Address!");
            valid = false;
            setFocus(email);
            Toast.makeText(this, "Invalid Email Address!", Toast.LENGTH_LONG).show();
        }
        if (cAdd1.length() < 3) {
            valid = false;
            add1.setError("Invalid Address!");
            setFocus(add1);
            Toast.makeText(this, "Invalid Address!", Toast.LENGTH_LONG).show();
        }
        if (cCity.length() < 3) {
            valid = false;
            city.setError("Invalid City!");
            setFocus(city);
            Toast.makeText(this, "Invalid city!", Toast.LENGTH_LONG).show();
        }
        if (cZip.length() < 4) {
            valid = false;
            zip.setError("Invalid Postal/Zip Code!");
            setFocus(zip);
            Toast.makeText(this, "Invalid Postal/Zip Code!", Toast.LENGTH_LONG).show();
        }
        if (cState.length() < 3) {
            valid = false;
            state.setError("Invalid State!");
            setFocus(state);
            Toast.makeText(this, "Invalid State!", Toast.LENGTH_LONG).show();
        }
        if (cCountry.length() < 3) {
            valid = false;
            country.setError("Invalid Country!");
            setFocus(country);
            Toast.makeText(this, "Invalid Country!", Toast.LENGTH_LONG).show();
        }
        // Dealer numbers need at least 10 characters, so the 10-digit prefill from
        // onCheckedChanged passes; referral IDs below need at least 3.
        if (isDealer) {
            if (cDealer.equals("0") || cDealer.length() < 10) {
                RefDealer.setError("Invalid Dealer Number!");
                valid = false;
                setFocus(RefDealer);
                Toast.makeText(this, "Invalid Dealer Number!", Toast.LENGTH_LONG).show();
            }
        }
        if (isRefer) {
            if (cRefer.equals("0") || cRefer.length() < 3) {
                RefDealer.setError("Invalid Refer ID!");
                valid = false;
                setFocus(RefDealer);
                Toast.makeText(this, "Invalid Refer ID!", Toast.LENGTH_LONG).show();
            }
        }
        return valid;
    }

    /**
     * Each stage gates the next: preparePost reads the values validate just stored, and the
     * request starts only when ExtraFunctions reports connectivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNewUserRegister:
                if (validate()) {
                    if (preparePost()) {
                        if (dse.CheckInternet(this, true)) registerNow();
                    }
                }
                break;
        }
    }

    /**
     * Sends postData through MyBackgroundWorks.BackgroundTask: the hooks below show a progress
     * dialog, post the request and return its body or null, then dismiss the dialog and act on the
     * reply.
     */
    private void registerNow() {
        new MyBackgroundWorks.BackgroundTask<String>(NewRegistration.this) {
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                // A dialog already on screen is reused so repeated taps do not stack dialogs;
                // setCancelable(false) keeps the user from closing it before the reply arrives.
                if (pd == null || !pd.isShowing()) {
                    pd = new ProgressDialog(NewRegistration.this);
                    pd.setTitle("Please wait..!");
                    pd.setIcon(R.mipmap.ic_logo);
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();
                }
                return true;
            }

            @Override
            protected String doInBackground(String... uri) {
                Log.w("DS_NEW_REG", "REG_URL=> " + mCons.getRegistrationUrl());
                String result = null;
                URL url;
                HttpURLConnection httpURLConnection = null;
                // Cleared for each request so a message from an earlier failure is not shown after
                // a later one.
                OnlineError = "";
                try {
                    // The encrypted payload goes as a single form-encoded field named newUser; a
                    // null postData would make URLEncoder throw NullPointerException, which is
                    // caught below.
                    String data = URLEncoder.encode("newUser", "UTF-8") + "=" + URLEncoder.encode(postData, "UTF-8");

                    Log.w("DS_SEND_POST_DATA", data);
                    url = new URL(mCons.getRegistrationUrl());
                    httpURLConnection = (HttpURLConnection) url.openConnection();

                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    // Reading the input stream is what completes the exchange; an HTTP status of
                    // 400 or more makes HttpURLConnection throw an IOException here, so error
                    // bodies are never read.
                    InputStream inputStream = httpURLConnection.getInputStream();
                    // The body is decoded as ISO-8859-1, and readLine drops the line breaks, so
                    // the lines are joined without separators.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));

                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    inputStream.close();
                    httpURLConnection.disconnect();
                    result = stringBuilder.toString();
                } catch (NullPointerException | MalformedURLException npe) {
                    Log.w("DS_NEW_REG", "ERR2=> " + npe);
                    OnlineError = (npe.getMessage() != null) ? npe.getMessage() : npe.toString();
                } catch (IOException e) {
                    Log.w("DS_NEW_REG", "ERR3=> " + e);
                    OnlineError = (e.getMessage() != null) ? e.getMessage() : e.toString();
                } finally {
                    // Disconnect runs on every path, including a second time after the normal
                    // disconnect above.
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String finishedResult) {
                super.onPostExecute(finishedResult);
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }
                // A non-null body is first written to the local file; the user details are then
                // obtained from dse.getUser_2 rather than parsed here.
                if (finishedResult != null) {
                    Log.w("DS_NEW_REG", "NEW RESPONSE VALUE => " + dse.decrypt(finishedResult));
                    String TITLE = "";
                    try {
                        dse.saveOrEditLocalFile("files", ".ds", finishedResult, true);
                        ud = dse.getUser_2();
                        TITLE = ud.getTITLE();
                        Alertdialog serverMsg = new Alertdialog(NewRegistration.this, TITLE, ud.getMESSAGE());
                        // There are three outcomes. A transferred license offers recovery with the
                        // submitted data. An accepted result is stored in the local database and
                        // offers Continue, plus Renew when expired. A rejected result offers only
                        // Dismiss.
                        if (ud != null && ud.isServer_Result()) {
                            //---- this license is already used on another device, the user needs to recover it -----//
                            if (ud.isTRANSFERED()) {
                                serverMsg.setPositiveButton("Recover License", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // jo is still the unencrypted object built by preparePost,
                                        // so ExistingUser receives the submitted fields along with
                                        // the transfer flag.
                                        startActivity(new Intent(NewRegistration.this, ExistingUser.class)
                                                .putExtra("transfer", true).putExtra("client", jo.toString()));
                                    }
                                });
                            }
                            else {
                                if (MYDB.insertUser(ud)) {
                                    if (ud.isEXPIRED()) {
                                        serverMsg.setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(NewRegistration.this, Webview.class).putExtra("url", mCons.onlinePaymentUrl));
                                            }
                                        });
                                    }
                                    serverMsg.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Among the reply buttons, only Continue finishes this
                                            // screen; Renew and Recover License open another
                                            // screen on top of it.
                                            startActivity(new Intent(NewRegistration.this, FirstPage.class));
                                            finish();
                                        }
                                    });
                                }
                            }
                        } else {
                            serverMsg.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        serverMsg.ShowDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w("DS_NEW_REG", "RESPONSE JSON=> " + e);
                    }
                } else {
                    // A failed request ends here with no dialog; the cause from OnlineError is
                    // logged and toasted.
                    Log.w("DS_NEW_REG", "ERR4=> RESULT NOT FOUND!");
                    if (!OnlineError.equals("")) {
                        Toast.makeText(NewRegistration.this, OnlineError, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.start();
    }

    /**
     * Builds the registration JSON from the values validate stored plus DeviceID, and saves its
     * encrypted text in postData. TOKEN is added only when a stored token exists. If VALIDATION
     * fails it is logged and left out while the rest is still sent. Any other failure shows its
     * message and returns false, which stops onClick before sending.
     */
    private Boolean preparePost() {
        jo = new JSONObject();
        try {
            jo.put("NAME", cName);
            jo.put("MOBILE", cMobile);
            jo.put("EMAIL", cEmail);
            jo.put("ADDRESS1", cAdd1);
            jo.put("ADDRESS2", cAdd2);
            jo.put("CITY", cCity);
            jo.put("POSTAL", cZip);
            jo.put("STATE", cState);
            jo.put("COUNTRY", cCountry);
            jo.put("REFER", cRefer);
            jo.put("DEALER", cDealer);
            jo.put("IMEI", DeviceID);
            String removedToken = dse.readlicense("DS_TOKEN", "token");
            if (removedToken != null) {
                jo.put("TOKEN", removedToken);
            }
            try {
                jo.put("VALIDATION", dse.getPostCode(DeviceID));
            } catch (Exception validation) {
                Log.w("DS_NEW_REG", "ERR6=>" + validation);
            }
            postData = dse.encrypt(jo.toString());
            return true;
        } catch (Exception e) {
            Log.w("DS_NEW_REG", "ERR1=>" + e);
            Toast.makeText(this, (e.getMessage() != null) ? e.getMessage() : e.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * Takes the form values as parameters, but its body is empty and it changes no state.
     */
    public void PostNewUser(String Names, String Mobile, String Email, String Address1, String Address2, String City, String Postal_Code,
                            String State, String Country) {

    }

    /**
     * Choosing referral clears the shared field. Choosing dealer prefills it: with exactly one
     * matched dealer its MOBILE is used; with none, or before the list is built, the fixed number
     * is used; with two or more the text is left as it was. In every dealer case the hint is
     * updated.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.rbNewUserReferId:
                if (isChecked) {
                    RefDealer.setText("");
                    RefDealer.setHint("Please Enter Referral ID");
                }
                break;
            case R.id.rbNewUserDealerNumber:
                if (isChecked) {
                    if (dealers != null && dealers.length() > 0) {
                        if (dealers.length() <= 1) {
                            try {
                                JSONObject jobj;
                                jobj = dealers.getJSONObject(0);
                                RefDealer.setText(jobj.getString("MOBILE"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.w("DS_NEW_REG", "DEALERS ERR2=> " + e);
                            }
                        }
                    } else {
                        RefDealer.setText("5550100000");
                    }
                    RefDealer.setHint("Please Enter 5550100000 as a Dealer Number");
                }
                break;
        }
    }

    /**
     * Copies into dealers each data entry whose AREA equals the typed city or state, ignoring
     * case; for example, city "Springfield" matches AREA "SPRINGFIELD". It runs only while dealers
     * is null, so later edits to city or state do not refilter. An entry without AREA throws and
     * ends the scan, and the matches found so far are kept.
     */
    void prepareActiveDealerNumber() {
        try {
            if (data != null) {
                if (dealers == null) {
                    int i = 0, j = 0;
                    // Lowercasing both sides gives a case-insensitive exact match; extra spaces
                    // around the typed text still prevent a match.
                    String citY = city.getText().toString().toLowerCase();
                    String StatE = state.getText().toString().toLowerCase();
                    dealers = new JSONArray();
                    JSONObject jObj;
                    while (i < data.length()) {
                        jObj = data.getJSONObject(i);
                        String dataArea = jObj.getString("AREA").toLowerCase();
                        if (citY.equals(dataArea) || StatE.equals(dataArea)) {
                            // j counts matches separately from i, so the kept entries are stored
                            // at consecutive indexes with no gaps.
                            dealers.put(j, jObj);
                            j++;
                        }
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("DS_NEW_REG", "DEALER_ERR1=> " + e);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.etNewUserCountry && hasFocus) {
            prepareActiveDealerNumber();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is passed to menuFunctions by ID, and the selection is always reported
        // as handled.
        new menuFunctions(NewRegistration.this, item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.main_menu, menu);
        // The menu is kept so onKeyDown can open it; mainMenu stays null until this method has
        // run.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the main_menu submenu directly instead of relying on the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    mainMenu.performIdentifierAction(R.id.main_menu, 0);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the gallery reload entry in every case. It also hides the info and notified entries
     * when a loaded user has a CUST_ID of zero or less. Because ud is set only after a
     * registration reply, only the first rule applies before then.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                int id = item.getItemId();
                if (id == R.id.main_menu) {
                    SubMenu subMenu = item.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subItem = subMenu.getItem(j);
                        if (subItem.getItemId() == R.id.main_menu_reload_gallery_data) {
                            subItem.setEnabled(false);
                            subItem.setVisible(false);
                        }
                    }
                }
            }
            // set visible=false when its a guest user.
            if (ud != null && ud.getCUST_ID() <= 0) {
                for (int i = 0; i < menu.size(); i++) {
                    final MenuItem item = menu.getItem(i);
                    int id = item.getItemId();
                    if (id == R.id.main_menu) {
                        SubMenu subMenu = item.getSubMenu();
                        for (int j = 0; j < subMenu.size(); j++) {
                            MenuItem subItem = subMenu.getItem(j);
                            if (subItem.getItemId() == R.id.main_menu_info ||
                                    subItem.getItemId() == R.id.main_menu_notified) {
                                subItem.setEnabled(false);
                                subItem.setVisible(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the device ID from ExtraFunctions; onCreate also uses it as the fallback when mCons
     * has none.
     */
    public String getDeviceId_2() {
        return dse.getDeviceID();
    }

    /**
     * Handles request code 0 and checks only the first permission in the result. When phone state
     * is granted, the device ID is refreshed and, if a user is loaded, written into it and pushed
     * to mCons. On denial with no rationale to show, a dialog offers to open this app's system
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Android delivers empty arrays when the request is interrupted, and that case is
                // ignored.
                if (permissions.length == 0 || grantResults.length == 0) break;
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[0]) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String deviceID = getDeviceId_2();
                    DeviceID = deviceID;
                    if (ud != null) {
                        ud.setIMEI(deviceID);
                        //edit global settings
                        mCons.setUserDetails(ud);
                    }
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        // If the user turned down the permission request in the past and chose the
                        // "Don't ask again" option, so open android settings.
                        Alertdialog showMessage = new Alertdialog(this, "Permission Denied!",
                                "Please Allow to Phone Permission if you required to register this application");
                        showMessage.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own
                                // task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        showMessage.ShowDialog();
                    }
                }
        }
    }
}
