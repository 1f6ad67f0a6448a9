/*
 * Shows a feedback form and sends it to the server as a form-encoded POST. In onCreate the user
 * comes from mCons or, failing that, from stored user data. For a user with a positive ID, a
 * progress dialog shows while, 2500 ms later on the main looper, the ID, name, email, mobile and
 * city fields are filled and hidden. A submit click reads every field on the UI thread and starts
 * a SendFeedback thread. That thread posts its dialog and toast work back to the main looper. The
 * pd dialog is shared by the delayed fill, the thread and the server callbacks, and is cleared to
 * null after each dismiss.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.net.URLEncoder;

public class Feedback extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "Feedback";
    ExtraFunctions dse;
    MFunctions functions;
    ProgressDialog pd = null;
    /**
     * Read when the activity object is built; onCreate may replace or fill it.
     */
    UserDetails ud = mCons.getUserDetails();
    User user = mCons.getUser();
    EditText FID, FName, FMobile, FEmail, FCity, FMessage;
    Button FSubmit;
    String cID, cNAME, cMOBILE, cEMAIL, cMESSAGE, cCITY;
    private Menu mainMenu;
    private boolean isUserThought = false;
    /**
     * Text from the "userThought" extra; it is sent with the feedback, and an empty string is sent
     * when it is absent.
     */
    private String thoughtText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        functions = new MFunctions(this);

        // When there is no user or its ID is below 1, the stored user data is loaded into it. If
        // none is stored and user was null, it stays null, and later user calls throw inside their
        // try blocks.
        if (user == null || user.getUserID()<1) {
            String userData = functions.getUser(this);

            if (userData != null) {
                if (user == null) {
                    user = new User();
                }
                user.setUserData(userData);
            }
        }

        try {
            if (getIntent().hasExtra("userThought")) {
                isUserThought = true;
                thoughtText = getIntent().getStringExtra("userThought");
            }
        }catch (Exception e){e.printStackTrace();}

        FID = findViewById(R.id.feedbackID);
        FName = findViewById(R.id.feedbackName);
        FMobile = findViewById(R.id.feedbackMobile);
        FEmail = findViewById(R.id.feedbackEmail);
        FCity = findViewById(R.id.feedbackCity);
        FMessage = findViewById(R.id.feedbackMsg);

        FSubmit = findViewById(R.id.feedbackSubmit);
        FSubmit.setOnClickListener(this);

        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        }catch (Exception e){
            Log.w("DS Nav:",e);
        }

        try {
            // The dialog is shown only for a user with a positive ID, to cover the delayed fill
            // below.
            if (user.getUserID()>0) {
                pd = new ProgressDialog(this);
                pd.setMessage("Please wait a moment");
                pd.show();
            }
        } catch (Exception e) {e.printStackTrace();}

        // After 2500 ms on the main looper, the profile values are written into the fields, which
        // are then disabled and hidden. onClick still reads those hidden fields, so the server
        // receives the account details. Guests keep the empty visible fields and type their own.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if (user.getUserID()>0) {
                        cID = String.valueOf(user.getUserID());
                        cNAME = user.getName();
                        cMOBILE = user.getMobile();
                        cEMAIL = user.getEmail();
                        cCITY = user.getCity();

                        FID.setText(cID);
                        FID.setEnabled(false);
                        FID.setVisibility(View.GONE);
                        FName.setText(cNAME);
                        FName.setEnabled(false);
                        FName.setVisibility(View.GONE);
                        FEmail.setText(cEMAIL);
                        FEmail.setEnabled(false);
                        FEmail.setVisibility(View.GONE);
                        FMobile.setText(cMOBILE);
                        FMobile.setEnabled(false);
                        FMobile.setVisibility(View.GONE);
                        FCity.setText(cCITY);
                        FCity.setEnabled(false);
                        FCity.setVisibility(View.GONE);
                        FMessage.requestFocus();
                    }
                    // Clearing pd after dismissing lets SendFeedback show a fresh dialog later.
                    if (pd != null) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                            pd = null;
                        }
                    }
                } catch (Exception e) {
                    Log.w("DS_FEEDBACK", "ERR1=> " + e);
                }
            }
        }, 2500);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                if (item.getItemId() == R.id.main_menu) {
                    SubMenu subMenu = item.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem submenuItem = subMenu.getItem(j);
                        if (submenuItem.getItemId() == R.id.main_menu_feedBack ||
                                submenuItem.getItemId() == R.id.main_menu_reload_gallery_data) {
                            submenuItem.setEnabled(false);
                            submenuItem.setVisible(false);
                        }
                    }
                }
            }

            if (user.getUserID()<=0) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);

                    if (item.getItemId() == R.id.main_menu) {
                        SubMenu subMenu = item.getSubMenu();
                        for (int j = 0; j < subMenu.size(); j++) {
                            MenuItem submenuItem = subMenu.getItem(j);
                            if (submenuItem.getItemId() == R.id.main_menu_info ||
                                    submenuItem.getItemId() == R.id.main_menu_notified) {
                                submenuItem.setEnabled(false);
                                submenuItem.setVisible(false);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        // Kept for onKeyDown; it remains null until the options menu has been created.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {

                // The hardware menu key opens the main_menu submenu through the stored menu.
                mainMenu.performIdentifierAction(R.id.main_menu, 0);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu choice is handed to menuFunctions by item ID before the default handling
        // runs.
        new menuFunctions(this, item.getItemId()).onClick();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedbackSubmit:
                // The internet check runs first; when it fails, nothing is sent.
                if (new Main().CheckInternet(this, "Main")) {
                    new SendFeedback(FID.getText().toString(),
                            FName.getText().toString(),
                            FMobile.getText().toString(),
                            FEmail.getText().toString(),
                            FCity.getText().toString(),
                            FMessage.getText().toString(),
                            this).start();
                }
                break;
        }
    }

    /**
     * Receives the field values as strings already read in onClick on the UI thread, so this
     * worker thread never touches the EditTexts.
     */
    class SendFeedback extends Thread {
        String USERID, NAME, MOBILE, EMAIL, CITY, MESSAGE;
        Context context;

        public SendFeedback(String userid,
                            String name,
                            String mobile,
                            String email,
                            String city,
                            String message,
                            Context context) {
            this.USERID = userid;
            this.NAME = name;
            this.MOBILE = mobile;
            this.EMAIL = email;
            this.CITY = city;
            this.MESSAGE = message;
            this.context = context;
        }

        @Override
        public void run() {
            super.run();

            try {
                // Dialog work is posted to the main looper because this runs on the worker thread.
                // The check avoids stacking a second dialog when one is still showing.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pd == null || !pd.isShowing()) {
                            pd = new ProgressDialog(context);
                            pd.setMessage("Please wait...");
                            pd.show();
                        }
                    }
                });

                // Each name and value is URL-encoded as UTF-8 and joined with "=" and "&". For
                // example, a city of "New Delhi" becomes CITY=New+Delhi.
                String params = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("Feedback", "UTF-8") + "&" +
                        URLEncoder.encode("USERID", "UTF-8") + "=" + URLEncoder.encode(USERID,"UTF-8") + "&" +
                        URLEncoder.encode("USERNAME", "UTF-8") + "=" + URLEncoder.encode(NAME,"UTF-8") + "&" +
                        URLEncoder.encode("MOBILE", "UTF-8") + "=" + URLEncoder.encode(MOBILE,"UTF-8") + "&" +
                        URLEncoder.encode("EMAIL", "UTF-8") + "=" + URLEncoder.encode(EMAIL,"UTF-8") + "&" +
                        URLEncoder.encode("CITY", "UTF-8") + "=" + URLEncoder.encode(CITY,"UTF-8") + "&" +
                        URLEncoder.encode("userThought", "UTF-8") + "=" + URLEncoder.encode(thoughtText != null ? thoughtText : "","UTF-8") + "&" +
                        URLEncoder.encode("MESSAGE", "UTF-8") + "=" + URLEncoder.encode(MESSAGE,"UTF-8");

                MyBackgroundWorks.serverRequest(context,
                        "https://app-server.example/apps/branding/",
                        params,
                        "POST",
                        "application/x-www-form-urlencoded",
                        new MyBackgroundWorks.ServerRequestListener() {
                            @Override
                            public void onComplete(final String response) {
                                try {
                                    Log.w(TAG, "onComplete: "+response);
                                    // The dialog dismissal and toast are posted to the main looper
                                    // because both touch the UI.
                                    Handler handler = new Handler(context.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pd != null) {
                                                if (pd.isShowing()) {
                                                    pd.dismiss();
                                                    pd = null;
                                                }
                                            }

                                            // A non-empty server reply is shown verbatim; a null
                                            // or empty reply shows the retry message.
                                            if (response != null && !response.equals("")) {
                                                Toast.makeText(context, "" +response, Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(context, "Invalid Submission.\nPlease Try Again", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(final String error) {
                                // Failure handling also runs on the UI thread, here through
                                // runOnUiThread, and shows the error text briefly.
                                Feedback.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd != null) {
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                                pd = null;
                                            }
                                        }
                                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public boolean doBefore() {
                                return true;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
