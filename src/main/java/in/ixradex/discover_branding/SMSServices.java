/*
 * Runs the SMS services screen: dashboard tiles, credit balances, the credential steps that give
 * the current user a working SMS token, and buying credits through a UPI payment app. onCreate
 * ends in validateUser, which either shows cached balances, fetches a token with stored
 * credentials, or leads into sign-up, password login, OTP login or password reset. The credential
 * steps are BackgroundTasks that encrypt a JSON payload, post it with a method name to one
 * endpoint and decrypt the reply, and those that get credentials back save the shared user through
 * MFunctions and mCons. buySMS stores the pending purchase in fields and a database row, and
 * onActivityResult later reads both back.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSServices extends AppCompatActivity implements View.OnClickListener {
     /**
      * Log tag shared by every Log.w call in this activity.
      */
     private final static String TAG="DS_SMS_SERVICES";
    /**
     * Helper built in onCreate and used by the network tasks for the device ID, device name,
     * validation code and internet check; it is null until onCreate runs, so none of those tasks
     * may start earlier.
     */
    ExtraFunctions functions;
    ImageView menu,back,logo;
    LinearLayout
        compose,contacts,history,templates,
        schedule,balanceBox,automate;
    TextView tvPromotionalBalance,tvTransactionalBalance,tvBottomBrandName;
    ImageView ivCheckBalance,ivBuySMS;
    /**
     * Taken from mCons when the activity object is constructed, before onCreate runs; onCreate
     * replaces it from the copy MFunctions stored when it is null or has no positive ID, and every
     * credential step below mutates this same object before saving it.
     */
    User user=mCons.getUser();
    /**
     * Shown in place of ivCheckBalance while a balance check runs; checkBalance swaps the two
     * views' visibility in both directions.
     */
    ProgressBar checkBalanceProgress;

    private static final String PHONE_PAY = "com.phonepe.app";
    private static final String PAY_TM = "net.one97.paytm";
    private static final String GOOGLE_PAY = "com.google.android.apps.nbu.paisa.user";
    private static final String BHIM = "in.org.npci.upiapp";

    /**
     * Local store for purchase records: buySMS inserts a row before opening the payment app, and
     * onActivityResult updates that row or inserts a new one once the app returns.
     */
    private DbHelper dbHelper;

    /**
     * Request code passed with the payment chooser; onActivityResult ignores results that carry
     * any other code.
     */
    private final static int TEZ_REQUEST_CODE = 7913;

    /**
     * View IDs given to the two credit-count fields built in buySMS.
     */
    private static final int ET_PROMOTIONAL = 123;
    private static final int ET_TRANSACTIONAL = 1234;
    /**
     * Purchase state written by buySMS when Buy Now is pressed and read back in onActivityResult
     * as defaults for the amount and the two credit counts; until set they hold Java's default of
     * 0.
     */
    private float SMSBuyPrice;
    private float SMSPromotional;
    private float SMSTransactional;
    /**
     * Row created by buySMS for the pending purchase; onActivityResult uses it first and otherwise
     * looks the row up from the reference the payment app sends back.
     */
    private Transaction transaction;

    /**
     * Binds the views, wires the click handlers and the top menu, restores the user if needed, and
     * ends with validateUser. That call comes last because it writes to the balance labels and
     * uses the functions field, both set up here first, and because it may open a dialog or finish
     * the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; without it the lookups return null
        // and the listener calls that follow would fail.
        setContentView(R.layout.activity_smsservices);
        functions=new ExtraFunctions(this);
        dbHelper=new DbHelper(this);

        //Application context find starts
        menu=(ImageView) findViewById(R.id.ivSMSServicesMenu);
        back=(ImageView) findViewById(R.id.ivSMSServicesBack);
        logo=(ImageView) findViewById(R.id.ivSMSServicesDSLogo);

        // The on-screen back arrow behaves like the system back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        compose=(LinearLayout) findViewById(R.id.llSMSServicesCompose);
        contacts=(LinearLayout) findViewById(R.id.llSMSServicesContacts);
        history=(LinearLayout) findViewById(R.id.llSMSServicesHistory);
        templates=(LinearLayout) findViewById(R.id.llSMSServicesTemplates);
        schedule=(LinearLayout) findViewById(R.id.llSMSServicesSchedule);
        balanceBox=(LinearLayout) findViewById(R.id.llSMSServicesBalanceBox);
        automate=(LinearLayout) findViewById(R.id.llSMSServicesAutomateSMS);

        tvPromotionalBalance=(TextView) findViewById(R.id.tvSMSServicesPromotionalBalance);
        tvTransactionalBalance=(TextView) findViewById(R.id.tvSMSServicesTransactionalBalance);

        ivCheckBalance=(ImageView) findViewById(R.id.ivSMSServicesCheckBalanceButton);
        // The balance and buy icons, like the dashboard tiles below, use this activity as
        // listener, so a click on either reaches onClick(View), which dispatches by view ID.
        ivCheckBalance.setOnClickListener(this);

        ivBuySMS=(ImageView) findViewById(R.id.ivSMSServicesBuySMSButton);
        ivBuySMS.setOnClickListener(this);

        //Application context find ends

        //GUI managing starts
        //progress bar
        checkBalanceProgress=(ProgressBar) findViewById(R.id.pbSMSServicesCheckBalance);

        tvBottomBrandName=(TextView) findViewById(R.id.tvSMSServicesBrandName);
        // Html.fromHtml is used only to underline the brand text so it reads as a link; tapping it
        // opens the site in whatever app handles ACTION_VIEW for that address.
        tvBottomBrandName.setText(Html.fromHtml("<u>ACME MESSAGING</u>"));
        tvBottomBrandName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://acme-messaging.example"));
                startActivity(intent);
            }
        });

        // Each tile uses this activity as its listener; onClick(View) switches on the tile's ID,
        // so a tile acts only if its ID has a case there.
        compose.setOnClickListener(this);
        contacts.setOnClickListener(this);
        history.setOnClickListener(this);
        templates.setOnClickListener(this);
        schedule.setOnClickListener(this);
        automate.setOnClickListener(this);

        //GUI managing ends

        //Validate the SMS user
        if(user==null || user.getUserID()<1){
           String data = new MFunctions(this).getUser(this);
           if(data!=null) {
               user = new User();
               user.setUserData(data);
           }
        }
        // Logs the stored SMS URL and the send URL held by mCons; the conditional keeps this log
        // line from dereferencing a null user.
        Log.w(TAG, "onCreate: SMS URL: "+(user!=null?user.getSms_url():null));
        Log.w(TAG, "onCreate: SEND SMS URL: "+mCons.getSendSmsUrl());

        //Top menu starts
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on every tap. Items are added by title only and the
                // listener below dispatches on those exact strings, so renaming an item means
                // changing its case label as well.
                PopupMenu popupMenu=new PopupMenu(SMSServices.this,view);
                Menu menu=popupMenu.getMenu();
                // setForceShowIcon exists only from API 29 (Q), hence the version guard around it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    popupMenu.setForceShowIcon(true);
                }
                menu.add("Account");
                menu.add("SMS Signature");
                menu.add("Check Balance");
                //Listener starts
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        String title=menuItem.getTitle().toString();
                        switch (title){
                            case "Account" :
                                startActivity(new Intent(SMSServices.this,AppAbout.class));
                            break;
                            case "Check Balance" :
                                // Passing true shows a blocking progress dialog and, on a non-null
                                // reply, a summary dialog; the balance icon passes false and only
                                // swaps the small spinner.
                                checkBalance(true);
                            break;
                            case "SMS Signature" :
                                // This local functions shadows the activity field; it reads the
                                // signature under the SMS_SERVICES group and SIGNATURE key, and
                                // Save writes it back under the same pair.
                                final ExtraFunctions functions=new ExtraFunctions(SMSServices.this);
                                String s=functions.readShared("SMS_SERVICES","SIGNATURE");

                                //LAYOUT FOR SIGNATURE FORM STARTS
                                LinearLayout ll=new LinearLayout(SMSServices.this);
                                ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                ll.setPadding(20,20,20,20);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                TextView tv=new TextView(SMSServices.this);
                                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                tv.setPadding(10,10,10,10);
                                tv.setText("Signature Content");
                                ll.addView(tv);

                                final EditText et=new EditText(SMSServices.this);
                                et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                et.setPadding(25,25,25,25);
                                et.setHint("SMS Signature Text");

                                if(s!=null){
                                    et.setText(s);
                                }

                                ll.addView(et);
                                //LAYOUT FOR SIGNATURE FORM ENDS

                                AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("SMS Signature")
                                        .setMessage("Please set your SMS signature")
                                        .setView(ll)
                                        .setCancelable(false)
                                        .setNegativeButton("Cancel",null)
                                        .setPositiveButton("Save",null)
                                        .create();
                                // Save and Cancel are registered with null listeners and rebound
                                // here because getButton only returns the buttons once the dialog
                                // is shown. Save then stores the text as typed, which may be
                                // empty, and closes the dialog itself.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        AlertDialog dialog=(AlertDialog) dialogInterface;
                                        Button positive=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        Button negative=dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        positive.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String text=et.getText().toString();
                                                functions.saveShared("SMS_SERVICES","SIGNATURE",text);
                                                Toast.makeText(SMSServices.this, "Signature Successfully Saved", Toast.LENGTH_SHORT).show();
                                                dialogInterface.dismiss();
                                            }
                                        });
                                        negative.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                    }
                                });
                                dialog.show();
                                break;
                        }
                        return true;
                    }
                });
                //Listener ends
                popupMenu.show();
            }
        });
        //Top menu ends
        validateUser(this,user);
    }

    /**
     * Asks the server for the current balance through SMSPreview.getSMSBalance and reflects the
     * outcome on screen. A reply containing "invalid" in any case sends the user back through
     * validateUser; any other non-null reply is first stored through mCons.updateUserSMSBalance
     * and then parsed. A null reply only restores the icon. iShowProgress decides whether a
     * blocking progress dialog and a closing summary dialog with a Buy SMS action appear.
     */
    void checkBalance(boolean iShowProgress){
        new SMSPreview.getSMSBalance(this,this.user){
            // Created in a field initializer of this anonymous subclass, using the context the
            // getSMSBalance base class provides; it is shown only when iShowProgress is true.
            ProgressDialog pd=new ProgressDialog(context);

            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                if(iShowProgress){
                    pd.setMessage("Checking Balance...");
                    pd.show();
                }
                // The spinner replaces the balance icon while the request runs; with the icon gone
                // it cannot be tapped again until a reply arrives.
                checkBalanceProgress.setVisibility(View.VISIBLE);
                ivCheckBalance.setVisibility(View.GONE);
                return true;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.w(TAG, "onPostExecute: sms balance - "+s);
                if(iShowProgress){
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                }
                // Both visibility changes are undone on every reply, before any parsing, so the
                // icon comes back even when the reply is null or cannot be parsed.
                checkBalanceProgress.setVisibility(View.GONE);
                ivCheckBalance.setVisibility(View.VISIBLE);

                if(s!=null){
                    // Matched case-insensitively: a reply such as "Invalid token" triggers
                    // validateUser, which may fetch a new token or show cached balances, and
                    // nothing is stored.
                    if(s.toLowerCase().contains("invalid")){
                        validateUser(context,user);
                    }
                    else{
                        //success calls here if data available
                        mCons.updateUserSMSBalance(context,user,s);
                        String msg;
                        try{
                            JSONObject json=new JSONObject(s);
                            // Expected shape: a boolean result and, on success, a balance object
                            // with integer promotional and transactional counts; for example
                            // {result:true, balance:{promotional:120, transactional:40}} sets the
                            // labels to Promotional: 120 and Transactional: 40.
                            if(json.has("result")){
                                //this method have result of SUCCESS or FAILURE
                                if(json.getBoolean("result")){
                                    JSONObject balance=json.getJSONObject("balance");
                                    msg="Promotional: "+balance.getInt("promotional")
                                        +"\nTransactional: "+balance.getInt("transactional");
                                    tvPromotionalBalance.setText("Promotional: "+balance.getInt("promotional"));
                                    tvTransactionalBalance.setText("Transactional: "+balance.getInt("transactional"));
                                }
                                else{
                                    // On a false result, error is used when present, otherwise
                                    // msg; the text is toasted and also becomes the summary
                                    // dialog's message.
                                    if(json.has("error") && json.getString("error")!=null)
                                        msg=json.getString("error");
                                    else
                                        msg=json.getString("msg");

                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            else{
                                // A reply without result only reaches the user through the summary
                                // dialog, so with iShowProgress false it shows nothing.
                                msg="INVALID SMS BALANCE RESULT!";
                            }

                        }catch (Exception e){
                            // Any parse failure, including a missing balance key, puts the
                            // exception text into the summary and runs validateUser again.
                            e.printStackTrace();
                            msg=e.getMessage();
                            validateUser(context,user);
                        }

                        // Only the menu path shows this summary; its Buy SMS button opens the
                        // purchase form through buySMS.
                        if(iShowProgress){
                            AlertDialog dialog=new AlertDialog.Builder(context)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("SMS Balance")
                                    .setMessage(msg)
                                    .setPositiveButton("Buy SMS", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            buySMS();
                                        }
                                    })
                                    .create();
                            dialog.show();
                        }


                    }
                }
            }
        }.start();
    }

    /**
     * Routes the user to the next credential step. A null user or an ID below 1 finishes the
     * activity when context is an Activity. A stored token plus an SMS URL of at least 20
     * characters counts as ready, and only the cached balances are shown. Otherwise usable stored
     * credentials (non-null, not the text "null", not empty) start fetchSMSToken when the internet
     * check passes; anything else opens the sign-up terms dialog.
     */
    void validateUser(Context context,User user){
        ExtraFunctions functions=new ExtraFunctions(context);
        if(user==null || user.getUserID()<1){
            try{
                // The cast throws for a context that is not an Activity; the catch prints it and
                // the screen stays open.
                Activity a=(Activity) context;
                a.finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            // The URL is checked in its stored form, which the credential steps in this activity
            // save Base64-encoded, so the 20-character floor applies to the encoded text.
            if(user.getSms_token()!=null && user.getSms_url()!=null && user.getSms_url().length()>=20){
                tvTransactionalBalance.setText("Transactional : "+user.getSms_transactional_balance());
                tvPromotionalBalance.setText("Promotional : "+user.getSms_promotional_balance());
            }
            else{
                // The literal text "null" is rejected as well as a real null, so credentials
                // stored as that text count as absent.
                if(user.getSms_username()!=null && user.getSms_password()!=null
                        && !user.getSms_username().equals("null")
                        && !user.getSms_password().equals("null")
                        && user.getSms_username().length()>0
                        && user.getSms_password().length()>0){
                    //validate and fetch details and then update
                    if(functions.CheckInternet(context,true)==true){
                        fetchSMSToken(context,user);
                    }
                }else{
                    showSignUpDialog(context);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable terms dialog: a checkbox with a Terms of Service link beside it.
     * Submit goes on to smsSignUp only when the box is ticked and the internet check passes;
     * Cancel closes the dialog and finishes the activity if context is one.
     */
    void showSignUpDialog(Context context){
        //SMS TERMS OF USE FORM STARTS
        RelativeLayout rl=new RelativeLayout(context);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        rl.setPadding(20,5,20,5);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        //CHECK BOX
        final CheckBox checkBox=new CheckBox(context);
        checkBox.setLayoutParams(params);
        checkBox.setText("I agree with");
        // The checkbox needs an ID so the link can be placed RIGHT_OF it; the current time cast to
        // int supplies one for this small layout.
        checkBox.setId((int) System.currentTimeMillis());
        checkBox.setTextColor(context.getResources().getColor(R.color.colorAccent));
        rl.addView(checkBox);
        //LINK
        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF,checkBox.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView linkTerms=new TextView(context);
        linkTerms.setLayoutParams(params);
        linkTerms.setPadding(20,5,5,5);
        linkTerms.setText(Html.fromHtml("<u>Terms of Service</u>"));
        linkTerms.setTextColor(context.getResources().getColor(R.color.colorAccent));
        // Opens the terms page in the app's Webview activity, passing the address as the url
        // extra; it always starts from SMSServices.this rather than the context argument.
        linkTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(SMSServices.this,Webview.class);
                i.putExtra("url","http://acme-messaging.example/sms-terms.html");
                startActivity(i);
            }
        });
        rl.addView(linkTerms);
        //SMS TERMS OF USE FORM ENDS

        AlertDialog signupForm=new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Required..!")
                .setMessage("For using DS SMS Services you have to agree SMS Terms of Use!")
                .setView(rl)
                .setCancelable(false)
                .setPositiveButton("Submit",null)
                .setNegativeButton("Cancel",null)
                .create();
        // Buttons are rebound after show so a Submit with the box unticked leaves the dialog open
        // with an error on the checkbox instead of dismissing it.
        signupForm.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialogInterface) {
                AlertDialog dialog=(AlertDialog) dialogInterface;
                Button submit=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button cancel=dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(checkBox.isChecked()){
                            // Uses the activity's functions field, so this dialog relies on
                            // onCreate having run. The dialog closes only when sign-up actually
                            // starts; with no connection it stays up for another try.
                            if(functions.CheckInternet(context, true)){
                                dialog.dismiss();
                                smsSignUp();
                            }
                        }
                        else{
                            checkBox.setError("Please Agree for Terms to use DS SMS Services!");
                            Toast.makeText(context, "Please Agree for Terms to use DS SMS Services!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Declining the terms leaves the SMS screen entirely, since no later step can run
                // without agreement.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        try{
                            Activity a=(Activity) context;
                            a.finish();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
        signupForm.show();
    }

    /**
     * Trades the stored SMS username and password for a token, SMS URL and balances. onPreExecute
     * builds and encrypts the payload, doInBackground posts it with method getSMSToken, and
     * onPostExecute decrypts the reply, updates user and the labels, and saves the user only when
     * a token ended up set. A false result whose msg mentions "record not found" moves on to
     * smsSignUp; every other failure offers a Retry that re-enters validateUser, and cancelling
     * those dialogs finishes the activity.
     */
    void fetchSMSToken(Context context, User user){
        ExtraFunctions functions=new ExtraFunctions(context);
        new MyBackgroundWorks.BackgroundTask<String>(context){
            ProgressDialog pd;
            String post;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                // Non-cancelable so the user cannot act on the screen before the credentials are
                // checked; onPostExecute dismisses it first.
                pd=new ProgressDialog(context);
                pd.setMessage("Verifying SMS Services Credentials...");
                pd.setCancelable(false);
                pd.show();

                String deviceID=functions.getDeviceID();

                // A missing token is only logged; smsToken is still put in the payload, and
                // JSONObject.put drops the key when the value is null.
                if(user.getSms_token()==null)
                    Log.w(TAG, "SMS_TOKEN NOT AVAILABLE!");

                //POST DATA
                try {
                    // The validation field is derived from the device ID by getPostCode; the whole
                    // object is encrypted with MFunctions.encrypt and the result is what
                    // doInBackground sends as the data form field.
                    JSONObject json = new JSONObject();
                    json.put("deviceID", deviceID);
                    json.put("deviceName", functions.getDeviceName());
                    json.put("validation", functions.getPostCode(deviceID));
                    json.put("userID", user.getUserID());
                    json.put("username", user.getSms_username());
                    json.put("password", user.getSms_password());
                    json.put("smsToken",user.getSms_token());

                    String data=json.toString();
                    post=MFunctions.encrypt(data);
                }
                catch (JSONException jse){
                    jse.printStackTrace();
                    SMSServices.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, jse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                //POST DATA
                return true;
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    // Every network step in this activity posts to this same address and selects
                    // the server action with the method form field.
                    URL url = new URL("https://acme-messaging.example/apps/dsBranding/");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    connection.setReadTimeout(60000/*milliseconds*/);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    // Form body of two URL-encoded pairs, method=getSMSToken and data=<encrypted
                    // payload>, matching the application/x-www-form-urlencoded content type set
                    // above.
                    final String data_post =  URLEncoder.encode("method","UTF-8")+"="+ URLEncoder.encode("getSMSToken","UTF-8")+"&"+ URLEncoder.encode("data","UTF-8")+"="+ URLEncoder.encode(post,"UTF-8");
                    DataOutputStream send = new DataOutputStream(connection.getOutputStream());
                    // writeBytes keeps only the low byte of each char; URLEncoder output is plain
                    // ASCII, so nothing is lost here.
                    send.writeBytes(data_post);
                    // getResponseCode sends the request and waits for the reply, up to the
                    // 60-second read timeout; the stream is flushed and closed only after that.
                    int rc = connection.getResponseCode();
                    StringBuilder respText = new StringBuilder();
                    String line;
                    send.flush();
                    send.close();
                    // Only HTTP 200 yields a body; any other code falls through to return null,
                    // which onPostExecute reports as a connection failure. The body is read as
                    // ISO-8859-1 and its lines are joined without line breaks, giving the
                    // encrypted reply.
                    if(rc == HttpURLConnection.HTTP_OK){
                        BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
                        while ((line = responseReader.readLine()) != null) {
                            respText.append(line);
                        }
                        responseReader.close();
                        connection.disconnect();
                        return respText.toString();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The progress dialog closes before any branch, so every outcome, including each
                // error dialog, replaces it.
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();
                    pd=null;
                }
                if(s!=null){
                    try{
                        // Success reply: result plus optional smsToken, smsURL and integer
                        // balances; each optional field is copied only when present, so a reply
                        // without smsURL keeps the user's previous URL.
                        String data=MFunctions.decrypt(s);
                        JSONObject json=new JSONObject(data);
                        if(json.has("result")){
                            if(json.getBoolean("result")){
                                String token=null;
                                if(json.has("smsToken")){
                                    token=json.getString("smsToken");
                                    // Token and URL are stored Base64-encoded with the DEFAULT
                                    // flag, the same form the other credential steps save; the
                                    // encoded URL is also handed to mCons as the send URL.
                                    token= Base64.encodeToString(token.getBytes(),Base64.DEFAULT);
                                    user.setSms_token(token);
                                }
                                if(json.has("smsURL")){
                                    String url=json.getString("smsURL");
                                    url=Base64.encodeToString(url.getBytes(),Base64.DEFAULT);
                                    user.setSms_url(url);
                                    mCons.setSendSmsUrl(url);
                                    Log.w(TAG, "onPostExecute: SMSURL- "+url);
                                }
                                if(json.has("smsTransactionalBalance")){
                                    user.setSms_transactional_balance(json.getInt("smsTransactionalBalance"));
                                }
                                if(json.has("smsPromotionalBalance")){
                                    user.setSms_promotional_balance(json.getInt("smsPromotionalBalance"));
                                }
                                // The labels show whatever user now holds, so a reply without
                                // balances shows the earlier values again.
                                tvTransactionalBalance.setText("Transactional : "+user.getSms_transactional_balance());
                                tvPromotionalBalance.setText("Promotional : "+user.getSms_promotional_balance());
                                //now setting background for balance box
                                try{
                                    // Gives the balance box the gradient background, tinted on API
                                    // 23 and above, and sets its height to the value measured
                                    // before the swap so the box keeps the height it had. A
                                    // failure here is printed and ignored so the save below still
                                    // runs.
                                    int height=balanceBox.getMeasuredHeight();
                                    Bitmap imgSource= BitmapFactory.decodeResource(context.getResources(),R.drawable.background_gradient);
                                    Drawable drawable=new BitmapDrawable(imgSource);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        drawable.setColorFilter(new LightingColorFilter(context.getColor(R.color.design_default_color_primary_dark), context.getColor(R.color.colorPrimaryDark)));
                                    }
                                    balanceBox.setBackground(drawable);
                                    balanceBox.getLayoutParams().height=height;
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                //now setting background for balance box
                                if(user.getSms_token()!=null){
                                    new MFunctions(context).saveUser(context,user.getUserData());
                                    mCons.setUser(user);
                                }
                                else{
                                    new AlertDialog.Builder(context)
                                            .setIcon(R.mipmap.ic_logo)
                                            .setTitle("Error..!")
                                            .setMessage("INVALID TOKEN DATA!")
                                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    validateUser(context,user);
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            dialogInterface.dismiss();
                                            try{
                                                Activity a=(Activity) context;
                                                a.finish();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }).create().show();
                                }
                            }
                            else{
                                // A false result whose msg contains "record not found" is treated
                                // as no SMS account and starts sign-up without asking; getString
                                // throws if msg is absent, which lands in the catch below.
                                if(json.getString("msg").toLowerCase().contains("record not found")){
                                    smsSignUp();
                                }
                                else {
                                    new AlertDialog.Builder(context)
                                            .setIcon(R.mipmap.ic_logo)
                                            .setTitle("Error..!")
                                            .setMessage(json.getString("msg"))
                                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    validateUser(context,user);
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            dialogInterface.dismiss();
                                            try{
                                                Activity a=(Activity) context;
                                                a.finish();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }).create().show();
                                }
                            }
                        }
                        else{
                            // A reply with no result key gets the same Retry dialog, with finish
                            // on cancel, as a false result.
                            new AlertDialog.Builder(context)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Error..!")
                                    .setMessage("RESPONSE DATA IS INVALID!")
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            validateUser(context,user);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    dialogInterface.dismiss();
                                    try{
                                        Activity a=(Activity) context;
                                        a.finish();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }).create().show();
                        }
                        //validate login process result ends
                    }catch (JSONException | NullPointerException e){
                        // JSON and null-pointer failures during decoding end in a toast only; the
                        // activity stays open with no further dialog.
                        e.printStackTrace();
                        Toast.makeText(context, "RESPONSE DATA IS INVALID!", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    //connection failure here
                    new AlertDialog.Builder(context)
                            .setIcon(R.mipmap.ic_logo)
                            .setTitle("Error..!")
                            .setMessage("INVALID RESPONSE DATA!")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    validateUser(context,user);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                            try{
                                Activity a=(Activity) context;
                                a.finish();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).create().show();
                }
            }
        }.start();
    }

    //THIS METHOD WILL BE CALLED IF FRESH USER DOESN'T HAVE SMS CREDETIALS LIKE -> USERNAME , PASSWORD
    private void smsSignUp() {
        // Posts device data and the user ID with method smsSignUp; no credentials are sent. The
        // reply may carry a new username, password, token and balances, which are copied when
        // present and then saved through MFunctions and mCons. A false result whose message says
        // an account "exists with same" details opens showLoginForm with that message; other false
        // results appear in a non-cancelable dialog whose OK finishes the activity.
        new MyBackgroundWorks.BackgroundTask<String>(this){
            String post=null;
            ProgressDialog pd=null;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                pd=new ProgressDialog(SMSServices.this);
                pd.setMessage("Please wait...");
                pd.show();


                // functions here is the activity field, so this task can only run after onCreate.
                String deviceID=functions.getDeviceID();

                JSONObject data=new JSONObject();
                try {
                    data.put("validation",functions.getPostCode(deviceID));
                    data.put("deviceID",deviceID);
                    data.put("userID",user.getUserID());
                    data.put("deviceName",functions.getDeviceName());

                    post=MFunctions.encrypt(data.toString());
                }
                catch (JSONException jse){
                    jse.printStackTrace();
                    SMSServices.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, jse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                return true;
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    URL url = new URL("https://acme-messaging.example/apps/dsBranding/");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    connection.setReadTimeout(60000/*milliseconds*/);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    final String data_post =  URLEncoder.encode("method","UTF-8")+"="+ URLEncoder.encode("smsSignUp","UTF-8")+"&"+ URLEncoder.encode("data","UTF-8")+"="+ URLEncoder.encode(post,"UTF-8");
                    DataOutputStream send = new DataOutputStream(connection.getOutputStream());
                    send.writeBytes(data_post);
                    int rc = connection.getResponseCode();
                    send.flush();
                    send.close();
                    StringBuilder respText = new StringBuilder();
                    String line;
                    // Unlike most tasks here, a non-200 reply returns an empty string rather than
                    // null, so onPostExecute still decrypts and parses it and any resulting
                    // exception is printed by the catches at the end.
                    if(rc == HttpURLConnection.HTTP_OK){
                        BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
                        while ((line = responseReader.readLine()) != null)
                            respText.append(line);
                        responseReader.close();
                        connection.disconnect();
                    }
                    return respText.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();
                    pd=null;
                }
                if(s!=null){
                    try{
                        //We will have result of SUCCESS or FAILURE
                        String data=MFunctions.decrypt(s);
                        JSONObject json=new JSONObject(data);
                        if(json.has("result")){
                            //results getting starts
                            String message;
                            // The shown message prefers error, then msg, then a fixed text; e.g.
                            // {result:false, msg:"Account exists with same mobile"} picks msg and,
                            // since it contains "exists with same", routes to the login form.
                            if(json.has("error"))
                                message=json.getString("error");
                            else if(json.has("msg"))
                                message=json.getString("msg");
                            else
                                message="Signed up response message not available!";

                            // Each returned field is copied only if present; smsURL is not read on
                            // this path, so the user's stored URL is unchanged.
                            if(json.getBoolean("result")){
                                //save response data
                                if(json.has("smsUsername")){
                                    user.setSms_username(json.getString("smsUsername"));
                                }
                                if(json.has("smsPassword")){
                                    user.setSms_password(json.getString("smsPassword"));
                                }
                                if(json.has("smsToken")){
                                    String token=json.getString("smsToken");
                                    token=Base64.encodeToString(token.getBytes(),Base64.DEFAULT);
                                    user.setSms_token(token);
                                }
                                if(json.has("smsPromotionalBalance")){
                                    user.setSms_promotional_balance(json.getInt("smsPromotionalBalance"));
                                }
                                if(json.has("smsTransactionalBalance")){
                                    user.setSms_transactional_balance(json.getInt("smsTransactionalBalance"));
                                }
                                // Saved regardless of which fields arrived; mCons then holds this
                                // same user object.
                                MFunctions mFunctions=new MFunctions(SMSServices.this);
                                mFunctions.saveUser(SMSServices.this,user.getUserData());
                                mCons.setUser(user);

                                AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Success..!")
                                        .setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create();
                                dialog.show();

                            }
                            else{
                                //notify the client
                                if(message.contains("exists with same")){
                                    showLoginForm(message);
                                }else{
                                    AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                            .setIcon(R.mipmap.ic_logo)
                                            .setTitle("Information..!")
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    SMSServices.this.finish();
                                                }
                                            })
                                            .create();
                                    dialog.show();
                                }
                            }
                            //results getting ends
                        }
                        else{
                            //No result found!
                            AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Error..!")
                                    .setMessage("Something went wrong when try to SignUp!")
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Retry runs smsSignUp again only when the internet
                                            // check passes; otherwise the dialog just closes,
                                            // while backing out of it with the back key finishes
                                            // the activity.
                                            if(functions.CheckInternet(SMSServices.this,true)){
                                                smsSignUp();
                                            }
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            SMSServices.this.finish();
                                        }
                                    })
                                    .create();
                            dialog.show();
                        }
                    }catch (JSONException je){
                        // JSON failures and any other exception are printed only, with nothing
                        // shown to the user.
                        je.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    //LOGIN FORM FOR AN ALREADY EXISTING SMS ACCOUNT
    private void showLoginForm(String msg){
        // Asks for an existing account's username or mobile and password, with the server's
        // message above the fields. Login requires both to have at least three characters and
        // calls validateSMSUser, which closes this dialog only on success. Login with OTP and
        // Forgotten Password close it and call loginWithOTP with 0 and -1; that value returns in
        // verifyOtpForSmsLogin to choose between logging in and setting a new password. SignUp
        // reopens the terms dialog, and cancelling finishes the activity.
        LinearLayout ll=new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setPadding(20,20,20,20);
        // username
        final EditText username=new EditText(this);
        username.setHint("Username Or Mobile");
        username.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        username.setPadding(20,20,20,20);
        username.setTextColor(Color.WHITE);
        //password
        final EditText password=new EditText(this);
        password.setHint("Password...");
        password.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        password.setPadding(20,20,20,20);
        password.setTextColor(Color.WHITE);
        // The web-password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
        //forgot password & login with otp links
        LinearLayout links=new LinearLayout(this);
        links.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        links.setPadding(10,10,10,10);
        links.setOrientation(LinearLayout.HORIZONTAL);
        // Weight sum 10 with weight 5 on the shared link_params gives each link half the row, the
        // OTP link on the left and the password link on the right.
        links.setWeightSum(10);
        final LinearLayout.LayoutParams link_params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        link_params.weight=5;

        TextView login_with_otp=new TextView(this);
        login_with_otp.setLayoutParams(link_params);
        login_with_otp.setTextColor(Color.WHITE);
        login_with_otp.setText(Html.fromHtml("<u>Login with OTP</u>"));
        login_with_otp.setGravity(Gravity.LEFT);

        TextView forgot_password=new TextView(this);
        forgot_password.setLayoutParams(link_params);
        forgot_password.setTextColor(Color.WHITE);
        forgot_password.setText(Html.fromHtml("<u>Forgotten Password?</u>"));
        forgot_password.setGravity(Gravity.RIGHT);

        links.addView(login_with_otp);
        links.addView(forgot_password);
        ll.addView(username);
        ll.addView(password);
        ll.addView(links);

        AlertDialog dialog=new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_logo)
                .setView(ll)
                .setTitle("Information..!")
                .setMessage(msg+"\nPlease Login with username/mobile and password")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                        SMSServices.this.finish();
                    }
                })
                .setPositiveButton("Login", null)
                .setNegativeButton("SignUp", null)
                .create();

        // The link closes the login dialog before requesting the OTP; -1 marks the password-reset
        // flow all the way through loginWithOTP and verifyOtpForSmsLogin.
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                loginWithOTP(-1);
            }
        });

        login_with_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                loginWithOTP(0);
            }
        });

        // Rebinding Login after show keeps the dialog open while input is rejected or while
        // validateSMSUser runs; validateSMSUser receives this dialog and dismisses it only on a
        // successful reply.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog=(AlertDialog) dialogInterface;
                Button login=alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button signup=alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String edt1=username.getText().toString();
                        String edt2=password.getText().toString();
                        //validations
                        if(edt1.length()<3){
                            Toast.makeText(SMSServices.this, "Please Enter Valid Username", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(edt2.length()<3){
                            Toast.makeText(SMSServices.this, "Please Enter Valid Password", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else{
                            validateSMSUser(edt1,edt2,dialogInterface);
                        }
                    }
                });

                // Opens the terms dialog on top; the login dialog is not dismissed first.
                signup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View z) {
                        showSignUpDialog(SMSServices.this);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Asks the server, with method smsLoginWithOtp, to send an OTP for this user. msgID is 0 for
     * OTP login and -1 for password reset; it goes in the payload and is kept in messageID so the
     * verification step knows which flow it is in. On success the reply's own messageID and the
     * typed OTP go to verifyOtpForSmsLogin. A null reply, or a JSON or null-pointer failure while
     * parsing, toasts and finishes the activity.
     */
    private void loginWithOTP(final int msgID){
        new MyBackgroundWorks.BackgroundTask<String>(this){
            String post;
            ProgressDialog pd;
            // Copy of the flow marker; the OTP dialog built in onPostExecute hands it to
            // verifyOtpForSmsLogin as its last argument.
            int messageID=msgID;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                pd=new ProgressDialog(SMSServices.this);
                pd.setMessage("Loading...");
                pd.show();

                try{
                    JSONObject data=new JSONObject();

                    String deviceID=functions.getDeviceID();
                    data.put("deviceID",deviceID);
                    data.put("deviceName",functions.getDeviceName());
                    data.put("validation",functions.getPostCode(deviceID));
                    data.put("userID",user.getUserID());
                    data.put("msgID",msgID);
                    
                    post=MFunctions.encrypt(data.toString());
                }
                catch (JSONException jse){
                    jse.printStackTrace();
                    SMSServices.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, jse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }

                return true;
            }

            @Override
            protected String doInBackground(String... strings) {
                try{
                    URL url=new URL("https://acme-messaging.example/apps/dsBranding/");
                    HttpsURLConnection connection=(HttpsURLConnection)url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setReadTimeout(60000);
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("ACCEPT", "*/*");

                    // Same form encoding as the other tasks, with method smsLoginWithOtp.
                    final String postData=URLEncoder.encode("method","UTF-8")+"="+ URLEncoder.encode("smsLoginWithOtp","UTF-8")+"&"+ URLEncoder.encode("data","UTF-8")+"="+ URLEncoder.encode(post,"UTF-8");

                    DataOutputStream dos=new DataOutputStream(connection.getOutputStream());
                    dos.writeBytes(postData);

                    int rc=connection.getResponseCode();
                    StringBuilder responseBuilder=new StringBuilder();
                    dos.flush();
                    dos.close();
                    // Here the connection is disconnected on every path that gets this far, and a
                    // non-200 status returns an empty string instead of null, which still goes
                    // through decrypt and the parse below.
                    if(rc==HttpURLConnection.HTTP_OK){
                        BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),StandardCharsets.ISO_8859_1));
                        String line;
                        while ((line=reader.readLine())!=null){
                            responseBuilder.append(line);
                        }
                        reader.close();
                    }
                    connection.disconnect();
                    return responseBuilder.toString();
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if(pd!=null && pd.isShowing())
                    pd.dismiss();
                if(s!=null){
                    // Decrypted outside the try, so only the JSON and null-pointer failures from
                    // parsing reach the catch below.
                    final String data=MFunctions.decrypt(s);
                    try{
                        JSONObject json=new JSONObject(data);
                        //LOGIN WITH OTP STARTED HERE
                        if(json.has("result")){
                            //We got result here
                            String msg="Unknown Result!";
                            // msg is read after error, so when both are present msg wins, and with
                            // neither "Unknown Result!" stays. Example: {result:true, msg:"OTP
                            // sent", messageID:57} shows that text above the OTP field and
                            // verifies against 57.
                            if(json.has("error"))
                                msg=json.getString("error");
                            if(json.has("msg"))
                                msg=json.getString("msg");
                            if(json.getBoolean("result")){
                                // messageID is required on success; a reply without it throws and,
                                // through the catch, finishes the activity.
                                final int mId=json.getInt("messageID");
                                //OTP TYPING FORM STARTS
                                LinearLayout ll=new LinearLayout(SMSServices.this);
                                ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                ll.setPadding(20,20,20,20);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                //msg set
                                TextView tv2=new TextView(SMSServices.this);
                                tv2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                tv2.setPadding(10,10,10,10);
                                tv2.setGravity(Gravity.CENTER);
                                tv2.setTextColor(Color.WHITE);
                                tv2.setText(msg);
                                ll.addView(tv2);
                                // OTP INPUT
                                final EditText etotp=new EditText(SMSServices.this);
                                etotp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                etotp.setPadding(20,20,20,20);
                                etotp.setTextColor(Color.WHITE);
                                etotp.setGravity(Gravity.CENTER);
                                etotp.setHint("Enter OTP...");
                                ll.addView(etotp);
                                //resend otp link
                                TextView resendOTP=new TextView(SMSServices.this);
                                resendOTP.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                resendOTP.setText(Html.fromHtml("<strong><u>Resend OTP?</u></strong>"));
                                resendOTP.setTextColor(Color.WHITE);
                                resendOTP.setPadding(20,20,20,20);
                                resendOTP.setGravity(Gravity.LEFT);
                                ll.addView(resendOTP);
                                //OTP TYPING FORM ENDS
                                final AlertDialog OTPDialog=new AlertDialog.Builder(SMSServices.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("OTP Required..!")
                                        .setView(ll)
                                        .setPositiveButton("Verify OTP",null)
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                dialogInterface.dismiss();
                                                showLoginForm("One time login is required!");
                                            }
                                        })
                                        .create();
                                OTPDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        AlertDialog dialog=(AlertDialog) dialogInterface;
                                        final Button verifyOTP=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        // Verify OTP is rebound after show so a wrong-length entry
                                        // keeps the dialog open; exactly six characters are
                                        // required, so "12345" is refused and "123456" is sent.
                                        // The dialog is passed along and verifyOtpForSmsLogin
                                        // dismisses it on success.
                                        verifyOTP.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String otp=etotp.getText().toString();
                                                if(otp.length()!=6)
                                                    Toast.makeText(SMSServices.this, "Please enter valid OTP!", Toast.LENGTH_SHORT).show();
                                                else{
                                                    verifyOtpForSmsLogin(mId,otp,dialogInterface,messageID);//0 for sms login
                                                }
                                            }
                                        });
                                    }
                                });
                                OTPDialog.show();
                            }
                            else{
                                //LOGIN WITH OTP FAILED HERE AND MESSAGE SHOULD BE PRINT
                                final String finalMsgString = msg;
                                AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Error..!")
                                        .setMessage(msg)
                                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                //retry functionality here
                                                if(finalMsgString.contains("not registered in SMS Services")){
                                                    showSignUpDialog(SMSServices.this);
                                                }
                                                else{
                                                    loginWithOTP(msgID);
                                                }
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            // Backing out of the error returns to the login form
                                            // with a fixed prompt.
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                showLoginForm("One time login is required!");
                                            }
                                        })
                                        .create();
                                dialog.show();
                            }
                        }
                        else{
                            //No result found
                            AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Error..!")
                                    .setMessage("Result is not found!")
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        // No result key: Retry repeats the request with the same
                                        // marker, Cancel finishes the activity, and backing out
                                        // returns to the login form.
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //retry functionality here
                                            loginWithOTP(msgID);//0 for sms login
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            dialogInterface.dismiss();
                                            showLoginForm("One time login is required!");
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            SMSServices.this.finish();
                                        }
                                    })
                                    .create();
                            dialog.show();
                        }
                    }catch (JSONException | NullPointerException e){
                        e.printStackTrace();
                        Toast.makeText(SMSServices.this, "Response Not Found!", Toast.LENGTH_SHORT).show();
                        SMSServices.this.finish();
                    }
                }
