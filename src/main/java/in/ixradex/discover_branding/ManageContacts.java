/*
 * Hosts a three-tab pager (contacts, groups, CSV data) and turns whatever the tabs or a manual
 * number entry pick into a list of outgoing SMS. Each fragment reports scrolling and send actions
 * back through its callback interface. Every send path ends in sendMessage, which calls
 * prepareSMSList to fill message templates per contact, hands the result to mCons and opens
 * SMSPreview. When launched with "typeNumbers", the pager and tabs are hidden and numbers are
 * typed into dialogs instead. The adapter keeps the live fragment for each position, so the
 * activity can reach a tab's fragment with getItem(n).
 */
package in.ixradex.discover_branding;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each of the three interfaces is the callback channel of one tab, so fragment events such as list
 * scrolls and send requests land in the methods below.
 */
public class ManageContacts extends AppCompatActivity implements ContactsFragment.ContactsFragmentInterface,
        ContactsGroupFragment.ContactsGroupFragmentInterface, CSVFragment.CSVFragmentInterface {
    ViewPager contactsPager;
    private TabLayout tabLayout;
    /**
     * The casts elsewhere depend on the order fragments are added in onCreate: 0 is
     * ContactsFragment, 1 is ContactsGroupFragment and 2 is CSVFragment.
     */
    private ContactsPagerAdapter pagerAdapter;
    /**
     * Static, so fragments can read it. Each launch sets it from "updateSchedule", or to 0 when
     * that extra is missing. A value above 0 changes the prepared-list wording and is passed on to
     * SMSPreview.
     */
    private static int scheduleID;
    /**
     * Returns whatever the most recent onCreate stored, so a fragment reading it sees the value of
     * the latest launch of this activity.
     */
    public static int getScheduleID() {
        return scheduleID;
    }

    /**
     * These come from the custom action bar layout and stay null if the action bar is missing;
     * pageChangeListener toggles their visibility per tab.
     */
    ImageView actionBarAddContacts, actionBarFetchNewContacts, actionBarStartSelection;
    SmsData smsData;
    ContactsMysql contactsMysql;
    /**
     * Set from the "msg" extra when present, otherwise left null.
     */
    String msg = null;
    /**
     * Only the presence of "typeNumbers" counts; its value is never read.
     */
    boolean numberType = false;
    /**
     * Pre-filled numbers for manual entry; showNumbersOptions uses the separator in this text to
     * pick the entry dialog.
     */
    String numbersManuallyAdded = null;
    TextView labelActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_contacts);
        // All extras are read inside one try, so an exception stops the remaining extras from
        // being read while the activity still starts.
        try {
            if (getIntent().hasExtra("msg")) {
                msg = getIntent().getStringExtra("msg");
            }
            if (getIntent().hasExtra("updateSchedule")) {
                scheduleID = getIntent().getIntExtra("updateSchedule", 0);
            } else {
                // The explicit reset keeps a launch without "updateSchedule" from inheriting the
                // static id left by an earlier launch.
                scheduleID = 0;
            }
            if (getIntent().hasExtra("typeNumbers")) {
                numberType = true;
            } else {
                numberType = false;
            }
            if (getIntent().hasExtra("numbersManuallyAdded")) {
                numbersManuallyAdded = getIntent().getStringExtra("numbersManuallyAdded");
            } else {
                numbersManuallyAdded = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        smsData = new SmsData(this);
        contactsMysql = new ContactsMysql(this);
        contactsPager = findViewById(R.id.vpManageContacts);
        // The order of these addFragment calls fixes the tab positions that every getItem cast in
        // this class assumes.
        pagerAdapter = new ContactsPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new ContactsFragment(),"Contacts");
        pagerAdapter.addFragment(new ContactsGroupFragment(),"Groups");
        pagerAdapter.addFragment(new CSVFragment(),"CSV DATA");
        contactsPager.setAdapter(pagerAdapter);
        try {
            contactsPager.addOnPageChangeListener(pageChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tabLayout = findViewById(R.id.tlManageContacts);
        try {
            //Show Customised Action Bar
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar!=null) {
                // DISPLAY_SHOW_CUSTOM shows the custom view in place of the title; the icon views
                // can only be looked up once setCustomView has inflated that layout.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(R.layout.custom_action_bar);
                actionBar.setDefaultDisplayHomeAsUpEnabled(true);
                actionBar.setIcon(R.mipmap.ic_logo);

                actionBarAddContacts = findViewById(R.id.ivCustomActionbarAddContact);
                // On the contacts tab this reuses the fragment's own add-contact view by clicking
                // it in code; on the groups tab it opens group creation with no preset contacts;
                // on the CSV tab it does nothing.
                actionBarAddContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPage = contactsPager.getCurrentItem();
                        if (currentPage == 0) {
                            ContactsFragment contactsFragment = (ContactsFragment) pagerAdapter.getItem(currentPage);
                            contactsFragment.addNewContact.callOnClick();
                        } else if (currentPage==1) {
                            ContactsGroupFragment groupsFragment = (ContactsGroupFragment) pagerAdapter.getItem(currentPage);
                            groupsFragment.showCreateGroup(null);
                        }
                    }
                });

                actionBarFetchNewContacts = findViewById(R.id.ivCustomActionbarGetContacts);
                // Fetching always goes through the contacts fragment, so the pager first switches
                // to tab 0 when another tab is showing.
                actionBarFetchNewContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPage = contactsPager.getCurrentItem();
                        ContactsFragment contactsFragment = (ContactsFragment) pagerAdapter.getItem(0);
                        if (currentPage != 0) {
                            contactsPager.setCurrentItem(0);
                        }
                        contactsFragment.fetchContacts(ManageContacts.this);
                    }
                });

                actionBarStartSelection = findViewById(R.id.ivCustomActionbarSelectContacts);
                // Only acts on the contacts tab. Outside selection mode it passes the first
                // contact to updateSelectedList to start a selection; inside selection mode it
                // goes on to the fragment's message or detail view. An empty or null list only
                // shows a toast.
                actionBarStartSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentPage = contactsPager.getCurrentItem();
                        if (currentPage == 0) {
                            ContactsFragment contactsFragment = (ContactsFragment) pagerAdapter.getItem(0);
                            if (!contactsFragment.isSelectionMode) {
                                if (contactsFragment.contactsList != null && contactsFragment.contactsList.size() > 0) {
                                    contactsFragment.updateSelectedList(contactsFragment.contactsList.get(0));
                                } else {
                                    Toast.makeText(ManageContacts.this,"Contacts not available to select!",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                contactsFragment.showMessageOrViewContactDetails();
                            }
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tab labels come from the adapter's getPageTitle, so the titles given to addFragment are
        // what the user sees.
        tabLayout.setupWithViewPager(contactsPager);
        // Called both here and in onStart; the isNumberMessageShown flag makes sure the
        // manual-number flow starts only once for this activity instance.
        isNumberAdd();
        // "useCSV" opens the CSV tab directly instead of the contacts tab.
        if (getIntent().hasExtra("useCSV")) {
            contactsPager.setCurrentItem(2);
        }
    }

    /**
     * Set true by the first call, so returning to this activity later, for example from
     * SMSPreview, does not reopen the number dialog.
     */
    boolean isNumberMessageShown = false;
    /**
     * In manual-number mode the pager and tabs are hidden, so the dialogs are the only content on
     * screen.
     */
    void isNumberAdd() {
        if (!isNumberMessageShown) {
            isNumberMessageShown = true;
            if (numberType) {
                showNumbersOptions(numbersManuallyAdded);
                contactsPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
            }
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        isNumberAdd();
    }

    /**
     * Picks the entry dialog from the separator in the pre-filled text: "|" gives one field per
     * number, "," gives one text box, and anything else opens a chooser. For example
     * "1234567890|0987654321" opens two pre-filled fields. Cancelling the chooser finishes the
     * activity, because with the pager hidden nothing else is on screen.
     */
    void showNumbersOptions(final String numbers) {
        if (numbers != null && numbers.length()>0) {
            if (numbers.contains("|")) {
                showOneByOneNumberInputBox(numbers);
                return;
            } else if (numbers.contains(",")) {
                showSingleInputForNumbers(numbers);
                return;
            }
        }
        final String options[] = {"Enter one by one","Enter separated by comma"};
        new AlertDialog.Builder(ManageContacts.this)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ManageContacts.this.finish();
                    }
                })
                .setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The one-by-one option starts empty, while the comma option keeps any
                        // pre-filled text, such as a single number with no separator.
                        showOneByOneNumberInputBox(null);
                        break;
                    case 1:
                        showSingleInputForNumbers(numbers);
                        break;
                }
            }
        }).create().show();
    }

    /**
     * Builds a scrolling, non-cancelable dialog with a column of numeric fields capped at 10
     * characters, an "Add One By One" button and Send/Cancel buttons. Each field's watcher clicks
     * the add button once it holds 10 characters, which appends and focuses a new field, so typing
     * moves from field to field.
     */
    void showOneByOneNumberInputBox(String numbers) {

        ScrollView s = new ScrollView(this);
        s.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout mainlayout = new LinearLayout(this);
        mainlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainlayout.setOrientation(LinearLayout.VERTICAL);
        mainlayout.setPadding(20, 20, 20, 20);
        s.addView(mainlayout);

        final LinearLayout llEditText = new LinearLayout(this);
        llEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llEditText.setOrientation(LinearLayout.VERTICAL);
        llEditText.setPadding(10, 10, 10, 10);
        mainlayout.addView(llEditText);

        final Button addField = new Button(this);
        addField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addField.setText(Html.fromHtml("<font color='#0f0fff'><u>Add One By One</u></font>"));
        addField.setBackgroundResource(R.drawable.button_style1);
        addField.setPadding(50, 5, 50, 5);
        addField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No new field is added while the last field is still empty. This stops a field
                // that fills up a second time, or an earlier field edited to 10 digits, from
                // stacking blank fields. The cast holds because llEditText only ever receives
                // EditTexts.
                if (((EditText)llEditText.getChildAt(llEditText.getChildCount()-1)).getText().toString().length()==0) {
                    return;
                }
                final EditText field = getEditText("number",null);
                // The length filter keeps each field at 10 characters or fewer, so the watcher's
                // check for exactly 10 fires when the last digit is typed.
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.toString().length()==10) {
                            addField.callOnClick();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                llEditText.addView(field);
                field.requestFocus();

            }
        });
        if (numbers!=null) {
            // split takes a regular expression, so the pipe is escaped; an unescaped "|" would
            // match the empty string and split between every character. Trailing empty pieces are
            // dropped, so "1234567890|" gives one field.
            String list[] = numbers.split("\\|");
            for (int i=0;i<list.length;i++){
                // getEditText sets the text before the watcher is attached, so pre-filled numbers
                // of 10 digits do not trigger extra fields while the dialog is built.
                EditText editText = getEditText("number",list[i]);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.toString().length()==10) {
                            addField.callOnClick();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                llEditText.addView(editText);
            }
        } else {
            EditText editText = getEditText("number",null);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().length()==10) {
                        addField.callOnClick();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            llEditText.addView(editText);
        }
        // Adding the button after the field column keeps it below every field, since new fields go
        // into llEditText and not into mainlayout.
        mainlayout.addView(addField);

        LinearLayout buttonLayoutCover = new LinearLayout(this);
        buttonLayoutCover.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A weight sum of 10 and a weight of 5 per button splits the row into two equal halves.
        buttonLayoutCover.setWeightSum(10);
        buttonLayoutCover.setOrientation(LinearLayout.HORIZONTAL);
        mainlayout.addView(buttonLayoutCover);

        Button prepareSend = new Button(this);
        Button prepareCancel = new Button(this);
        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParam.weight = 5;
        prepareSend.setLayoutParams(btnParam);
        prepareCancel.setLayoutParams(btnParam);
        buttonLayoutCover.addView(prepareSend);
        buttonLayoutCover.addView(prepareCancel);

        prepareSend.setBackgroundColor(getResources().getColor(R.color.colorTransparentWhite));
        prepareCancel.setBackgroundColor(getResources().getColor(R.color.colorTransparentWhite));
        prepareSend.setText("Prepare to Send");
        prepareCancel.setText("Cancel");
        prepareSend.setTextColor(getResources().getColor(R.color.colorAccent));
        prepareCancel.setTextColor(getResources().getColor(R.color.colorAccent));

        // Not cancelable, so the dialog closes only through the Cancel confirmation; it is kept in
        // a final variable so that confirmation can dismiss it.
        final AlertDialog mDialog = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Enter Numbers")
                .setMessage("Please Enter 10 digits mobile in each input")
                .setView(s)
                .setCancelable(false)
                .create();
        // Empty fields are skipped, while any non-empty field whose length is not 10 gets an
        // error, takes focus and stops the whole send. For example "1234567890", "" and "12345"
        // stop at the third field and nothing is sent. This dialog stays open, and sendMessage
        // shows its own dialog above it.
        prepareSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContactsList> numbersList = new ArrayList<>();
                for (int i=0;i< llEditText.getChildCount();i++) {
                    String number = ((EditText)llEditText.getChildAt(i)).getText().toString();
                    if (number.length()>0) {
                        if (number.length() == 10) {
                            ContactsList contactsList = new ContactsList();
                            contactsList.setNumber(number);
                            numbersList.add(contactsList);
                        } else {
                            ((EditText)llEditText.getChildAt(i)).setError("INVALID MOBILE NUMBER");
                            ((EditText) llEditText.getChildAt(i)).requestFocus();
                            return;
                        }
                    }
                }
                if (numbersList.size()>0) {
                    sendMessage(numbersList);
                }  else {
                    Toast.makeText(ManageContacts.this,"Invalid or empty contacts list",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Confirming dismisses the entry dialog and reopens the chooser with null, so the typed
        // numbers are dropped; cancelling that chooser then finishes the activity.
        prepareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ManageContacts.this)
                        .setIcon(R.mipmap.ic_logo)
                        .setCancelable(false)
                        .setTitle("Please Confirm!")
                        .setMessage("Are you sure to go back?\nBecause! when you press confirm button then your entered temporary number(s) will be removed from list!")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialog.dismiss();
                                showNumbersOptions(null);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });

        mDialog.show();

    }

    /**
     * Single multi-line box, pre-filled with the passed text, whose content is parsed only when
     * Prepare is pressed.
     */
    void showSingleInputForNumbers(final String numbers) {
        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(20, 20, 20, 20);
        mainLayout.setWeightSum(10);

        final EditText contactField = getEditText(null,numbers);
        // The height is changed on the LinearLayout params that getEditText created, which is why
        // getLayoutParams is not null before addView; 400 is in pixels.
        contactField.getLayoutParams().height = 400;
        contactField.setGravity(Gravity.START);
        mainLayout.addView(contactField);

        LinearLayout buttonLayoutCover = new LinearLayout(this);
        buttonLayoutCover.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonLayoutCover.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayoutCover.setPadding(20, 20, 20, 20);
        buttonLayoutCover.setWeightSum(10);
        mainLayout.addView(buttonLayoutCover);

        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.weight = 5;
        btnLayoutParams.setMargins(5, 5, 5, 5);

        Button prepare = new Button(this);
        prepare.setText("Prepare to Send");
        prepare.setTextColor(getResources().getColor(R.color.colorAccent));
        prepare.setBackgroundResource(R.drawable.button_style1);
        prepare.setLayoutParams(btnLayoutParams);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setTextColor(getResources().getColor(R.color.colorAccent));
        cancel.setBackgroundResource(R.drawable.button_style1);
        cancel.setLayoutParams(btnLayoutParams);

        buttonLayoutCover.addView(prepare);
        buttonLayoutCover.addView(cancel);

        ScrollView s = new ScrollView(this);
        s.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        s.addView(mainLayout);

        // Not cancelable, so only the Cancel confirmation closes it; the listeners are attached
        // after show, which still happens before any click can arrive.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enter Numbers")
                .setIcon(R.mipmap.ic_logo)
                .setCancelable(false)
                .setMessage("Please enter 10 digits mobile number separated with comma(s).")
                .setView(s)
                .create();
        dialog.show();
        // Spaces and carriage returns are removed first (replace already removes every occurrence,
        // so each loop runs once). Commas take priority over newlines, and newlines are used only
        // when there is no comma. Every piece must be exactly 10 characters, or the error is set
        // and nothing is sent. For example "1234567890, 0987654321" becomes two numbers, and
        // "1234567890,\n0987654321" fails because its second piece is 11 characters long.
        prepare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContactsList> numberList = new ArrayList<>();
                String numbers = contactField.getText().toString();
                while (numbers.contains(" ")) {
                    numbers = numbers.replace(" ","");
                }
                while (numbers.contains("\r")){
                    numbers = numbers.replace("\r", "");
                }
                if (numbers.contains(",")) {
                    String list[] = numbers.split(",");
                    for (String number:list) {
                        if (number.length()== 10) {
                            ContactsList contactsList = new ContactsList();
                            contactsList.setNumber(number);
                            numberList.add(contactsList);
                        } else {
                            contactField.setError("INVALID MOBILE!");
                            return;
                        }
                    }
                } else if (numbers.contains("\n")) {
                    String list[] = numbers.split("\n");
                    for (String number:list) {
                        if (number.length()== 10) {
                            ContactsList contactsList = new ContactsList();
                            contactsList.setNumber(number);
                            numberList.add(contactsList);
                        } else {
                            contactField.setError("INVALID MOBILE!");
                            return;
                        }
                    }
                } else if(numbers.length()==10) {
                    ContactsList contactsList = new ContactsList();
                    contactsList.setNumber(numbers);
                    numberList.add(contactsList);
                }
                if (numberList.size()>0) {
                    sendMessage(numberList);
                } else {
                    Toast.makeText(ManageContacts.this,"Empty or invalid contacts data!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ManageContacts.this)
                        .setIcon(R.mipmap.ic_logo)
                        .setCancelable(false)
                        .setTitle("Please Confirm!")
                        .setMessage("Are you sure to go back?\nBecause! when you press confirm button then your entered temporary number(s) will be removed from list!")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                                showNumbersOptions(null);
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Builds an EditText with LinearLayout params, so callers can add it to a LinearLayout or
     * resize it. Only the type "number" changes the input type, to digits; null or other types
     * keep the default. A non-null value is placed as the starting text.
     */
    EditText getEditText(String type, String value) {
        EditText editText = new EditText(this);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editText.setPadding(10, 20, 10, 20);
        editText.setTextColor(Color.BLACK);
        if (type!=null) {
            if (type.equals("number")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
        if (value!=null) {
            editText.setText(value);
        }
        return editText;
    }

    /**
     * The fragment's flag goes straight to ShowHideActionBar, where true hides the action bar and
     * false shows it.
     */
    @Override
    public void OnContactListScroll(Boolean show) {
        ShowHideActionBar(show);
    }

    @Override
    public void onContactsSendMessage(ArrayList<ContactsList> contactsList) {
        sendMessage(contactsList);
    }

    /**
     * Switches to the groups tab before handing over the selection, so the group list or
     * create-group view appears on a visible tab; a null or empty selection only shows a toast.
     */
    @Override
    public void addToGroups(ArrayList<ContactsList> contactsList) {
        if (contactsList!=null && contactsList.size()>0) {
            contactsPager.setCurrentItem(1);
            ContactsGroupFragment groupsFragment = (ContactsGroupFragment) pagerAdapter.getItem(1);
            groupsFragment.showListOrCreateGroup(contactsList);
        } else {
            Toast.makeText(ManageContacts.this,"Please select contacts to add in group!",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnContactsGroupListScroll(boolean show) {
        ShowHideActionBar(show);
    }

    /**
     * An empty or null group list shows a toast instead of an empty preview.
     */
    @Override
    public void onGroupContactsSendSMS(ArrayList<ContactsList> contactsList) {
        if (contactsList!=null && contactsList.size()>0) {
            sendMessage(contactsList);
        } else {
            Toast.makeText(ManageContacts.this,"Please check contacts in selected group!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the user to the contacts tab, since groups are filled from contacts selected there.
     */
    @Override
    public void goToContacts() {
        contactsPager.setCurrentItem(0);
        Toast.makeText(this, "Select contacts and click on eye and then add to group button", Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnCSVListScroll(boolean hideActionBar) {
        ShowHideActionBar(hideActionBar);
    }

    /**
     * CSV sends go through sendCSVMessage, which may first take the message text from the CSV data
     * itself.
     */
    @Override
    public void OnCSVSendMessage(ArrayList<ContactsList> csvContactsList) {
        sendCSVMessage(csvContactsList);
    }

    /**
     * Hides the action bar when hide is true and shows it otherwise. android.transition exists
     * only from KitKat, which is why the animation call is guarded. getSupportActionBar must not
     * be null here.
     */
    public void ShowHideActionBar(boolean hide) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition((ViewGroup) getSupportActionBar().getCustomView());
        }
        if (!hide) {
            getSupportActionBar().show();
        }
        else {
            getSupportActionBar().hide();
        }
    }

    /**
     * Keeps fragments and titles in two lists with the same index. FragmentPagerAdapter may reuse
     * a fragment the FragmentManager already holds instead of the one passed to addFragment, so
     * instantiateItem writes the instance actually attached back into the list.
     */
    class ContactsPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private final ArrayList<String> titles = new ArrayList<>();
        public ContactsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * This returns the stored instance instead of building a new one. That is what lets this
         * activity call getItem(n) to reach the fragment object held for that position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Replacing the stored entry keeps getItem pointing at the fragment on screen, so the
            // activity's casts and method calls reach the live instance.
            fragments.set(position, fragment);
            return fragment;
        }
        /**
         * Must run before setAdapter, since getCount and the titles come straight from these
         * lists.
         */
        void addFragment(Fragment fragment,String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
        /**
         * Returns the same title as getPageTitle.
         */
        String getFragmentTitle(int position) {
            return titles.get(position);
        }
    }
    /**
     * On the CSV tab the fragment decides first; the activity handles back only when
     * csvFragment.onBackPressed() returns true, so the fragment can consume the press by returning
     * false.
     */
    @Override
    public void onBackPressed() {
        if (contactsPager.getCurrentItem() == 2) {
            CSVFragment csvFragment = (CSVFragment) pagerAdapter.getItem(2);
            if (csvFragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The tabs ask for permissions through this activity, so the answer is handed to the tab
     * showing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pagerAdapter.getItem(contactsPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Selecting the groups tab rebuilds its list every time, while the CSV tab loads its list only
     * when it is null or empty. The icons are then set per tab: the contacts tab shows all three,
     * the groups tab shows add and fetch, and the CSV tab shows none.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int it) {
        }

        @Override
        public void onPageSelected(int page) {
            if (page == 1) {
                ContactsGroupFragment groupsFragment = (ContactsGroupFragment) pagerAdapter.getItem(page);
                groupsFragment.prepareGroupList(ManageContacts.this);
            } else if (page == 2) {
                CSVFragment csvFragment = (CSVFragment) pagerAdapter.getItem(page);
                if (csvFragment.csvContactsList==null || csvFragment.csvContactsList.size()==0) {
                    csvFragment.prepareList(ManageContacts.this);
                }
            }

            if (page == 1) {
                actionBarStartSelection.setVisibility(View.GONE);
                actionBarAddContacts.setVisibility(View.VISIBLE);
                actionBarFetchNewContacts.setVisibility(View.VISIBLE);
            } else if (page==2) {
                actionBarStartSelection.setVisibility(View.GONE);
                actionBarAddContacts.setVisibility(View.GONE);
                actionBarFetchNewContacts.setVisibility(View.GONE);
            } else {
                actionBarStartSelection.setVisibility(View.VISIBLE);
                actionBarAddContacts.setVisibility(View.VISIBLE);
                actionBarFetchNewContacts.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Shows the dialog only when prepareSMSList produced at least one message; an empty result
     * means prepareSMSList has already shown a toast or opened MessageTemplates. Preview hands the
     * list to mCons and passes the schedule id on, so SMSPreview sees the same update context.
     */
    void sendMessage(final ArrayList<ContactsList> contactsList) {
        final ArrayList<SMSList> smsList = prepareSMSList(contactsList);

        if (smsList!=null && smsList.size()>0) {
            new AlertDialog.Builder(ManageContacts.this)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Information..!")
                    .setMessage((scheduleID > 0 ? "For Update Schedule " : "") + "SMS List Prepared Successfully.")
                    .setPositiveButton("Preview", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCons.setSMSListToPreview(smsList);
                            Intent intent = new Intent(ManageContacts.this, SMSPreview.class);
                            intent.putExtra("updateSchedule", getScheduleID());
                            startActivity(intent);
                        }
                    }).create().show();
        }
    }
    
    /**
     * Builds one SMSList entry per contact, with number, name and id, in one of two modes: a
     * selected template from mCons with its comma-separated keys, or the plain message from mCons.
     * With neither, it opens MessageTemplates and returns an empty list. The signature is read
     * once and used for every contact.
     */
    ArrayList<SMSList> prepareSMSList(ArrayList<ContactsList> contactsList) {
        ArrayList<SMSList> smsList = new ArrayList<>();

        String signature = new ExtraFunctions(ManageContacts.this).readShared("SMS_SERVICES","SIGNATURE");

        JSONArray currentData;
        if (contactsList!=null && contactsList.size()>0) {
            if (mCons.isTemplateMessageToSend() && mCons.getSelectedTemplateMessageToSend() != null) {
                SMSTemplateList selectedTemplate = mCons.getSelectedTemplateMessageToSend();
                String[] keys = null;
                if (selectedTemplate.getKeys() != null && selectedTemplate.getKeys().length()>0) {
                    if (selectedTemplate.getKeys().contains(",")) {
                        // A template without a comma gets one key read from the keys field
                        // directly; with no keys at all, only the signature is filled.
                        keys = selectedTemplate.getKeys().split(",");
                    } else {
                        keys = new String[]{selectedTemplate.keys};
                    }
                }

                for (ContactsList cl : contactsList) {
                    // Each contact starts again from the raw template, so values filled in for one
                    // contact never carry over to the next.
                    String templateFormat = selectedTemplate.getTemplate();

                    if (keys!=null && keys.length>0) {
                        for (int i=0;i<keys.length;i++) {
                            String key = keys[i];
                            // For every key, each CSV row is scanned. A row belongs to the contact
                            // when its "mobile" column, or else "number", or else "mobile number",
                            // equals the contact number as an exact string. Every column of that
                            // row then fills its own {#column#} placeholder. For example row
                            // {"mobile":"1234567890","city":"Pune"} turns "Hi {#city#}" into "Hi
                            // Pune". Integer values are converted with getInt.
                            if (mCons.getCurrentCSVData()!=null) {
                                currentData = mCons.getCurrentCSVData();
                                JSONArray jsonArray = currentData;
                                //Search object for comparing number
                                for (int j=0;j<jsonArray.length();j++) {
                                    JSONObject currentObj;
                                    try {
                                        currentObj = jsonArray.getJSONObject(j);
                                        //check mobile number
                                        String number = null;
                                        if (currentObj.has("mobile")) {
                                            number = currentObj.getString("mobile");
                                        } else if (currentObj.has("number")) {
                                            number = currentObj.getString("number");
                                        } else if (currentObj.has("mobile number")) {
                                            number = currentObj.getString("mobile number");
                                        }
                                        if (number!=null) {
                                            if (number.equals(cl.getNumber())) {
                                                Iterator<String> keysList = currentObj.keys();
                                                while (keysList.hasNext()) {
                                                    String currentKey = keysList.next();
                                                    if (templateFormat.contains("{#"+currentKey+"#}")) {
                                                        templateFormat = templateFormat.replace("{#"+currentKey+"#}", (currentObj.get(currentKey) instanceof Integer) ? currentObj.getInt(currentKey)+"" : currentObj.getString(currentKey));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Only one of the built-in placeholders is filled per key pass, in the
                            // order name, email, mobile, number, so a template with two of them
                            // needs at least two keys to fill both. A null name skips the name
                            // case and moves on to email. The key itself appears only in the log
                            // text.
                            if (templateFormat.contains("{#name#}") && cl.getName()!=null) {
                                if (cl.getName()!=null) {
                                    templateFormat = templateFormat.replace("{#name#}", cl.getName());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getName());
                            } else if (templateFormat.contains("{#email#}")) {
                                if (cl.getEmail() != null) {
                                    templateFormat = templateFormat.replace("{#email#}", cl.getEmail());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getEmail());
                            } else if (templateFormat.contains("{#mobile#}")) {
                                if (cl.getNumber() != null) {
                                    templateFormat = templateFormat.replace("{#mobile#}", cl.getNumber());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getNumber());
                            } else if (templateFormat.contains("{#number#}")) {
                                if (cl.getNumber() != null) {
                                    templateFormat = templateFormat.replace("{#number#}", cl.getNumber());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getNumber());
                            } else {
                                Log.w("DS_MANAGE_CONTACTS", "KEY: " + key);
                            }
                        }
                    }
                    // The signature is filled last, after all per-contact values, and only when
                    // one is stored in "SMS_SERVICES"/"SIGNATURE".
                    if (templateFormat.contains("{#signature#}") && signature!=null) {
                        templateFormat = templateFormat.replace("{#signature#}", signature);
                    }
                    SMSList sms = new SMSList();
                    sms.setMessage(templateFormat);
                    sms.setSendTo(cl.getNumber());
                    sms.setSendToName(cl.getName());
                    sms.setcID(cl.getId());
                    smsList.add(sms);
                }
            } else if (mCons.getMessageToSend() != null) {
                // Plain-message mode uses the same filling steps, but its keys come from
                // MessageTemplates.getKeys on the message text, read again for each contact.
                for (ContactsList cl : contactsList) {
                    String MessageTemplate = mCons.getMessageToSend();
                    ArrayList<String> keys;
                    keys = MessageTemplates.getKeys(MessageTemplate);
                    // The key list is joined with commas and split back into an array, so a key
                    // that itself contains a comma counts as several keys.
                    StringBuilder keysToReplace = new StringBuilder();
                    String replacementKeys[] = null;
                    if (keys!=null && keys.size()>0) {
                        for (String key : keys) {
                            if (keysToReplace.toString().length()>0) {
                                keysToReplace.append(",");
                            }
                            keysToReplace.append(key);
                        }
                        if (keysToReplace.toString().length()>0) {
                            if (keysToReplace.toString().contains(",")) {
                                replacementKeys = keysToReplace.toString().split(",");
                            } else {
                                replacementKeys = new String[]{keysToReplace.toString()};
                            }
                        }
                    }

                    if (replacementKeys!=null && replacementKeys.length>0) {
                        for (int i=0;i<replacementKeys.length;i++) {
                            String key = replacementKeys[i];
                            if (mCons.getCurrentCSVData()!=null) {
                                currentData = mCons.getCurrentCSVData();
                                JSONArray jsonArray = currentData;
                                //Search object for comparing number
                                for (int j=0;j<jsonArray.length();j++) {
                                    JSONObject currentObj;
                                    try {
                                        currentObj = jsonArray.getJSONObject(j);
                                        //check mobile number
                                        String number = null;
                                        if (currentObj.has("mobile")) {
                                            number = currentObj.getString("mobile");
                                        } else if (currentObj.has("number")) {
                                            number = currentObj.getString("number");
                                        } else if (currentObj.has("mobile number")) {
                                            number = currentObj.getString("mobile number");
                                        }
                                        if (number!=null) {
                                            if (number.equals(cl.getNumber())) {
                                                Iterator<String> keysList = currentObj.keys();
                                                while (keysList.hasNext()) {
                                                    String currentKey = keysList.next();
                                                    if (MessageTemplate.contains("{#"+currentKey+"#}")) {
                                                        MessageTemplate = MessageTemplate.replace("{#"+currentKey+"#}", (currentObj.get(currentKey) instanceof Integer) ? currentObj.getInt(currentKey)+"" : currentObj.getString(currentKey));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Same order as in template mode: one built-in placeholder per key
                            // pass, and a null name falls through to the email case.
                            if (MessageTemplate.contains("{#name#}") && cl.getName()!=null) {
                                if (cl.getName()!=null) {
                                    MessageTemplate = MessageTemplate.replace("{#name#}", cl.getName());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getName());
                            } else if (MessageTemplate.contains("{#email#}")) {
                                if (cl.getEmail() != null) {
                                    MessageTemplate = MessageTemplate.replace("{#email#}", cl.getEmail());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getEmail());
                            } else if (MessageTemplate.contains("{#mobile#}")) {
                                if (cl.getNumber() != null) {
                                    MessageTemplate = MessageTemplate.replace("{#mobile#}", cl.getNumber());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getNumber());
                            } else if (MessageTemplate.contains("{#number#}")) {
                                if (cl.getNumber() != null) {
                                    MessageTemplate = MessageTemplate.replace("{#number#}", cl.getNumber());
                                }
                                Log.w("DS_MANAGE_CONTACTS", "KEY REPLACEMENT: " + key + " = " + cl.getNumber());
                            } else {
                                Log.w("DS_MANAGE_CONTACTS", "KEY: " + key);
                            }
                        }
                    }



                    if (MessageTemplate.contains("{#signature#}") && signature!=null) {
                        MessageTemplate = MessageTemplate.replace("{#signature#}", signature);
                    }
                    SMSList sms = new SMSList();
                    sms.setMessage(MessageTemplate);
                    sms.setSendTo(cl.getNumber());
                    sms.setSendToName(cl.getName());
                    sms.setcID(cl.getId());
                    smsList.add(sms);
                }
            } else {
                // With contacts but no message to send, the user is sent to pick one; the empty
                // list returned here keeps sendMessage from showing its dialog.
                Toast.makeText(ManageContacts.this, "Message not available yet!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(ManageContacts.this, MessageTemplates.class);
                intent.putExtra("isMessageSelection",true);
                startActivity(intent);
            }
        } else {
            Toast.makeText(ManageContacts.this, "Contacts not selected yet!", Toast.LENGTH_SHORT).show();
        }

        return smsList;
    }

    /**
     * Sending is allowed when a template or message is already set. Otherwise the first CSV row is
     * checked for a "message" or "msg" column; its value becomes the template for every contact,
     * and all of that row's column names become the keys. For example a first row with "mobile",
     * "name" and "message":"Hi {#name#}" yields template "Hi {#name#}" with keys
     * "mobile,name,message", stored in mCons in template mode.
     */
    void sendCSVMessage(final ArrayList<ContactsList> contactsList) {
        boolean isValidToSMS = false;
        if ((mCons.isTemplateMessageToSend() && mCons.getSelectedTemplateMessageToSend() != null) || mCons.getMessageToSend()!=null) {
            isValidToSMS = true;
        } else if (mCons.getCurrentCSVData()!=null) {
            try {
                JSONArray arrayData = mCons.getCurrentCSVData();
                if (arrayData!=null && arrayData.length()>0) {
                    JSONObject object = arrayData.getJSONObject(0);
                    Iterator<String> keys = object.keys();
                    SMSTemplateList selectedTemplate = null;
                    boolean isMessageSet = false;
                    StringBuilder availableKeysString = new StringBuilder();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equals("message") || key.equals("msg")) {
                            if (selectedTemplate==null) {
                                selectedTemplate = new SMSTemplateList();
                            }
                            // If a row has both "message" and "msg", the one read last wins.
                            selectedTemplate.setTemplate(object.getString(key));
                            isMessageSet = true;
                        }
                        if (availableKeysString.toString().length()>0) {
                            availableKeysString.append(",");
                        }
                        availableKeysString.append(key);
                    }
                    if (isMessageSet && selectedTemplate!=null) {
                        isValidToSMS = true;
                        mCons.setTemplateMessageToSend(true);
                        selectedTemplate.setKeys(availableKeysString.toString());
                        mCons.setSelectedTemplateMessageToSend(selectedTemplate);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isValidToSMS) {
            sendMessage(contactsList);
        } else {
            // With no message from any source, the user is sent to MessageTemplates to pick one,
            // and nothing is prepared.
            Toast.makeText(ManageContacts.this,"Please write a message or select message template to send!",Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ManageContacts.this, MessageTemplates.class);
            intent.putExtra("isMessageSelection",true);
            startActivity(intent);
        }
    }
}
