/*
 * Shows the SMS schedules kept in the local SCHEDULES table in a list, lets the user filter them
 * by name or by a date range, and offers preview, update and cancel actions for each row. onCreate
 * wires the views and loads the list through prepareList. When a user is known, it also starts a
 * refresh job whose completion calls prepareList again. When the local table is empty, prepareList
 * asks the server through checkOnlineSchedules, which stores each downloaded schedule and rebuilds
 * the list. list and adapter hold the full set, while searchList and searchAdapter hold a filtered
 * set swapped into the same ListView. A delete removes the local row only after the server
 * confirms it.
 */
package in.ixradex.discover_branding;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity behind the schedule management screen; all of its state lives in the fields below and
 * is touched only from UI callbacks and background task completions.
 */
public class ManageSmsSchedules extends AppCompatActivity{
/**
 * Log tag used by the download path; the delete path logs under its own "DS_SCHEDULES" tag
 * instead.
 */
private static final String TAG="MANAGE_SMS_SCH";
Context context;
ExtraFunctions extraFunctions;
/**
 * Local store for schedules: prepareList reads it, deleteSchedule removes rows from it, and
 * checkOnlineSchedules writes downloaded schedules into it through a new instance.
 */
SmsData smsData;
Button btnAdd;
ListView listView;
/**
 * Full schedule set, sorted by time. It stays null until prepareList first runs, and afterwards it
 * is never null because both branches of prepareList assign it.
 */
ArrayList<SmsSchedule> list;
/**
 * Adapter over list. It is null when the table is empty, and the search handlers fall back to it
 * when a filter finds nothing.
 */
SmsScheduleListAdapter adapter;
/**
 * Adapter over the latest filtered result; it is rebuilt on every successful search and cleared
 * when the search menu opens.
 */
SmsScheduleListAdapter searchAdapter;
ArrayList<SmsSchedule> searchList;
ContactsMysql contactsMysql;
/**
 * Taken from the shared mCons holder when the activity object is built; it may be null, in which
 * case onCreate tries to restore it from stored user data.
 */
User user=mCons.getUser();
MFunctions functions;
LinearLayout llDateSearchBox,llTextSearchBox;
EditText searchFromDateInput,searchToDateInput;
EditText searchTextInput;
ImageView searchWithDates,searchWithText;
TextView searchFromDateLabel,searchToDateLabel;
boolean isSearchVisible=false;
/**
 * True while a server download is in flight. checkOnlineSchedules sets it before starting and the
 * task's onPostExecute clears it, so repeated calls from prepareList do not stack requests.
 */
boolean isCheckingOnline=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: helpers are built before the user is restored, views are bound
        // before listeners use them, and prepareList runs only after listView and btnAdd exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sms_schedules);
        context=this;

        // smsData serves the schedule table and contactsMysql the contact table; the update action
        // falls back to contactsMysql when the shared contact cache is empty.
        smsData =new SmsData(this);
        contactsMysql =new ContactsMysql(this);
        functions=new MFunctions(context);
        extraFunctions=new ExtraFunctions(this);

        // Without a cached user, the stored user data is parsed and published back through
        // mCons.setUser so later reads of the holder find it. If nothing is stored, user stays
        // null and the server calls below are skipped.
        if(user==null){
            String userData=functions.getUser(this);
            if(userData!=null){
                user=new User();
                user.setUserData(userData);
                mCons.setUser(user);
            }
        }

        btnAdd=findViewById(R.id.btnManageSmsSchedulesAdd);
        listView=findViewById(R.id.lvManageSmsSchedules);
        // Row taps open the action dialog built in onListItemClickListener; the item comes from
        // whichever adapter is currently set, full or filtered.
        listView.setOnItemClickListener(onListItemClickListener);

