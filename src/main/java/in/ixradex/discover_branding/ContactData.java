/*
 * Loads the phone's contacts on a background thread, records each new number in a local table
 * through ContactsMysql, and lists them in one ListView where the user checks recipients for a
 * text message received in the "msg" extra. Searching, the check-all control, the group picker and
 * the confirm dialog's options each put a different adapter on that ListView, while the lists
 * share the same ContactsList objects and SeletedContacts collects the checked ones. Sending goes
 * through Confirm, which may loop through EditMessage; sendSMS sends one message per number,
 * registers receivers for its sent and delivered results and appends the number to nums, which
 * saveSentReport writes into a per-day JSON report. startSync must finish before the group button
 * works, because it fills contactsLists and then calls getGroupoList, which installs that button's
 * listener.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactData extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, toasts, content
     * queries and receiver registration.
     */
    Context mContext;
    ListView lvContacts;
    /**
     * Full contact list, built by init and shown through listAdapter once startSync sorts it;
     * search, group and report lookups all read their entries from it.
     */
    ArrayList<ContactsList> contactsLists;
    ArrayList<ContactsList> list;
    /**
     * Entries the user has checked, in the order they were checked; the Send button shows its
     * size, onClick and Confirm send to it, and selectedAdapter displays it directly.
     */
    ArrayList<ContactsList> SeletedContacts;
    /**
     * Holds what getGroupoList returns, which may be null; here it only feeds the group count
     * shown in a toast.
     */
    ArrayList<GroupList> groupList;
    /**
     * Matches for the current search text, rebuilt on every non-empty search and checked for
     * emptiness in afterTextChanged.
     */
    ArrayList<ContactsList> searchdata;
    Button SendMsg;
    EditText etSearch;
    /**
     * Each adapter wraps one list: listAdapter the full list, selectedAdapter SeletedContacts,
     * searchAdapter the search matches and groupAdapter the members of the chosen group.
     */
    ContactsAdapter selectedAdapter, listAdapter, searchAdapter,groupAdapter;
    /**
     * Members of the last group chosen in the picker; null until a group other than "Get All
     * Contacts" has been picked.
     */
    ArrayList<ContactsList> GroupContactsList;
    private ContactsMysql mysql;
    /**
     * MSG starts as the "msg" extra and is replaced when the edit dialog's Save is pressed; the
     * Send button in Confirm sends MSG, not its parameter.
     */
    String MSG, SelectedGroup = "";
    boolean GrpList;
    LinearLayout contactMenu,chkAll;
    TextView chkLabel;
    CheckBox cbchkAll;
    public final static int IDEDIT = 13;
    RelativeLayout container;
    private ProgressDialog progressDialog;
    /**
     * Kept from onCreateOptionsMenu so onKeyDown can open the menu for the hardware menu key.
     */
    private Menu mainMenu;

    /**
     * One entry of the group picker, pairing the group row id with its display label, both as
     * strings.
     */
    public class GroupList implements Comparable<GroupList>{
        String GroupName;
        String GroupID, GroupVisible;

        public GroupList(String groupID, String groupName) {
            this.GroupID = groupID;
            this.GroupName = groupName;
        }

        public String getGroupID() {
            return GroupID;
        }

        public void setGroupID(String groupID) {
            GroupID = groupID;
        }

        public String getGroupName() {
            return GroupName;
        }

        public void setGroupName(String groupName) {
            GroupName = groupName;
        }

        public String getGroupVisible() {
            return GroupVisible;
        }

        public void setGroupVisible(String groupVisible) {
            GroupVisible = groupVisible;
        }

        @Override
        public int compareTo(GroupList o) {
            return 0;
        }
    }

    /**
     * Sets up the views and listeners, then calls startSync as its last step, so the ListView has
     * no adapter until the worker thread's posted callback runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_data);
        // getSupportActionBar returns null when the theme has no action bar; the try keeps that
        // from stopping onCreate and only logs it.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        }catch (Exception e){
            Log.w("DS Nav:",e );
        }
        mysql = new ContactsMysql(this);
        mContext = this;
        // May be null when the starting intent has no "msg" extra; Confirm's Send then refuses to
        // send and opens the edit dialog.
        MSG = getIntent().getStringExtra("msg");
        container = findViewById(R.id.rlContactData);
        chkLabel = findViewById(R.id.chkallLabel);
        chkAll = findViewById(R.id.chkAll);
        // Tapping the surrounding layout goes through chkAll, which flips the check box; that flip
        // fires the check box listener below, which calls chkAll a second time with the same
        // checked state.
        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chkAll(view);
            }
        });

        contactMenu = findViewById(R.id.llGroupButton);
        cbchkAll = findViewById(R.id.cbchkall);
        cbchkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chkAll(buttonView);
            }
        });

        contactsLists = new ArrayList<>();
        groupList = new ArrayList<>();
        SeletedContacts = new ArrayList<>();
        SendMsg = findViewById(R.id.btnContactDataSendMsg);
        SendMsg.setOnClickListener(this);
        searchdata = new ArrayList<>();
        lvContacts = findViewById(R.id.lvContactData);

        // Toggles the tapped entry in whichever adapter is current (full list, search matches,
        // group members or the selected list). Because those lists hold the same ContactsList
        // objects, the checked state shows in every view of that contact.
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ArrayAdapter dataAdapter = (ArrayAdapter) parent.getAdapter();
                ContactsList dataModel = (ContactsList) dataAdapter.getItem(position);

                if (dataModel.isChecked()) {
                    dataModel.setChecked(false);
                    // The contains checks keep SeletedContacts free of duplicate entries and avoid
                    // removing an entry that is not there.
                    if(SeletedContacts!= null && SeletedContacts.contains(dataModel))
                        SeletedContacts.remove(dataModel);
                } else {
                    dataModel.setChecked(true);
                    if(SeletedContacts!= null && !SeletedContacts.contains(dataModel))
                        SeletedContacts.add(dataModel);
                }

                dataAdapter.notifyDataSetChanged();
                // The count goes on a second line of the button, so three selections read "Send"
                // above "3".
                SendMsg.setText("Send \n"+SeletedContacts.size());
            }
        });

        // Built once over the live SeletedContacts list, so later adds and removes show whenever
        // this adapter is put on the list.
        selectedAdapter = new ContactsAdapter(ContactData.this, R.layout.contact_list_item, SeletedContacts);
        etSearch = findViewById(R.id.etContactDataSearchContact);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field restores the whole list with a fresh adapter; checked flags
                // survive because the entries are the same objects.
                if (s.toString().equals("")) {
                    listAdapter = new ContactsAdapter(ContactData.this, R.layout.contact_list_item, contactsLists);
                    lvContacts.setAdapter(listAdapter);
                } else {
                    searchdata = new ArrayList<>();
                    for(ContactsList contactsList : contactsLists)
                    {
                        // A name matches case-insensitively anywhere in it; a number matches only
                        // as a plain substring. Numbers were stored without dashes or spaces by
                        // init, so typing "98" finds "9876543" but typing "98 76" finds nothing.
                        if(contactsList.getName().toLowerCase().contains(s.toString().toLowerCase()) || contactsList.getNumber().contains(s.toString()))
                        {
                            searchdata.add(contactsList);
                        }
                    }
                    // Orders matches by ContactsList's own Comparable ordering, the same one
                    // startSync uses for the full list.
                    Collections.sort(searchdata);
                    searchAdapter = new ContactsAdapter(ContactData.this, R.layout.contact_list_item, searchdata);
                    lvContacts.setAdapter(searchAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after onTextChanged for the same edit; when a search found nothing it shows
                // a toast and falls back to the full list so the ListView is not left empty.
                if (searchdata.size() < 1) {
                    Toast.makeText(mContext, "No Record Found !", Toast.LENGTH_SHORT).show();
                    listAdapter = new ContactsAdapter(ContactData.this, R.layout.contact_list_item, contactsLists);
                    lvContacts.setAdapter(listAdapter);
                }
            }
        });
        startSync();
    }

    /**
     * Applies the check box state to every entry of the adapter currently on the list, so in a
     * search or group view only the shown entries are checked or unchecked, and updates
     * SeletedContacts and the label to match.
     */
    private void chkAll(View view)
    {
        // A click on the surrounding layout toggles the check box itself
        if (view instanceof LinearLayout) {
            if (cbchkAll.isChecked())
                cbchkAll.setChecked(false);
            else
                cbchkAll.setChecked(true);
        }

        // getAdapter returns whichever adapter was set last, e.g. the search adapter with two
        // matches, in which case only those two entries are affected.
        ArrayAdapter dataAdapter = (ArrayAdapter) lvContacts.getAdapter();
        for (int i = 0; i < dataAdapter.getCount(); i++) {
            ContactsList dataModel = (ContactsList) dataAdapter.getItem(i);

            // Every entry takes the same state, so the label ends as it was first set in the loop;
            // "Unchecked All" appears while the box is checked.
            dataModel.setChecked(cbchkAll.isChecked());
            if (!dataModel.isChecked()) {
                chkLabel.setText("Check All");
                if (SeletedContacts != null && SeletedContacts.contains(dataModel))
                    SeletedContacts.remove(dataModel);
            } else {
                chkLabel.setText("Unchecked All");
                if (SeletedContacts != null && !SeletedContacts.contains(dataModel))
                    SeletedContacts.add(dataModel);
            }

            dataAdapter.notifyDataSetChanged();
            // Refreshed on every pass of the loop; the value after the last entry is what stays on
            // the button.
            SendMsg.setText("Send \n" + SeletedContacts.size());
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Unregisters any receiver still waiting for a sent or delivered result so none stays
     * registered after the activity is destroyed, then clears the list so a late
     * unregisterSmsReceiver call finds nothing.
     */
    @Override
    protected void onDestroy() {
        for (BroadcastReceiver receiver : smsReceivers)
            mContext.unregisterReceiver(receiver);
        smsReceivers.clear();
        super.onDestroy();
    }

    /**
     * ArrayList.remove returns true only while the receiver is still listed, so each receiver is
     * unregistered once, whether from its own onReceive or from onDestroy.
     */
    private void unregisterSmsReceiver(BroadcastReceiver receiver) {
        if (smsReceivers.remove(receiver))
            mContext.unregisterReceiver(receiver);
    }

    /**
     * gid and glabel are parallel arrays, glabel[i] being shown for gid[i]. The id "0" restores
     * the full list; any other id is looked up with getGroupContacts and its members, sorted,
     * replace the list, while an empty group only shows a toast and leaves the current list in
     * place.
     */
    public void setgroupClick(final String[] gid, final String[] glabel) {
        contactMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gid.length > 0 && glabel.length > 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle("Choose Contact")
                            .setIcon(R.mipmap.ic_logo)
                            .setItems(glabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String grpName = glabel[which];
                                    String selected_Gid = gid[which];

                                    if (selected_Gid.equals("0")){
                                        lvContacts.setAdapter(listAdapter);
                                    }
                                    else {
                                        // Only set for a real group, so after "Get All Contacts"
                                        // it still holds the previous group's members, which
                                        // onCheckedChanged goes on to update.
                                        GroupContactsList = getGroupContacts(selected_Gid);
                                        if(GroupContactsList.size() > 0)
                                        {
                                            Collections.sort(GroupContactsList);
                                            groupAdapter = new ContactsAdapter(mContext,R.layout.contact_list_item,GroupContactsList);
                                            lvContacts.setAdapter(groupAdapter);
                                        }
                                        else
                                            Toast.makeText(mContext, "OnContactListScroll not found in selected group", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                    builder.show();
                }
                else
                    Toast.makeText(ContactData.this, "Groups Available : "+(groupList!= null?groupList.size():0), Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Runs on the worker thread started by startSync. Numbers not yet in CONTACT_TABLE are
     * inserted; each number ends up in contactsLists with its row id.
     */
    public void init() {
            // Phone.CONTENT_URI gives one row per phone number, so a contact with two different
            // numbers yields two rows and two list entries.
            Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            // Acts as a set of numbers already seen in this pass, kept as text like "111,222,"
            // with a comma after each number.
            StringBuilder number = new StringBuilder();
            if (cursor != null) {
                ArrayList<ContactsList> loaded = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // cID is the phone row's _ID, not the contact id; getGroupContacts matches
                    // group members against it.
                    String cID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String cNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    String name;
                    int vn = Build.VERSION.SDK_INT;
                    if (vn >= Build.VERSION_CODES.HONEYCOMB)
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    else {
                        name = cursor.getString(cursor.getColumnIndex("display_name"));
                    }
                    // Stripping dashes and spaces, e.g. "98-76 54" to "987654", gives the form
                    // used for duplicate checks, the table lookup, search and the sent report.
                    cNumber = cNumber.replace("-", "");
                    cNumber = cNumber.replace(" ", "");
                    // Skip numbers already handled in this pass
                    if (!("," + number.toString()).contains("," + cNumber + ",")) {
                        // One extra content query per new number, returning a Base64 PNG or null.
                        String photo = retrieveContactPhoto(this, cNumber);
                        ContactsList contactsList = new ContactsList();
                        number.append(cNumber);
                        number.append(",");

                        contactsList.setName(name);
                        contactsList.setNumber(cNumber);
                        contactsList.setcID(cID);
                        // Every contact loaded here starts with group id 0.
                        contactsList.setGroupID(0);
                        contactsList.setImage(photo);
                        // This local list shadows the field. The entry is appended to loaded
                        // below.
                        ArrayList<ContactsList> contactsLists = mysql.getContacts("SELECT * FROM CONTACT_TABLE WHERE CONTACT_NUMBER = ?", new String[]{cNumber});
                        // A number not yet in the table is inserted and takes the id addContact
                        // returns; when that id is -1 the entry is left out of the list. A number
                        // already stored reuses the first matching row's id.
                        if (contactsLists == null || contactsLists.size() < 1) {
                            int Id = mysql.addContact(contactsList);
                            if (Id != -1) {
                                contactsList.setId(Id);
                                loaded.add(contactsList);
                            }
                        } else {
                            contactsList.setId(contactsLists.get(0).getId());
                            loaded.add(contactsList);
                        }
                    }
                }
                cursor.close();
                // Assigned once after the whole cursor is read, so the field never holds a
                // half-built list; when the query returns null the field keeps the empty list from
                // onCreate.
                contactsLists = loaded;
            }
    }

    /**
     * Finds the contact for a number through PhoneLookup, opens that contact's photo stream,
     * decodes it and re-encodes it as a Base64 PNG string. Returns null when no contact matches,
     * the contact has no photo, the bytes cannot be decoded or an IOException occurs.
     */
    public String retrieveContactPhoto(Context context, String number) {

        String contactId = null;
        // Uri.encode keeps characters such as '+' or '#' in a number from being read as URI
        // syntax.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID}, null, null,
                null);

        if (cursor != null) {
            // When several contacts match the number, the loop leaves the id from the last row.
            while (cursor.moveToNext()) {
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
            }
            cursor.close();
        }

        InputStream inputStream;
        try {
            inputStream = null;
            if (contactId != null) {
                Uri contactUri2 = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI,
                        Long.valueOf(contactId));
                inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), contactUri2);
            }
            if (inputStream != null) {
                Bitmap photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (photo == null)
                    return null;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT inserts
                // line breaks in the encoded text.
                photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Toggles the row's entry the same way as a tap on the row, then copies the new state onto
     * entries with the same number in the full list and the chosen group, and refreshes the
     * adapters and the Send count. Failures are logged rather than thrown.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {

            // The check box's parent is taken as the row view, and its child index within the
            // ListView picks the entry from the current adapter.
            ViewGroup row = (ViewGroup) buttonView.getParent();
            ContactsAdapter adapter = (ContactsAdapter) lvContacts.getAdapter();
            ContactsList element = adapter
                    .getItem(lvContacts.indexOfChild(row));
            if (element.isChecked()) {
                element.setChecked(false);
                if(SeletedContacts!= null && SeletedContacts.contains(element))
                    SeletedContacts.remove(element);
            } else {
                element.setChecked(true);
                if(SeletedContacts!= null && !SeletedContacts.contains(element))
                    SeletedContacts.add(element);
            }
            try{
                if (!isChecked){

                    for (ContactsList Contacts : SeletedContacts)
                    {
                        if (Contacts.getNumber().equals(element.getNumber()))
                            SeletedContacts.remove(Contacts);
                    }
                }

                // Copies the state to full-list entries with the same number; since init keeps one
                // entry per number, at most one entry changes here.
                for (ContactsList Contacts : contactsLists){
                    if (Contacts.getNumber().equals(element.getNumber()))
                        if (Contacts.isChecked()!= isChecked) {
                            Contacts.setChecked(isChecked);
                            listAdapter.notifyDataSetChanged();
                        }
                }
                // Before any group has been chosen GroupContactsList is null; the exception this
                // raises is caught by the inner catch, so the refresh and label update below still
                // run.
                for (ContactsList gList : GroupContactsList){
                    if (gList.getNumber().equals(element.getNumber()) )
                        if (gList.isChecked() != isChecked) {
                            gList.setChecked(isChecked);
                            for (ContactsList Contacts : contactsLists){
                                if (Contacts.getNumber().equals(gList.getNumber()))
                                    if (Contacts.isChecked()!= gList.isChecked()) {
                                        Contacts.setChecked(gList.isChecked());
                                        listAdapter.notifyDataSetChanged();
                                    }
                            }
                            groupAdapter.notifyDataSetChanged();
                        }
                }
            }
            catch (Exception e){
                e.printStackTrace();
                Log.w("DS","OnContactListScroll Error54645 - "+e.getMessage());
            }

            // Refreshes whichever adapter the checked row belongs to, which covers the search and
            // selected views as well.
            adapter.notifyDataSetChanged();

            SendMsg.setText("Send \n"+SeletedContacts.size());
        }
        catch (Exception e)
        {
            Log.w("DS LIST ERROR",e);
        }
    }

    /**
     * Only the Send button is handled. It builds a numbered list of the selected numbers, e.g. "1.
     * 111" and "2. 222" on separate lines for two selections, and hands it with MSG to Confirm;
     * with nothing selected it only shows a toast.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnContactDataSendMsg) {
            int j = 0;
            if (SeletedContacts != null && SeletedContacts.size() > 0)
            {
                String str = "";
                for (ContactsList contactsList : SeletedContacts) {
                    j++;
                    if (str == "")
                        str = j + ". " + contactsList.getNumber();
                    else
                        str += "\n" + j + ". " + contactsList.getNumber();
                }
                Confirm(str, MSG);
            }
            else
                Toast.makeText(mContext, "Please Select a contact and try again !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the message and the numbered list with three choices: Send, Edit Message (opens
     * EditMessage) and Alter Numbers (swaps the list so the selection can change). Numbers is only
     * display text; sending reads SeletedContacts at the moment Send is pressed.
     */
    public void Confirm(final String Numbers, final String Msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Your Message:\n" + Msg + "\n\nSelected Numbers:\n\n" + Numbers);
        alert.setTitle("Please Confirm..!");
        alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Requires MSG to be longer than 5 characters: a 6-character text is sent, while a
                // 5-character one is refused and the edit dialog opens with the text passed in.
                if (MSG != null && MSG.length() > 5) {
                    int m = 0;

                    // One sendSMS call per selected entry; m counts calls made, not messages
                    // confirmed as sent.
                    for (ContactsList contactsList : SeletedContacts) {
                        m++;
                        sendSMS(contactsList.getNumber(), MSG);
                    }
                    // nums has collected every number sendSMS was called with; resetting it after
                    // the report keeps the next batch from being reported with these numbers.
                    saveSentReport(nums);
                    nums = null;
                    Toast.makeText(ContactData.this, "Total " + m + " Messages Sent", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "You cannot send the message which length is less than 5 characters.\nPlease enter your message text and try again.", Toast.LENGTH_LONG).show();
                    EditMessage(Numbers, Msg);
                }
            }
        });
        alert.setNegativeButton("Edit Message", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditMessage(Numbers, Msg);
            }
        });
        // Shows either only the selected entries, so taps can uncheck them, or the full list, so
        // more can be checked; the confirm dialog is not reopened and Send must be pressed again.
        alert.setNeutralButton("Alter Numbers", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle("Select from")
                        .setIcon(R.mipmap.ic_logo)
                        .setItems(new String[]{"Remove from selected", "Add from contacts"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        lvContacts.setAdapter(selectedAdapter);
                                        break;

                                    case 1:
                                        lvContacts.setAdapter(listAdapter);
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Keeps one report per day in ".sentReport" with the shape {"date": d, "data": [{"Name",
     * "Number"}]}. A contact is included when its number is one of the comma-joined numbers in
     * Number.
     */
    private void saveSentReport(String Number){
        try {
            JSONObject SentMsgs = null, responseData;
            JSONArray responseArray = null;
            Calendar calendar = Calendar.getInstance();
            // Only the day of the month is stored, so two dates with the same day number, such as
            // the 5th of two different months, count as the same day here.
            int date = calendar.get(Calendar.DATE);
            boolean isCreate = true;

            ExtraFunctions functions = new ExtraFunctions(mContext);

            // With no stored text getData is null and the code goes straight to building a new
            // report.
            String getData = functions.readlicense("files", ".sentReport");
            if (getData != null)
            {
                int Oldate = 0;
                // If the text cannot be parsed, Oldate stays 0 and the report is rebuilt from
                // scratch, replacing the stored text.
                try {
                    SentMsgs = new JSONObject(getData);

                    responseArray = SentMsgs.getJSONArray("data");
                    Oldate = SentMsgs.getInt("date");
                }
                catch (Exception e){
                    Log.w("DS 6548465Error",e);
                }
                // A report from today already exists: append to it
                if (Oldate != 0 && Oldate == date) {
                    isCreate = false;
                    // New entries go after the existing ones, starting at index count.
                    int count = responseArray.length();
                    for (ContactsList contactsList : contactsLists) {
                        // Wrapping both sides in commas makes the test match whole numbers only:
                        // with Number "111,222" the text ",111,222," contains ",222," but not
                        // ",11,". Only numbers present in contactsLists are written.
                        if (("," + Number + ",").contains("," + contactsList.getNumber() + ",")){
                            JSONObject obj = new JSONObject();
                            obj.put("Name", contactsList.getName());
                            obj.put("Number", contactsList.getNumber());
                            responseArray.put(count, obj);
                            count++;
                        }
                    }
                    // The whole report is written back, including the entries already stored for
                    // today.
                    functions.makelicense("files", ".sentReport", SentMsgs.toString(), true);
                }

            }
            // Reached when nothing was stored, the stored text failed to parse, or its day differs
            // from today; today's numbers then replace the old report.
            if (isCreate) {
                responseArray = new JSONArray();
                responseData = new JSONObject();

                int count = 0;

                for (ContactsList contactsList : contactsLists) {
                    if (("," + Number + ",").contains("," + contactsList.getNumber() + ",")){
                        JSONObject obj = new JSONObject();
                        obj.put("Name", contactsList.getName());
                        obj.put("Number", contactsList.getNumber());
                        responseArray.put(count, obj);
                        count++;
                    }
                }
                responseData.put("date",date);
                responseData.put("data" , responseArray);

                functions.makelicense("files", ".sentReport", responseData.toString(), true);
            }
        }
        catch (NullPointerException | JSONException e){
                Log.w("DS Contact 25Error",e);
        }catch (Exception e){
            Log.w("DS 54Error",e);
        }
    }

    /**
     * Lets the user change the message in a dialog prefilled with Msg. Save stores the text in MSG
     * and reopens Confirm with it, unless it is over 320 characters, in which case a toast shows
     * the length and the dialog reopens with the earlier Msg. Cancel returns to Confirm with Msg
     * and leaves MSG unchanged.
     */
    public void EditMessage(final String Numbers, final String Msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText etMsg = new EditText(this);
        LinearLayout.LayoutParams etEditParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etMsg.setLayoutParams(etEditParms);
        etMsg.setText(Msg);
        alert.setView(etMsg);
        alert.setTitle("Edit Message");
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // MSG is set before the length check, so an over-long text stays in MSG while the
                // edit dialog reopens showing the earlier text.
                MSG = etMsg.getText().toString();

                if (MSG.length() > 320) {
                    Toast.makeText(ContactData.this, "Maximum Messages Send Limit : 2\nand You Entered: " + MSG.length(), Toast.LENGTH_LONG).show();
                    EditMessage(Numbers, Msg);
                } else
                    Confirm(Numbers, MSG);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Confirm(Numbers, Msg);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Comma-joined numbers passed to sendSMS since the last report, e.g. "111,222"; null when
     * nothing has been sent since then.
     */
    private String nums = null;
    /**
     * Increases with every send so each sendSMS call gets its own request code.
     */
    private int smsRequestCode = 0;
    /**
     * Receivers registered by sendSMS and not yet unregistered; entries leave it through
     * unregisterSmsReceiver or onDestroy.
     */
    private final ArrayList<BroadcastReceiver> smsReceivers = new ArrayList<>();

    /**
     * Sends one text to Number and registers two receivers that show a toast for its sent and
     * delivered results, each unregistering itself on its first matching broadcast. The number is
     * also appended to nums for saveSentReport.
     */
    public void sendSMS(final String Number, String message) {
        // Broadcast actions the system fires through sentPI and deliveredPI; the receivers below
        // filter on the same strings.
        String SENT = "SENT";
        String DELIVERED = "SMS_DELIVERED";

        // A fresh request code per call gives each send its own PendingIntent, carrying the
        // number it was sent to.
        int requestCode = smsRequestCode++;
        PendingIntent sentPI = PendingIntent.getBroadcast(this, requestCode,
                new Intent(SENT).putExtra("number", Number), PendingIntent.FLAG_UPDATE_CURRENT);

        // Shares the request code with sentPI but uses a different action, so the two
        // PendingIntents stay distinct.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, requestCode,
                new Intent(DELIVERED).putExtra("number", Number), PendingIntent.FLAG_UPDATE_CURRENT);

        //---when the SMS has been sent---
        BroadcastReceiver sentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Every registered SENT receiver gets each SENT broadcast, so the number extra
                // picks out the result meant for this call and results for other numbers are
                // ignored.
                if (!Number.equals(arg1.getStringExtra("number")))
                    return;
                unregisterSmsReceiver(this);
                // Result codes other than the ones listed show no toast, though the receiver has
                // already been unregistered.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(ContactData.this, "sms was sent to "+Number,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 1: // SmsManager.RESULT_ERROR_GENERIC_FAILURE
                        Toast.makeText(ContactData.this, "GENERIC FAILURE OR PLEASE CHECK YOUR SMS BALANCE!",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 2: // SmsManager.RESULT_ERROR_RADIO_OFF
                        Toast.makeText(ContactData.this, "SMS NOT SENT!\nPlease Check Your SIM is ACTIVE OR NOT.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 3: // SmsManager.RESULT_ERROR_NULL_PDU
                        Toast.makeText(ContactData.this, "NULL PDU",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 4: // SmsManager.RESULT_ERROR_NO_SERVICE
                        Toast.makeText(ContactData.this, "SMS SERVICES ERROR OR PLEASE CHECK YOUR SMS BALANCE!",
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // Listed before registering so onDestroy can unregister it even if no result ever arrives.
        smsReceivers.add(sentReceiver);
        mContext.registerReceiver(sentReceiver, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        BroadcastReceiver deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Same number check as the sent receiver, applied to delivery reports.
                if (!Number.equals(arg1.getStringExtra("number")))
                    return;
                unregisterSmsReceiver(this);
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(ContactData.this, "Message Received :"+Number,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(ContactData.this, "Message was not Received :"+Number,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        smsReceivers.add(deliveredReceiver);
        mContext.registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));

        // getDefault uses the device's default SMS subscription.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(Number, null, message, sentPI, deliveredPI);
        // For sends to 111 then 222, nums goes from null to "111" to "111,222".
        if (nums == null)
            nums = Number;
        else
            nums = nums + "," + Number;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including home/up, goes to menuFunctions with its id; returning true marks
        // each as handled here.
        menuFunctions functions = new menuFunctions(this, item.getItemId());
        functions.onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        // Stored so the hardware menu key can open it later.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The hardware menu key triggers the main_menu item instead of the default key
            // handling.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Code to open the menu
                mainMenu.performIdentifierAction(R.id.main_menu, 0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the contact groups. Titles are collected in a list and ids are joined with commas,
     * then split again, so Labels[i] pairs with Ids[i] by position. Returns null when the query
     * fails or yields no rows. With no groups, setgroupClick is never called, so the group button
     * gets no listener.
     */
    public ArrayList<GroupList> getGroupoList() {
        ArrayList<GroupList> groups = new ArrayList<>();
        Cursor res = null;
        try {
            // A failure here is only logged; res stays null and the method ends up returning null.
            res = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID,
                            ContactsContract.Groups.TITLE},
                    null,
                    null,
                    null);
        }
        catch (Exception e){
            Log.w("DS Group Error:216",e);
        }
        try {
            if (res != null && res.getCount() > 0) {
            String gName, gID, gTitle = "", gcID = "";
            ArrayList<String> names = new ArrayList<>();
            while (res.moveToNext()) {

                gName = res.getString(res.getColumnIndex(ContactsContract.Groups.TITLE));
                gID = res.getString(res.getColumnIndex(ContactsContract.Groups._ID));
                // Keeps the text after the "Group:" prefix, so "Group: Friends" becomes "Friends".
                if (gName.contains("Group:"))
                    gName = gName.substring(gName.indexOf("Group:") + "Group:".length()).trim();

                // Any title containing "Favorite_" is shown as just "Favorite".
                if (gName.contains("Favorite_"))
                    gName = "Favorite";

                // Groups whose titles contain "Starred in Android" or "My Contacts" are not
                // offered.
                if (!gName.contains("Starred in Android") && !gName.contains("My Contacts")) {

                    // An id already in gcID is not added twice: with gcID "3,5" and gID "5",
                    // ",3,5," contains ",5,", so Add is false.
                    boolean Add = !("," + gcID + ",").contains("," + gID + ",");
                    if (Add)
                        names.add(gName);

                    // Appends gName to gTitle and gID to gcID only when Add is true; gTitle is
                    // used only to check that some group was kept.
                    gTitle = gTitle.equals("") ? Add ? gName : gTitle : Add ? gTitle + "," + gName : gTitle;
                    gcID = gcID.equals("") ? Add ? gID : gcID : Add ? gcID + "," + gID : gcID;
                    Log.w("DS Group","Title: "+gName+", ID: "+gID);
                }
            }

            // When every group was filtered out the picker gets no listener and an empty list is
            // returned.
            if (!gcID.equals("") && !gTitle.equals("")) {
                // Entry "0" stands for all contacts
                gcID = "0," + gcID;
                names.add(0, "Get All Contacts");

                String[] Labels = names.toArray(new String[0]);
                String[] Ids = gcID.split(",");
                try {
                    setgroupClick(Ids, Labels);
                }
                catch (Exception e){
                    Log.w("DS GRPCLK Error:55468", e);
                }

                for (int i = 0; i<Ids.length; i++) {
                    GroupList groupList = new GroupList(Ids[i], Labels[i]);
                    groups.add(groupList);
                }
            }
            return groups;
        }
        }
        catch (Exception e){
            Log.w("DS Grouop Error:5465",e);
        }
        finally {
            if (res != null)
                res.close();
        }
        return null;
    }

    /**
     * Finds the members of one group and returns the matching entries from contactsLists.
     * Membership rows give contact ids; for each contact its phone rows are read and the first
     * one's _ID is matched against each entry's cID. Returns an empty list when nothing matches or
     * the query yields no cursor.
     */
    public ArrayList<ContactsList> getGroupContacts(String groupID) {
        ArrayList<ContactsList> contactsLists_ = new ArrayList<>();
        String phoneNameList = "";

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] mProjectionGPS = new String[]{
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME};

        // For group membership rows, data1 holds the group's row id, so this picks the contacts in
        // group groupID.
        String mSelectionClause = "data1=" + groupID + " AND mimetype='vnd.android.cursor.item/group_membership'";

        Cursor mCur = mContext.getContentResolver().query(uri,
                mProjectionGPS,
                mSelectionClause,
                null,
                null);
        if (mCur != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            mCur.moveToFirst();
            String contactId;
            while (!mCur.isAfterLast()) {
                int columnIndex = mCur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                contactId = mCur.getString(columnIndex);
                mCur.getString(mCur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                // Phone rows of one contact; a contact with no number adds nothing.
                Cursor tlCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, //0
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,  //3
                                ContactsContract.CommonDataKinds.Phone._ID},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                "=" + contactId,
                        null, //selection
                        null);

                if (tlCur != null) {
                    while (tlCur.moveToNext()) {
                        String tlContactId = tlCur.getString(tlCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)); //0
                        // phoneNameList records contact ids already handled, e.g. ",7" after
                        // contact 7; ",7," is then found in ",7,", so later phone rows of contact
                        // 7 are skipped and only its first number is matched.
                        if (!(phoneNameList + ",").contains("," + tlContactId + ",")) {
                            phoneNameList += "," + tlContactId;
                            for(ContactsList list: contactsLists)
                            {
                                // Compares with the phone row's _ID, which init stored as cID.
                                if(list.getcID().equals(tlCur.getString(tlCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))))
                                    contactsLists_.add(list);
                            }
                        }
                    }
                    tlCur.close();
                }
                mCur.moveToNext();
            }
            mCur.close();
        }
        else
            Log.w("DS DATA","NULL");
        return contactsLists_;
    }

    /**
     * Shows a progress dialog, runs init on a new thread, then on the main thread dismisses the
     * dialog, sorts and shows the full list and loads the groups. Both posts go to the main looper
     * in order, so the dialog is created before the dismiss runs.
     */
    public void startSync() {
        // A one-element array lets the two inner Runnables share and reset the dialog, since a
        // captured local cannot be reassigned.
        final ProgressDialog[] progressDialog = {null};
        new Thread(new Runnable() {
            public void run() {
                new Handler(getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressDialog[0] = new ProgressDialog(mContext);
                                    progressDialog[0].setTitle("Please wait..!");
                                    progressDialog[0].setMessage("OnContactListScroll load in list.");
                                    progressDialog[0].show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.w("DS", "OnContactListScroll Error - "+e);
                                }
                            }
                        });
                // Runs on the worker thread, so the contact queries, photo loading and table
                // inserts stay off the main thread.
                init();
                new Handler(getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog[0] != null && progressDialog[0].isShowing()) {
                                    progressDialog[0].dismiss();
                                    progressDialog[0] = null;
                                }

                                // Sorting and adapter creation happen on the main thread after
                                // init has swapped in the new list.
                                Collections.sort(contactsLists);
                                listAdapter = new ContactsAdapter(mContext, R.layout.contact_list_item, contactsLists);
                                lvContacts.setAdapter(listAdapter);

                                // Runs on the main thread and also installs the group button's
                                // listener through setgroupClick.
                                groupList = getGroupoList();

                            }
                        });
            }
        }).start();
    }
}
