/*
 * Lets the user load contacts from a CSV file and act on them. Files come from a scan of a storage
 * directory or from the system content picker. Each file is parsed into rows; a file with several
 * columns gets an on-screen panel for naming its columns before the rows become ContactsList
 * entries, while a one-column file is read as bare numbers. One ListView is reused throughout, and
 * the click, search and back handlers decide what to do by checking which adapter it currently
 * holds: the file list, all contacts, a search result or the selected contacts. Selection is kept
 * both as checked flags on each ContactsList and as the selectedContacts list that the bottom
 * buttons read. The host activity must implement CSVFragmentInterface, and onCreateView must have
 * run before prepareList or getCsvContacts, because both touch its views.
 */
package in.ixradex.discover_branding;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVFragment extends Fragment{
    /**
     * Root view from onCreateView, kept so getCSVFiles can look up the picker button again when
     * that field is null.
     */
    View MainV = null;
    Context context;
    CSVFragmentInterface fragmentInterface;
    ListView csvlistView;
    LinearLayout bottomButtonsBox, viewSelected, deleteSelected, addToContacts, sendMessage, keysSelectionBox;
    ImageView toggleBottomButtons, imageViewSelected, imageDeleteSelected, imageAddToContacts, imageSendMessage;
    EditText searchInput;
    Button openCSV;
    TextView tvViewSelected, tvDeleteSelected, tvAddToContacts, tvSendMessage;
    /**
     * Request code passed to startActivityForResult for the content picker and matched again in
     * onActivityResult.
     */
    private static final int GET_CSV_FILE = 1313;

    /**
     * Adapter over the full, sorted csvList; the search watcher puts it back when the search text
     * is cleared from a filtered file list.
     */
    CsvAdapter csvAdapter;
    /**
     * Adapter over the full csvContactsList; the delete, search and item-click code compares the
     * current adapter against it by reference.
     */
    ContactsAdapter csvContactsAdapter;
    /**
     * Adapter over the latest contact search result; its list is rebuilt on each keystroke from
     * csvContactsList.
     */
    ContactsAdapter searchAdapter;
    ArrayList<ContactsList> searchContactList;
    /**
     * Every CSV file found by the last directory scan; file searches always filter this list,
     * never the previous result.
     */
    ArrayList<CSVList> csvList;
    ArrayList<CSVList> csvSearchList;
    /**
     * Every contact parsed from the open CSV; checked flags on these objects are what
     * selectedContacts is rebuilt from.
     */
    ArrayList<ContactsList> csvContactsList;
    /**
     * Contacts that are currently checked; null before any selection, and reset to null when the
     * file list is reloaded empty.
     */
    ArrayList<ContactsList> selectedContacts;
    /**
     * Adapter over selectedContacts, shown while selectedVisible is true, so clicked positions
     * index into selectedContacts.
     */
    ContactsAdapter selectAdapter;
    /**
     * True only while the ListView shows selectAdapter; the view-selected, delete, item-click and
     * back handlers all branch on it.
     */
    private boolean selectedVisible;
    public boolean isSelectedVisible() {return selectedVisible;}
    public void setSelectedVisible(boolean selectedVisible) {this.selectedVisible = selectedVisible;}

    /**
     * Created in onCreate and used only by the add-to-contacts button, to check for existing
     * numbers and insert new ones.
     */
    ContactsMysql mysql;
    ExtraFunctions extraFunctions;
    DSAnimations animations;
    /**
     * Set by hideViewBottomButtons: true after the show branch runs, false after the hide branch
     * runs.
     */
    private boolean isBottomButtonsVisible;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public CSVFragment(){}

    /**
     * Stores the context for later use and takes the host as the callback target.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException when the host activity does not implement
        // CSVFragmentInterface.
        fragmentInterface = (CSVFragmentInterface) context;
    }

    /**
     * The database helper needs the context, which onAttach has already stored, since onAttach
     * runs before onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mysql = new ContactsMysql(context);
    }

    /**
     * Finds and wires every view, then leaves the list empty with only the picker button showing;
     * the bottom bar, its toggle and the search box stay hidden until a list is loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_csvfragment, container, false);
        MainV = v;
        // Starts empty so that, where getCSVFiles does not scan storage, its size check sends the
        // user to the picker.
        csvList = new ArrayList<>();
        extraFunctions = new ExtraFunctions(context);
        animations = new DSAnimations(context);

        csvlistView = v.findViewById(R.id.lvCSVFragment);
        csvlistView.setOnItemClickListener(onItemClickListener);

        bottomButtonsBox = v.findViewById(R.id.llCSVFragmentBottomButtons);
        // The bottom action bar is made visible only once contacts have been parsed.
        bottomButtonsBox.setVisibility(View.GONE);

        //Layouts
        viewSelected = v.findViewById(R.id.llCSVFragmentViewSelected);
        deleteSelected = v.findViewById(R.id.llCSVFragmentDeleteSelected);
        addToContacts = v.findViewById(R.id.llCSVFragmentAddToContacts);
        sendMessage = v.findViewById(R.id.llCSVFragmentSendMessage);
        //ImageViews
        toggleBottomButtons = v.findViewById(R.id.ivCSVFragmentToggleBottomButtons);
        // The toggle appears together with the bottom bar when contacts load.
        toggleBottomButtons.setVisibility(View.GONE);
        imageViewSelected = v.findViewById(R.id.ivCSVFragmentViewSelected);
        imageDeleteSelected = v.findViewById(R.id.ivCSVFragmentDeleteSelected);
        imageAddToContacts = v.findViewById(R.id.ivCSVFragmentAddToContacts);
        imageSendMessage = v.findViewById(R.id.ivCSVFragmentSendMessage);

        //Edit Texts
        searchInput = v.findViewById(R.id.etCSVFragmentSearchContacts);
        // The search box appears once a file list or contact list is on screen.
        searchInput.setVisibility(View.GONE);
        searchInput.addTextChangedListener(searchWatcher);

        //Buttons
        openCSV = v.findViewById(R.id.btnCSVFragmentSelectCSV);
        //TextViews
        tvViewSelected = v.findViewById(R.id.tvCSVFragmentViewSelected);
        tvDeleteSelected = v.findViewById(R.id.tvCSVFragmentDeleteSelected);
        tvAddToContacts = v.findViewById(R.id.tvCSVFragmentAddToContacts);
        tvSendMessage = v.findViewById(R.id.tvCSVFragmentSendMessage);

        //set Click Listeners
        toggleBottomButtons.setOnClickListener(new View.OnClickListener() {
            // Passing the current flag toggles the bar: true takes the hide branch and stores
            // false, false takes the show branch and stores true.
            @Override
            public void onClick(View v) {
                hideViewBottomButtons(isBottomButtonsVisible);
            }
        });

        viewSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is turned on only when there is a selection to show; turning it off
                // always flips it.
                if(!isSelectedVisible()){
                    if(selectedContacts != null && selectedContacts.size() > 0){
                        setSelectedVisible(true);
                        imageViewSelected.setImageResource(R.drawable.ic_action_list);//set image view selected image to view contacts
                        tvViewSelected.setText("View All Contacts");
                        // The adapter wraps the live selectedContacts list, which is what lets
                        // item clicks in this view index it by position.
                        selectAdapter = new ContactsAdapter(context, R.layout.contact_list_item, selectedContacts);
                        csvlistView.setAdapter(selectAdapter);
                    }else{
                        Toast.makeText(context, "Contact(s) not selected yet!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    setSelectedVisible(false);
                    if(csvContactsList != null && csvContactsList.size() > 0){
                        //adapter with all contacts
                        imageViewSelected.setImageResource(R.drawable.ic_action_list_check);
                        tvViewSelected.setText("View Selected");
                        // A fresh adapter over csvContactsList, so checked flags changed in the
                        // selected view show here too.
                        csvContactsAdapter = new ContactsAdapter(context, R.layout.contact_list_item, csvContactsList);
                        csvlistView.setAdapter(csvContactsAdapter);
                    }else{
                        Toast.makeText(context, "Contact(s) not available to show!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Removes every selected contact from the parsed list, clears the selection and shows the
        // full list again; with nothing left, it goes back to the file list.
        deleteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedContacts != null && selectedContacts.size() > 0){
                    for(ContactsList contact : selectedContacts){
                        // List.remove matches by equals, so each selected object is taken out of
                        // csvContactsList. For example, 5 contacts with 2 selected leave 3.
                        csvContactsList.remove(contact);
                    }
                    // The selection starts over; the old list object is still held by
                    // selectAdapter if that adapter is on screen.
                    selectedContacts = new ArrayList<>();
                    if(csvContactsList != null && csvContactsList.size() > 0){
                        if(isSelectedVisible()){ //user in selected contacts view
                            // In the selected view the current adapter is selectAdapter, whose
                            // list still holds the removed items, so it is refreshed before being
                            // swapped out.
                            ArrayAdapter<ContactsList> adapter = (ArrayAdapter<ContactsList>) csvlistView.getAdapter();
                            if(adapter != null && adapter.getCount() > 0){
                                adapter.notifyDataSetChanged();
                            }
                            setSelectedVisible(false);
                            imageViewSelected.setImageResource(R.drawable.ic_action_list_check);
                            tvViewSelected.setText("View Selected");
                            // csvContactsAdapter wraps csvContactsList, so notifying it shows the
                            // removals before it is attached again.
                            csvContactsAdapter.notifyDataSetChanged();
                            csvlistView.setAdapter(csvContactsAdapter);
                        }else{//user in main contacts Adapter
                            csvContactsAdapter.notifyDataSetChanged();
                            csvlistView.setAdapter(csvContactsAdapter);
                        }
                    }else{//No contacts exists in adapter go back to select From CSV
                        // Every contact was deleted, so the screen returns to the CSV file list,
                        // or to the picker if no files are found.
                        prepareList(context); //Reload the list of CSV files
                    }
                }else{
                    Toast.makeText(context, "You have not select any contact from list to delete!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        addToContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts selected contacts whose number is not yet stored and reports how many
                // were added and how many already existed.
                if(selectedContacts != null && selectedContacts.size() > 0){
                    int saved = 0, duplicate = 0;
                    for(ContactsList contact : selectedContacts){
                        // A null result is treated as no stored contact with this number, so only
                        // then is an insert tried.
                        if(mysql.getContacts("SELECT * FROM CONTACT_TABLE WHERE CONTACT_NUMBER = ?", new String[]{contact.getNumber()}) == null){

                            // Only a positive result from addContact is counted; a failed insert
                            // falls into neither count. For example, 4 selected with 1 already
                            // stored and 3 inserted shows 3 added and 1 existing.
                            if(mysql.addContact(contact) > 0){
                                saved++;
                            }
                        }else{
                            duplicate++;
                        }
                    }
                    Toast.makeText(context, "Total " + saved + " contact(s) added and \n" + duplicate + " contacts exists", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context, "Please select contact(s) to add!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The live selectedContacts list is handed to the host activity, not a copy.
                if(selectedContacts != null && selectedContacts.size() > 0){
                    fragmentInterface.OnCSVSendMessage(selectedContacts); //sent contacts to activity got ready from CSV
                }else{
                    Toast.makeText(context, "Please select contacts to send SMS!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        openCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system for any openable text document; the chosen URI arrives in
                // onActivityResult under GET_CSV_FILE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/*");

                startActivityForResult(intent, GET_CSV_FILE);
            }
        });

        // Container for the column-naming panels that getCsvContacts and askColumnNames build at
        // run time.
        keysSelectionBox = v.findViewById(R.id.llCSVFragmentKeysSelectionBox);
        // Scroll direction drives the host's action bar and hides the bottom bar.
        csvlistView.setOnScrollListener(listScrollListener);

        return v;
    }

    /**
     * Filters whichever kind of list is showing, using the adapter attached when the text changed
     * to pick between file search and contact search.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Read before any change, so a filtered adapter still counts as the same mode as the
            // full one.
            ArrayAdapter adapter = (ArrayAdapter) csvlistView.getAdapter();
            String searchTxt = s.toString();
            if(searchTxt.length() > 0){
                // The file list and the contact list are filtered from their full lists. File
                // names are matched case-insensitively. Contacts match on name case-insensitively
                // or on a plain substring of the number. With no match, the current list stays.
                if(adapter instanceof CsvAdapter){
                    if(csvList != null && csvList.size() > 0){
                        // Rebuilt from the full csvList on every change, so deleting characters
                        // widens the result again. For example, "con" then "co" matches at least
                        // as many files the second time.
                        csvSearchList = new ArrayList<>();
                        for(CSVList csvListItem : csvList){
                            if(csvListItem.getName().toLowerCase().contains(s.toString().toLowerCase())){
                                csvSearchList.add(csvListItem);
                            }
                        }
                        if(csvSearchList.size() > 0){
                            CsvAdapter csvSearchAdapter = new CsvAdapter(context, R.layout.custom_csv_item, csvSearchList);
                            csvlistView.setAdapter(csvSearchAdapter);
                        }else{
                            Toast.makeText(context, "Match not found!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }else if(adapter == csvContactsAdapter || adapter == searchAdapter){
                    // Matches against the adapter by reference, so the selected-contacts view,
                    // whose adapter is selectAdapter, is never filtered.
                    if(csvContactsList != null && csvContactsList.size() > 0){
                        searchContactList = new ArrayList<>();
                        for(ContactsList contacts : csvContactsList){
                            // The number is compared without case folding; typing "987" matches
                            // any number that contains those digits in a row.
                            if(contacts.getName().toLowerCase().contains(s.toString().toLowerCase()) || contacts.getNumber().contains(s.toString())){
                                searchContactList.add(contacts);
                            }
                        }
                        if(searchContactList.size() > 0){
                            searchAdapter = new ContactsAdapter(context, R.layout.contact_list_item, searchContactList);
                            csvlistView.setAdapter(searchAdapter);
                        }else{
                            Toast.makeText(context, "Match not found!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }else if(adapter == searchAdapter){
                // An emptied box shows the whole list again.
                csvlistView.setAdapter(csvContactsAdapter);
            }else if(adapter instanceof CsvAdapter){
                // The instanceof check also matches a filtered CsvAdapter, so an emptied box
                // restores the full csvAdapter file list.
                csvlistView.setAdapter(csvAdapter);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {  }
    };

    /**
     * Reports scroll direction to the host and hides the bottom bar on any scroll of the list.
     */
    AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        // First visible position from the previous callback; comparing it with the new one gives
        // the direction.
        int lastListViewItem = 0;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {  }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The switch reacts only to this fragment's list, which is the only view it is
            // attached to.
            switch (view.getId()){
                case R.id.lvCSVFragment:
                    // For example, moving from first visible item 5 to 3 counts as scrolling up,
                    // and the host is told to show its action bar.
                    if(lastListViewItem > firstVisibleItem){//scrolling upwards
                        fragmentInterface.OnCSVListScroll(false); //showing actionBar
                        hideViewBottomButtons(true);
                    }
                    // Both directions pass true, so each scroll runs the hide branch of
                    // hideViewBottomButtons.
                    if(lastListViewItem < firstVisibleItem){//scrolling downwards
                        fragmentInterface.OnCSVListScroll(true); //hiding ActionBar
                        hideViewBottomButtons(true);
                    }
                    // Calls with the same first visible item change neither branch and only store
                    // the position again.
                    lastListViewItem = firstVisibleItem;
                    break;
            }
        }
    };

    /**
     * Loads the CSV file list once storage access is known to be granted, or asks for it first.
     */
    void prepareList(Context context){
        // Before Android 6.0 storage permission is granted at install, so files are read at once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            getCSVFiles(context);
        }else{
            // The flag stored after an earlier grant skips the runtime check.
            if(mCons.isStoragePermission()){
                getCSVFiles(context);
            }else if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // Explains the need first; the OK button then raises the system permission prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setIcon(R.mipmap.ic_logo)
                        .setTitle("Permission Required.!")
                        .setMessage("To fetch CSV files from device storage DS Branding requires storage permission.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7913);
                                }
                            })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }else{
                // Already granted, so the flag is stored and later calls skip the check.
                mCons.setStoragePermission(true);
                getCSVFiles(context);
            }
        }
    }

    /**
     * Fills the ListView with the sorted CSV file list, or, when none are found, clears all
     * contact state and shows the picker button again.
     */
    void getCSVFiles(Context context){
        try {
            // Storage is scanned only below Android 10; on later versions csvList keeps whatever
            // it held, so it is empty on first use and the picker is shown.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                if(extraFunctions == null){
                    extraFunctions = new ExtraFunctions(context);
                }
                // getCsvList returns null when the directory cannot be listed, and the null then
                // leads to the picker branch below.
                if(extraFunctions.getStorageDirectory() != null)
                    csvList = getCsvList(extraFunctions.getStorageDirectory());
            }

            if(csvList != null && csvList.size() > 0){
                //sort all CSV files list
                Collections.sort(csvList);
                // Sorting relies on the ordering CSVList defines, and csvAdapter keeps this sorted
                // list for the search watcher to restore.
                csvAdapter = new CsvAdapter(context, R.layout.custom_csv_item, csvList);
                csvlistView.setAdapter(csvAdapter);

                openCSV.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
            }else{
                // ReSetting the values may have old References
                csvContactsList = new ArrayList<>();
                // When contacts were loaded earlier, their adapter, lists and selection are
                // dropped along with the list view's adapter, so onBackPressed sees a null
                // adapter.
                if(csvContactsAdapter != null){
                    csvlistView.setAdapter(null);//it will clear the list view
                    csvContactsAdapter = null;
                    csvContactsList = null;
                    selectAdapter = null;
                    selectedContacts = null;
                }

                // The field can be null here, so the button is found again from the stored root
                // view.
                if(openCSV == null){
                    openCSV = MainV.findViewById(R.id.btnCSVFragmentSelectCSV);
                }
                openCSV.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.GONE);
                bottomButtonsBox.setVisibility(View.GONE);
                toggleBottomButtons.setVisibility(View.GONE);

            }
        }catch (Exception e){
            // Any failure is only logged, leaving the screen as it was.
            e.printStackTrace();
        }
    }

    /**
     * Lists every regular file directly inside the directory whose name ends in ".csv", matched
     * case-sensitively, so "DATA.CSV" is skipped; sub-directories are not searched.
     */
    public ArrayList<CSVList> getCsvList(File parentDir){
        // File.listFiles returns null when the path is not a directory or cannot be read, which
        // leads to the null return at the end.
        File[] files = parentDir.listFiles();
        ArrayList<CSVList> csvList = new ArrayList<>();
        if(files != null) {
            //only CSV files directly inside the directory are listed, sub directories are skipped
            for (int i = 0; i < files.length; i++) {
                String fileName;
                if (!files[i].isDirectory()) {
                    CSVList csvItem;
                    if (files[i].getName().endsWith(".csv")) {
                        fileName = files[i].getName();

                        String path = files[i].getPath();
                        csvItem = new CSVList(fileName, path, R.drawable.csv);
                        // contains relies on CSVList equality, so an item equal to one already
                        // added is not repeated.
                        if (!csvList.contains(csvItem)) {
                            csvList.add(csvItem);
                        }
                    }
                }
            }
            // An empty list is returned when the directory holds no matching files; null is
            // returned only when it could not be listed.
            return csvList;
        }
        Log.w("DS_LOG", "CSV FILES NOT FOUND!");
        return null;
    }

    /**
     * Receives the file chosen in the content picker and parses it as contacts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == GET_CSV_FILE){
            try {
                Log.w("CSV_FRAGMENT", "PATH: "+ data.getData().getPath());
                Uri uri = data.getData();
                CSVList list = new CSVList();
                // The content URI is stored as the path, and getCsvContacts turns it back into a
                // URI to open the stream.
                list.setPath(uri.toString());
                list.setIcon(R.drawable.csv);
                getCsvContacts(list);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the storage permission answer: a grant loads the files, a denial that Android still
     * lets the app explain shows a retry dialog, and a permanent denial offers the app settings
     * screen.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
// If request is cancelled, the result arrays are empty.
        if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            // Storing the grant lets prepareList skip the check next time.
            mCons.setStoragePermission(true);
            getCSVFiles(context);
        }else if(ActivityCompat.shouldShowRequestPermissionRationale((Activity)context ,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // shouldShowRequestPermissionRationale is true after a plain denial, so another
            // request can still reach the user.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Permission Required!")
                    .setMessage("You have denied Storage Permission for DS Branding!\n" +
                            "To fetch CSV Files from device storage DS Branding requires Storage Permission.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7913);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }else{
            // Here the system will not prompt again, so the only way to grant access is the
            // settings screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Permission Required!")
                    .setMessage("You have denied Storage Permission for DS Branding!\n" +
                            "To fetch CSV Files from device storage DS Branding requires Storage Permission.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(getContext().getPackageName() != null){
                                // The "package:" URI opens this app's own details page in system
                                // settings.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+ getContext().getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }else{
                                Toast.makeText(getContext(), "Please allow contacts permission from settings for DS Branding!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Reads the file behind the item's path and routes it by column count: several columns get a
     * naming panel, one column is parsed straight into numbers, and an unreadable or empty file
     * brings the picker back.
     */
    public void getCsvContacts(CSVList csvListItem){

        openCSV.setVisibility(View.GONE);
        try {
            // A new list for each file, so the one-column path, which appends, never mixes in
            // contacts from an earlier file.
            csvContactsList = new ArrayList<>();
            InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(csvListItem.getPath()));
            // ReadCsv returns null when any line's field count differs from the first line's, or
            // when reading fails.
            ArrayList<String[]> csvData = ReadCsv(inputStream);
            try {
                // ReadCsv has read the whole stream by now, so it is closed before any UI is
                // built.
                if(inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(csvData != null && csvData.size() > 0){
                String[] firstRow = csvData.get(0);
                // The column count of the first row decides the path. For example, "name,mobile"
                // gives 2 columns and the naming panel, while "9876543210" gives 1 column and the
                // direct number parse.
                if(firstRow.length > 1) { //opening asking CSV formate dialog only if CSV have more than 1 column

                    //Ask user to set columns heading or name as per his data
                    RelativeLayout.LayoutParams keysLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keysLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                    LinearLayout keysLayout = new LinearLayout(context);
                    keysLayout.setLayoutParams(keysLayoutParams);
                    keysLayout.setOrientation(LinearLayout.VERTICAL);
                    keysLayout.setGravity(Gravity.CENTER);
                    keysLayout.setPadding(15, 15, 15, 15);

                    // Same list object as csvData; askColumnNames receives it with its first row
                    // still in place, as that path treats the first row as data.
                    ArrayList<String[]> finalData = csvData;

                    LinearLayout.LayoutParams infoTVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView infoTV = new TextView(context);
                    infoTV.setLayoutParams(infoTVParams); //applying same params
                    infoTV.setTextColor(Color.WHITE);
                    infoTV.setPadding(10, 10, 10, 10);
                    infoTV.setGravity(Gravity.CENTER);
                    // For example, a header "name,mobile,city" shows "CSV have 3 columns.".
                    infoTV.setText("CSV have " + firstRow.length + " columns.");

                    keysLayout.addView(infoTV);

                    infoTV = new TextView(context);
                    infoTV.setLayoutParams(infoTVParams); //applying same params
                    infoTV.setTextColor(Color.WHITE);
                    infoTV.setPadding(10, 10, 10, 10);
                    infoTV.setText("First Row Data");
                    infoTV.setGravity(Gravity.CENTER);

                    keysLayout.addView(infoTV);

                    List<EditText> keyEditText = new ArrayList<>();

                    for (int i = 0; i < firstRow.length; i++) {
                        if (firstRow[i].indexOf('\"') > -1) {//in case if contacts wrapped with string wrapping " either single or double - making sure all are removed
                            while (firstRow[i].indexOf('\"') > -1) {
                                firstRow[i] = firstRow[i].replace("\"", "");
                            }
                        }

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setLayoutParams(layoutParams);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout.setWeightSum(10);//applying 6:4 ratio TextView:EditText
                        //Layouts for TextView and EditText
                        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        TextView columnTV = new TextView(context);
                        tvParams.weight = 6;
                        columnTV.setLayoutParams(tvParams);
                        columnTV.setPadding(10, 10, 10, 10);
                        columnTV.setText("Column " + (i + 1));
                        columnTV.setTextColor(Color.WHITE);

                        linearLayout.addView(columnTV);

                        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        EditText keyEdit = new EditText(context);
                        editParams.weight = 4;
                        keyEdit.setLayoutParams(editParams);
                        keyEdit.setText(firstRow[i]);
                        // The id holds the column index, so the submit handler can write each
                        // box's text back to the right slot.
                        keyEdit.setId(i);
                        // The first-row values are shown read-only until the Edit button enables
                        // the boxes.
                        keyEdit.setEnabled(false);
                        keyEditText.add(keyEdit);

                        linearLayout.addView(keyEdit);

                        keysLayout.addView(linearLayout);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout buttonsLayout = new LinearLayout(context);
                    buttonsLayout.setLayoutParams(layoutParams);
                    buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                    buttonsLayout.setWeightSum(10); //applying 3:7 ratio to the buttons
                    //Buttons for one format
                    LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    btnLayoutParams.weight = 3; //weight for button layout
                    btnLayoutParams.setMargins(10, 10, 10, 10);
                    Button submitButton = new Button(context);
                    submitButton.setBackgroundResource(R.drawable.button_style1);
                    submitButton.setText("Use as Column's Name");
                    submitButton.setId((int) System.currentTimeMillis());
                    submitButton.setPadding(10, 10, 10, 10);
                    submitButton.setLayoutParams(btnLayoutParams);
                    // Treats the first row as the header: the box texts become the column names
                    // and the row is dropped from the data.
                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { //submit button on custom format request
                            // columnNames is the very array stored as the first row, so writing
                            // the box texts changes that row in place before it is removed.
                            String[] columnNames = firstRow;
                            for(EditText keys : keyEditText){
                                // Names are kept as typed here; prepareCSVContacts lower-cases
                                // them when matching contact fields, but the JSON keys keep the
                                // original case.
                                columnNames[keys.getId()] = keys.getText().toString();
                            }
                            keysSelectionBox.removeView(keysLayout);//removeing choose option from screen
                            // Drops the header so that only data rows are turned into contacts.
                            csvData.remove(0); //removing first row
                            prepareCSVContacts(columnNames, csvData); //calling method to prepare user data menaully as per his choice
                        }
                    });

                    LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    buttonLayout.weight = 7; //weight for button layout
                    buttonLayout.setMargins(10, 10, 10, 10);
                    Button editButton = new Button(context);
                    editButton.setBackgroundResource(R.drawable.button_style1);
                    editButton.setText("Edit");
                    editButton.setId((int) System.currentTimeMillis());
                    editButton.setLayoutParams(buttonLayout);
                    editButton.setPadding(10, 10, 10, 10);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (EditText keys : keyEditText){
                                // Lets the user correct the first-row values before using them as
                                // column names.
                                keys.setEnabled(true);
                            }
                        }
                    });
                    LinearLayout.LayoutParams namesSelectionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    namesSelectionLayout.weight = 10;
                    namesSelectionLayout.setMargins(10, 10, 10, 10);
                    Button askColumnNames = new Button(context);
                    askColumnNames.setLayoutParams(namesSelectionLayout);
                    askColumnNames.setId((int) System.currentTimeMillis());
                    askColumnNames.setBackgroundResource(R.drawable.button_style1);
                    askColumnNames.setText("Names not available in CSV");
                    askColumnNames.setPadding(10, 10, 10, 10);
                    // For files without a header row: this panel is removed and one name box per
                    // column is shown, with every row kept as data.
                    askColumnNames.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            keysSelectionBox.removeView(keysLayout); //removing selection option from screen
                            askColumnNames(finalData); //asking user for columns names
                        }
                    });
                    buttonsLayout.addView(submitButton);
                    buttonsLayout.addView(editButton);
                    keysLayout.addView(buttonsLayout);
                    keysLayout.addView(askColumnNames);
                    // Earlier panels are cleared, so only one naming panel shows at a time.
                    if (keysSelectionBox.getChildCount() > 0) {
                        keysSelectionBox.removeAllViews();
                    }

                    keysSelectionBox.addView(keysLayout);
                }else{
                    //prepare CSV with single Column so that use can use CSV as contacts
                    prepareSingleColumnCSVContacts(csvData);
                }
            }else{
                // Removes any leftover panel before bringing the picker back for an invalid file.
                if (keysSelectionBox.getChildCount() > 0) {
                    keysSelectionBox.removeAllViews();
                }
                openCSV.setVisibility(View.VISIBLE);
                Toast.makeText(context, "Invalid CSV FILE!", Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            // openInputStream could not open the URI, so the picker button is shown again.
            e.printStackTrace();
            openCSV.setVisibility(View.VISIBLE);
        }
    }

    //Method to Prepare CSv file with single column of contact numbers which we can use as contacts listing an iterating only
    private void prepareSingleColumnCSVContacts(ArrayList<String[]> csvData) {
        // Scans every cell of every row and keeps a cell as a contact only when it holds exactly
        // 10 digits.
        if(csvData != null && csvData.size() > 0){
            for (String[] row : csvData){
                // The digits may have other characters between them. For example, "012-345-6789"
                // has 10 digits and is kept as typed, while a 12-digit cell is skipped.
                for(String column : row){
                    int numCount = 0; //calculating number in contact column;
                    for(int i = 0; i<column.length(); i++){
                        if (Character.isDigit(column.charAt(i))){
                            numCount++;
                        }
                    }
                    if(numCount == 10){ //only contacts which have 10 digits will be added to contactsList
                        ContactsList contact = new ContactsList();
                        contact.setNumber(column);
                        // With no name column, the number also serves as the displayed name.
                        contact.setName(column);
                        csvContactsList.add(contact);
                    }
                }
            }
            // Shows the list and the actions only when at least one cell passed the 10-digit rule.
            if(csvContactsList != null && csvContactsList.size() > 0){
                csvContactsAdapter = new ContactsAdapter(context, R.layout.contact_list_item, csvContactsList);
                csvlistView.setAdapter(csvContactsAdapter);

                //setting UI's for user to perform action on coontacts List
                toggleBottomButtons.setVisibility(View.VISIBLE);
                bottomButtonsBox.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                openCSV.setVisibility(View.GONE);
                csvlistView.setVisibility(View.VISIBLE);
                // No column names exist for this file, so no per-row JSON data is stored.
                mCons.setCurrentCSVData(null);
            }else{
                Toast.makeText(context, "INVALID CONTACTS..!", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(context, "Empty List", Toast.LENGTH_SHORT).show();
        }
    }

    //Method to ask column/key names from user
    private void askColumnNames(ArrayList<String[]> data) {
        // Builds one labelled name box per column, sized from the first row, plus a Submit button
        // that checks the names and passes every row, the first included, to prepareCSVContacts.
        if(data!= null && data.size() > 0){
            // Kept in column order, so the names joined on submit line up with the row fields.
            List<EditText> editTexts = new ArrayList<>();
            String[] firstRow = data.get(0);
            LinearLayout linearLayout;
            EditText keyEditText;
            TextView tvColumnIndex;

            for (int i = 0; i < firstRow.length; i++) {

                linearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.weight = 1;
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                tvColumnIndex = new TextView(context);
                // Each row, label and box gets this one params object, and the weight is changed
                // after the row has been given it.
                linearLayoutParams.weight = 0.5f;
                tvColumnIndex.setLayoutParams(linearLayoutParams);
                tvColumnIndex.setText("Column " + (i + 1));
                tvColumnIndex.setTextColor(Color.WHITE);
                // Ids are built by appending the column index, for example column index 2 gives
                // 79142 for the label and 79132 for the box.
                tvColumnIndex.setId(Integer.parseInt("7914" + i));
                tvColumnIndex.setPadding(10,10,10,10);

                keyEditText = new EditText(context);
                keyEditText.setTextColor(context.getResources().getColor(R.color.colorWhite));
                keyEditText.setHintTextColor(context.getResources().getColor(R.color.colorTransparentWhite));
                keyEditText.setLayoutParams(linearLayoutParams);
                // Typed text is shown in capitals; the submit handler lower-cases it.
                keyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                keyEditText.setHint("Column " + (i + 1) + " name");
                keyEditText.setId(Integer.parseInt("7913" + i));

                //check if column is mobile number column and set the default
                int numCount = 0; //calculating number in contact column;
                // Counts the digits in this column's first-row cell to guess the phone number
                // column.
                for(int j = 0; j< firstRow[i].length(); j++){
                    if (Character.isDigit(firstRow[i].charAt(j))){
                        numCount++;
                    }
                }
                // For example, "9876543210" has 10 digits, so its box is pre-filled with MOBILE,
                // which prepareCSVContacts reads as the number column after lower-casing.
                if(numCount >= 10){
                    keyEditText.setText("MOBILE"); //naming column with known results
                }

                editTexts.add(keyEditText);
                linearLayout.addView(tvColumnIndex);
                linearLayout.addView(keyEditText);

                // Each row is added straight to keysSelectionBox, below anything already there.
                keysSelectionBox.addView(linearLayout);
            }

            //Submit Button to get value from user
            Button submitButton = new Button(context);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(10, 25, 10, 25);
            submitButton.setLayoutParams(buttonLayoutParams);
            submitButton.setBackground(context.getResources().getDrawable(R.drawable.button_style1));
            submitButton.setText("Submit");
            submitButton.setPadding(10, 10, 10, 10);

            //add submit button to layout
            keysSelectionBox.addView(submitButton);

            keysSelectionBox.setGravity(Gravity.CENTER);
            // The list is hidden while the naming form is up and shown again once
            // prepareCSVContacts finds a number column.
            csvlistView.setVisibility(View.GONE);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //lets setup JSONObject and values which we will use this to parse the csv data
                    StringBuilder keyValuesBuilder = new StringBuilder();
                    String keyValues = null;
                    String keyValue;
                    // Any empty box stops the loop at the first one found, and nothing is
                    // submitted.
                    int makeError = 0;
                    for(EditText keys : editTexts){
                        keyValue = keys.getText().toString();
                        if(keyValue.length() < 1){
                            Toast.makeText(context, "Invalid Column " + (editTexts.indexOf(keys) + 1) + " Name!", Toast.LENGTH_SHORT).show();
                            keys.setError("Invalid Column " + (editTexts.indexOf(keys) + 1) + " Name!");
                            makeError++;
                            break;
                        }
                        // Names are joined with commas and split again below, which is how a name
                        // containing a comma gets caught.
                        if (keyValuesBuilder.toString().length() > 0) {
                            keyValuesBuilder.append(",");
                        }
                        // The box types capitals; the names are kept in lower case, as the
                        // number, message and template lookups read them.
                        keyValuesBuilder.append(keyValue.toLowerCase());
                    }
                    // Reached only when every box had text.
                    if(makeError < 1) {
                        keyValues = keyValuesBuilder.toString();
                        String[] keys = keyValues.split(",");
                        // A comma inside a name creates an extra key. For example, "name" and
                        // "mobile,alt" give three keys for two columns, so the submit is refused.
                        if(keys.length == data.get(0).length){
                            //initiate call to get contacts using user provided data
                            prepareCSVContacts(keys, data);
                        }else{
                            Toast.makeText(context, "Invalid Column " + 1 + " Name!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }else{
            Toast.makeText(context, "CSV Contacts Error!\nPlease check contacts in CSV file.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Method to prepare and update CSV contacts to see on screen
     * values of all columns must be same as Column part and csv must be in correct formate
     * @param columnNames //all columns to match provided in CSV
     * @param rowsData //all column specific rows data to parse single or multiple rows data
     * //all column values should belongs to respected column names position
     */
    private void prepareCSVContacts(String[] columnNames, ArrayList<String[]> rowsData) {
        // Two passes over the rows: the first builds one JSON object per row keyed by column name,
        // the second builds ContactsList objects from the known column names. Either pass stops
        // with a toast on its first bad row, and the list and the JSON are published only after
        // both finish.
        if(columnNames != null && rowsData != null){
            // Only the joined column names are ever put into these values.
            ContentValues csvRowValues = new ContentValues();
            JSONArray dataJSONArray = new JSONArray();
            JSONObject dataJSONObject = null;
            csvRowValues.put("columns", TextUtils.join(",", columnNames)); //Saving Column Names
            for (String[] row : rowsData){
                // Every row must have as many fields as there are names; one bad row abandons the
                // whole file.
                if(row.length == columnNames.length){
                    dataJSONObject = null;
                    for(int i = 0; i < columnNames.length; i++){
                        try {
                            if(dataJSONObject == null) {
                                dataJSONObject = new JSONObject();
                            }
                            // Duplicate column names share one key, so a later column overwrites
                            // an earlier one in this row's object.
                            dataJSONObject.put(columnNames[i], row[i]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Stays null only when there are no columns, and then the row adds nothing.
                    if(dataJSONObject != null){
                        dataJSONArray.put(dataJSONObject);
                    }
                }else{
                    Toast.makeText(context, "Error: Mismatch Columns Length with names and data!", Toast.LENGTH_SHORT).show();
                    return; //not parsing data if found any csv problem to parse
                }
            }

            //now process all csv values and add contacts
            csvContactsList = new ArrayList<>();
            // Column names are compared lower-cased, so "MOBILE" from the naming boxes matches
            // "mobile". Names that match no known field are kept only in the JSON.
            for(String[] row : rowsData){
                ContactsList contact = new ContactsList();
                if(row.length == columnNames.length){
                    boolean isNumValueSet = false;
                    for(int i = 0; i < columnNames.length; i++){
                        // For example, columns ["name","mobile"] and the row ["Shop","9876543210"]
                        // give a contact named Shop with that number.
                        if(columnNames[i].toLowerCase().equals("mobile") || columnNames[i].toLowerCase().equals("number") || columnNames[i].toLowerCase().equals("mobile number")){
                            contact.setNumber(row[i]);
                            isNumValueSet = true;
                        }else if(columnNames[i].toLowerCase().equals("name")){
                            contact.setName(row[i]);
                        }else if(columnNames[i].toLowerCase().equals("email")){
                            contact.setEmail(row[i]);
                        }else if(columnNames[i].toLowerCase().equals("dob") || columnNames[i].toLowerCase().equals("date of birth")){
                            contact.setDob(row[i]);
                        }else if(columnNames[i].toLowerCase().equals("city")){
                            contact.setCity(row[i]);
                        }else if(columnNames[i].toLowerCase().equals("state")){
                            contact.setState(row[i]);
                        }
                    }

                    // The check depends only on columnNames, so either every row passes or the
                    // first row stops parsing.
                    if(isNumValueSet){ //contact number is mandatory value
                        // The naming form is cleared once a number column is confirmed.
                        keysSelectionBox.removeAllViews();
                        csvlistView.setVisibility(View.VISIBLE);
                    }else{
                        Toast.makeText(context, "You have not set any column to mobile/number!", Toast.LENGTH_SHORT).show();
                        return; // not parsing more lines if current lines not contains number
                    }

                    //now add this contact in listView contacts list
                    csvContactsList.add(contact);
                }else{
                    Toast.makeText(context, "Mismatch Column names count and row columns count", Toast.LENGTH_SHORT).show();
                    return; //not parsing more lines if current line not matching with columns
                }
            }

            // Publishes the contacts to the list and the row objects to mCons in one step, after
            // every row has parsed.
            if(csvContactsList != null && csvContactsList.size() > 0){
                csvContactsAdapter = new ContactsAdapter(context, R.layout.contact_list_item, csvContactsList);
                csvlistView.setAdapter(csvContactsAdapter);

                //setting UI's for user to perform action on coontacts List
                toggleBottomButtons.setVisibility(View.VISIBLE);
                bottomButtonsBox.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                openCSV.setVisibility(View.GONE);
                csvlistView.setVisibility(View.VISIBLE);
                mCons.setCurrentCSVData(dataJSONArray);
            }else{
                Toast.makeText(context, "INVALID CONTACTS DATA!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the stream as UTF-8 lines, strips all double quotes and splits each line on commas;
     * the first line's field count is the count every line must match, and the first line itself
     * is kept as row 0.
     */
    private ArrayList<String[]> ReadCsv(InputStream fileInputStream) {
        ArrayList<String[]> csvData = new ArrayList<>();
        try {
            // An unsupported encoding or a read error goes to the catch below and gives null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            String[] columnNames = null; //will match with all rows to have same columns
            String row;
            String[] rowData;
            int counter = 0;
            StringBuilder incompleteRows = new StringBuilder();
            // counter counts every line read, header included, so it is the 1-based line number
            // shown in the error.
            while ((row = reader.readLine()) != null) {
                counter++;
                // Quotes are removed before splitting, so a quoted field holding a comma splits
                // into two fields.
                if(row.indexOf('\"') > -1){//in case if contacts wrapped with string wrapping " either single or double - making sure all are removed
                    while (row.contains("\"")){
                        row = row.replace("\"", "");
                    }
                }
                // Only the first line sets the expected count; this line is then also added as
                // data below.
                if(columnNames == null){
                    if(row.contains(",")){
                        columnNames = row.split(",");
                    }else{
                        columnNames = new String[]{row};
                    }
                }//will match with all rows to have same columns
                // String.split drops trailing empty fields, so "a,b," gives 2 fields rather than
                // 3.
                if(row.contains(",")){
                    rowData = row.split(",");
                }else {
                    rowData = new String[]{row};
                }
                if(rowData.length == columnNames.length){
                    csvData.add(rowData);
                }else{
                    if(incompleteRows.toString().length() > 0){
                        incompleteRows.append(",");
                    }
                    incompleteRows.append(counter);
                }
            }
            // Any mismatch rejects the whole file, so callers receive either every line or
            // nothing.
            if(incompleteRows.toString().length() > 0){
                Toast.makeText(context, "Error: Mismatched columns with headings of rows " + incompleteRows.toString(), Toast.LENGTH_SHORT).show();
                return null;
            }
            return csvData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, and callers treat the null the same way as a rejected
        // file.
        return null;
    }

    public boolean onBackPressed(){
        // true means the fragment has nothing to unwind, because the picker button is showing with
        // an empty list, or the CSV file list is showing with no naming panel. false means it has
        // consumed the back press by reloading the file list and clearing the stored CSV data.
        if((csvlistView.getAdapter() == null && openCSV.getVisibility() != View.GONE) || (csvlistView.getAdapter() instanceof CsvAdapter && keysSelectionBox.getChildCount() == 0)){ //That Select CSv Button is on its place
            return true;
        }
        // Otherwise the file list is reloaded, which also clears contact state if no files are
        // found.
        prepareList(context); //prepairing list to show all csv files
        mCons.setCurrentCSVData(null); //Clearing CSV data from storing
        // The selected view is left, so the next view-selected click starts from the full list.
        setSelectedVisible(false);
        // Any column-naming panel still showing is removed.
        if (keysSelectionBox.getChildCount() > 0) {
            keysSelectionBox.removeAllViews();
        }
        return false;
    }

    /**
     * Behaves in three ways depending on what the list shows: in the selected view a click removes
     * that contact from the selection, in a contact list it toggles the contact, and in the file
     * list it opens the file.
     */
    private ListView.OnItemClickListener onItemClickListener = new ListView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if(isSelectedVisible() && selectedContacts != null && selectedContacts.size() > 0){//user is viewing the selected contacts
                // In this view the adapter wraps selectedContacts, so the position indexes that
                // list directly.
                ContactsList contactsItem = selectedContacts.get(position);
                // Items here are checked, so the toggle unchecks the contact.
                contactsItem.setChecked(!contactsItem.isChecked());
                if(selectedContacts.size() > 1){//more than 1 contacts left in selected contacts list
                    for(ContactsList listItem : csvContactsList){
                        csvContactsList.set(csvContactsList.indexOf(contactsItem), contactsItem);
                    }
                    // The contact leaves the selection and the selected view is refreshed in
                    // place.
                    selectedContacts.remove(contactsItem);
                    selectAdapter.notifyDataSetChanged();
                }else{
                    // Removing the last selected contact ends the selected view: all flags are
                    // cleared and the full list is shown again.
                    selectedContacts = new ArrayList<>();
                    for(ContactsList listItem : csvContactsList){
                        listItem.setChecked(false); //while refreshing back the list will have no check
                        csvContactsList.set(csvContactsList.indexOf(listItem), listItem);//it will override the existing contact with checked contact same way we checked contacts
                    }
                    // The existing adapter is refreshed when it has items; otherwise a new one is
                    // built over csvContactsList.
                    if(csvContactsAdapter != null && csvContactsAdapter.getCount() > 0){
                        csvContactsAdapter.notifyDataSetChanged();
                    }else{
                        csvContactsAdapter = new ContactsAdapter(context, R.layout.contact_list_item, csvContactsList);
                    }

                    setSelectedVisible(false);
                    csvlistView.setAdapter(csvContactsAdapter);
                    imageViewSelected.setImageResource(R.drawable.ic_action_list_check);
                    tvViewSelected.setText("View Selected");
                }
            }else if(csvContactsList != null && csvContactsList.size() > 0 && !(csvlistView.getAdapter() instanceof CsvAdapter)) {
                if (selectedContacts == null) {
                    selectedContacts = new ArrayList<>();
                }
                // The item comes from whichever contact adapter is showing, full or search result,
                // and it is the same object held in csvContactsList.
                ContactsList contactsItem = (ContactsList) csvlistView.getAdapter().getItem(position);
                contactsItem.setChecked(!contactsItem.isChecked());

                ((ArrayAdapter) csvlistView.getAdapter()).notifyDataSetChanged(); // to show checkbox with check

                //setting contacts to select list to show when clicking select list button
                selectedContacts = new ArrayList<>();
                // The selection is rebuilt in full-list order from the checked flags, so contacts
                // checked during different searches are all kept.
                for(ContactsList listItem : csvContactsList){
                    if(listItem.isChecked()) {
                        selectedContacts.add(listItem);
                    }
                }
            }else if(csvAdapter != null && csvAdapter.getCount() > 0){
                CSVList csvListItem = csvAdapter.getItem(position);
                if(csvListItem != null) {
                    getCsvContacts(csvListItem);
                }
            }
        }
    };

    //method to hide BottomButtons
    private void hideViewBottomButtons(boolean isVisible) {
        // false runs the show branch and true runs the hide branch; the icon swap is delayed 500
        // ms, the same length as the animation.
        if(!isVisible){
            isBottomButtonsVisible = true;
            // The bar is first moved down by its own height, so the animation that follows brings
            // it up from off screen.
            bottomButtonsBox.setTranslationY(bottomButtonsBox.getHeight());
            animations.runTranslateYAnimation((ViewGroup) bottomButtonsBox.getParent(), bottomButtonsBox.getId(), 500, 0, 0, new DecelerateInterpolator());
            toggleBottomButtons.getY();
            animations.runTranslateYAnimation((ViewGroup) toggleBottomButtons.getParent(), toggleBottomButtons.getId(), 500, 0, 0, new DecelerateInterpolator());
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleBottomButtons.setImageResource(R.drawable.ic_action_visibility_off);
                }
            }, 500);
        }else{
            // Marks the bar hidden at once, before the animation runs.
            isBottomButtonsVisible = false;
            animations.runTranslateYAnimation((ViewGroup) bottomButtonsBox.getParent(), bottomButtonsBox.getId(), 500, bottomButtonsBox.getHeight(), 0, new DecelerateInterpolator());
            animations.runTranslateYAnimation((ViewGroup) toggleBottomButtons.getParent(), toggleBottomButtons.getId(), 500, bottomButtonsBox.getHeight(), 0, new DecelerateInterpolator());
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleBottomButtons.setImageResource(R.drawable.ic_action_visibility);
                }
            }, 500);
        }
    }

//interfaces
    interface CSVFragmentInterface {
        /**
         * Called with true when the list scrolls down and false when it scrolls up.
         */
        public void OnCSVListScroll(boolean isListScrolling);
        /**
         * Receives the live selectedContacts list when the user asks to send a message to it.
         */
        public void OnCSVSendMessage(ArrayList<ContactsList> selectedContacts);
    }
}