else{
    // A null reply comes from an exception in doInBackground; the screen closes after the toast.
    Toast.makeText(SMSServices.this, "Response Not Found!", Toast.LENGTH_SHORT).show();
    SMSServices.this.finish();
}
            }
        }.start();
    }

    /**
     * Sends the typed OTP with the server's message ID, method verifyOtpForSmsLogin. messageID,
     * the flow marker from loginWithOTP, decides what a true result does: 0 or above stores the
     * returned credentials, token, URL and balances, saves the user and refreshes the balance box;
     * -1 closes the OTP dialog and opens showNewPasswordForm with the reply. A false result only
     * toasts msg and leaves the OTP dialog open for another try.
     */
    private void verifyOtpForSmsLogin(final int msgID,final String otp,final DialogInterface dialog,final int messageID){
        new MyBackgroundWorks.BackgroundTask<String>(this){
            ProgressDialog pd;
            String post;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                pd=new ProgressDialog(SMSServices.this);
                pd.setMessage("Verifying OTP...");
                pd.show();
                //preparing post data
                JSONObject data=new JSONObject();
                String deviceID=functions.getDeviceID();
                try {
                    data.put("validation",functions.getPostCode(deviceID));
                    data.put("deviceID",deviceID);
                    data.put("deviceName",functions.getDeviceName());
                    data.put("userID",user.getUserID());
                    // msgID here is the server's ID from the loginWithOTP reply, not the flow
                    // marker.
                    data.put("msgID",msgID);
                    data.put("otp",otp);
                    post=MFunctions.encrypt(data.toString());
                }
                catch (JSONException jse){
                    jse.printStackTrace();
                    SMSServices.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, jse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                //preparing post data
                return true;
            }

            @Override
            protected String doInBackground(String... strings) {
                try{
                    URL url=new URL("https://acme-messaging.example/apps/dsBranding/");
                    HttpsURLConnection connection=(HttpsURLConnection)url.openConnection();
                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    connection.setReadTimeout(60000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    final String postData=URLEncoder.encode("method","UTF-8")+"="+ URLEncoder.encode("verifyOtpForSmsLogin","UTF-8")+"&"+ URLEncoder.encode("data","UTF-8")+"="+ URLEncoder.encode(post,"UTF-8");
                    DataOutputStream dos=new DataOutputStream(connection.getOutputStream());
                    dos.writeBytes(postData);
                    int rc=connection.getResponseCode();
                    String line;
                    StringBuilder builder=new StringBuilder();
                    dos.flush();
                    dos.close();
                    // Only HTTP 200 returns a body; any other status, like an I/O failure, gives
                    // null and the connection toast in onPostExecute.
                    if(rc==HttpURLConnection.HTTP_OK){
                        BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
                        while ((line=reader.readLine())!=null)
                            builder.append(line);
                        reader.close();
                        connection.disconnect();
                        return builder.toString();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();
                    pd=null;
                }//escaping progress STEP:1
                if(s!=null){
                    String data=MFunctions.decrypt(s);
                    try{
                        //get the data;
                        JSONObject json=new JSONObject(data);
                        if(json.has("result")){
                            if(json.getBoolean("result")){
                                // -1 is the password-reset marker; 0, used for OTP login, and any
                                // other non-negative value take the login branch.
                                if(messageID>-1){
                                    //Verifying OTP for Login and SignUp Starts here
                                    dialog.dismiss();
                                    // The OTP dialog is dismissed just before these reads; all
                                    // fields are read with getString or getInt, so a reply missing
                                    // one throws into the JSONException catch after only the
                                    // earlier setters have run, and nothing is saved.
                                    user.setSms_username(json.getString("smsUsername"));
                                    user.setSms_password(json.getString("smsPassword"));
                                    String token=json.getString("smsToken");

                                    // Stored Base64-encoded with the DEFAULT flag, as in the other
                                    // credential steps; validateUser later checks these stored
                                    // forms.
                                    token=Base64.encodeToString(token.getBytes(),Base64.DEFAULT);
                                    user.setSms_token(token);

                                    user.setSms_transactional_balance(json.getInt("smsTransactionalBalance"));
                                    user.setSms_promotional_balance(json.getInt("smsPromotionalBalance"));

                                    String url=json.getString("smsURL");
                                    url=Base64.encodeToString(url.getBytes(),Base64.DEFAULT);
                                    user.setSms_url(url);

                                    MFunctions mFunctions=new MFunctions(SMSServices.this);
                                    mFunctions.saveUser(SMSServices.this,user.getUserData());
                                    mCons.setUser(user);

                                    // This local dialog shadows the dialog parameter from here to
                                    // the end of the block; the dismiss above already acted on the
                                    // OTP dialog.
                                    AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                            .setIcon(R.mipmap.ic_logo)
                                            .setTitle("Success")
                                            .setMessage(json.getString("msg"))
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                            .create();
                                    dialog.show();
                                    tvTransactionalBalance.setText("Transactional : "+user.getSms_transactional_balance());
                                    tvPromotionalBalance.setText("Promotional : "+user.getSms_promotional_balance());
                                    //now setting background for balance box
                                    try{
                                        // Same balance-box restyling as in fetchSMSToken, here
                                        // using the activity's own resources and getColor.
                                        int height=balanceBox.getMeasuredHeight();
                                        Bitmap imgSource= BitmapFactory.decodeResource(getResources(),R.drawable.background_gradient);
                                        Drawable drawable=new BitmapDrawable(imgSource);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            drawable.setColorFilter(new LightingColorFilter(getColor(R.color.design_default_color_primary_dark), getColor(R.color.colorPrimaryDark)));
                                        }
                                        balanceBox.setBackground(drawable);
                                        balanceBox.getLayoutParams().height=height;
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    //now setting background for balance box
                                    //Verifying OTP for Login and SignUp Ends here
                                }
                                else{
                                    //password forgot verification starts here
                                    //open the password forgot
                                    dialog.dismiss();
                                    // The whole verification reply is passed on because
                                    // setNewSMSPassword sends its smsUsername and smsPassword back
                                    // to the server.
                                    showNewPasswordForm(json);
                                }
                            }
                            else{
                                // A wrong OTP leaves the OTP dialog open so the user can type
                                // again.
                                Toast.makeText(SMSServices.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(SMSServices.this, "Invalid OTP checking response!", Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException je){
                        je.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(SMSServices.this, "INVALID VALIDATION CONNECTION!", Toast.LENGTH_SHORT).show();
                }//escaping connection checking STEP:2
            }
        }.start();
    }

    /**
     * Collects a new password twice and calls setNewSMSPassword only when both entries are equal,
     * passing the OTP reply j along unchanged. Equality is the only check, so two empty fields
     * pass. The Set Password button is rebound after show, so a mismatch keeps the dialog open,
     * and setNewSMSPassword dismisses it on success.
     */
    private void showNewPasswordForm(final JSONObject j){
        LinearLayout ll=new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setPadding(20,20,20,20);
        final EditText et1=new EditText(this);
        et1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        et1.setPadding(20,20,20,20);
        // No input type is set on either field, so the password stays visible as it is typed.
        et1.setHint("Password");
        et1.setTextColor(Color.WHITE);
        ll.addView(et1);

        final EditText et2=new EditText(this);
        et2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        et2.setPadding(20,20,20,20);
        et2.setHint("Confirm Password");
        et2.setTextColor(Color.WHITE);
        ll.addView(et2);

        AlertDialog dialog=new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Set New Password")
                .setView(ll)
                .setPositiveButton("Set Password",null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog=(AlertDialog) dialogInterface;
                Button setPassword=alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                setPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String pass=et1.getText().toString();
                        String confirmPass=et2.getText().toString();
                        if(!pass.equals(confirmPass)){
                            Toast.makeText(SMSServices.this, "Invalid confirm passwords!", Toast.LENGTH_SHORT).show();
                        }else{
                            setNewSMSPassword(pass,confirmPass,j,dialogInterface);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Sends the new password, its confirmation and the smsUsername and smsPassword taken from the
     * OTP reply j, with method setNewSMSPassword. On a true result it closes the password form,
     * stores the returned credentials, token, URL and balances with the token and URL
     * Base64-encoded, saves the user, shows msg and restyles the balance box. A false result or a
     * reply without result only toasts, and the form stays open.
     */
    void setNewSMSPassword(final String pass, final String confirmPass, final JSONObject j, final DialogInterface dialogInterface){
        new MyBackgroundWorks.BackgroundTask<String>(this){
            ProgressDialog pd;
            String post;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                pd=new ProgressDialog(SMSServices.this);
                // The progress dialog is prepared here but shown only after the payload is built,
                // so a JSON failure, for example j lacking smsUsername, returns false without ever
                // showing it.
                pd.setMessage("Saving New Password...");

                //preparing post data
                JSONObject data;
                String deviceID=functions.getDeviceID();
                try {
                    data = new JSONObject();

                    data.put("deviceID", deviceID);
                    data.put("deviceName", functions.getDeviceName());
                    data.put("userID", user.getUserID());
                    data.put("password", pass);
                    data.put("confirmPassword", confirmPass);
                    data.put("validation", functions.getPostCode(deviceID));

                    // These values come from the OTP verification reply, not from user; getString
                    // throws if either key is missing.
                    data.put("smsUsername", j.getString("smsUsername"));
                    data.put("smsPassword", j.getString("smsPassword"));

                    post = MFunctions.encrypt(data.toString());
                }
                catch (JSONException jse){
                    jse.printStackTrace();
                    SMSServices.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, jse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                //preparing post data
                pd.show();
                return true;
            }

            @Override
            protected String doInBackground(String... strings) {
                try{
                    //create connection
                    URL url=new URL("https://acme-messaging.example/apps/dsBranding/");
                    HttpsURLConnection connection=(HttpsURLConnection)url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setReadTimeout(60000);
                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                    final String postData=URLEncoder.encode("method","UTF-8")+"="+ URLEncoder.encode("setNewSMSPassword","UTF-8")+"&"+ URLEncoder.encode("data","UTF-8")+"="+ URLEncoder.encode(post,"UTF-8");
                    DataOutputStream dos=new DataOutputStream(connection.getOutputStream());
                    dos.writeBytes(postData);
                    int rc=connection.getResponseCode();
                    StringBuilder builder=new StringBuilder();
                    dos.flush();
                    dos.close();
                    // Non-200 statuses skip the read and fall through to null, which onPostExecute
                    // reports with the empty-response toast.
                    if(rc==HttpURLConnection.HTTP_OK){
                        String line;
                        BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),StandardCharsets.ISO_8859_1));
                        while ((line=reader.readLine())!=null){
                            builder.append(line);
                        }

                        reader.close();
                        //getting results
                        connection.disconnect();
                        return builder.toString();
                    }
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();
                    pd=null;
                }
                if(s!=null){
                    try {
                        String data=MFunctions.decrypt(s);
                        JSONObject json=new JSONObject(data);

                        if(json.has("result")){
                            if(json.getBoolean("result")){
                                //here app data going to save the user entity
                                dialogInterface.dismiss();
                                // All fields are read with getString or getInt, so a missing one
                                // throws after the form has closed; the broad catch below prints
                                // it and nothing is saved.
                                user.setSms_username(json.getString("smsUsername"));
                                user.setSms_password(json.getString("smsPassword"));
                                String token=json.getString("smsToken");

                                token=Base64.encodeToString(token.getBytes(),Base64.DEFAULT);
                                user.setSms_token(token);
                                user.setSms_transactional_balance(json.getInt("smsTransactionalBalance"));
                                user.setSms_promotional_balance(json.getInt("smsPromotionalBalance"));

                                String url=json.getString("smsURL");
                                url=Base64.encodeToString(url.getBytes(),Base64.DEFAULT);
                                user.setSms_url(url);

                                MFunctions mFunctions=new MFunctions(SMSServices.this);
                                mFunctions.saveUser(SMSServices.this,user.getUserData());
                                mCons.setUser(user);

                                AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Success")
                                        .setMessage(json.getString("msg"))
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create();
                                dialog.show();
                                tvTransactionalBalance.setText("Transactional : "+user.getSms_transactional_balance());
                                tvPromotionalBalance.setText("Promotional : "+user.getSms_promotional_balance());
                                //now setting background for balance box
                                try{
                                    int height=balanceBox.getMeasuredHeight();
                                    Bitmap imgSource= BitmapFactory.decodeResource(getResources(),R.drawable.background_gradient);
                                    BitmapDrawable background=new BitmapDrawable(imgSource);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        background.setColorFilter(new LightingColorFilter(getColor(R.color.design_default_color_primary_dark), getColor(R.color.colorPrimaryDark)));
                                    }
                                    balanceBox.setBackground(background);
                                    balanceBox.getLayoutParams().height=height;
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                //now setting background for balance box

                            }
                            else{
                                // A false result keeps the form open with the server's message, so
                                // the user can enter the passwords again.
                                Toast.makeText(SMSServices.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(SMSServices.this, "INVALID RESULT DATA!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Catches every exception, decryption failures included, and prints it
                        // without a message to the user.
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(SMSServices.this, "EMPTY RESPONSE DATA!", Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * Checks typed credentials with method validateSMSUserCredentials. On a true result it closes
     * the login dialog passed in, stores the returned password, username, token, URL and balances
     * with the token and URL Base64-encoded, saves the user through MFunctions and mCons, shows
     * msg and restyles the balance box. A false result toasts msg and keeps the login dialog open
     * for another attempt.
     */
    private void validateSMSUser(final String username,final String pass,final DialogInterface dialogInterface){
        new MyBackgroundWorks.BackgroundTask<String>(this){
            String post;
            ProgressDialog pd;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                pd=new ProgressDialog(SMSServices.this);
                pd.setMessage("Verifying login credentials...");
                pd.show();

                JSONObject data=new JSONObject();
                String deviceID=functions.getDeviceID();
                try {
                    data.put("deviceID",deviceID);
                    data.put("deviceName",functions.getDeviceName());
                    data.put("validation",functions.getPostCode(deviceID));
                    // The typed values are sent, not the user's stored ones; the stored ones
                    // change only to what the server returns.
                    data.put("username",username);
                    data.put("password",pass);
                    data.put("userID",user.getUserID());

                    post=MFunctions.encrypt(data.toString());
                }
                catch (JSONException jse){
                    jse.printStackTrace();
                    SMSServices.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, jse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                return true;
            }

            @Override
            protected String doInBackground(String... strings) {
                try{
                    URL url=new URL("https://acme-messaging.example/apps/dsBranding/");
                    HttpsURLConnection connection=(HttpsURLConnection)url.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setReadTimeout(60000);
                    connection.setRequestProperty("ACCEPT", "*/*");
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                    final String postData=URLEncoder.encode("method","UTF-8")+"="+ URLEncoder.encode("validateSMSUserCredentials","UTF-8")+"&"+ URLEncoder.encode("data","UTF-8")+"="+ URLEncoder.encode(post,"UTF-8");
                    DataOutputStream dos=new DataOutputStream(connection.getOutputStream());
                    dos.writeBytes(postData);
                    int rc=connection.getResponseCode();
                    StringBuilder builder=new StringBuilder();
                    if(rc==HttpURLConnection.HTTP_OK){
                        BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),StandardCharsets.ISO_8859_1));
                        String line;
                        while ((line=reader.readLine())!=null){
                            builder.append(line);
                        }
                        reader.close();
                        connection.disconnect();
                        return builder.toString();
                    }
                }
                catch (MalformedURLException e){
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();
                    pd=null;
                }
                if(s!=null){
                    // Decryption runs outside the try, so only JSON failures from parsing are
                    // caught here.
                    String data=MFunctions.decrypt(s);
                    try{
                        //decrypted validation data is present here
                        JSONObject json=new JSONObject(data);
                        //validate result here
                        if(json.has("result")){
                            if(json.getBoolean("result")){
                                // The login dialog closes before the fields are read; a reply
                                // missing any of them throws into the catch with only the earlier
                                // setters applied and nothing saved.
                                dialogInterface.dismiss();
                                user.setSms_password(json.getString("smsPassword"));
                                user.setSms_username(json.getString("smsUsername"));
                                String token=json.getString("smsToken");

                                token=Base64.encodeToString(token.getBytes(),Base64.DEFAULT);
                                user.setSms_token(token);

                                user.setSms_transactional_balance(json.getInt("smsTransactionalBalance"));
                                user.setSms_promotional_balance(json.getInt("smsPromotionalBalance"));

                                String url=json.getString("smsURL");
                                url=Base64.encodeToString(url.getBytes(),Base64.DEFAULT);
                                user.setSms_url(url);

                                MFunctions mFunctions=new MFunctions(SMSServices.this);
                                mFunctions.saveUser(SMSServices.this,user.getUserData());
                                mCons.setUser(user);
                                AlertDialog dialog=new AlertDialog.Builder(SMSServices.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Success")
                                        .setMessage(json.getString("msg"))
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create();
                                dialog.show();
                                tvTransactionalBalance.setText("Transactional : "+user.getSms_transactional_balance());
                                tvPromotionalBalance.setText("Promotional : "+user.getSms_promotional_balance());
                                //now setting background for balance box
                                try{
                                    int height=balanceBox.getMeasuredHeight();
                                    Bitmap imgSource= BitmapFactory.decodeResource(getResources(),R.drawable.background_gradient);
                                    Drawable drawable=new BitmapDrawable(imgSource);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        drawable.setColorFilter(new LightingColorFilter(getColor(R.color.design_default_color_primary_dark), getColor(R.color.colorPrimaryDark)));
                                    }
                                    balanceBox.setBackground(drawable);
                                    balanceBox.getLayoutParams().height=height;
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                //now setting background for balance box
                            }
                            else{
                                // Wrong credentials: the toast shows the server's msg and the
                                // login dialog stays for another try.
                                Toast.makeText(SMSServices.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(SMSServices.this, "INVALID VALIDATION RESULT DATA!", Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException je){
                        je.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(SMSServices.this, "Invalid Data Response!", Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    void buySMS() {
        LinearLayout ll = new LinearLayout(this);
        // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT.
        ll.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ll.setPadding(20, 10, 20, 20);
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rl = new LinearLayout(this);
        rl.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        rl.setWeightSum(10);
        rl.setOrientation(LinearLayout.HORIZONTAL);

        // One params object, weight 5 of each row's sum of 10, is given to both labels, both
        // fields and both buttons, so each takes half a row; the setMargins call further down
        // changes this same object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.weight = 5;
        TextView tv1 = new TextView(this);
        tv1.setLayoutParams(params);
        tv1.setText("Promotional: ");

        EditText et1 = new EditText(this);
        et1.setLayoutParams(params);
        et1.setGravity(Gravity.END);
        // Fixed IDs from ET_PROMOTIONAL and ET_TRANSACTIONAL; TYPE_CLASS_NUMBER asks for a
        // digits-only keyboard, so the parses below expect whole numbers or an empty string.
        et1.setId(ET_PROMOTIONAL);
        et1.setInputType(InputType.TYPE_CLASS_NUMBER);
        et1.setPadding(20, 20, 20, 20);

        rl.addView(tv1);
        rl.addView(et1);

        LinearLayout rl2 = new LinearLayout(this);
        rl2.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        rl2.setWeightSum(10);
        rl2.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv2 = new TextView(this);
        tv2.setLayoutParams(params);
        tv2.setText("Transactional: ");

        EditText et2 = new EditText(this);
        et2.setLayoutParams(params);
        et2.setGravity(Gravity.END);
        et2.setId(ET_TRANSACTIONAL);
        et2.setInputType(InputType.TYPE_CLASS_NUMBER);
        et2.setPadding(20, 20, 20, 20);

        rl2.addView(tv2);
        rl2.addView(et2);

        // Shows the running price, right-aligned; it stays blank until either field changes.
        final TextView tvTotal = new TextView(this);
        tvTotal.setPadding(20, 20, 20, 20);
        tvTotal.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        tvTotal.setGravity(Gravity.END);

        LinearLayout rl3=new LinearLayout(this);
        rl3.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        rl3.setWeightSum(10);
        rl3.setOrientation(LinearLayout.HORIZONTAL);

        params.setMargins(10,10,10,10);
        final Button buy = new Button(this);
        buy.setLayoutParams(params);
        buy.setBackgroundResource(R.drawable.button_style1);
        buy.setText("Buy Now");
        buy.setTextColor(getResources().getColor(R.color.colorAccent));

        Button cancel=new Button(this);
        cancel.setLayoutParams(params);
        cancel.setBackgroundResource(R.drawable.button_style1);
        cancel.setText("Cancel");
        cancel.setTextColor(getResources().getColor(R.color.colorAccent));

        rl3.addView(cancel);
        rl3.addView(buy);

        ll.addView(rl);
        ll.addView(rl2);
        ll.addView(tvTotal);
        ll.addView(rl3);

        et1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recomputes the price on each edit from both fields, treating an empty field as
                // 0: 100 promotional and 20 transactional give 0.25 × 120 = 30.0. The other field
                // is read live, so the order of editing does not matter.
                int p = charSequence.toString().length() > 0 ? Integer.parseInt(charSequence.toString()) : 0;
                int t = et2.getText().toString().length() > 0 ? Integer.parseInt(et2.getText().toString()) : 0;
                float total = 0.25f * (p + t);
                tvTotal.setText(Html.fromHtml("<h2>" + total + "</h2>"));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Mirror of the promotional watcher with the roles swapped, so either field keeps
                // tvTotal in step.
                int t = charSequence.toString().length() > 0 ? Integer.parseInt(charSequence.toString()) : 0;
                int p = et1.getText().toString().length() > 0 ? Integer.parseInt(et1.getText().toString()) : 0;
                float total = 0.25f * (p + t);
                tvTotal.setText(Html.fromHtml("<h2>" + total + "</h2>"));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // No positive or negative button is set, and setCancelable(false) means only the Cancel
        // button in the layout, or a Buy Now that launches payment, closes this dialog.
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Enter Required Credits")
                .setMessage("Please enter your required SMS Credits")
                .setCancelable(false)
                .setView(ll).create();
        dialog.show();

        // Listeners are attached after show; the captured dialog lets both buttons dismiss it.
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parsed as float this time, again with empty as 0; the counts are saved for
                // onActivityResult before the price is checked.
                float t=et2.getText().toString().length()>0?Float.parseFloat(et2.getText().toString()):0f;
                float p=et1.getText().toString().length()>0?Float.parseFloat(et1.getText().toString()):0f;

                setSMSPromotional(p);
                setSMSTransactional(t);
                float amount=0.25f*(p+t);
                // The minimum charge is 1: three credits give 0.75 and are refused, four give
                // exactly 1.0 and go through.
                if(amount<1){
                    Toast.makeText(SMSServices.this, "minimum amount must be greater than or equal to Rs.1 or greater!", Toast.LENGTH_SHORT).show();
                }else{
                    setSMSBuyPrice(amount);
                    Uri uri = new Uri.Builder()
                            .scheme("upi")
                            .authority("pay")
                            .appendQueryParameter("pa", "YOUR_UPI_ID@okbizaxis")
                            .appendQueryParameter("pn", "Acme Messaging")
                            .appendQueryParameter("mc", "7372")
                            .appendQueryParameter("tr", "ds-0")
                            .appendQueryParameter("tn", "For SMS Credits")
                            .appendQueryParameter("am", "" + getSMSBuyPrice())
                            .appendQueryParameter("cu", "INR")
                            .appendQueryParameter("url", "https://acme-messaging.example")
                            .build();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);

                    List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);

                    try {
                        // When at least one app resolves, its package, activity and icon details
                        // are logged and the flow continues; with none, a dialog offers a link to
                        // install a payment app and the handler returns, so no transaction row is
                        // created.
                        if (apps.size() > 0) {
                            //log the available UPI apps
                            for (final ResolveInfo app : apps) {
                                Log.w(TAG, "onClick: PackageName: "+app.resolvePackageName);
                                Log.w(TAG, "onClick: ActivityInfo: "+app.activityInfo);
                                Log.w(TAG, "onClick: IconResources: "+app.getIconResource());
                            }
                        } else {
                            //none of the UPI apps is installed, offer to install one
                            Toast.makeText(SMSServices.this, "UPI Applications not found!", Toast.LENGTH_SHORT).show();
                            new AlertDialog.Builder(SMSServices.this)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("UPI APP ERROR!")
                                    .setMessage("Sorry! you don't have any installed UPI application in this device!\nPlease Install Google Pay or pay with another device with QR code.")
                                    .setPositiveButton("Install Google Pay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                            installIntent.setData(Uri.parse("https://g.co/payinvite/YOUR_INVITE_CODE"));
                                            startActivity(installIntent);
                                        }
                                    })
                                    .create().show();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.w(TAG, "onClick: HAVE UPI APPS");
                    if (getSMSBuyPrice() >= 1) {
                        long id=0;//transaction id
                        // The pending purchase is inserted before the payment app opens so its row
                        // ID can travel in the request and be matched when the result comes back.
                        // details holds the two counts, e.g. {promotional:100.0,
                        // transactional:20.0}.
                        try {
                            Transaction transaction = new Transaction();
                            transaction.setFor("buySMS");
                            transaction.setAmount(amount);

                            JSONObject details = new JSONObject();
                            details.put("promotional", p);
                            details.put("transactional", t);

                            transaction.setDetails(details.toString());
                            // If the insert throws, id stays 0, the reference sent is ds-0 and
                            // transaction is not replaced; onActivityResult looks up only IDs
                            // above 0, so it cannot match that reference to a row.
                            id = dbHelper.insertTransaction(transaction);
                            transaction.setId((int) id);
                            setTransaction(transaction);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // Same payee fields as the probe above but with the row-based reference,
                        // e.g. ds-42 for row 42, and the amount from getSMSBuyPrice, e.g. 30.0.
                        Uri uri2 = new Uri.Builder()
                                .scheme("upi")
                                .authority("pay")
                                .appendQueryParameter("pa", "YOUR_UPI_ID@okbizaxis")
                                .appendQueryParameter("pn", "Acme Messaging")
                                .appendQueryParameter("mc", "7372")
                                .appendQueryParameter("tr", "ds-" + id)
                                .appendQueryParameter("tn", "For SMS Credits")
                                .appendQueryParameter("am", "" + getSMSBuyPrice())
                                .appendQueryParameter("cu", "INR")
                                .appendQueryParameter("url", "http://acme-messaging.example")
                                .build();

                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(uri2);

                        // The chooser lets the user pick among the UPI apps found above; starting
                        // it for a result with TEZ_REQUEST_CODE routes the reply to
                        // onActivityResult, and the form closes right after launch.
                        Intent chooser = Intent.createChooser(intent2, "Pay with...");

                        SMSServices.this.startActivityForResult(chooser,TEZ_REQUEST_CODE);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(SMSServices.this, "Amount must be is greater than or equal to 1", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Closes the form without storing anything.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Handles the payment app's reply for TEZ_REQUEST_CODE. No data means the payment did not go
     * through: the pending row is marked declined and the method stops. Otherwise every extra is
     * copied into responseJson and extrasJson, the row is found again if needed from a "ds-"
     * reference among the extras, its details are merged with those extras and with defaults from
     * the purchase fields, and the row is updated or inserted. The merged JSON goes to
     * mCons.processPayment, and ten seconds later the balance labels are redrawn from user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TEZ_REQUEST_CODE) {
            try{
                JSONObject responseJson=new JSONObject();
                JSONObject extrasJson=new JSONObject();
                String txnId=null;
                String responseCodeString=null;
                String Status=null;
                String txnRef=null;
                String dsReference=null;
                // Set by buySMS on this activity object; null when no purchase was started from
                // it.
                Transaction t=getTransaction();
                if(data==null){
                    //payment was not sent well!
                    if(t!=null){
                        // The status records who declined: the user's name, or "You" when user is
                        // null, giving e.g. "Declined by You".
                        String declinedBy=user!=null?user.getName():"You";
                        t.setStatus("Declined by "+declinedBy);
                        dbHelper.updateTransaction(t);
                    }
                    Toast.makeText(this, "You have declined the payment!", Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    // These four extras are read by name; they are used for responseJson only when
                    // the reply has no extras bundle, and Status is also written to the row below.
                    txnId=data.getStringExtra("txnId");
                    responseCodeString=data.getStringExtra("ApprovalRefNo");
                    txnRef=data.getStringExtra("txnRef");
                    Status=data.getStringExtra("Status");
                }

                Bundle bundle = data.getExtras();
                if (bundle!=null) {
                    Set<String> keys = bundle.keySet();
                    // Every extra is copied; any value whose text contains ds-, in any case, is
                    // taken as the reference, so with several matches the last key iterated wins.
                    for (String key : keys) {
                        responseJson.put(key, bundle.get(key));
                        try {
                            extrasJson.put(key,bundle.get(key));
                            if(bundle.get(key)!=null){
                                if(bundle.get(key).toString().toLowerCase().contains("ds-")){
                                    dsReference = bundle.get(key).toString();
                                }
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        Log.w(TAG, "onActivityResult: Bundle: Key= "+key+" | value= "+bundle.get(key));
                    }
                }else{
                    responseJson.put("status",Status);
                    responseJson.put("txnId",txnId);
                    responseJson.put("ApprovalRefNo",responseCodeString);
                    responseJson.put("txnRef",txnRef);
                }

                // Recovers the row when this activity object did not start the purchase:
                // "ds-42".split("-") gives ["ds", "42"], so row 42 is read back from the
                // TRANSACTIONS table. Only IDs above 0 are looked up, so ds-0 leaves t null.
                if(t==null) {//no transaction details in app
                    if (dsReference != null) {
                        String[] fromDsReference = dsReference.split("-");
                        int id = Integer.valueOf(fromDsReference[1]);
                        if (id > 0){
                            ArrayList<Transaction> list = dbHelper.getTransactions("SELECT * FROM TRANSACTIONS WHERE ID = ?", new String[]{fromDsReference[1]});
                            if (list != null && list.size() > 0)
                                t = list.get(0);
                        }
                    }
                }

                JSONObject json=new JSONObject();
                try {
                    if(t!=null) {
                        // Starts from the stored details, so values recorded at purchase time,
                        // such as the two counts, win over any extra with the same key; with no
                        // row, json stays empty and a new Transaction is made.
                        json = t.getDetails();
                    }else{
                        t=new Transaction();
                    }
                    //integrate whole api json here
                    try{
                        Iterator<String> keys=extrasJson.keys();
                        while (keys.hasNext()){
                            String key=keys.next();
                            if(!json.has(key))
                                json.put(key,extrasJson.get(key));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    //integrate whole api json here
                    if(!json.has("amount"))
                        json.put("amount",getSMSBuyPrice());
                    if(!json.has("status"))
                        json.put("status",Status);
                    if(!json.has("response"))
                        json.put("response",responseJson);
                    if(!json.has("type"))
                        json.put("type","buySMS");
                    if(!json.has("promotional"))
                        json.put("promotional",getSMSPromotional());
                    if(!json.has("transactional"))
                        json.put("transactional",getSMSTransactional());

                    try {
                        // The row is overwritten with the current price and status; a row whose ID
                        // is not above 0 is inserted instead and takes the new ID, which is then
                        // added to json as transactionID.
                        t.setFor("buySMS");
                        t.setAmount(getSMSBuyPrice());
                        t.setStatus(Status);
                        t.setDetails(json.toString());
                        t.setResponse(responseJson.toString());
                        if(t.getId()>0)
                            dbHelper.updateTransaction(t);
                        else
                            t.setId((int) dbHelper.insertTransaction(t));
                        json.put("transactionID",t.getId());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // processPayment receives the merged details and the raw reply intent, and
                    // runs even when the database step above failed.
                    mCons.processPayment(this, user, json,data);
                    //updating balance
                    try{
                        // The labels are redrawn from user after 10000 ms on the thread that
                        // created this Handler; they change only if user's balances were updated
                        // in that time.
                        Handler transactionalBalanceChecker=new Handler();
                        transactionalBalanceChecker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tvTransactionalBalance.setText("Transactional : "+user.getSms_transactional_balance());
                                tvPromotionalBalance.setText("Promotional : "+user.getSms_promotional_balance());
                            }
                        },10000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    //updating balance
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // data cannot be null here because the null case returned earlier; these lines log
                // the four named extras.
                if(data!=null) {
                    Log.w(TAG, "PAYMENT RESPONSE-txnId: " + data.getStringExtra("txnId"));
                    Log.w(TAG, "PAYMENT RESPONSE-ApprovalRefNo: " + data.getStringExtra("ApprovalRefNo"));
                    Log.w(TAG, "PAYMENT RESPONSE-txnRef: " + data.getStringExtra("txnRef"));
                    Log.w(TAG, "PAYMENT RESPONSE-Status: " + data.getStringExtra("Status"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches clicks for the two icons and the dashboard tiles registered in onCreate. The
     * balance icon uses the quiet mode of checkBalance; Compose opens MessageTemplates with
     * composeSMS set to true, while Templates opens it without that extra. Views whose IDs have no
     * case here reach default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivSMSServicesCheckBalanceButton:
                checkBalance(false);
                break;
            case R.id.llSMSServicesCompose:
                Intent composeIntent=new Intent(this,MessageTemplates.class);
                composeIntent.putExtra("composeSMS",true);
                startActivity(composeIntent);
                break;
            case R.id.llSMSServicesContacts:
                startActivity(new Intent(this,ManageContacts.class));
                break;
            case R.id.llSMSServicesHistory:
                startActivity(new Intent(this,SentSMS.class));
                break;
            case R.id.llSMSServicesTemplates:
                startActivity(new Intent(this,MessageTemplates.class));
                break;
            case R.id.llSMSServicesSchedule:
                startActivity(new Intent(this,ManageSmsSchedules.class));
                break;
            case R.id.ivSMSServicesBuySMSButton:
                buySMS();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Written by buySMS when Buy Now is pressed and read as fallbacks by onActivityResult.
     */
    public void setSMSBuyPrice(float SMSBuyPrice) {
        this.SMSBuyPrice = SMSBuyPrice;

    }

    public float getSMSBuyPrice() {
        return SMSBuyPrice;
    }

    public void setSMSPromotional(float SMSPromotional) {
        this.SMSPromotional = SMSPromotional;
    }

    public float getSMSPromotional() {
        return SMSPromotional;
    }

    public void setSMSTransactional(float SMSTransactional) {
        this.SMSTransactional = SMSTransactional;
    }

    public float getSMSTransactional() {
        return SMSTransactional;
    }

    /**
     * Holds the pending purchase row for onActivityResult; buySMS sets it only after the insert
     * succeeds.
     */
    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
