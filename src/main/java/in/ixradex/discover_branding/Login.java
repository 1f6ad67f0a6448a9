/*
 * Runs a phone-number login for the app, first through Firebase phone verification and then
 * through the app server's license check. onCreate wires the form and the OTP screen. The submit
 * button calls validateInputs, then sendOtp with callbacks that getmCallbacks adapts to
 * SMSListener. A sent code brings up the OTP form through askOTP, and a code that is typed or
 * auto-retrieved leads to userSignIn and then verifyOtpFromServer. The server reply may go through
 * checkDevices and updateDevice before loginSuccess saves the user and opens FirstPage. The form
 * fields, verificationCode, otp, msgID, user and the shared progress dialog are the state that
 * carries across these asynchronous steps.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick dispatches by view id for the submit, verify, change-mobile and resend
 * controls; the brand link at the bottom has its own anonymous listener.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    EditText etUsername, etName, etOTP;
    TextView tvUsername, tvRegisteNow, tvCountryLabel, tvName, tvSentOtpMessage, tvResendOTP, tvChangeUsername;
    AutoCompleteTextView acvCountry;
    Button btnLogin, verifyOTP;
    TextView tvBottomBrandName;

    /**
     * validateInputs fills these from the form, and preparePost, verifyOtpFromServer and the
     * onCodeSent message read them later, so they reflect the last submitted form, not what is
     * currently typed.
     */
    String username, name, countryCode;

    /**
     * funcs is only used here to persist the user in loginSuccess.
     */
    MFunctions funcs;

    /**
     * functions supplies the device ID, device name, post code, FCM token and the internet check
     * that every request and device comparison relies on.
     */
    ExtraFunctions functions;
    /**
     * geo is read from mCons when the activity object is constructed; its country name and
     * timezone go into every login payload.
     */
    geoLocation geo = mCons.getGeo();
    /**
     * Only one of these two layouts is meant to be visible: askOTP shows the OTP form and hides
     * the login form, and the change-mobile link reverses that.
     */
    LinearLayout llLoginForm, llLoginOtpForm;
    Context context;
    boolean isRegister = false;

    /**
     * otp and msgID are taken from the sendOTP response and echoed back in the verifyOtpFromServer
     * payload; postData is the encrypted payload built by preparePost that sendOTP posts.
     */
    String postData = null, otp = null, msgID = null;

    /**
     * Filled from a server "data" object by sendOTP or verifyOtpFromServer; loginSuccess persists
     * it only when it is non-null, and checkDevices writes an expiry date into it.
     */
    User user = null;

    /**
     * Shared by all requests: viewProgress creates or reshows it, and hideProgress dismisses it
     * and sets it back to null, so the next viewProgress builds a fresh dialog.
     */
    private ProgressDialog pd;
    /**
     * Set by the sendOTP background work on network failures and shown in a toast when that
     * request returns nothing usable.
     */
    private String error;

    private static final String TAG = "Login";

    FirebaseApp firebaseApp;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;

    /**
     * Holds the verification ID from onCodeSent, or the SMS code on auto-verification, and is
     * paired with the typed code in verifyOTP to build the credential.
     */
    private String verificationCode=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        // FirebaseApp is initialised only when mCons holds none, so repeated visits to this screen
        // reuse the stored app.
        if (mCons.getFirebaseApp() == null) {
            firebaseApp = FirebaseApp.initializeApp(context);
            mCons.setFirebaseApp(firebaseApp);
        }

        // The firebaseAuth field is assigned only when mCons has no stored instance; it binds to
        // the stored app if one exists and falls back to the default instance otherwise. sendOtp
        // and userSignIn use the default instance directly.
        if(mCons.getFirebaseAuth()==null) {
            if (mCons.getFirebaseApp() != null) {
                firebaseAuth = FirebaseAuth.getInstance(mCons.getFirebaseApp());
            } else {
                firebaseAuth = FirebaseAuth.getInstance();
            }
        }

        functions = new ExtraFunctions(this);

        funcs = new MFunctions(this);

        // The font files are loaded before the try block below, so only the setTypeface calls are
        // guarded.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat_bold.ttf");

        llLoginForm = (LinearLayout) findViewById(R.id.llLoginForm);
        llLoginOtpForm = (LinearLayout) findViewById(R.id.llLoginOtpForm);

        tvUsername = (TextView) findViewById(R.id.tvLoginMobileLabel);
        tvRegisteNow = (TextView) findViewById(R.id.tvLoginRegisterNow);
        etUsername = (EditText) findViewById(R.id.etLoginMobile);
        tvCountryLabel = (TextView) findViewById(R.id.tvLoginCountryLabel);
        acvCountry = (AutoCompleteTextView) findViewById(R.id.acvCountryName);

        // The suggestion adapter is attached only when a non-empty country list exists; without it
        // the user has to type the country text exactly as validateInputs expects it.
        if (mCons.getCountriesNames()!=null && mCons.getCountriesNames().length>0) {
            ArrayAdapter adapter = new ArrayAdapter(context,
                    android.R.layout.simple_list_item_1, mCons.getCountriesNames());
            acvCountry.setAdapter(adapter);
        }

        tvName = (TextView) findViewById(R.id.tvLoginNameLabel);
        etName = (EditText) findViewById(R.id.etLoginName);

        btnLogin = (Button) findViewById(R.id.btnLoginSubmit);
        btnLogin.setOnClickListener(this);

        tvSentOtpMessage = (TextView) findViewById(R.id.tvLoginOtpSentMessage);

        tvResendOTP = (TextView) findViewById(R.id.tvLoginResendOTP);
        tvResendOTP.setOnClickListener(this);

        // The layout must declare this view as an OtpEditText, or the cast fails when the screen
        // opens.
        etOTP = (OtpEditText) findViewById(R.id.etLoginOtp);
        verifyOTP = (Button) findViewById(R.id.btnLoginVerifyOtp);
        verifyOTP.setOnClickListener(this);

        tvChangeUsername = (TextView) findViewById(R.id.tvLoginChangeUsername);
        tvChangeUsername.setOnClickListener(this);

        tvBottomBrandName = (TextView) findViewById(R.id.tvLoginBrandName);
        tvBottomBrandName.setText(Html.fromHtml("<u>ACME STUDIO</u>"));
        // Opens the studio site in an external app through an ACTION_VIEW intent.
        tvBottomBrandName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent verisoft = new Intent(Intent.ACTION_VIEW);
                verisoft.setData(Uri.parse("http://vendor-site.example"));
                startActivity(verisoft);
            }
        });

        tvRegisteNow.setText(Html.fromHtml("<span><u>Register Now</u></span>"));
        tvResendOTP.setText(Html.fromHtml("<u>Resend OTP?</u>"));
        // Resend stays hidden here; nothing else in this class makes it visible again.
        tvResendOTP.setVisibility(View.GONE);
        tvUsername.setText("Mobile");
        // The mobile field takes digits only, because the country code comes separately from
        // acvCountry.
        etUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
        etUsername.setHint("Please enter your mobile number");
        tvChangeUsername.setText(Html.fromHtml("<u>Change Mobile?</u>"));

        try {
            tvUsername.setTypeface(typeface);
            tvName.setTypeface(typeface);
            tvRegisteNow.setTypeface(boldTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Text Watcher for OTP Page
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires when the text length is exactly 6, so typing the sixth digit submits at
                // once. A paste of 7 characters does not submit, and deleting back to 6 digits
                // submits again.
                if (s.toString().length() == 6) {
                    verifyOTP(true,s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Copies the form into username, name and countryCode and returns true only when the name has
     * at least 3 characters and the country text matches a known country. The mobile number itself
     * is not checked here.
     */
    Boolean validateInputs() {
        Boolean isValid = false;

        username = etUsername.getText().toString();
        name = etName.getText().toString();

        String cName = acvCountry.getText().toString();
        countryCode = null;

        // For example, "Al" (2 characters) shows the toast and returns false before the country is
        // examined.
        if (name.length()<3) {
            Toast.makeText(this, "INVALID NAME!", Toast.LENGTH_SHORT).show();
            return isValid;
        }

        // Each country is rendered as "Name (code)" and compared with the typed text; for a
        // country "Name" with code "12", the text must be exactly "Name (12)". If several entries
        // match, the loop keeps the last one.
        if (cName.length()>0 && mCons.getCountries()!=null && mCons.getCountries().size()>0) {

            for (Country country : mCons.getCountries()) {
                if (country.getName().concat(" (").concat(country.getCode()).concat(")").equals(cName)) {
                    countryCode = country.getCode();
                }
            }
        }

        // A code shorter than 2 characters counts as invalid, so a single-digit code such as "1"
        // is rejected along with no match at all.
        if (countryCode == null || countryCode.length() < 2) {
            Toast.makeText(this, "INVALID Country!", Toast.LENGTH_SHORT).show();
            return isValid;
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Builds the registration payload from the form, device identity, FCM token and geo data, with
     * intrnl sent as "verified". It stores the encrypted JSON in postData and returns false if
     * JSON building fails or encryption returns null.
     */
    Boolean preparePost(boolean intrnl) {
        JSONObject json = new JSONObject();

        String deviceID = functions.getDeviceID();
        try {
            json.put("name", name);
            json.put("username", username);
            // The validation value is derived from the same device ID that is sent alongside it,
            // so the server can pair the two.
            json.put("validation", functions.getPostCode(deviceID));
            json.put("deviceID", deviceID);
            json.put("deviceName", functions.getDeviceName());
            json.put("g_token", functions.getFCMToken());
            json.put("country", geo.getCountryName());
            json.put("timezone", geo.getTimeZone());
            json.put("verified",intrnl);
            postData = MFunctions.encrypt(json.toString());
            return postData != null;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the encrypted postData to the app server as method sendVerificationOTP. On success it
     * stores the server's otp, messageID and user data and switches to the OTP form. This is the
     * path used by the resend link, separate from the Firebase flow started by the submit button.
     */
    public void sendOTP() {
        MyBackgroundWorks.BackgroundTask<String> task = new MyBackgroundWorks.BackgroundTask<String>(this) {
            ProgressDialog pd;

            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                // The blocking progress dialog appears before the request starts and is dismissed
                // in onPostExecute.
                viewProgress();
                return true;
            }

            @Override
            protected String doInBackground(String... params) {

                URL urlConnection;
                HttpsURLConnection connection;

                BufferedReader br;
                String jsonStr = null;

                try {
                    urlConnection = new URL("https://app-server.example/apps/dsBranding/");

                    connection = (HttpsURLConnection) urlConnection.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestMethod("POST");

                    StringBuilder result = new StringBuilder();

                    // The body is form-urlencoded, as in "method=sendVerificationOTP&data=...";
                    // encoding the encrypted text escapes characters such as "+", "/" and "=" that
                    // would otherwise break the form fields.
                    String data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("sendVerificationOTP", "UTF-8")
                            + "&" + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(postData, "UTF-8");

                    // writeBytes keeps only the low byte of each char, which is enough because the
                    // URL-encoded body is plain ASCII; the character writer is tried only if the
                    // first attempt throws.
                    try {
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                            writer.write(data);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (ex.getMessage()!=null)
                                setError(ex.getMessage());
                        }
                    }

                    // getResponseCode sends the request and blocks until the status line arrives.
                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        // Lines are appended without separators, so any line breaks in the
                        // encrypted response are dropped before decryption.
                        br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            result.append(line);
                        }

                        br.close();
                    } else {
                        // A non-200 status leaves result empty, so jsonStr becomes "" and
                        // onPostExecute takes the error-toast branch because its length is below
                        // 1.
                        setError("HTTP ERROR: RESPONSE CODE " + responseCode);
                    }
                    connection.disconnect();
                    jsonStr = result.toString();
                } catch (MalformedURLException e) {
                    setError("MALFORMED ERROR: " + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    setError("HTTP ERROR RESPONSE CODE " + e.getMessage());
                    e.printStackTrace();
                }
                return jsonStr;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    hideProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-empty body is decrypted and parsed. When "result" is true it stores the
                // otp, messageID and user data and shows the OTP form with the server's message.
                // When it is false it offers Contact us or Edit Details. A reply without "result"
                // shows nothing.
                if (result != null && result.length() >= 1) {
                    try {
                        JSONObject obj = null;

                        result = MFunctions.decrypt(result);

                        Log.w("DS_LOGIN", "SEND OTP RESPONSE RECEIVED");

                        obj = new JSONObject(result);

                        if (obj.has("result")) {
                            if (obj.getBoolean("result")) {
                                if(obj.has("otp")) otp = obj.getString("otp");
                                if (obj.has("messageID")) msgID = obj.getString("messageID");

                                // A user is created only when "data" is a non-empty object;
                                // otherwise any earlier user value is kept.
                                if (obj.has("data") && obj.getJSONObject("data").length()>0) {
                                    user = new User();
                                    user.setUserData(obj.getJSONObject("data").toString());
                                }
                                askOTP(obj.getString("msg"));
                            } else {
                                // ERROR
                                new AlertDialog.Builder(Login.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Error..!")
                                        .setMessage(obj.getString("msg"))
                                        .setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(Login.this, ContactPage.class);
                                                startActivity(i);
                                            }
                                        })
                                        .setNegativeButton("Edit Details", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create().show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.w("DS_LOGIN", "SEND OTP ERROR: " + e.getMessage());
                    }
                } else {
                    Toast.makeText(Login.this, "" + getError(), Toast.LENGTH_SHORT).show();
                }
            }

        };
        task.start();
    }

    /**
     * The public method with a single View parameter has the signature an XML android:onClick
     * handler needs. setAction replaces ACTION_SEND, so the intent ends up as a plain VIEW of the
     * site.
     */
    public void openWebsite(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://vendor-site.example"));
        startActivity(intent);
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /**
     * The dialog is not cancelable, so the user cannot dismiss it while a request runs. An
     * existing dialog that is hidden is reshown instead of being recreated.
     */
    void viewProgress() {

        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setTitle("Please wait..!");
            pd.setMessage("Verifying Registration Details");
            pd.setCancelable(false);
            pd.show();
        } else if (!pd.isShowing()) {
            pd.setTitle("Please wait..!");
            pd.setMessage("Verifying Registration Details");
            pd.show();
            pd.setCancelable(false);
        }
    }

    /**
     * pd is reset to null only when it was showing; a dialog that already exists but is hidden is
     * kept for reuse.
     */
    void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLoginSubmit:
                // && short-circuits, so the form is not validated, and no validation toast
                // appears, when the internet check fails.
                if (functions.CheckInternet(this, true) && validateInputs()) {
                    viewProgress();
                    // Starts Firebase phone verification. The three SMSListener methods receive
                    // the Firebase callbacks through getmCallbacks.
                    sendOtp (this,countryCode, username, getmCallbacks(new SMSListener() {
                        @Override
                        public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                            Log.w(TAG, "onCodeSent: " +id);
                            // Keeps the verification ID that verifyOTP later pairs with the typed
                            // code.
                            verificationCode = id;
                            // After a 1000 ms delay on the main looper, the progress dialog closes
                            // and the OTP form shows the number as "+" plus code plus mobile. For
                            // example, code "12" and mobile "3456" show "+123456", even in testing
                            // mode where sendOtp dials a different number.
                            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    askOTP("Verification code sent to +" + countryCode + username);
                                }
                            }, 1000);

                        }

                        @Override
                        public void onVerificationComplete(PhoneAuthCredential phoneAuthCredential) {
                            hideProgress();
                            verificationCode = phoneAuthCredential.getSmsCode();
                            Log.w(TAG, "onVerificationComplete");
                            userSignIn(phoneAuthCredential, new UserSignInListener() {
                                @Override
                                public void onComplete(@NonNull final Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // The result handling and toasts are posted to the UI
                                        // thread because they touch views and start dialogs.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (task.getResult()!=null) {
                                                    firebaseUser = task.getResult().getUser();
                                                    mCons.setFirebaseUser(firebaseUser);
                                                    verifyOtpFromServer(true);
                                                }
                                                else
                                                    Toast.makeText(context, "Empty/Invalid task result!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void OnVerificationFailed(FirebaseException e) {
                            hideProgress();
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }));
                }
                break;
            case R.id.btnLoginVerifyOtp:
                // Applies the same 6-character rule as the text watcher, so the button and
                // auto-submit accept the same input.
                if (etOTP.getText().toString().length() != 6) {
                    Toast.makeText(this, "INVALID OTP", Toast.LENGTH_SHORT).show();
                } else {
                    verifyOTP(true, etOTP.getText().toString());
                }
                break;
            case R.id.tvLoginChangeUsername:
                // Returns to the login form without clearing verificationCode, otp or user; the
                // next submit overwrites them.
                llLoginOtpForm.setVisibility(View.GONE);
                llLoginForm.setVisibility(View.VISIBLE);
                break;
            case R.id.tvLoginResendOTP:
                // Resend goes through the server endpoint using postData, not through Firebase.
                sendOTP();
                break;
        }
    }

    /**
     * Puts the given message above the OTP field, swaps the two layouts and moves focus to the OTP
     * field so the user can type straight away.
     */
    void askOTP(String msg) {
        tvSentOtpMessage.setText(msg);
        llLoginOtpForm.setVisibility(View.VISIBLE);
        llLoginForm.setVisibility(View.GONE);
        etOTP.requestFocus();
    }

    /**
     * Builds a Firebase credential from verificationCode and the typed code, signs in, and on
     * success stores the user and asks the app server to confirm. The parameter otp shadows the
     * field; the server payload uses the field (the server's otp) and sends the typed code as
     * insertedOTP.
     */
    void verifyOTP(final boolean intrnl, final String otp) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationCode, otp);
        userSignIn(credential,new UserSignInListener() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    firebaseUser = task.getResult().getUser();
                    mCons.setFirebaseUser(firebaseUser);
                    verifyOtpFromServer(intrnl);
                } else {
                    Toast.makeText(context, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * onPreExecute builds and encrypts the payload, doInBackground posts it as method
     * verifyBrandingOTP, and onPostExecute either logs in, routes through checkDevices, or shows
     * an error dialog.
     */
    void verifyOtpFromServer(boolean intrnl) {
        MyBackgroundWorks.BackgroundTask<String> task = new MyBackgroundWorks.BackgroundTask<String>(this) {
            String post = null;

            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                Boolean post_ok = true;

                // show progress
                viewProgress();

                // prepare data for post
                JSONObject json = new JSONObject();
                try {
                    json.put("username", username);
                    json.put("name", name);
                    json.put("otp", otp);
                    json.put("validation", functions.getPostCode(functions.getDeviceID()));
                    json.put("deviceID", functions.getDeviceID());
                    json.put("deviceName", functions.getDeviceName());
                    json.put("country", geo.getCountryName());
                    json.put("timezone", geo.getTimeZone());
                    json.put("otp",otp);
                    json.put("insertedOTP",etOTP.getText().toString());
                    json.put("g_token", functions.getFCMToken());
                    json.put("messageID", msgID);
                    // googleAuth is added only when intrnl is true; every caller in this class
                    // passes true.
                    if (intrnl) {
                        json.put("googleAuth", true);
                    }
                    // Encrypt data by MFunctions.encrypt
                    post = MFunctions.encrypt(json.toString());
                } catch (JSONException e) {
                    post_ok = false;
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // show error if occurs exception
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return post_ok;
            }

            @Override
            protected String doInBackground(String... params) {

                URL urlConnection;
                HttpsURLConnection connection;


                StringBuilder result = new StringBuilder();
                try {
                    // With no encrypted payload, no request is made and null reaches
                    // onPostExecute, which shows the connection toast.
                    if (post == null)
                        return null;
                    urlConnection = new URL("https://app-server.example/apps/dsBranding/");

                    connection = (HttpsURLConnection) urlConnection.openConnection();

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // Waits up to 180000 ms, which is 3 minutes, for the server response after
                    // connecting.
                    connection.setReadTimeout(180000);

                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestMethod("POST");

                    String dataToSend = URLEncoder.encode("method", "UTF-8") + "=" +
                            URLEncoder.encode("verifyBrandingOTP", "UTF-8") + "&" +
                            URLEncoder.encode("data", "UTF-8") + "=" +
                            URLEncoder.encode(post, "UTF-8");

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(dataToSend);
                    wr.flush();
                    wr.close();

                    int responseCode = connection.getResponseCode();

                    // A non-200 status returns an empty string rather than null, so it goes on to
                    // decryption and JSON parsing instead of the connection toast.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                        String line;
                        while ((line = br.readLine()) != null) {
                            result.append(line);
                        }
                    }
                    connection.disconnect();
                    return result.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                hideProgress();

                // null here means an exception or a missing payload, not a server rejection.
                if (result == null) {
                    Toast.makeText(Login.this, "INVALID CONNECTION! Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.w("DS_LOGIN", "VERIFIED DATA - " + result);
                result = MFunctions.decrypt(result);
                Log.w("DS_LOGIN", "VERIFIED JSON DATA - " + result);

                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("result")) {
                        if (json.getBoolean("result")) {

                            if (json.has("data") && json.getJSONObject("data") != null && json.getJSONObject("data").length() > 0) {
                                // An existing user from the sendOTP response is reused and
                                // refreshed with the newer data instead of being replaced.
                                if (user == null) user = new User();
                                user.setUserData(json.getJSONObject("data").toString());
                            }

                            String msg = "Dear " + user.getName() + ", Your DS Branding license is successfully activated.";

                            // A present, non-null "devices" array means the license is tied to
                            // devices and has to be checked against this one; otherwise login
                            // completes at once.
                            if (json.has("devices") && !json.isNull("devices")) {
                                checkDevices(json.getJSONArray("devices"), msg);
                            } else {
                                loginSuccess(msg);
                            }
                        } else {
                            // Error
                            new AlertDialog.Builder(Login.this)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Error..!")
                                    .setMessage(json.getString("msg"))
                                    .setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(Login.this, ContactPage.class);
                                            startActivity(i);
                                        }
                                    })
                                    .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create().show();
                        }
                    } else {
                        // Error
                        new AlertDialog.Builder(Login.this)
                                .setIcon(R.mipmap.ic_logo)
                                .setTitle("Error..!")
                                .setMessage("Something went wrong when try to connect the server!")
                                .setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(Login.this, ContactPage.class);
                                        startActivity(i);
                                    }
                                })
                                .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        task.start();
    }

    /**
     * Compares this device's name and ID against the licensed devices. On a match it copies the
     * expiry date and logs in. Otherwise it shows a dialog where the user either transfers a
     * license from a listed device or activates a new demo, and both choices go through
     * updateDevice.
     */
    void checkDevices(JSONArray devices, final String msg) throws JSONException {
        boolean newDemo = false;
        if (devices == null || devices.length() == 0) {
            loginSuccess(msg);
        }
        JSONObject device;
        JSONArray deviceArr = devices;
        // check device id & title (Existing)
        final ArrayList<ContactsList> deviceList = new ArrayList<>();
        final ListView lv = new ListView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lv.setLayoutParams(params);
        lv.setBackgroundResource(R.color.colorPrimary);

        StringBuilder sb = new StringBuilder();
        if (deviceArr != null && deviceArr.length() > 0) {
            for (int i = 0; i < deviceArr.length(); i++) {
                device = deviceArr.getJSONObject(i);
                if (sb.length() > 0) sb.append(",");
                sb.append(device.getString("name"));
                sb.append("-").append(device.getString("id"));

                // add details to device list
                ContactsList list = new ContactsList();
                list.setName(device.getString("name"));
                list.setNumber(device.getString("id"));
                deviceList.add(list);

                // Both the name and the ID must equal this device's values; a device with the same
                // name but a different ID does not count.
                if (device.has("name") &&
                        functions.getDeviceName().equals(device.getString("name")) &&
                        device.has("id") &&
                        functions.getDeviceID().equals(device.getString("id"))) {

                    if (device.has("expiryDate")) {
                        user.setExpiryDate(device.getString("expiryDate"));
                    }
                    // Despite its name, this flag marks that the current device is already
                    // licensed, which skips the selection dialog.
                    newDemo = true;
                }
            }
        }

        // existing device hide dialog and sign-in
        if (newDemo) {
            loginSuccess(msg);
        } else {

            final android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(this)
                    .setMessage("You are already installed DS Branding in below device(s).\n"
                            + "Please choose a device to transfer that license to this device or select new demo to activate new demo license in this device."
                    ).setTitle("License Information")
                    .setIcon(R.mipmap.ic_logo);

            // With listed devices, an extra "Activate New Demo" row carrying this device's ID is
            // appended to the list view; with none, a positive button offers the same choice
            // instead.
            if (deviceList.size() > 0) {
                ContactsList list = new ContactsList();
                list.setName("Activate New Demo");
                list.setNumber(functions.getDeviceID());
                deviceList.add(list);
                ContactsAdapter deviceAdapter = new ContactsAdapter(this, R.layout.contact_list_item, deviceList);
                lv.setAdapter(deviceAdapter);
                ad.setView(lv);
            } else {
                ad.setPositiveButton("Activate New Demo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null replaceFrom tells updateDevice that no existing device is being
                        // replaced.
                        updateDevice(which, null, msg);
                        dialog.dismiss();
                    }
                });
            }

            final android.app.AlertDialog dialog = ad.create();
            dialog.show();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The "Activate New Demo" row maps to null, and any other row to "name-id".
                    // For example, name "Tab" and id "x1" give "Tab-x1".
                    if (deviceList.size() > 0 && position < deviceList.size()) {
                        ContactsList device = deviceList.get(position);
                        // if user select device(exist) - old device want to use this device (login)
                        String existingDevice = device.getName().equals("Activate New Demo")
                                ? null : device.getName() + "-" + device.getNumber();
                        updateDevice(position, existingDevice, msg);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Posts this device's identity, the chosen device to replace and the user ID as method
     * updateLicensedDevice, then logs in when the server reports success.
     */
    void updateDevice(int position, String deviceData, final String msg) {
        MyBackgroundWorks.BackgroundTask<String> task = new MyBackgroundWorks.BackgroundTask<String>(this) {
            String post;

            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                // This local flag shadows the postData field; it only reports whether the payload
                // was built.
                Boolean postData = true;
                viewProgress();
                JSONObject json = new JSONObject();
                try {
                    json.put("deviceName", functions.getDeviceName());
                    json.put("deviceID", functions.getDeviceID());
                    json.put("validation", functions.getPostCode(functions.getDeviceID()));
                    // org.json removes the key when put receives null, so a new-demo request
                    // carries no replaceFrom at all.
                    json.put("replaceFrom", deviceData);
                    json.put("token", functions.getFCMToken());
                    json.put("id", user.getUserID());
                    post = MFunctions.encrypt(json.toString());
                } catch (JSONException e) {
                    postData = false;
                    e.printStackTrace();
                    // show error if occurs exception
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return postData;
            }

            @Override
            protected String doInBackground(String... params) {
                URL urlConnection;
                HttpsURLConnection connection;

                String responseData = null;
                try {
                    urlConnection = new URL("https://app-server.example/apps/dsBranding/");

                    connection = (HttpsURLConnection) urlConnection.openConnection();

                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    connection.setRequestMethod("POST");

                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // A connect timeout of 0 means waiting indefinitely; the read timeout below is
                    // 180 seconds.
                    connection.setConnectTimeout(0); //set Time Out

                    connection.setReadTimeout(180 * 1000); // read time out

                    StringBuilder result = new StringBuilder();

                    // method to perform and encrypted data
                    String dataToSend = URLEncoder.encode("method", "UTF-8") + "=" +
                            URLEncoder.encode("updateLicensedDevice", "UTF-8") + "&" +
                            URLEncoder.encode("data", "UTF-8") + "=" +
                            URLEncoder.encode(post, "UTF-8");

                    // send data to server
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(dataToSend); // writes your data to the server.
                    wr.flush();
                    wr.close();

                    // get server response
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                        String line;
                        while ((line = br.readLine()) != null) {
                            result.append(line);
                        }
                    }
                    connection.disconnect();
                    responseData = result.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return responseData;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                hideProgress();

                String message = msg;

                if (result != null) {
                    result = MFunctions.decrypt(result);
                    // A decrypted literal "null" is shown as a raw response toast instead of being
                    // parsed.
                    if (!result.equals("null")) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // A server "msg" replaces the success message passed in from
                            // verifyOtpFromServer.
                            if (json.has("msg")) message = json.getString("msg");

                            if (json.has("result") && json.getBoolean("result")) {
                                loginSuccess(message);
                            } else {
                                // On failure the whole response JSON is shown in a toast, and the
                                // selection dialog is already gone.
                                Toast.makeText(Login.this, "UPDATE DEVICE: " + json.toString(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(Login.this, "RESPONSE: " + result, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(Login.this, "INVALID CONNECTION! Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.start();
    }

    /**
     * Persists the user when one exists, then shows a non-cancelable success dialog. Its OK button
     * opens FirstPage and finishes this activity, so Back does not return to the login screen.
     */
    void loginSuccess(String message) {
        if (user != null) {
            funcs.saveUser(this, user.getUserData());
            mCons.setUser(user);
        }

        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Success...")
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Login.this, FirstPage.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Starts Firebase phone verification on the default FirebaseAuth instance with a 60-second
     * timeout. Outside production mode it dials the configured testing number and turns off app
     * verification for testing. Otherwise it dials "+" plus country code plus mobile, so "12" and
     * "3456" give "+123456".
     */
    static void sendOtp (Activity activity, String countryCode,String mobile, PhoneAuthProvider.OnVerificationStateChangedCallbacks listener){

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        String phnum = "";
        if (!mCons.isProductionMode()) {
            phnum = "+" + mCons.getTestingCountryPhoneCode().concat(mCons.getTestingMobile());

            mCons.getTestingCode();
            firebaseAuth.getFirebaseAuthSettings().setAppVerificationDisabledForTesting(true);
        } else {
            phnum = "+" + countryCode + mobile;
        }
        PhoneAuthOptions phoneAuthOptions = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phnum)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(listener)
                .build();
        PhoneAuthProvider.verifyPhoneNumber(phoneAuthOptions);
    }

    /**
     * Adapts Firebase's abstract callback class to SMSListener so that onClick can handle sent
     * codes, auto-verification and failures with one anonymous listener. onCodeSent calls the
     * superclass before forwarding.
     */
    static PhoneAuthProvider.OnVerificationStateChangedCallbacks getmCallbacks(final SMSListener listener){
        return new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                super.onCodeSent(s, forceResendingToken);
                listener.onCodeSent(s,forceResendingToken);
            }

            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                listener.onVerificationComplete(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                listener.OnVerificationFailed(e);
            }
        };
    }

    /**
     * onCodeSent carries the verification ID, onVerificationComplete carries a credential ready
     * for sign-in, and OnVerificationFailed carries the Firebase error.
     */
    interface SMSListener{
        void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken forceResendingToken);
        void onVerificationComplete(PhoneAuthCredential phoneAuthCredential);
        void OnVerificationFailed(FirebaseException e);
    }

    /**
     * Signs in on the default FirebaseAuth instance and passes the completed task on unchanged. A
     * Task completion listener added without an executor runs on the main thread.
     */
    private static void userSignIn(PhoneAuthCredential credential, final UserSignInListener listener) {

        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        listener.onComplete(task);
                    }
                });

    }

    /**
     * Receives the finished sign-in task; callers check isSuccessful before reading the result.
     */
    interface UserSignInListener{
        void onComplete(@NonNull Task<AuthResult> task);
    }
}