        llDateSearchBox=findViewById(R.id.llManageSmsSchedulesSearchBoxDates);
        llTextSearchBox=findViewById(R.id.llManageSmsSchedulesSearchBoxText);
        searchFromDateLabel=findViewById(R.id.tvManageSmsSchedulesFromLabel);
        searchToDateLabel=findViewById(R.id.tvManageSmsSchedulesToLabel);
        searchFromDateInput=findViewById(R.id.dpManageSmsSchedulesFrom);
        searchToDateInput=findViewById(R.id.dpManageSmsSchedulesTo);
        searchTextInput=findViewById(R.id.etManageSmsSchedulesSearchInput);
        searchWithDates=findViewById(R.id.ivManageSmsSchedulesSearchRecord);
        searchWithText=findViewById(R.id.ivManageSmsSchedulesSearchButton);
        // Name search keeps each schedule whose name contains the typed text, compared in lower
        // case. For example, "PROMO" matches a schedule named "Weekend promo".
        searchWithText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard returns before any filtering, so an empty or missing list never
                // replaces the adapter.
                if(list==null || list.size()<1){
                    Toast.makeText(context, "You don't have schedules to search!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(searchTextInput.getText()==null || searchTextInput.getText().length()<1){
                    Toast.makeText(context, "You must be enter some text to search in schedules data!", Toast.LENGTH_SHORT).show();
                    return;
                }
                String txt=searchTextInput.getText().toString();
                // A fresh list is built on every search. Because list is already sorted by
                // prepareList, the matches keep time order without another sort.
                searchList=new ArrayList<>();
                for(SmsSchedule schedule : list)
                {
                    if(schedule.getName().toLowerCase().contains(txt.toLowerCase())){
                        searchList.add(schedule);
                    }
                }
                // On no match the full adapter is restored, but only if it has rows, so a stale
                // filtered view is not left showing a result that the toast says was not found.
                if(searchList.size()>0){
                    searchAdapter=new SmsScheduleListAdapter(context, R.layout.custom_sms_list_item, searchList);
                    listView.setAdapter(searchAdapter);
                }else{
                    if(adapter!=null && adapter.getCount()>0){
                        listView.setAdapter(adapter);
                    }
                    Toast.makeText(context, "Record not found!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both date fields open a picker on click and on gaining focus, so their text normally
        // comes from the pickers in the dd-MM-yyyy form that the date search splits.
        searchToDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToDatePicker();
            }
        });
        searchFromDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromDatePicker();
            }
        });
        searchToDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    showToDatePicker();
                }
            }
        });
        searchFromDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    showFromDatePicker();
                }
            }
        });
        searchWithDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date search turns the two dd-MM-yyyy fields into a millisecond range and keeps
                // the schedules whose time falls inside it.
                Calendar fromCal=Calendar.getInstance();
                fromCal.setTimeInMillis(System.currentTimeMillis());
                Calendar toCal=Calendar.getInstance();
                toCal.setTimeInMillis(System.currentTimeMillis());

                String fromDate=searchFromDateInput.getText().toString();
                String toDate=searchToDateInput.getText().toString();
                // Empty fields are rejected before splitting, since an empty string would leave
                // too few parts for the indexes used below.
                if(fromDate.isEmpty() || toDate.isEmpty()){
                    Toast.makeText(context, "Invalid Dates!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Parts are [0] day, [1] month counted from 1, and [2] year. Calendar months count
                // from 0, so a month part of "03" is set as 2.
                String fd[]=fromDate.split("-");
                String td[]=toDate.split("-");

                fromCal.set(Calendar.DAY_OF_MONTH,Integer.parseInt(fd[0]));
                fromCal.set(Calendar.MONTH,Integer.parseInt(fd[1])-1);
                fromCal.set(Calendar.YEAR,Integer.parseInt(fd[2]));
                // The start is pinned to 00:00:00.000 of the from day and the end to 23:59:59.999
                // of the to day, so both whole days are included. Picking the same day in both
                // fields gives a window of one full day.
                fromCal.set(Calendar.HOUR_OF_DAY,00);
                fromCal.set(Calendar.MINUTE,00);
                fromCal.set(Calendar.SECOND,00);
                fromCal.set(Calendar.MILLISECOND,00);

                toCal.set(Calendar.DAY_OF_MONTH,Integer.parseInt(td[0]));
                toCal.set(Calendar.MONTH,Integer.parseInt(td[1])-1);
                toCal.set(Calendar.YEAR,Integer.parseInt(td[2]));
                toCal.set(Calendar.HOUR_OF_DAY,23);
                toCal.set(Calendar.MINUTE,59);
                toCal.set(Calendar.SECOND,59);
                toCal.set(Calendar.MILLISECOND,999);
                // A start later than the end, for example from the 10th to the 9th, is refused
                // before any filtering.
                if(fromCal.getTimeInMillis()>toCal.getTimeInMillis()){
                    Toast.makeText(context, "Invalid Dates!", Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<SmsSchedule> tempList=new ArrayList<>();
                long scheduleTime;
                // list is iterated without a null check; prepareList has assigned it a non-null
                // value in onCreate before any tap can reach this handler.
                for (SmsSchedule schedule : list){
                    scheduleTime=schedule.getTime();
                    // Both bounds are inclusive and are compared with the schedule time in
                    // milliseconds, the unit in which schedule times are stored.
                    if(scheduleTime>=fromCal.getTimeInMillis() && scheduleTime<=toCal.getTimeInMillis()){
                        tempList.add(schedule);
                    }
                }

                if(tempList.size()>0){
                    Collections.sort(tempList); // sort schedules according time
                    searchAdapter=new SmsScheduleListAdapter(context, R.layout.custom_sms_list_item, tempList);
                    listView.setAdapter(searchAdapter);
                    Toast.makeText(context, "Record(s) shows in list", Toast.LENGTH_SHORT).show();
                }else{
                    // When nothing matches, the full adapter is restored if one exists, so the
                    // list does not keep showing an older filtered result.
                    if(adapter!=null){
                        listView.setAdapter(adapter);
                    }
                    Toast.makeText(context, "Record not found!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Any failure while customising the action bar, such as a missing bar or view, is caught
        // and printed so the rest of onCreate still runs.
        try{
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true); //show custom title
            actionBar.setCustomView(R.layout.custom_action_bar); //load custom title layout

            //initiate widgets
            TextView textViewTitle = findViewById(R.id.tvLabelActionBar);
            ImageView ivAddContact = findViewById(R.id.ivCustomActionbarAddContact);
            ImageView ivGetContacts = findViewById(R.id.ivCustomActionbarGetContacts);
            ImageView ivSelectContacts = findViewById(R.id.ivCustomActionbarSelectContacts);

            textViewTitle.setText("Manage Schedules");
            ivAddContact.setVisibility(View.GONE);
            // On this screen the shared action bar icons are repurposed: the get-contacts icon
            // opens search and the select-contacts icon adds a schedule.
            ivGetContacts.setImageResource(R.drawable.ic_action_search);
            ivGetContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both search boxes are hidden and the previous filter is dropped before the
                    // user picks a search mode, so only one box is shown at a time.
                    llDateSearchBox.setVisibility(View.GONE);
                    llTextSearchBox.setVisibility(View.GONE);
                    searchList=null;
                    searchAdapter=null;
                    if(list==null || list.size()<1){
                        Toast.makeText(context, "You don't have schedules to search!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new AlertDialog.Builder(ManageSmsSchedules.this)
                            .setIcon(R.mipmap.ic_logo)
                            .setItems(new CharSequence[]{
                                    "Search with Schedule Date",
                                    "Search with Schedule Name"
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 shows the date box and item 1 shows the text box, in
                                    // the order of the labels passed to setItems.
                                    switch (which){
                                        case 0:{
                                            llDateSearchBox.setVisibility(View.VISIBLE);
                                            break;
                                        }
                                        case 1:{
                                            llTextSearchBox.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            });
            ivSelectContacts.setImageResource(R.drawable.ic_action_add);
            ivSelectContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap is forwarded to btnAdd's listener, which is attached later in
                    // onCreate but exists by the time a tap can happen. callOnClick invokes that
                    // listener even after prepareList has hidden the button.
                    btnAdd.callOnClick();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
        // The first load reads only local rows; an empty table also triggers a server download
        // from inside prepareList.
        prepareList();

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guide dialog explains the steps for building a schedule; OK opens
                // MessageTemplates with composeSMS set so that screen starts in compose mode.
                new AlertDialog.Builder(ManageSmsSchedules.this)
                        .setIcon(R.mipmap.ic_logo)
                        .setTitle("Information")
                        .setMessage(Html.fromHtml("<p>Please go step by step to set/add schedule.<br><br><strong><u>Steps:</u></strong><br>1. Type Message or Select Template if you saved previously.</p>" +
                                "<p>2. Select Contacts from contacts list/Groups/CSV</p>" +
                                "<p>3. Now open bottom menu with eye button and click to Send Message</p>" +
                                "<p>4. You will receive a notification about SMS list prepared successfully.</p>" +
                                "<p>Please click on Preview List button.</p>" +
                                "<p>5. Now you have to select message type from promotional or transactional and " +
                                "you will see the schedule and send buttons on top right of screen.</p>" +
                                "<p>Click on alarm clock to set schedule name for recognise in future or " +
                                "can set randomly and after that save it and set date and time to set schedule trigger timing when you want to send message.</p>" +
                                "<p>6. Now everything is done just read next notification is everything set and if require to change press back or click to confirm and save to set/add schedule.</p>" +
                                "<p><font color='#f50210'><b><u>Note:</u></b></font><br/>When you will add schedule then you can change schedule data anytime and before 15 minutes from schedule trigger timing.</p>"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ManageSmsSchedules.this, MessageTemplates.class);
                                intent.putExtra("composeSMS", true);
                                startActivity(intent);
                            }
                        })
                        .create()
                        .show();
            }
        });


        try{
            // With a known user, a refresh job is started, and its overridden onPostExecute
            // reloads the list from the table once the job finishes.
            if(user!=null){
                (new jobService.refreshSchedules(user,this){
                    @Override
                    protected void onPostExecute(Void object) {
                        super.onPostExecute(object);
                        prepareList();
                    }
                }).start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Opens a date picker preset to today and writes the choice into the to-date field as
     * dd-MM-yyyy.
     */
    void showToDatePicker(){
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog=new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Day and month are padded to two digits, and the picker's 0-based month is
                // shifted by one. Day 7 of month index 0 becomes "07-01-" followed by the year.
                searchToDateInput.setText((dayOfMonth<10 ? "0"+dayOfMonth : dayOfMonth)+"-"+(month+1<10 ? "0"+(month+1) : month+1 )+"-"+year);
            }
        }, year, month, day);
        datePickerDialog.show();
    }
    /**
     * Same as showToDatePicker, but it fills the from-date field.
     */
    void showFromDatePicker(){
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog=new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                searchFromDateInput.setText((dayOfMonth<10 ? "0"+dayOfMonth : dayOfMonth)+"-"+(month+1<10 ? "0"+(month+1) : month+1 )+"-"+year);
            }
        }, year, month, day);
        datePickerDialog.show();
    }
    /**
     * Reads every row of the local SCHEDULES table. A non-empty result replaces list and adapter,
     * sorted by time, and hides the add button. On an empty result list and adapter are cleared,
     * and schedules are requested from the server.
     */
    void prepareList(){
        // Loads every stored schedule with no filter; the adapter then shows them in the order
        // produced by the sort below.
        ArrayList<SmsSchedule> scheduleList=smsData.getSchedule("SELECT * FROM SCHEDULES",null);
        if(scheduleList!=null && scheduleList.size()>0){
            list=scheduleList;
            Collections.sort(list); // sort schedules according time
            adapter=new SmsScheduleListAdapter(context, R.layout.custom_sms_list_item, list);
            listView.setAdapter(adapter);
            // The add button is hidden once schedules exist; the action bar's add icon remains the
            // way to reach the guide dialog.
            btnAdd.setVisibility(View.GONE);
        }else{
            list=new ArrayList<>();
            adapter=null;
            listView.setAdapter(null);
            // An empty table triggers a server download. That call returns at once when there is
            // no user or when a download is already running.
            checkOnlineSchedules(this);
            Toast.makeText(context, "Schedules not found!", Toast.LENGTH_SHORT).show();
        }
    }
/**
 * Listener kept in a field and attached in onCreate. It offers preview, update and delete for the
 * tapped schedule.
 */
AdapterView.OnItemClickListener onListItemClickListener =new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final SmsSchedule schedule =(SmsSchedule) parent.getItemAtPosition(position);
        Calendar calendar=Calendar.getInstance();
        long currentTimeInMillis=calendar.getTimeInMillis();
        // Milliseconds left until the schedule fires. The value is negative for a schedule whose
        // time has passed, and it is computed when the row is tapped, not when an action is
        // chosen.
        final long remained =schedule.getTime()-currentTimeInMillis;
        final String[] actions = {
                "Preview Schedule SMS",
                "Update Schedule",
                "Cancel & Delete"
        };
        new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle(schedule.getName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The switch matches the label strings themselves, so changing a label in
                        // actions also requires changing its case.
                        switch (actions[which]){
                            case "Preview Schedule SMS":{
                                Intent intent=new Intent(ManageSmsSchedules.this, SMSPreview.class);
                                intent.putExtra("previewSchedule", schedule.getId());
                                startActivity(intent);
                                break;
                            }
                            case "Update Schedule":{
                                // Completed schedules can be previewed but not updated.
                                if(schedule.isCompleted()){
                                    Toast.makeText(context, "You cannot update completed schedule", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // 15 * 60 * 1000 is 900000 ms. A schedule due in 10 minutes has
                                // remained equal to 600000 and is refused, and so is any schedule
                                // whose time has passed.
                                if(remained <(15 * 60 * 1000)){ // 15 minute prior to allow edit/cancel
                                    Toast.makeText(context, "You cannot update this schedule", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Before the update screen opens, contacts are taken from the
                                // shared cache or, if that is empty, from the local CONTACT_TABLE.
                                // Each contact whose number equals some recipient of the schedule
                                // is marked checked.
                                ArrayList<ContactsList> contactsList=mCons.getContactsList();
                                ArrayList<ContactsList> selectedContactsList=new ArrayList<>();
                                if(contactsList==null || contactsList.size()==0){
                                    contactsList=contactsMysql.getContacts("SELECT * FROM CONTACT_TABLE",null);
                                }
                                if(contactsList!=null && contactsList.size()>0){
                                    for (ContactsList cntList : contactsList){
                                        for (SMSList smsList : schedule.getSmsList()){
                                            // Numbers are compared by exact string equality, so
                                            // the same number written differently does not match.
                                            // A contact matching several SMS entries is added once
                                            // per match.
                                            if(smsList.getSendTo().equals(cntList.getNumber())){
                                                cntList.setChecked(true);
                                                selectedContactsList.add(cntList);
                                            }
                                        }
                                    }
                                    // Both lists are stored in the shared mCons holder for
                                    // MessageTemplates to read. This happens only when at least
                                    // one contact was found.
                                    mCons.setContactsList(contactsList);
                                    mCons.setSelectedContactsList(selectedContactsList);
                                }
                                // MessageTemplates receives the local schedule id under
                                // "updateSchedule" to edit that schedule.
                                Intent intent=new Intent(ManageSmsSchedules.this, MessageTemplates.class);
                                intent.putExtra("updateSchedule", schedule.getId());
                                startActivity(intent);
                                break;
                            }
                            case "Cancel & Delete":{
                                // Deleting uses the same two guards as updating: completed
                                // schedules and those due in less than 900000 ms are refused.
                                if(schedule.isCompleted()){
                                    Toast.makeText(context, "You cannot update completed schedule", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if(remained <(15 * 60 * 1000)){ // 15 minute prior to allow edit/cancel
                                    Toast.makeText(context, "You cannot cancel or delete this schedule", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A confirmation dialog stands between the menu and
                                // deleteSchedule; Cancel only dismisses it.
                                new AlertDialog.Builder(context)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Confirmation")
                                        .setMessage("Are you sure to cancel and delete the '"+schedule.getName()+"' schedule?")
                                        .setPositiveButton("Cancel & Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteSchedule(schedule);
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
                                break;
                            }
                        }
                    }
                })
                .create()
                .show();
    }
};

    /**
     * Asks the server to remove a schedule, then deletes the local row if the server agrees.
     * onPreExecute builds the encrypted payload, doInBackground posts it, and onPostExecute reads
     * the encrypted reply.
     */
    void deleteSchedule(SmsSchedule schedule){
        new MyBackgroundWorks.BackgroundTask<String>(context){
            // The progress dialog is shown in onPreExecute and dismissed at the start of
            // onPostExecute.
            ProgressDialog pd=new ProgressDialog(context);
            // Encrypted payload handed from onPreExecute to doInBackground; while it stays null,
            // doInBackground returns null without sending anything.
            String post=null;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                pd.setMessage("Schedule is deleting...");
                pd.show();
                User user=mCons.getUser();
                // Falls back to the stored user data when the shared holder has no user.
                if(user==null) {
                    user = new User();
                    String userData = functions.getUser(context);
                    if (userData != null) {
                        user.setUserData(userData);
                    }
                }
                if(user!=null){
                    try {
                        String deviceID=extraFunctions.getDeviceID();
                        String deviceName=extraFunctions.getDeviceName();
                        // The payload names the device, user, local schedule id and online id,
                        // plus a validation code derived from the device id, and is encrypted as a
                        // whole with MFunctions.encrypt.
                        JSONObject obj = new JSONObject();
                        obj.put("deviceID",deviceID);
                        obj.put("deviceName",deviceName);
                        obj.put("userID", user.getUserID());
                        obj.put("scheduleID", schedule.getId());
                        obj.put("onlineID", schedule.getOnlineID());
                        obj.put("validation",extraFunctions.getPostCode(deviceID));
                        Log.w("DS_SCHEDULES", "POST: "+obj.toString());
                        post=MFunctions.encrypt(obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The JSON error is shown as a toast on the UI thread, and returning false
                        // reports that no payload was built.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }
                    // true is returned only after post has been set.
                    return true;
                }else{
                    Toast.makeText(context, "INVALID USER DETAILS!", Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            protected String doInBackground(String... data) {
                HttpsURLConnection conn = null;
                try {
                    // The request is a form-encoded POST to the schedules endpoint with a read
                    // timeout of 1000*60*1 = 60000 ms.
                    URL url = new URL("https://api.example/apps/schedules/");
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("ACCEPT", "*/*");
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(1000*60*1);  //1 minutes
                    // The missing-payload check happens after the connection is configured but
                    // before any body is written.
                    if(post==null){
                        Log.w("DS_SCHEDULES", "ON BACKGROUND DATA NULL");
                        return null;
                    }
                    // The body carries method=removeSchedule and data=the encrypted payload. Both
                    // are URL-encoded so characters such as '+' or '=' in the ciphertext survive
                    // form decoding.
                    String urlParameters = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("removeSchedule", "UTF-8")+"&"
                            + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(post, "UTF-8");
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes(urlParameters);
                    // getResponseCode sends the written body and waits for the status; the output
                    // stream is flushed and closed after that.
                    int responseCode = conn.getResponseCode();
                    BufferedReader bf;
                    StringBuilder response=new StringBuilder();
                    wr.flush();
                    wr.close();

                    // Only an HTTP 200 body is read, as ISO-8859-1, and returned. Other codes are
                    // logged and give null, caught exceptions are printed and also give null, and
                    // the finally block disconnects in every case.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
                        for (String line = bf.readLine(); line != null; line = bf.readLine()) {
                            response.append(line);
                        }
                        bf.close();
                        conn.disconnect();
                        Log.w("DS_SCHEDULES", "RESPONSE: "+response.toString());
                        return response.toString();
                    } else {
                        Log.w("DS_SCHEDULES", "RESPONSE ERROR CODE: "+responseCode);
                    }
                } catch (MalformedURLException me) {
                    me.printStackTrace();
                } catch (ProtocolException pe) {
                    pe.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(pd.isShowing()){
                    pd.dismiss();
                }
                Log.w("DS_SCHEDULES", "RESPONSE: "+result);
                // A null result covers no payload, a non-200 status and a network error alike.
                if(result==null){
                    Toast.makeText(context, "EMPTY RESPONSE!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The reply is decrypted and expected to be JSON with a boolean "result" and a
                // "msg" text that is shown to the user.
                String response=MFunctions.decrypt(result);
                try {
                    JSONObject json=new JSONObject(response);
                    Log.w("DS_SCHEDULES", "RESPONSE JSON: "+json.toString());
                    if(json.has("result")){
                        if(json.getBoolean("result")){ // true
                            // The local row is removed only when the server reports true, and the
                            // list is rebuilt when the success dialog's OK is tapped.
                            smsData.deleteSchedule(schedule.getId());
                            new AlertDialog.Builder(context)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Success")
                                    .setMessage(json.getString("msg"))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            prepareList();
                                        }
                                    })
                                    .create()
                                    .show();
                        }else{
                            // On a false result the server's message is shown and both the local
                            // row and the list are left as they were.
                            new AlertDialog.Builder(context)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Error..!!!")
                                    .setMessage(json.getString("msg"))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }else{
                        Toast.makeText(context, "INVALID RESPONSE!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only printed; no dialog or toast follows.
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Downloads the user's schedules from the server and stores each one locally. It returns
     * without doing anything when no user is known or a download is already running.
     */
    void checkOnlineSchedules(Context context){
        // onCreate and the refresh both ask; one download at a time.
        if(user==null) return;
        if(isCheckingOnline) return;
        // The flag is set before the task starts and is cleared only in the task's onPostExecute.
        isCheckingOnline=true;
        // The payload carries device id, device name, validation code and user id, encrypted as
        // one string; it stays null if building the JSON fails.
        String post=null;
        try{
            JSONObject obj = new JSONObject();
            obj.put("deviceID",extraFunctions.getDeviceID());
            obj.put("deviceName",extraFunctions.getDeviceName());
            obj.put("validation",extraFunctions.getPostCode(extraFunctions.getDeviceID()));
            obj.put("userID", user.getUserID());
            post=MFunctions.encrypt(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            post=null;
        }
        // A final copy is needed because the anonymous task below reads the payload.
        final String finalPost=post;
        new MyBackgroundWorks.BackgroundTask<String>(context){
            ProgressDialog pd;
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                return true;
            }

            @Override
            protected String doInBackground(String... data) {
                try {
                    // Same endpoint as the delete call, with method=getSmsSchedules and the
                    // encrypted payload as data, sent as a form-encoded POST with a 60000 ms read
                    // timeout.
                    URL url=new URL("https://api.example/apps/schedules/");
                    HttpsURLConnection conn= (HttpsURLConnection) url.openConnection();
                    conn.setReadTimeout(60*1000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestMethod("POST");
                    DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                    String urlParameters = URLEncoder.encode("method", "UTF-8")
                            + "=" + URLEncoder.encode("getSmsSchedules", "UTF-8");
                    urlParameters+="&"+URLEncoder.encode("data", "UTF-8")
                            + "=" + URLEncoder.encode(finalPost, "UTF-8");
                    output.writeBytes(urlParameters);
                    int serverCode = conn.getResponseCode();
                    BufferedReader bf;
                    // Unlike the delete call, an error status still has its error body read when
                    // one exists. With no error stream the task returns null.
                    if (serverCode == HttpsURLConnection.HTTP_OK) {
                        bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
                    } else {
                        if (conn.getErrorStream() == null) {
                            output.close();
                            conn.disconnect();
                            return null;
                        }
                        bf = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "ISO-8859-1"));
                    }
                    StringBuilder response = new StringBuilder();
                    for (String line = bf.readLine(); line != null; line = bf.readLine()) {
                        response.append(line);
                    }
                    output.close();
                    bf.close();
                    conn.disconnect();
                    // An empty body is turned into null, so onPostExecute only parses text that is
                    // present.
                    return response.toString().length() > 0 ? response.toString() : null;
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
                // The flag is cleared before parsing, so a later call can download again even if
                // this reply fails to parse.
                isCheckingOnline=false;
                if(result!=null){
                    try{
                        String decrypted=MFunctions.decrypt(result);
                        JSONObject json=new JSONObject(decrypted);
                        Log.w(TAG, "onPostExecute: schedules - "+json);
                        // Parsing continues only when "result" is true; "data" must then hold an
                        // array with one object per schedule.
                        if(json.has("result") && json.getBoolean("result")){
                            JSONArray jsonA =json.getJSONArray("data");
                            JSONObject jsonO;
                            for(int i=0;i<jsonA.length();i++){
                                jsonO=jsonA.getJSONObject(i);
                                SmsSchedule smsSchedule=new SmsSchedule();
                                // The server row id becomes the online id and "schedule_id"
                                // becomes the local id; each is set only when present and above
                                // zero.
                                if(jsonO.has("id") && jsonO.getInt("id")>0){
                                    smsSchedule.setOnlineID(jsonO.getInt("id"));
                                }
                                if(jsonO.has("schedule_id") && jsonO.getInt("schedule_id")>0){
                                    smsSchedule.setId(jsonO.getInt("schedule_id"));
                                }
                                // "schedule_data" holds the SMS entries as a JSON string, so it is
                                // parsed a second time into an array.
                                if(jsonO.has("schedule_data") && jsonO.getString("schedule_data") != null){
                                    JSONArray jsonSMS =new JSONArray(jsonO.getString("schedule_data"));
                                    JSONObject jsonSMSObj;
                                    ArrayList<SMSList> datalist=new ArrayList<>();
                                    int totalCount=0;
                                    // Each SMS entry copies its optional fields when they are
                                    // present; numeric fields are copied only when they are above
                                    // zero.
                                    for(int sms=0; sms<jsonSMS.length(); sms++){
                                        jsonSMSObj=jsonSMS.getJSONObject(sms);
                                        SMSList smsList=new SMSList();
                                        if(jsonSMSObj.has("cID") && jsonSMSObj.getInt("cID")>0) {
                                            smsList.setcID(jsonSMSObj.getInt("cID"));
                                        }
                                        if(jsonSMSObj.has("route") && jsonSMSObj.getString("route") != null){
                                            smsList.setRoute(jsonSMSObj.getString("route"));
                                        }
                                        if(jsonSMSObj.has("sendToName") && jsonSMSObj.getString("sendToName") != null) {
                                            smsList.setSendToName(jsonSMSObj.getString("sendToName"));
                                        }
                                        if(jsonSMSObj.has("sendTo") && jsonSMSObj.getString("sendTo") != null) {
                                            smsList.setSendTo(jsonSMSObj.getString("sendTo"));
                                        }
                                        if(jsonSMSObj.has("message") && jsonSMSObj.getString("message") != null) {
                                            smsList.setMessage(jsonSMSObj.getString("message"));
                                        }
                                        if(jsonSMSObj.has("smsCount") && jsonSMSObj.getInt("smsCount")>0) {
                                            smsList.setSmsCount(jsonSMSObj.getInt("smsCount"));
                                        }
                                        // The delivery result is optional. Its "time" may arrive
                                        // as text or as a number and is kept as a string either
                                        // way.
                                        if(jsonSMSObj.has("resultData")){
                                            JSONObject resultData=jsonSMSObj.getJSONObject("resultData");
                                            String time=null;
                                            if(resultData.has("time")){
                                                time=resultData.get("time") instanceof String ? resultData.getString("time") : String.valueOf(resultData.getInt("time"));
                                            }
                                            if(resultData.has("result") && resultData.getBoolean("result")){
                                                JSONObject response=null;
                                                // The "response" value may be an object or an array;
                                                // tokenizing its string form shows which type it is,
                                                // and for an array only the first element is read.
                                                Object object=new JSONTokener(resultData.get("response").toString()).nextValue();
                                                if(object instanceof JSONObject){
                                                    response=resultData.getJSONObject("response");
                                                    if(response.has("result") && response.getBoolean("result")){
                                                        if(response.has("usedCredits")){
                                                            // usedCredits, when present, replaces the smsCount
                                                            // copied from the entry.
                                                            smsList.setSmsCount(response.getInt("usedCredits"));
                                                        }
                                                        if(response.has("status")) {
                                                            smsList.setStatus(response.getString("status"));
                                                            // An entry counts as sent only when status equals
                                                            // "success" ignoring case, so "SUCCESS" also counts.
                                                            smsList.setSent(response.getString("status").toLowerCase().equals("success"));
                                                        }else if(response.has("error")){ // If any error come
                                                            smsList.setStatus(response.getString("error"));
                                                        }
                                                        if(time!=null) {
                                                            smsList.setSendTime(time);
                                                        }
                                                    }
                                                }else if(object instanceof  JSONArray){
                                                    response=resultData.getJSONArray("response").getJSONObject(0);
                                                    if(response.has("result") && response.getBoolean("result")){
                                                        if(response.has("usedCredits")){
                                                            smsList.setSmsCount(response.getInt("usedCredits"));
                                                        }
                                                        if(response.has("status")) {
                                                            smsList.setStatus(response.getString("status"));
                                                            smsList.setSent(response.getString("status").toLowerCase().equals("success"));
                                                            // In the array form the send time is taken from
                                                            // schedule_time, in seconds, times 1000. "120"
                                                            // becomes "120000".
                                                            smsList.setSendTime("" + Long.parseLong(jsonO.getString("schedule_time")) * 1000);
                                                        }else if(response.has("error")){ // If any error come
                                                            smsList.setStatus(response.getString("error"));
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                        // The schedule total sums each entry's final count.
                                        // Entries with counts 1, 2 and 1 give 4.
                                        totalCount+=smsList.getSmsCount();
                                        datalist.add(smsList); // added in the list
                                    }
                                    smsSchedule.setSmsList(datalist);
                                    // Created and updated stamps use the "yyyy-MM-dd HH:mm:ss"
                                    // pattern in the device's default time zone. Both parses share
                                    // one try, so if the created stamp fails, the updated stamp is
                                    // not parsed and neither field is set.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date createdDate=null, updatedDate=null;
                                    try {
                                        createdDate=format.parse(jsonO.getString("schedule_created"));
                                        updatedDate=format.parse(jsonO.getString("schedule_updated"));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if(createdDate!=null)smsSchedule.setCreatedAt(createdDate.getTime());
                                    if(updatedDate!=null)smsSchedule.setUpdatedAt(updatedDate.getTime());
                                    // A schedule is marked completed only when schedule_completed
                                    // equals 1.
                                    smsSchedule.setCompleted(jsonO.getInt("schedule_completed")==1);
                                    smsSchedule.setName(jsonO.getString("schedule_name"));
                                    // schedule_time comes back in seconds, as setSmsSchedule sends
                                    // it, and is kept in milliseconds like every schedule time.
                                    smsSchedule.setTime(Long.parseLong(jsonO.getString("schedule_time")) * 1000);
                                    // The total comes from the summed entry counts, not from a
                                    // server field.
                                    smsSchedule.setTotalMessages(totalCount);
                                }
                                // The schedule is written to the local table right after parsing.
                                // When "schedule_data" is absent, it carries only the ids set
                                // above.
                                new SmsData(this.context).insertSchedule(smsSchedule);
                            }
                            // The downloaded schedules are shown at once.
                            if(jsonA.length()>0) prepareList();
                        }
                    }catch (JSONException e){
                        // A JSON error stops the loop. Schedules inserted before the error stay
                        // stored, but the list is not rebuilt from here.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

}
