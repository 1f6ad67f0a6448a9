/*
 * Previews the outgoing SMS list held in mCons, works out how many SMS parts each message needs,
 * and lets the user either send now through the SMSSender service or save a dated schedule that
 * can repeat. Both paths first reject messages that still contain template keys, then compare the
 * summed part count with the promotional or transactional balance that checkUserBalance loads from
 * the SMS provider when the screen opens. Scheduling runs a chain of dialogs (name, date, time,
 * repeat type, confirmation), stores the schedule through SmsData, posts it encrypted to the
 * server and sets an alarm once the server accepts it. A low balance leads to buySMS, which stores
 * a Transaction and opens a UPI payment app; onActivityResult completes that Transaction from the
 * app's reply.
 */
package in.ixradex.discover_branding;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the action-bar schedule icon only (onClick checks that one id)
 * and as the checked-change listener for the two route radio buttons, which rewrite the route of
 * every queued message.
 */
public class SMSPreview extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "DS_SMS_PREVIEW";
    Context context;
    ListView previewList;
    /**
     * Working list taken from mCons.getSMSListToPreview(); its entries are changed in place (part
     * count, route) and the list is stored back into mCons so the sender service and later reloads
     * see the same data.
     */
    ArrayList<SMSList> smsList;
    ExtraFunctions functions;
    MFunctions funcs;
    private RadioGroup radioGroup;
    /**
     * Read once when the activity object is built; onCreate replaces it with the saved user when
     * this value is null or has no positive id.
     */
    User user = mCons.getUser();
    RadioButton promotional;
    RadioButton transactional;
    SMSAdapter adapter;
    /**
     * Becomes true when the first send confirmation is shown, whether or not the user confirms, so
     * every later tap of the send icon words the dialog as a resend.
     */
    boolean isSend = false;
    private boolean repeated;
    /**
     * Positive only when the activity was opened with an "updateSchedule" extra, meaning an
     * existing schedule is being edited instead of a new one created.
     */
    int scheduleID = 0;
    /**
     * selectedSchedule is the schedule being edited: its time seeds the date and time pickers and
     * confirmScheduleAndSave updates it instead of inserting a new row. previewSchedule, when set,
     * turns the screen into a read-only view of a saved schedule.
     */
    SmsSchedule selectedSchedule = null, previewSchedule = null;
    SmsData smsData;
    /**
     * Request code passed to startActivityForResult for the payment chooser; onActivityResult only
     * processes results that carry this code.
     */
    private static final int TEZ_REQUEST_CODE = 7913;

    /**
     * Credit counts and price entered in the buy dialog, kept on the activity so onActivityResult
     * can fill in transaction details that the stored row lacks.
     */
    private float SMSPromotional, SMSTransactional, SMSBuyPrice;
    /**
     * Transaction row inserted just before the payment app opens; onActivityResult updates it.
     * When it is null at that point, the "ds-<id>" reference in the payment reply is used to
     * reload the row.
     */
    private Transaction transaction;
    private DbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smspreview);
        context = this;
        functions = new ExtraFunctions(context);
        funcs = new MFunctions(context);
        smsData = new SmsData(context);
        dbHelper = new DbHelper(context);

        radioGroup = findViewById(R.id.rgSMSPreview);
        promotional = findViewById(R.id.rbSMSPreviewPromotional);
        promotional.setOnCheckedChangeListener(this);

        transactional = findViewById(R.id.rbSMSPreviewTransactional);
        transactional.setOnCheckedChangeListener(this);
        // The previewed schedule is loaded before the action bar is built, because the action-bar
        // setup hides every control when previewSchedule is set.
        if (getIntent().hasExtra("previewSchedule")) {
            int schedID = getIntent().getIntExtra("previewSchedule", 0);
            ArrayList<SmsSchedule> schedules = smsData.getSchedule("SELECT * FROM SCHEDULES WHERE ID = ?", new String[]{String.valueOf(schedID)});
            if (schedules != null && schedules.size() > 0) {
                previewSchedule = schedules.get(0);
            }
        }
        // The user kept in mCons can be missing, for example after the process restarts, so the
        // copy saved through MFunctions is parsed into a fresh User.
        if (user == null || user.getUserID() <= 0) {
            String u = funcs.getUser(context);
            user = new User();
            user.setUserData(u);
        }
        // Everything that touches the action bar sits in this try; if any step throws, the catch
        // only prints the trace and the remaining steps in the block, including the send listener
        // and the edit-mode setup, are skipped.
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_action_bar);

            ImageView logo = findViewById(R.id.ivCustomActionbarLogo);
            ImageView addContact = findViewById(R.id.ivCustomActionbarAddContact);
            ImageView getContact = findViewById(R.id.ivCustomActionbarGetContacts);
            ImageView selectContact = findViewById(R.id.ivCustomActionbarSelectContacts);
            TextView lblActionBar = findViewById(R.id.tvLabelActionBar);
            lblActionBar.setText("SMS Preview");

            // The shared custom action bar carries contact icons; this screen hides one and reuses
            // the other two as the schedule and send buttons.
            addContact.setVisibility(View.GONE);

            // The "get contacts" icon becomes the schedule button; its clicks reach this
            // activity's onClick, which checks for this view id.
            getContact.setImageResource(R.drawable.ic_action_alarm);
            getContact.setPadding(10, 10, 10, 10);
            getContact.setOnClickListener(this);
            getContact.setX(-35f);

            // The "select contacts" icon becomes the send-now button with its own listener below.
            selectContact.setImageResource(R.drawable.ic_action_send);
            selectContact.setPadding(5, 5, 5, 5);
            selectContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens at all unless ExtraFunctions.CheckInternet passes.
                    if (functions.CheckInternet(context, true)) {
                        if (smsList != null && smsList.size() > 0) {
                            StringBuilder builder = new StringBuilder();
                            int msgCount = 0;
                            // Adds up the part counts set in onCreate and collects every template
                            // key that MessageTemplates.getKeys still finds in a message text; any
                            // key found blocks sending.
                            for (SMSList list : smsList) {
                                msgCount += list.getSmsCount();
                                ArrayList<String> smsKeys = MessageTemplates.getKeys(list.getMessage());
                                for (String msg : smsKeys) {
                                    // Each key is listed once as {#key#}, separated by commas;
                                    // e.g. keys "name", "name", "city" give "{#name#}, {#city#}".
                                    // The check is a substring test on the text built so far, so a
                                    // key that already appears inside an earlier listed key is not
                                    // added again.
                                    if (!builder.toString().contains(msg)) {
                                        if (builder.toString().length() > 0) {
                                            builder.append(", ");
                                        }
                                        builder.append("{#" + msg + "#}");
                                    }
                                }
                            }
                            if (builder.toString().length() > 0) {
                                Toast.makeText(SMSPreview.this, "Invalid Message text found!\n" + builder.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // A route must be chosen first. The part total is then checked
                                // against the balance for that route: e.g. 5 parts with a
                                // promotional balance of 3 opens the low-balance dialog instead of
                                // sending.
                                if (promotional.isChecked() || transactional.isChecked()) {
                                    if (promotional.isChecked() && msgCount > user.getSms_promotional_balance()) {
                                        showLowBalanceMessage("promotional", msgCount, user.getSms_promotional_balance());
                                    } else if (transactional.isChecked() && msgCount > user.getSms_transactional_balance()) {
                                        showLowBalanceMessage("transactional", msgCount, user.getSms_transactional_balance());
                                    } else {
                                        // p only decides which balance line the confirmation
                                        // dialog shows.
                                        boolean p = promotional.isChecked();
                                        // Both branches show the same kind of dialog and both call
                                        // sendMessage on "Send"; the only differences are the
                                        // wording and setting isSend.
                                        if (isSend) {
                                            new AlertDialog.Builder(SMSPreview.this)
                                                    .setIcon(R.mipmap.ic_logo)
                                                    .setTitle("Please Confirm")
                                                    .setMessage("Are you sure to resend " + msgCount + " SMS?\n" + (p ? "Promotional Balance: " + user.getSms_promotional_balance() : "Transactional Balance: " + user.getSms_transactional_balance()))
                                                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            sendMessage();
                                                        }
                                                    })
                                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        } else {
                                            isSend = true;
                                            new AlertDialog.Builder(SMSPreview.this)
                                                    .setIcon(R.mipmap.ic_logo)
                                                    .setTitle("Please Confirm")
                                                    .setMessage("Please confirm to send " + msgCount + " SMS\n" + (p ? "Promotional Balance: " + user.getSms_promotional_balance() : "Transactional Balance: " + user.getSms_transactional_balance()))
                                                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            sendMessage();
                                                        }
                                                    })
                                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(context, "Please Select The Message Type is Promotional or Transactional?", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(context, "SMS Not Available", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Edit mode: the send icon is hidden, the schedule icon is moved to the right edge,
            // and the schedule with this id is loaded so its name and time prefill the dialogs.
            if (getIntent().hasExtra("updateSchedule")) {
                scheduleID = getIntent().getIntExtra("updateSchedule", 0);
                if (scheduleID > 0) {
                    selectContact.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getContact.getLayoutParams();
                    // -1 is the value RelativeLayout treats as true for a rule that takes no
                    // anchor view.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    getContact.setLayoutParams(params);
                    ArrayList<SmsSchedule> schedules = smsData.getSchedule("SELECT * FROM SCHEDULES WHERE ID = ?", new String[]{String.valueOf(scheduleID)});
                    if (schedules != null && schedules.size() > 0) {
                        selectedSchedule = schedules.get(0);
                    }
                }
            }
            // Read-only preview: scheduling, sending and route selection are all hidden and only
            // the list stays visible.
            if (previewSchedule != null) {
                getContact.setVisibility(View.GONE);
                selectContact.setVisibility(View.GONE);
                radioGroup.setVisibility(View.GONE);
                lblActionBar.setText("Schedule Preview");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        previewList = findViewById(R.id.lvSMSPreview);
        smsList = mCons.getSMSListToPreview();
        // A previewed schedule shows its stored list as is; no part counts are recomputed and no
        // balance check is run.
        if (previewSchedule != null && previewSchedule.getSmsList() != null && previewSchedule.getSmsList().size() > 0) {
            adapter = new SMSAdapter(this, R.layout.custom_sms_list_item, previewSchedule.getSmsList());
            previewList.setAdapter(adapter);
        } else if (smsList != null && smsList.size() > 0) {
            // Works out each message's part count. getUni is 16 bits per character when
            // mCons.getBytesLength differs from the character count, else 7. The bit budget is
            // 1120 (140 bytes) unless words*7 is above 1120, then 1070. E.g. 100 characters with
            // equal byte length: 700 <= 1120, so 1120/7 = 160 per part and ceil(100/160) = 1. For
            // 200 characters: 1400 > 1120, 1070/7 = 152.86 floored to 152, so ceil(200/152) = 2.
            // Unicode text gets 70 or 66 characters per part.
            for (SMSList list : smsList) {
                // The entry is changed in place; set writes it back at the first index whose
                // element equals it, which is its own slot unless SMSList equality matches an
                // earlier entry.
                int index = smsList.indexOf(list);
                float totalChars = list.getMessage().length();
                float words = mCons.getBytesLength(list.getMessage());
                // 16 bits per character when the message needs unicode, 7 bits otherwise
                float getUni = totalChars != words ? 16f : 7f;
                float perSMSChars = (float) Math.floor((words * 7f > 1120f ? 1070f : 1120f) / getUni);
                float totalSms = (float) Math.ceil(totalChars / perSMSChars);
                list.setSmsCount((int) totalSms);
                smsList.set(index, list);
                // The updated list is stored back into mCons, so the sender service and setSentSms
                // read the counted list.
                mCons.setSMSListToPreview(smsList);
            }
            adapter = new SMSAdapter(this, R.layout.custom_sms_list_item, smsList);
            previewList.setAdapter(adapter);
            // The provider balance is fetched only for a fresh list, because only that list can be
            // sent or scheduled from here.
            checkUserBalance();
        } else {
            // With neither a schedule nor a list there is nothing to show, so confirming the error
            // closes the activity.
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Error..!")
                    .setMessage("Preview list is not available!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Shown by both the send path and the schedule path when the part total is above the route's
     * balance; its only button opens buySMS.
     */
    private void showLowBalanceMessage(String type, int totalMsgs, int balance) {
        new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Error: Low Balance")
                .setMessage("You are try to send " + totalMsgs + " " + type + " SMS(s) and your " + type + " balance is " + balance)
                .setPositiveButton("Buy SMS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buySMS();
                    }
                })
                .create()
                .show();
    }

    /**
     * Fetches the current provider balance in the background and shows both numbers on the route
     * radio buttons. An empty User is created when none exists, because the getSMSBalance
     * constructor reads the user straight away.
     */
    private void checkUserBalance() {
        if (user == null) {
            user = new User();
        }
        new getSMSBalance(this, user) {
            ProgressDialog pd = new ProgressDialog(context);

            // Shows a progress dialog before the request; if showing it throws, the message is
            // toasted on the UI thread and false is returned to BackgroundTask.
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                try {
                    pd.setMessage("Checking Balance...");
                    pd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                try {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // getSMSBalance returns "invalid url" or "Invalid user credentials!" for setup
                // problems; both contain "invalid" in any case, so the user is sent to
                // SMSServices. This screen stays open behind it.
                if (result != null) {
                    if (result.toLowerCase().contains("invalid")) {
                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(SMSPreview.this, SMSServices.class));
                    } else {
                        try {
                            // A good reply looks like
                            // {"result":true,"balance":{"transactional":n,"promotional":n}}; the
                            // numbers go on the radio labels and are later used as limits by the
                            // send and schedule checks.
                            JSONObject r = new JSONObject(result);
                            if (r.has("result")) {
                                if (r.getBoolean("result")) {
                                    JSONObject balance = r.getJSONObject("balance");
                                    user.setSms_transactional_balance(balance.getInt("transactional"));
                                    user.setSms_promotional_balance(balance.getInt("promotional"));
                                    promotional.setText("Promotional: " + user.getSms_promotional_balance());
                                    transactional.setText("Transactional: " + user.getSms_transactional_balance());
                                    // The new balances are stored both in mCons and in the saved
                                    // user, so other screens and the next start of this one read
                                    // the same numbers.
                                    mCons.setUser(user);
                                    new MFunctions(context).saveUser(context, user.getUserData());
                                    Toast.makeText(context, "---Balance---\nPromotional: " + balance.getInt("promotional") + "\nTransactional: " + balance.getInt("transactional"), Toast.LENGTH_LONG).show();
                                } else {
                                    // A failed reply shows "error" when present, otherwise "msg";
                                    // if neither key exists getString throws and the catch below
                                    // only prints the trace.
                                    String msg = r.has("error") && r.getString("error") != null ? r.getString("error") : r.getString("msg");
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, "INVALID SMS BALANCE RESULT!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException conE) {
                            conE.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // doInBackground returns null for a non-200 status, a network error or a JSON
                    // error, so any of these sends the user to SMSServices.
                    Toast.makeText(context, "Error: empty response when checking balance!", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(SMSPreview.this, SMSServices.class));
                }
            }
        }.start();
    }

    /**
     * Starts the SMSSender service unless mCons reports that a send is already in progress, so
     * only one run is started from here at a time. The list is stored into mCons first because the
     * service reads it from there.
     */
    private void sendMessage() {
        if (!mCons.isSMSSending()) {
            mCons.setSMSListToPreview(smsList);
            Toast.makeText(this, "Send Message Method Called", Toast.LENGTH_SHORT).show();
            startService(new Intent(context, SMSSender.class));
            // Polls mCons every 500 ms, starting after 500 ms. Each reported sent position and
            // number triggers setSentSms and is then reset to (-1, null), so each report is
            // handled once. When the sending flag is off, one last report is handled and the timer
            // cancels itself.
            new Timer().schedule(new TimerTask() {
                                               @Override
                                               public void run() {
                                                   if (!mCons.isSMSSending()) {
                                                       if (mCons.getSentSMSPosition() > -1 && mCons.getSentSMSNumber() != null) {
                                                           setSentSms(mCons.getSentSMSPosition(), mCons.getSentSMSNumber());
                                                           mCons.setSentSMS(-1, null);
                                                       }
                                                       cancel();
                                                   } else {
                                                       if (mCons.getSentSMSPosition() > -1 && mCons.getSentSMSNumber() != null) {
                                                           setSentSms(mCons.getSentSMSPosition(), mCons.getSentSMSNumber());
                                                           mCons.setSentSMS(-1, null);
                                                       }
                                                   }
                                               }
                                           },
                    500, 500);
        } else {
            Toast.makeText(this, "SMS already sending!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a new thread, waits 500 ms and then refreshes the list on the UI thread, since it is
     * called from the Timer thread. The position and number only tell it that something changed;
     * the whole list is reloaded from mCons.
     */
    public void setSentSms(final int sentSMSPosition, final String sentSMSNumber) {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // notifyDataSetChanged redraws from the list the current adapter was
                            // built with; the list just read is used directly only when no adapter
                            // exists yet.
                            smsList = mCons.getSMSListToPreview();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter = new SMSAdapter(SMSPreview.this, R.layout.custom_sms_list_item, smsList);
                                previewList.setAdapter(adapter);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Only the schedule icon is handled here. It runs the same key and balance checks as the
        // send button and then asks for a schedule name.
        if (v.getId() == R.id.ivCustomActionbarGetContacts) {
            StringBuilder builder = new StringBuilder();
            int msgCount = 0;
            for (SMSList list : smsList) {
                msgCount += list.getSmsCount();
                ArrayList<String> smsKeys = MessageTemplates.getKeys(list.getMessage());
                for (String msg : smsKeys) {
                    if (!builder.toString().contains(msg)) {
                        if (builder.toString().length() > 0) {
                            builder.append(", ");
                        }
                        builder.append("{#" + msg + "#}");
                    }
                }
            }
            if (builder.toString().length() > 0) {
                Toast.makeText(this, "Invalid Message text found!\n" + builder.toString(), Toast.LENGTH_SHORT).show();
            } else {
                if (promotional.isChecked() || transactional.isChecked()) {
                    if (promotional.isChecked() && msgCount > user.getSms_promotional_balance()) {
                        showLowBalanceMessage("promotional", msgCount, user.getSms_promotional_balance());
                    } else if (transactional.isChecked() && msgCount > user.getSms_transactional_balance()) {
                        showLowBalanceMessage("transactional", msgCount, user.getSms_transactional_balance());
                    } else {
                        // The name dialog is built in code: a padded vertical layout holding one
                        // EditText, prefilled with the name of the schedule being edited.
                        LinearLayout layout = new LinearLayout(this);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        layout.setPadding(16, 16, 16, 16);
                        layout.setOrientation(LinearLayout.VERTICAL);

                        final EditText et = new EditText(this);
                        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        et.setPadding(20, 20, 20, 20);
                        et.setTextColor(Color.BLACK);
                        et.setHint("Enter Schedule Name...");
                        if (selectedSchedule != null) {
                            et.setText(selectedSchedule.getName());
                        }
                        layout.addView(et);
                        // The positive button gets a null listener here and a real one in onShow.
                        // With a normal listener AlertDialog would close the dialog on every
                        // click, even when the name is rejected.
                        final AlertDialog dialog = new AlertDialog.Builder(this)
                                .setIcon(R.mipmap.ic_logo)
                                .setTitle("Schedule Name")
                                .setView(layout)
                                .setPositiveButton("Set Name", null)
                                .create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Buttons exist only after the dialog is shown, so the listener is
                                // attached from onShow.
                                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String scheduleName = et.getText().toString();
                                        // Names must have at least 2 characters: "A" is refused
                                        // and the dialog stays open, "AB" is accepted, passed on
                                        // to the date picker and the dialog is closed.
                                        if (scheduleName.length() < 2) {
                                            Toast.makeText(SMSPreview.this, "Please enter a valid schedule name!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            setSchedule(scheduleName);
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                } else {
                    Toast.makeText(context, "Please select the message is transactional or promotional!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the date picker as the first step after naming. Its start date is the edited
     * schedule's time, or now for a new schedule. The route check is repeated because the radio
     * buttons can change while the dialogs are open.
     */
    private void setSchedule(String scheduleName) {
        if (promotional.isChecked() || transactional.isChecked()) {
            Calendar c = Calendar.getInstance();
            if (selectedSchedule != null) {
                c.setTimeInMillis(selectedSchedule.getTime());
            } else {
                c.setTimeInMillis(System.currentTimeMillis());
            }
            final int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, the same as DatePickerDialog, so the value passes
            // through without adjustment.
            final int month = c.get(Calendar.MONTH);
            final int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The listener's own year, month and day hide the outer finals, so the date
                    // the user picked is what goes to setTime.
                    setTime(scheduleName, year, month, dayOfMonth);
                }
            }, year
                    , month
                    , day
            );
            datePicker.show();
        } else {
            Toast.makeText(context, "Please select the message is transactional or promotional!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the time picker for the date picked earlier, starting from the edited schedule's time
     * or the current time. The picker shows a 12-hour clock (false), but onTimeSet still reports
     * hourOfDay from 0 to 23.
     */
    private void setTime(String scheduleName, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        if (selectedSchedule != null) {
            c.setTimeInMillis(selectedSchedule.getTime());
        } else {
            c.setTimeInMillis(System.currentTimeMillis());
        }
        final int hrs = c.get(Calendar.HOUR_OF_DAY);
        final int min = c.get(Calendar.MINUTE);
        TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setRepeatedly(scheduleName, year, month, dayOfMonth, hourOfDay, minute);
            }
        }, hrs
                , min
                , false
        );

        timePicker.show();
    }

    /**
     * Third dialog, built in code: choose "One Time" or "Repeated", and for a repeat a period from
     * the spinner. The help text under the choices changes with each selection. Neither radio is
     * checked at first; pressing Set Schedule then goes on as a one-time schedule.
     */
    void setRepeatedly(final String scheduleName, final int year, final int month, final int dayOfMonth, final int hourOfDay, final int minute) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setPadding(20, 20, 20, 20);
        layout.setOrientation(LinearLayout.VERTICAL);

        RadioGroup repeatedGroup = new RadioGroup(context);
        repeatedGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final RadioButton once = new RadioButton(context);
        once.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        once.setText("One Time");
        once.setTextColor(context.getResources().getColor(R.color.colorAccent));
        once.setId(View.generateViewId());
        repeatedGroup.addView(once);

        final RadioButton repeated = new RadioButton(context);
        repeated.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        repeated.setText("Repeated");
        repeated.setId(View.generateViewId());
        repeated.setTextColor(context.getResources().getColor(R.color.colorAccent));
        repeatedGroup.addView(repeated);

        layout.addView(repeatedGroup);

        final LinearLayout repeatedLayout = new LinearLayout(context);
        repeatedLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        repeatedLayout.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 10 with two children of weight 5 gives the label and the spinner half
        // the row each.
        repeatedLayout.setWeightSum(10);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 5;

        TextView tv = new TextView(context);
        tv.setLayoutParams(params);
        tv.setTextColor(context.getResources().getColor(R.color.colorAccent));
        tv.setText("Repeat Type");
        repeatedLayout.addView(tv);

        Spinner spinner = new Spinner(context);
        spinner.setLayoutParams(params);
        final String[] items = new String[]{"Weekly", "Monthly", "Quarterly", "Half-Yearly", "Yearly"};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        spinner.setAdapter(arrayAdapter);
        repeatedLayout.addView(spinner);

        repeatedLayout.setVisibility(View.GONE);
        layout.addView(repeatedLayout);

        final TextView selected = new TextView(context);
        selected.setTextColor(context.getResources().getColor(R.color.colorAccent));
        selected.setPadding(20, 20, 20, 20);
        layout.addView(selected);

        once.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    repeatedLayout.setVisibility(View.GONE);
                    selected.setText(Html.fromHtml("<p>You have set the schedule for one time with the date and time you set previously.</p>"));
                }
            }
        });
        repeated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    repeatedLayout.setVisibility(View.VISIBLE);
                    selected.setText(Html.fromHtml("<p>You are going to set the schedule " + spinner.getSelectedItem() + " with same date and time which you set previously.</p>"));
                }
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen period is kept in the spinner's tag, and Set Schedule reads it from
                // there; if onItemSelected has not run yet the tag is null.
                spinner.setTag(items[position]);
                selected.setText(Html.fromHtml("<p>You are going to set the schedule " + items[position] + " with same date and time which you set previously.</p>"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The same params object is used by the label, the spinner and both buttons, so these
        // margins apply to all four.
        params.setMargins(10, 10, 10, 10);
        LinearLayout button = new LinearLayout(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setPadding(20, 20, 20, 20);
        button.setOrientation(LinearLayout.HORIZONTAL);
        final Button set = new Button(context);
        set.setLayoutParams(params);
        set.setText("Set Schedule");
        set.setTextColor(context.getResources().getColor(R.color.colorAccent));
        set.setBackgroundResource(R.drawable.button_style1);
        button.addView(set);

        Button cancel = new Button(context);
        cancel.setLayoutParams(params);
        cancel.setText("Cancel");
        cancel.setTextColor(context.getResources().getColor(R.color.colorAccent));
        cancel.setBackgroundResource(R.drawable.button_style1);
        button.addView(cancel);

        layout.addView(button);
        // Not cancelable, so the dialog only closes through Set Schedule or Cancel; Cancel ends
        // the scheduling flow without saving.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Schedule Type")
                .setMessage("Please select the schedule type which you want to set")
                .setView(layout)
                .setCancelable(false)
                .create();
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                String type = null;
                boolean repeatly = false;
                // A repeat takes the period from the spinner tag; a one-time schedule keeps type
                // null.
                if (repeated.isChecked()) {
                    repeatly = true;
                    type = (String) spinner.getTag();

                }
                if (once.isChecked()) {
                    repeatly = false;
                }
                // The dialog is closed before the confirmation opens; the confirmation's Back
                // button rebuilds this dialog from the same date and time.
                dialog.dismiss();
                askToConfirmSchedule(scheduleName, year, month, dayOfMonth, hourOfDay, minute, repeatly, type);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the chosen moment with seconds and milliseconds set to zero, totals the parts of the
     * current list, and shows a summary to save or go back. For a repeat it moves the calendar one
     * period forward only to display when the next run will be.
     */
    private void askToConfirmSchedule(final String scheduleName, final int year, final int month, final int dayOfMonth, final int hourOfDay, final int minute, final boolean repeated, final String repeatType) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (smsList != null && smsList.size() > 0) {
            int totalMsgs = 0;
            for (SMSList list : smsList) {
                totalMsgs += list.getSmsCount();
            }
            String repeatSetMessage = "";
            if (repeated) {
                try {
                    // The period is matched in lower case against the five spinner entries. A null
                    // type makes toLowerCase throw, and the catch leaves the repeat note empty.
                    switch (repeatType.toLowerCase()) {
                        case "weekly":
                            // Calendar.add rolls over month and year ends: e.g. day 28 of a 30-day
                            // month plus 7 days gives day 5 of the next month.
                            c.add(Calendar.DAY_OF_MONTH, 7);
                            repeatSetMessage += "<p>" +
                                    "You have set the weekly schedule and when schedule is triggered then DS Branding automatically set a new schedule to next week as" +
                                    "<br>" +
                                    "Date: " + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH)) + "-" + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) +
                                    "<br>" +
                                    "Time: " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) +
                                    "<br>" +
                                    "for the repeated schedule please maintain your SMS Credits, Because! If your account do not have sufficient credits on schedule time then the schedule will not be trigger." +
                                    "</p>";
                            break;
                        case "monthly":
                            // Adding months clamps to the last day of the target month: day 31
                            // plus one month into a 30-day month gives day 30. The quarterly and
                            // half-yearly cases do the same with 3 and 6 months.
                            c.add(Calendar.MONTH, 1);
                            repeatSetMessage += "<p>" +
                                    "You have set the monthly schedule and when schedule is triggered then DS Branding automatically set a new schedule to next month as" +
                                    "<br>" +
                                    "Date: " + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH)) + "-" + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) +
                                    "<br>" +
                                    "for the repeated schedule please maintain your SMS Credits, Because! If your account do not have sufficient credits on schedule time then the schedule will not be trigger." +
                                    "</p>";
                            break;
                        case "quarterly":
                            c.add(Calendar.MONTH, 3);
                            repeatSetMessage += "<p>" +
                                    "You have set the quarterly schedule and when schedule is triggered then DS Branding automatically set a new schedule to next quarter as" +
                                    "<br>" +
                                    "Date: " + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH)) + "-" + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) +
                                    "<br>" +
                                    "for the repeated schedule please maintain your SMS Credits, Because! If your account do not have sufficient credits on schedule time then the schedule will not be trigger." +
                                    "</p>";
                            break;
                        case "half-yearly":
                            c.add(Calendar.MONTH, 6);
                            repeatSetMessage += "<p>" +
                                    "You have set the half-yearly schedule and when schedule is triggered then DS Branding automatically set a new schedule to after next 6 months as" +
                                    "<br>" +
                                    "Date: " + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH)) + "-" + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) +
                                    "<br>" +
                                    "for the repeated schedule please maintain your SMS Credits, Because! If your account do not have sufficient credits on schedule time then the schedule will not be trigger." +
                                    "</p>";
                            break;
                        case "yearly":
                            c.add(Calendar.YEAR, 1);
                            repeatSetMessage += "<p>" +
                                    "You have set the yearly schedule and when schedule is triggered then DS Branding automatically set a new schedule to next year as" +
                                    "<br>" +
                                    "Date: " + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH)) + "-" + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) +
                                    "<br>" +
                                    "for the repeated schedule please maintain your SMS Credits, Because! If your account do not have sufficient credits on schedule time then the schedule will not be trigger." +
                                    "</p>";
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A one-time schedule just shows this sentence as its note.
                repeatSetMessage = "You have set this schedule to send one time message(s)";
            }
            // Day, month and time get a leading zero below 10: day 5, zero-based month 2, 9:07
            // show as 05-03-...and 09:07. Html.fromHtml renders the paragraphs, line breaks and
            // red underlined note heading.
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Please Confirm")
                    .setCancelable(false)
                    .setMessage(Html.fromHtml("<p>" +
                            "You have set the date  and time as" +
                            "<br>" +
                            "Date: " + (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth) + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + year +
                            "<br>" +
                            "Time: " + (hourOfDay > 9 ? hourOfDay : "0" + hourOfDay) + ":" + (minute > 9 ? minute : "0" + minute) +
                            "<br>" +
                            "to send " + totalMsgs + " SMS(s)." +
                            "</p>" +
                            "<br>" +
                            "<p>" +
                            "<b><font color='#f02b2b'><u>Note:</u></font></b>" +
                            "</p>" +
                            repeatSetMessage +
                            "<p>" +
                            "When you confirm and save this schedule you can edit your schedule details anytime and before 15 minutes from schedule date and time.Please confirm to save the schedule" +
                            "</p>"))
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Save passes the raw picked values on; confirmScheduleAndSave builds
                            // the same calendar again, without the one-period shift.
                            confirmScheduleAndSave(scheduleName, year, month, dayOfMonth, hourOfDay, minute, repeated, repeatType);
                        }
                    })
                    .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setRepeatedly(scheduleName, year, month, dayOfMonth, hourOfDay, minute);
                        }
                    })
                    .create()
                    .show();
        } else {
            Toast.makeText(context, "INVALID SMS LIST!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the schedule locally, then hands it to setSmsSchedule to upload. A new schedule is
     * inserted and takes the returned row id; an edited one is updated in place and keeps its
     * original creation time. A failed insert (id of 0 or less) or failed update shows a toast and
     * stops before anything is uploaded.
     */
    private void confirmScheduleAndSave(String scheduleName, int year, int month, int dayOfMonth, int hourOfDay, int minute, boolean repeated, String repeatType) {
        try {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            int totalMsgs = 0;
            // The part total is recounted from the current list, so it matches what the
            // confirmation dialog showed.
            for (SMSList list : smsList) {
                totalMsgs += list.getSmsCount();
            }
            SmsSchedule schedule = new SmsSchedule();
            if (selectedSchedule == null) {
                schedule.setName(scheduleName);
                schedule.setSmsList(smsList);
                schedule.setTotalMessages(totalMsgs);
                schedule.setTime(c.getTimeInMillis());
                schedule.setCreatedAt(System.currentTimeMillis());
                schedule.setUpdatedAt(System.currentTimeMillis());
                schedule.setRepeatType(repeatType);
                schedule.setRepeat(repeated);
                long id = smsData.insertSchedule(schedule);
                if (id > 0) {
                    schedule.setId((int) id);
                } else {
                    Toast.makeText(this.context, "Schedule not inserted!", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                selectedSchedule.setName(scheduleName);
                selectedSchedule.setSmsList(smsList);
                selectedSchedule.setTotalMessages(totalMsgs);
                selectedSchedule.setTime(c.getTimeInMillis());
                selectedSchedule.setUpdatedAt(System.currentTimeMillis());
                selectedSchedule.setRepeat(repeated);
                selectedSchedule.setRepeatType(repeatType);
                if (!smsData.updateSchedule(selectedSchedule)) {
                    Toast.makeText(this.context, "Schedule not updated!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Whichever object was saved goes on, so its id is there for the alarm's request code
            // once the server replies.
            setSmsSchedule(context, selectedSchedule != null ? selectedSchedule : schedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a wake-up alarm only when the schedule time is still in the future; a past time sets
     * nothing and shows no message. The broadcast carries the local schedule id and the server's
     * online id.
     */
    private void setAlarm(long time, long id, int onlineID) {
        Calendar next_calendar = (Calendar) Calendar.getInstance().clone();
        next_calendar.setTimeInMillis(time);

        next_calendar.set(Calendar.SECOND, 0);
        next_calendar.set(Calendar.MILLISECOND, 0);
        if (System.currentTimeMillis() < next_calendar.getTimeInMillis()) {
            Intent intent = new Intent(this, DSStartUpService.class);
            intent.setAction("in.ixradex.discover_branding.DS_SMS_SCHEDULE");
            intent.putExtra("scheduleID", id);
            intent.putExtra("onlineID", onlineID);
            // The schedule id is used as the request code, so each schedule gets its own
            // PendingIntent; calling AlarmManager.set again with an equal PendingIntent replaces
            // the earlier alarm, so an edited schedule keeps one alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), (int) id, intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, next_calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Only the button that becomes checked acts: it writes its route into every queued message and
     * stores the list back into mCons, so the sender service and a saved schedule carry the chosen
     * route.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.rbSMSPreviewPromotional:
                if (isChecked) {
                    if (smsList != null && smsList.size() > 0) {
                        for (SMSList list : smsList) {
                            int i = smsList.indexOf(list);
                            list.setRoute("promotional");
                            smsList.set(i, list);
                        }
                        mCons.setSMSListToPreview(smsList);
                    }
                }
                break;
            case R.id.rbSMSPreviewTransactional:
                if (isChecked) {
                    if (smsList != null && smsList.size() > 0) {
                        for (SMSList list : smsList) {
                            int i = smsList.indexOf(list);
                            list.setRoute("transactional");
                            smsList.set(i, list);
                        }
                        mCons.setSMSListToPreview(smsList);
                    }
                }
                break;
        }
    }

    /**
     * These getters and setters carry the buy dialog's credit counts, price and stored transaction
     * over to onActivityResult.
     */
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

    public void setSMSBuyPrice(float SMSBuyPrice) {
        this.SMSBuyPrice = SMSBuyPrice;
    }

    public float getSMSBuyPrice() {
        return SMSBuyPrice;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Uploads a saved schedule to the server in the background. onPreExecute builds the JSON
     * payload, doInBackground posts it, and onPostExecute reads the reply. On success the returned
     * server id is stored on the local row, the alarm is set, the pending SMS state in mCons is
     * cleared and the user goes back to SMSServices.
     */
    void setSmsSchedule(final Context context, final SmsSchedule smsSchedule) {
        new MyBackgroundWorks.BackgroundTask<String>(context) {
            JSONObject j = new JSONObject();
            String post = null;
            ProgressDialog pd = new ProgressDialog(context);

            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();

                pd.setMessage("Save Schedule...");
                pd.show();

                try {
                    // The payload carries the user id, device id, device name, FCM token and a
                    // validation value from ExtraFunctions.getPostCode for this device id; the
                    // whole JSON is then encrypted with MFunctions.encrypt.
                    String deviceID = functions.getDeviceID();
                    String deviceName = functions.getDeviceName();
                    j.put("userID", user.getUserID());
                    j.put("deviceID", deviceID);
                    j.put("deviceName", deviceName);
                    j.put("deviceToken", functions.getFCMToken());
                    j.put("validation", functions.getPostCode(deviceID));

                    JSONObject sch = new JSONObject();
                    // The schedule time is sent in whole seconds; it is stored locally in
                    // milliseconds.
                    sch.put("time", smsSchedule.getTime() / 1000);
                    sch.put("name", smsSchedule.getName());
                    sch.put("id", smsSchedule.getId());
                    sch.put("onlineID", smsSchedule.getOnlineID());
                    sch.put("isRepeated", smsSchedule.isRepeat());
                    sch.put("repeatType", smsSchedule.getRepeatType());

                    JSONArray array = new JSONArray();
                    // Each message goes up with its contact id, route, name, number, text and part
                    // count, so the server gets the list exactly as previewed.
                    for (SMSList list : smsSchedule.getSmsList()) {
                        JSONObject json = new JSONObject();
                        json.put("cID", list.getcID());
                        json.put("route", list.getRoute());
                        json.put("sendToName", list.getSendToName());
                        json.put("sendTo", list.getSendTo());
                        json.put("message", list.getMessage());
                        json.put("smsCount", list.getSmsCount());
                        array.put(json);
                    }
                    sch.put("data", array);
                    j.put("schedule", sch);
                    post = MFunctions.encrypt(j.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A JSON error is toasted and false is returned to BackgroundTask; post then
                    // stays null.
                    return false;
                }
                return true;
            }

            @Override
            protected String doInBackground(String... params) {
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL("https://service.example/apps/api/");
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setReadTimeout(60000);
                    conn.setRequestProperty("ACCEPT", "*/*");
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                    // The encrypted data goes in a URL-encoded form field named "data", next to
                    // method=setSmsSchedule. URL encoding keeps characters such as +, / and = in
                    // the encrypted text intact.
                    String urlParams = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("setSmsSchedule", "UTF-8") + "&" + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(post, "UTF-8");
                    DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                    // writeBytes writes the low byte of each character, which is enough because
                    // the URL-encoded body is plain ASCII.
                    printout.writeBytes(urlParams);
                    // getResponseCode sends the request and waits for the status line, so the
                    // flush and close after it find the body already sent.
                    int responseCode = conn.getResponseCode();
                    StringBuilder response = new StringBuilder();
                    printout.flush();
                    printout.close();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        // The body is read as ISO-8859-1, so each byte becomes one character;
                        // readLine drops line breaks, so a reply of several lines is joined into
                        // one string before decrypting.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        conn.disconnect();
                        return response.toString();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // A non-200 status or any network error ends here, which onPostExecute reports as
                // an empty response.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (pd.isShowing()) {
                    pd.dismiss();
                }
                if (result != null) {
                    // The reply is decrypted before parsing; text that cannot be parsed, or a
                    // missing key read with a getter, falls to the catch that toasts INVALID
                    // RESULT.
                    String response = MFunctions.decrypt(result);
                    try {
                        JSONObject j = new JSONObject(response);
                        Log.w(TAG, "SCH_SAVE_RESPONSE: " + j.toString());
                        // The default message is only replaced when the reply has a "msg" key; it
                        // is shown in both the success and the error dialogs.
                        String msg = "INVALID RESULT!";
                        if (j.has("msg")) {
                            msg = j.getString("msg");
                        }
                        if (j.has("result")) {
                            if (j.getBoolean("result")) {
                                // The local row is updated with the server's inserted_id before
                                // the alarm is set, so the alarm carries both ids.
                                smsSchedule.setOnlineID(j.getInt("inserted_id"));
                                smsData.updateSchedule(smsSchedule);
                                setAlarm(smsSchedule.getTime(), smsSchedule.getId(), smsSchedule.getOnlineID());
                                new AlertDialog.Builder(context)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Success..!")
                                        .setMessage(msg)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clears every piece of the current SMS flow held in
                                                // mCons (contacts, CSV data, message, template,
                                                // preview list), so the next flow starts empty, then
                                                // closes this screen so Back does not return to the
                                                // sent preview.
                                                mCons.setSelectedContactsList(null);
                                                mCons.setSMSListToPreview(null);
                                                mCons.setContactsGroupList(null);
                                                mCons.setContactsList(null);
                                                mCons.setCurrentCSVData(null);
                                                mCons.setCSVSelectedContacts(null);
                                                mCons.setMessageToSend(null);
                                                mCons.setSelectedTemplateMessageToSend(null);
                                                mCons.setTemplateMessageToSend(false);
                                                dialog.dismiss();
                                                startActivity(new Intent(SMSPreview.this, SMSServices.class));
                                                finish();
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                new AlertDialog.Builder(context)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Error..!")
                                        .setMessage(msg)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        } else {
                            new AlertDialog.Builder(context)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Error..!")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "INVALID RESULT!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // This dialog has no button; it closes through the back key or a tap outside,
                    // as AlertDialog allows by default.
                    new AlertDialog.Builder(context)
                            .setIcon(R.mipmap.ic_logo)
                            .setTitle("Error..!")
                            .setMessage("EMPTY RESPONSE!")
                            .create()
                            .show();
                }
            }
        }.start();
    }

    /**
     * Asks how many promotional and transactional credits to buy, shows the price live at 0.25 per
     * credit, and on "Buy Now" stores a Transaction and opens a UPI payment app through a chooser.
     * onActivityResult finishes the purchase.
     */
    void buySMS() {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setPadding(20, 10, 20, 20);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layout1 = new LinearLayout(context);
        layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout1.setWeightSum(10);
        layout1.setOrientation(LinearLayout.HORIZONTAL);

        // One params object with weight 5 is used by both labels, both inputs and both buttons, so
        // each row splits in half; the margins set on it later apply to all of them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 5;
        TextView promotionalText = new TextView(context);
        promotionalText.setLayoutParams(params);
        promotionalText.setText("Promotional: ");
        layout1.addView(promotionalText);

        final EditText promotional = new EditText(context);
        promotional.setLayoutParams(params);
        promotional.setGravity(Gravity.END);
        // Number input only lets digits be typed, so parseInt gets digits or an empty string; a
        // number too large for an int still makes it throw.
        promotional.setInputType(InputType.TYPE_CLASS_NUMBER);
        promotional.setPadding(20, 20, 20, 20);
        layout1.addView(promotional);

        LinearLayout layout2 = new LinearLayout(context);
        layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout2.setWeightSum(10);
        layout2.setOrientation(LinearLayout.HORIZONTAL);

        TextView transactionalText = new TextView(context);
        transactionalText.setLayoutParams(params);
        transactionalText.setText("Transactional: ");
        layout2.addView(transactionalText);

        final EditText transactional = new EditText(context);
        transactional.setLayoutParams(params);
        transactional.setGravity(Gravity.END);
        transactional.setInputType(InputType.TYPE_CLASS_NUMBER);
        transactional.setPadding(20, 20, 20, 20);
        layout2.addView(transactional);

        final TextView total = new TextView(context);
        total.setPadding(20, 20, 20, 20);
        total.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        total.setGravity(Gravity.END);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttons.setWeightSum(10);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        params.setMargins(10, 10, 10, 10);
        Button buy = new Button(context);
        buy.setLayoutParams(params);
        buy.setBackgroundResource(R.drawable.button_style1);
        buy.setText("Buy Now");
        buy.setTextColor(getResources().getColor(R.color.colorAccent));

        Button cancel = new Button(context);
        cancel.setLayoutParams(params);
        cancel.setBackgroundResource(R.drawable.button_style1);
        cancel.setText("Cancel");
        cancel.setTextColor(getResources().getColor(R.color.colorAccent));

        buttons.addView(cancel);
        buttons.addView(buy);

        layout.addView(layout1);
        layout.addView(layout2);
        layout.addView(total);
        layout.addView(buttons);

        promotional.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field counts as 0. E.g. 10 promotional and 30 transactional give 40 *
                // 0.25 = 10.0, shown as a heading.
                int p = 0, t = 0;
                if (s.toString().length() > 0) {
                    p = Integer.parseInt(s.toString());
                }

                if (transactional.getText().toString().length() > 0) {
                    t = Integer.parseInt(transactional.getText().toString());
                }
                int all = p + t;
                float tot = all * 0.25f;
                total.setText(Html.fromHtml("<h2>" + tot + "</h2>"));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        transactional.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Here p holds the transactional text and t the promotional one; since only the
                // sum is used, the total matches the other listener.
                int p = 0, t = 0;

                if (s.toString().length() > 0) {
                    p = Integer.parseInt(s.toString());
                }

                if (promotional.getText().toString().length() > 0) {
                    t = Integer.parseInt(promotional.getText().toString());
                }
                int all = p + t;
                float tot = all * 0.25f;
                total.setText(Html.fromHtml("<h2>" + tot + "</h2>"));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Enter Required Credits")
                .setMessage("Please enter your required SMS Credits")
                .setCancelable(false)
                .setView(layout)
                .create();

        // The dialog is shown before the buy and cancel listeners are attached; both are attached
        // in the same call, before any click can arrive.
        dialog.show();
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields count as 0. Float parsing is used here, so the price is (p + t) *
                // 0.25 as a float; e.g. 4 credits give exactly 1.0.
                float p = 0f, t = 0f, tot;
                if (transactional.getText().toString().length() > 0) {
                    t = Float.parseFloat(transactional.getText().toString());
                }
                if (promotional.getText().toString().length() > 0) {
                    p = Float.parseFloat(promotional.getText().toString());
                }
                setSMSPromotional(p);
                setSMSTransactional(t);
                tot = (p + t) * 0.25f;
                // The price must be at least 1, so at least 4 credits are needed; 3 credits give
                // 0.75 and only show the minimum-amount toast.
                if (tot >= 1) {
                    setSMSBuyPrice(tot);
                    // This first payment URI only checks whether any installed app can handle a
                    // UPI payment; it uses a placeholder reference, and the matches found are only
                    // logged.
                    Uri uri = new Uri.Builder()
                            .scheme("upi")
                            .authority("pay")
                            .appendQueryParameter("pa", "merchant@okbizaxis")
                            .appendQueryParameter("pn", "Example Solutions")
                            .appendQueryParameter("mc", "7372")
                            .appendQueryParameter("tr", "ds-0")
                            .appendQueryParameter("tn", "For SMS Credits")
                            .appendQueryParameter("am", "" + getSMSBuyPrice())
                            .appendQueryParameter("cu", "INR")
                            .appendQueryParameter("url", "http://vendor.example")
                            .build();
                    Intent upiPayIntent = new Intent(Intent.ACTION_VIEW);
                    upiPayIntent.setData(uri);
                    List<ResolveInfo> apps = getPackageManager().queryIntentActivities(upiPayIntent, 0);
                    try {
                        if (apps.size() > 0) {
                            for (ResolveInfo info : apps) {
                                Log.w(TAG, "onClick: PackageName: " + info.resolvePackageName);
                                Log.w(TAG, "onClick: ActivityInfo: " + info.activityInfo);
                                Log.w(TAG, "onClick: IconResources: " + info.getIconResource());
                            }
                        } else {
                            // With no payment app the user is offered an install link and the buy
                            // dialog stays open.
                            Toast.makeText(context, "UPI Applications not found!", Toast.LENGTH_SHORT).show();
                            new AlertDialog.Builder(context)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("UPI APP ERROR!")
                                    .setMessage("Sorry! you don't have any installed UPI application in this device!\nPlease Install Google Pay or pay with another device with QR code.")
                                    .setPositiveButton("Install Google Pay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("https://invite.example/gpay"));
                                            startActivity(intent);
                                        }
                                    })
                                    .create()
                                    .show();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.w(TAG, "onClick: HAVE UPI APPS");

                    if (getSMSBuyPrice() >= 1) {
                        long txnID = 0;
                        try {
                            // The transaction row is stored before paying so its id can go in the
                            // payment reference as "ds-<id>"; onActivityResult looks for that text
                            // if the transaction field has been lost. If storing throws, txnID
                            // stays 0 and the reference becomes "ds-0".
                            Transaction transaction = new Transaction();
                            transaction.setFor("buySMS");
                            transaction.setAmount(tot);
                            JSONObject details = new JSONObject();
                            details.put("promotional", p);
                            details.put("transactional", t);
                            transaction.setDetails(details.toString());
                            txnID = dbHelper.insertTransaction(transaction);
                            transaction.setId((int) txnID);
                            setTransaction(transaction);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Uri uri1 = new Uri.Builder()
                                .scheme("upi")
                                .authority("pay")
                                .appendQueryParameter("pa", "merchant@okbizaxis")
                                .appendQueryParameter("pn", "Example Solutions")
                                .appendQueryParameter("mc", "7372")
                                .appendQueryParameter("tr", "ds-" + txnID)
                                .appendQueryParameter("tn", "For SMS Credits")
                                .appendQueryParameter("am", "" + getSMSBuyPrice())
                                .appendQueryParameter("cu", "INR")
                                .appendQueryParameter("url", "http://vendor.example")
                                .build();

                        Intent makePayment = new Intent(Intent.ACTION_VIEW);
                        makePayment.setData(uri1);

                        // will always show a dialog to user to choose an app
                        Intent intent1 = Intent.createChooser(makePayment, "Pay with...");

                        startActivityForResult(intent1, TEZ_REQUEST_CODE);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(context, "Amount must be is greater than or equal to 1", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "minimum amount must be greater than or equal to Rs.1 or greater!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Handles the payment app's reply. With no data the payment counts as declined and the stored
     * transaction is marked that way. Otherwise every extra is collected, the transaction row is
     * found, its details are merged with the reply and saved, and everything is passed to
     * mCons.processPayment. resultCode is not checked; only the presence of data decides which
     * path runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TEZ_REQUEST_CODE) {
            try {
                JSONObject response = new JSONObject();
                JSONObject getResponse = new JSONObject();
                Transaction txn = getTransaction();
                if (data != null) {
                    String status = data.getStringExtra("Status");
                    String txnId = data.getStringExtra("txnId");
                    String ApprovalRefNo = data.getStringExtra("ApprovalRefNo");
                    String txnRef = data.getStringExtra("txnRef");
                    Bundle bundle = data.getExtras();
                    String ds_txn = null;
                    // Every extra is copied into both JSON objects. Any value that contains "ds-"
                    // in any case is taken as this app's transaction reference; when several
                    // match, the last one read wins.
                    if (bundle != null) {
                        Set<String> set = bundle.keySet();
                        for (String s : set) {
                            response.put(s, bundle.get(s));
                            try {
                                getResponse.put(s, bundle.get(s));
                                if (bundle.get(s) != null) {
                                    if (bundle.get(s).toString().toLowerCase().contains("ds-")) {
                                        ds_txn = bundle.get(s).toString();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.w(TAG, "onActivityResult: Bundle: Key= " + s + " | value= " + bundle.get(s));
                        }
                    } else {
                        // Without an extras bundle only the four named fields are recorded, and no
                        // reference can be found, so the stored transaction field is the only link
                        // back to the row.
                        response.put("status", status);
                        response.put("txnId", txnId);
                        response.put("ApprovalRefNo", ApprovalRefNo);
                        response.put("txnRef", txnRef);
                    }
                    // Reloads the transaction from the "ds-<id>" reference when the field is
                    // empty: "ds-42" splits into "ds" and "42", and row 42 is read. A value whose
                    // second dash-separated part is not a number throws, and the outer catch
                    // abandons the rest of the handling.
                    if (txn == null && ds_txn != null) {
                        String[] s = ds_txn.split("-");
                        int txnID = Integer.valueOf(s[1]);
                        if (txnID > 0) {
                            ArrayList<Transaction> txns = dbHelper.getTransactions("SELECT * FROM TRANSACTIONS WHERE ID = ?", new String[]{s[1]});
                            if (txns != null && txns.size() > 0) {
                                txn = txns.get(0);
                            }
                        }
                    }
                    try {
                        JSONObject details = new JSONObject();
                        if (txn != null) {
                            // Details already on the transaction come first; reply values and
                            // defaults are only added for keys that are still missing, so nothing
                            // stored before the payment is overwritten.
                            details = txn.getDetails();
                        } else {
                            txn = new Transaction();
                        }

                        try {
                            Iterator<String> iterator = getResponse.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (!details.has(key)) {
                                    details.put(key, getResponse.get(key));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // These defaults come from the buy dialog's saved values, so a transaction
                        // rebuilt from the reference alone still records amount, type and credit
                        // counts.
                        if (!details.has("amount")) {
                            details.put("amount", getSMSBuyPrice());
                        }
                        if (!details.has("status")) {
                            details.put("status", status);
                        }
                        if (!details.has("response")) {
                            details.put("response", response);
                        }
                        if (!details.has("type")) {
                            details.put("type", "buySMS");
                        }
                        if (!details.has("promotional")) {
                            details.put("promotional", getSMSPromotional());
                        }
                        if (!details.has("transactional")) {
                            details.put("transactional", getSMSTransactional());
                        }
                        try {
                            txn.setFor("buySMS");
                            txn.setAmount(getSMSBuyPrice());
                            txn.setStatus(status);
                            txn.setDetails(details.toString());
                            txn.setResponse(response.toString());
                            // A row that already exists is updated; otherwise a new row is
                            // inserted and its id kept, so details always end up with a
                            // transactionID.
                            if (txn.getId() > 0) {
                                dbHelper.updateTransaction(txn);
                            } else {
                                txn.setId((int) dbHelper.insertTransaction(txn));
                            }
                            details.put("transactionID", txn.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The credit update itself is left to mCons.processPayment, which gets the
                        // user, the merged details and the raw reply intent.
                        mCons.processPayment(context, user, details, data);
                        try {
                            // Ten seconds later the radio labels are rewritten from whatever
                            // balances the user object holds at that time.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    transactional.setText("Transactional : " + user.getSms_transactional_balance());
                                    promotional.setText("Promotional : " + user.getSms_promotional_balance());
                                }
                            }, 10000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (txn != null) {
                        txn.setStatus("Declined by " + (user != null ? user.getName() : "You"));
                        dbHelper.updateTransaction(txn);
                    }
                    Toast.makeText(this, "You have declined the payment!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // These logs are reached only when data is not null, because the declined branch
                // returns first.
                Log.w(TAG, "PAYMENT RESPONSE-txnId: " + data.getStringExtra("txnId"));
                Log.w(TAG, "PAYMENT RESPONSE-ApprovalRefNo: " + data.getStringExtra("ApprovalRefNo"));
                Log.w(TAG, "PAYMENT RESPONSE-txnRef: " + data.getStringExtra("txnRef"));
                Log.w(TAG, "PAYMENT RESPONSE-Status: " + data.getStringExtra("Status"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background request for the SMS provider's balance. It POSTs the stored username and password
     * as JSON to the decoded provider URL plus "checkBalance", with the decoded token as a Bearer
     * header. It returns the body on HTTP 200, "invalid url" for a bad URL, "Invalid user
     * credentials!" when any of the four credential fields is null, and null otherwise;
     * checkUserBalance treats both of the first two as cases containing "invalid".
     */
    static class getSMSBalance extends MyBackgroundWorks.BackgroundTask<String> {
        User user;
        Context context;

        public getSMSBalance(Context context, User user) {
            super(context);
            this.context = context;
            this.user = user;
            // The user is read in the constructor, so it must not be null; checkUserBalance
            // creates an empty User for that reason.
            Log.w("DS_SMS_SERVICES", "getSMSBalance: sms url: " + user.getSms_url());
        }

        @Override
        protected String doInBackground(String... params) {
            if (user.getSms_password() != null && user.getSms_username() != null && user.getSms_token() != null && user.getSms_url() != null) {
                HttpsURLConnection conn = null;
                try {
                    JSONObject object = new JSONObject();
                    object.put("username", user.getSms_username());
                    object.put("password", user.getSms_password());
                    // The token and base URL are stored Base64-encoded and are decoded only here,
                    // just before use.
                    String token = new String(Base64.decode(user.getSms_token(), Base64.DEFAULT));
                    String url = new String(Base64.decode(user.getSms_url(), Base64.DEFAULT));
                    // No separator is added, so the decoded base URL must already end where
                    // "checkBalance" can be appended.
                    URL uri = new URL(url + "checkBalance");
                    conn = (HttpsURLConnection) uri.openConnection();
                    conn.setRequestProperty("ACCEPT", "*/*");
                    conn.setRequestProperty("Referer", "client.example");
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setReadTimeout(60000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    object.toString();
                    DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                    printout.writeBytes(object.toString());
                    // The status is read before the output stream is closed; getResponseCode has
                    // already sent the JSON body by then.
                    int responseCode = conn.getResponseCode();
                    StringBuilder response = new StringBuilder();
                    printout.flush();
                    printout.close();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        String line;
                        // Read as ISO-8859-1 with line breaks dropped, the same as the schedule
                        // upload, so checkUserBalance parses one joined string.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        conn.disconnect();
                        Log.w(TAG, "CHECK BALANCE RESPONSE: " + response.toString());
                        return response.toString();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return "invalid url";
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } else {
                return "Invalid user credentials!";
            }
            // A non-200 status, an I/O error or a JSON error all end here with null, which
            // checkUserBalance reports as an empty response.
            return null;
        }
    }
}
