/*
 * Shows the stored contacts in a list with live search, a multi-select mode, and bottom actions
 * that view, delete, group or message the selection, and imports phone numbers from the device
 * address book on request. The working list and the selection are written back to mCons after each
 * change and reread from it in onCreateView and onStart. prepareContacts reads database rows on a
 * worker thread and fills the list on the main thread. fetchContacts checks the contacts
 * permission before updateContacts reads the device, normalizes and de-duplicates numbers, and
 * updateContactsData inserts the new ones into the database.
 */
package in.ixradex.discover_branding;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps isSelectionMode in step with the selection size through updateTotalOfSelectedContacts, and
 * swaps the ListView among three adapters: the full list, search results and the selected
 * contacts.
 */
public class ContactsFragment extends Fragment {
    /**
     * Set in onAttach and used for toasts, dialogs and the progress dialog; the same host object
     * is cast to ContactsFragmentInterface.
     */
    Context context;
    private ContactsMysql mysql;
    /**
     * Working list of every contact shown, replaced from mCons in onCreateView and onStart and
     * merged into by prepareContacts and updateContacts; search results hold these same objects.
     */
    ArrayList<ContactsList> contactsList;
    private ArrayList<ContactsList> searchList;
    /**
     * Contacts currently chosen, with membership tested by equals. Several actions replace it with
     * a new empty list rather than clearing it, so an adapter built over the old list keeps the
     * old contents.
     */
    private ArrayList<ContactsList> selectedList;
    /**
     * True while the ListView shows selectedAdapter instead of the full list; the tvTotalSelected
     * click flips it.
     */
    private boolean selectedVisible;
    Button addNewContact;
    private ListView listViewContacts;
    private ContactsAdapter contactsAdapter;
    private ContactsAdapter searchAdapter;
    private ContactsAdapter selectedAdapter;
    /**
     * Created by viewProgress and cleared by hideProgress; viewProgress does nothing while this is
     * non-null.
     */
    ProgressDialog pd;

    /**
     * Builds a new result list and adapter on every keystroke instead of filtering the existing
     * adapter.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // There is nothing to search until contacts have loaded, so typing before then changes
            // nothing.
            if (contactsList == null || contactsList.size() == 0) {
                return;
            }
            String searchTxt = s.toString();
            // Clearing the box restores the full-list adapter; check states carry over because
            // both adapters show the same contact objects.
            if (searchTxt.length() == 0) {
                listViewContacts.setAdapter(contactsAdapter);
                return;
            }
            searchList = new ArrayList<>();
            for (ContactsList contacts : contactsList) {
                // Names match case-insensitively, numbers as a plain substring; for example typing
                // "98" keeps every contact whose name or number contains 98.
                if (contacts.getName().toLowerCase().contains(searchTxt.toLowerCase()) || contacts.getNumber().contains(searchTxt)) {
                    searchList.add(contacts);
                }
            }
            // With no match only a toast appears, and the previous adapter stays on screen.
            if (searchList.size() > 0) {
                // Result rows get the same check and edit buttons and listeners as the full list,
                // so contacts can still be selected or edited from the results.
                searchAdapter = new ContactsAdapter(getContext(), R.layout.contact_list_item, searchList);
                searchAdapter.setButtonsBoxVisible(true);
                searchAdapter.setCheckButtonVisible(true);
                searchAdapter.setEditButtonVisible(true);
                searchAdapter.setCheckButtonListener(onCheckButtonClickListener);
                searchAdapter.setEditButtonListener(onContactEditListener);
                listViewContacts.setAdapter(searchAdapter);
            } else {
                Toast.makeText(context, "Match not found!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {  }
    };

    private CheckBox checkAll;
    private TextView tvTotalSelected, viewSelectedLabel, deleteSelectedLabel, sendMessageLabel;
    private ImageView toggleBottomButtons, imageSendMessage, imageViewSelected, imageAddToGroup, imageDeleteSelected;
    /**
     * While on, a tap toggles an item instead of opening the options dialog;
     * updateTotalOfSelectedContacts resets it to match whether the selection is empty.
     */
    boolean isSelectionMode = false;
    /**
     * Current state of the bottom action box; hideViewBottomButtons reads it through its argument
     * and flips it.
     */
    boolean isBottomButtonsVisible = false;
    boolean isContactsPrepared = false;
    private LinearLayout bottomButtonsBox, viewSelected, addToGroup, sendMessage, deleteSelected;

    // Layout Animations
    private DSAnimations animations;

    // Sending Messages
    private SmsData smsData;

    ImageView actionBarStartSelection, actionBarFetchNewContacts, actionBarAddContacts;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private boolean isSelectedVisible() {
        return selectedVisible;
    }

    public void setSelectedVisible(boolean selectedVisible) {
        this.selectedVisible = selectedVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        try {
            // The host activity must implement ContactsFragmentInterface; if the cast fails the
            // exception is only printed and the field stays null.
            contactsFragmentInterface = (ContactsFragmentInterface) context;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_contacts_fragment, container, false);

        // Database helper used by prepareContacts, deleteSelectedContacts and updateContactsData.
        mysql = new ContactsMysql(getActivity());

        animations = new DSAnimations(getContext());

        // Sending messages
        smsData = new SmsData(context);

        // Starts from the list saved in mCons so the selection survives the view being recreated;
        // prepareContacts later merges database rows into it.
        contactsList = mCons.getContactsList();

        // Any checked contact in the saved list resumes selection mode.
        if (contactsList != null && contactsList.size() > 0) {
            for (ContactsList mList : contactsList) {
                if (mList.isChecked()) {
                    isSelectionMode = true;
                }
            }
        }
        searchList = new ArrayList<>();

        // Reuses the saved selection, falling back to an empty list so the later contains and size
        // calls always have a list.
        selectedList = mCons.getSelectedContactsList() == null ? new ArrayList<>() : mCons.getSelectedContactsList();

        float scaleItem = 0;

        listViewContacts = view.findViewById(R.id.lvContactsFragment);
        tvTotalSelected = view.findViewById(R.id.tvContactsFragmentTotalSelected);
        checkAll = view.findViewById(R.id.cbContactsFragmentCheckAll);
        addNewContact = view.findViewById(R.id.btnContactsFragmentAddContact);

        EditText etSearch = view.findViewById(R.id.etContactsFragmentSearch);
        etSearch.addTextChangedListener(searchWatcher);

        // Bottom Buttons related
        toggleBottomButtons = view.findViewById(R.id.ivContactsFragmentToggleBottomButtons);
        // Assigning zero scale value to disappear the toggle button
        toggleBottomButtons.setScaleX(scaleItem);
        toggleBottomButtons.setScaleY(scaleItem);

        bottomButtonsBox = view.findViewById(R.id.llContactsFragmentBottomButtons);
        viewSelected = view.findViewById(R.id.llContactsFragmentViewSelected);
        deleteSelected = view.findViewById(R.id.llContactsFragmentDeleteSelected);
        addToGroup = view.findViewById(R.id.llContactsFragmentAddToGroup);
        sendMessage = view.findViewById(R.id.llContactsFragmentSendMessage);
        // Image views
        imageSendMessage = view.findViewById(R.id.ivContactsFragmentSendMessage);
        imageViewSelected = view.findViewById(R.id.ivContactsFragmentViewSelected);
        imageDeleteSelected = view.findViewById(R.id.ivContactsFragmentDeleteSelected);
        // Text view
        viewSelectedLabel = view.findViewById(R.id.tvContactsFragmentViewSelected);
        sendMessageLabel = view.findViewById(R.id.tvContactsFragmentSendMessage);

        // A positive schedule id makes the send action read Next with an alarm icon; its click
        // still goes to onContactsSendMessage.
        if (ManageContacts.getScheduleID() > 0) {
            imageSendMessage.setImageResource(R.drawable.ic_action_alarm);
            sendMessageLabel.setText("Next");
        }

        // Switches the list between all contacts and only the selected ones, and sets the bottom
        // label and icon to name the other view.
        tvTotalSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectedVisible()) {
                    if (contactsList != null && contactsList.size() > 0) {
                        // A new full-list adapter is built each time rather than reusing
                        // contactsAdapter.
                        contactsAdapter = new ContactsAdapter(getContext(), R.layout.contact_list_item, contactsList);
                        contactsAdapter.setButtonsBoxVisible(true);
                        contactsAdapter.setCheckButtonVisible(true);
                        contactsAdapter.setEditButtonVisible(true);
                        contactsAdapter.setCheckButtonListener(onCheckButtonClickListener);
                        contactsAdapter.setEditButtonListener(onContactEditListener);
                        listViewContacts.setAdapter(contactsAdapter);
                        setSelectedVisible(false);
                        // Label
                        viewSelectedLabel.setText("View Selected");
                        // Image
                        imageViewSelected.setImageResource(R.drawable.ic_action_list_check);

                    }
                } else {
                    // The selected view is shown only when at least one contact is selected, and
                    // its adapter gets none of the button-box, check or edit settings.
                    if (searchList != null && selectedList.size() > 0) {
                        selectedAdapter = new ContactsAdapter(getContext(), R.layout.contact_list_item, selectedList);
                        listViewContacts.setAdapter(selectedAdapter);
                        setSelectedVisible(true);
                        // Label and image
                        viewSelectedLabel.setText("View All Contacts");
                        imageViewSelected.setImageResource(R.drawable.ic_action_list);

                    } else {
                        Toast.makeText(context, "You have not selected any contact!\nPlease long press on any contact or press the check button from top right of screen to enable selection mode.", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        // Selects or clears every contact at once. It also fires when prepareContacts calls
        // setChecked(true) because the whole list is already selected; no contact is then added
        // twice, since contains is checked first.
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contactsList != null && contactsList.size() > 0) {
                    for (ContactsList iContacts : contactsList) {
                        if (isChecked && !selectedList.contains(iContacts)) {
                            selectedList.add(iContacts);
                        } else if (!isChecked && selectedList.contains(iContacts)) {
                            selectedList.remove(iContacts);
                        }
                        iContacts.setChecked(isChecked);
                    }

                    ((ContactsAdapter) listViewContacts.getAdapter()).notifyDataSetChanged();
                    // Total Contacts
                    updateTotalOfSelectedContacts();
                    // Saving selection
                    mCons.setContactsList(contactsList);
                    mCons.setSelectedContactsList(selectedList);
                } else {
                    Toast.makeText(context, "Contacts not found!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        listViewContacts.setOnItemLongClickListener(startSelections);
        listViewContacts.setOnItemClickListener(onItemClickListener);
        listViewContacts.setOnScrollListener(onScrollListener);

        addNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ContactDetails.class));
            }
        });

        addToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedList != null && selectedList.size() > 0) {
                    contactsFragmentInterface.addToGroups(selectedList);
                } else {
                    Toast.makeText(context, "Please select contacts to add in group!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The action bar or its custom view may be missing, so the lookups are wrapped. This must
        // run before updateTotalOfSelectedContacts below, which sets the icon of
        // actionBarStartSelection.
        try {
            View myActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
            if (myActionBar != null) {
                actionBarStartSelection = myActionBar.findViewById(R.id.ivCustomActionbarSelectContacts);
                actionBarFetchNewContacts = myActionBar.findViewById(R.id.ivCustomActionbarGetContacts);
                actionBarFetchNewContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchContacts(getContext());

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        toggleBottomButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideViewBottomButtons(isBottomButtonsVisible);
            }
        });

        viewSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the total label's click handler, so both controls switch the same view.
                tvTotalSelected.callOnClick();
            }
        });

        deleteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedContacts();
            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedList != null && selectedList.size() > 0) {
                    contactsFragmentInterface.onContactsSendMessage(selectedList);
                } else {
                    Toast.makeText(context, "Please select contacts to send SMS", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Sets the label, color and selection mode from the saved selection before the contacts
        // finish loading.
        updateTotalOfSelectedContacts();

        // Loads database contacts in the background; the list fills once its main-thread post
        // runs.
        prepareContacts();

        return view;
    }

    /**
     * Asks for confirmation, then removes each selected contact from the database and from the
     * working list.
     */
    private void deleteSelectedContacts() {
        if (selectedList != null && selectedList.size() > 0) {
            new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Confirmation..!")
                    .setMessage("Are you sure to remove selected " + selectedList.size() + " contacts from DS Branding?")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting selected contacts
                            int totalDeleted = 0;
                            // Sums what deleteContact returns, so the toast reports database
                            // deletions rather than how many were selected.
                            for (ContactsList iContact : selectedList) {
                                totalDeleted = totalDeleted + mysql.deleteContact(iContact);
                                contactsList.remove(iContact);

                            }
                            // A new empty list replaces the selection.
                            // updateTotalOfSelectedContacts then leaves selection mode and, if the
                            // selected view was showing, returns to the full list.
                            selectedList = new ArrayList<>();
                            mCons.setContactsList(contactsList);
                            mCons.setSelectedContactsList(selectedList);

                            Toast.makeText(context, "Total " + totalDeleted + " contacts deleted.", Toast.LENGTH_SHORT).show();
                            ((ContactsAdapter) listViewContacts.getAdapter()).notifyDataSetChanged();
                            updateTotalOfSelectedContacts();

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
            Toast.makeText(context, "Empty Selected List!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * isVisible is the current state: true hides the box and false shows it. The flag is flipped
     * before the animations start.
     */
    private void hideViewBottomButtons(boolean isVisible) {
        if (!isVisible) {
            // View Bottom Buttons
            isBottomButtonsVisible = true;
            // Translate box below
            bottomButtonsBox.setTranslationY(bottomButtonsBox.getHeight());

            // Running animation
            animations.runTranslateYAnimation((ViewGroup) bottomButtonsBox.getParent(), bottomButtonsBox.getId(), 500, 0, 0, new DecelerateInterpolator());

            // Now move the toggle button up
            float buttonPosition = toggleBottomButtons.getY();
            // The toggle button is animated together with the box so it moves with it.
            animations.runTranslateYAnimation((ViewGroup) toggleBottomButtons.getParent(), toggleBottomButtons.getId(), 500, 0, 0, new DecelerateInterpolator());
            // Changing toggle button visibility
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The icon swap waits 500 ms, the same value passed to both animations, so it
                    // changes after the movement.
                    toggleBottomButtons.setImageResource(R.drawable.ic_action_visibility_off);
                }
            }, 500);

        } else {
            // Hide Bottom Buttons
            isBottomButtonsVisible = false;
            // Animation for bottom buttons
            animations.runTranslateYAnimation((ViewGroup) bottomButtonsBox.getParent(), bottomButtonsBox.getId(), 500, bottomButtonsBox.getHeight(), 0, new DecelerateInterpolator());
            // Animation for toggle button
            animations.runTranslateYAnimation((ViewGroup) toggleBottomButtons.getParent(), toggleBottomButtons.getId(), 500, bottomButtonsBox.getHeight(), 0, new DecelerateInterpolator());
            // Changing toggle button visibility
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleBottomButtons.setImageResource(R.drawable.ic_action_visibility);
                }
            }, 500);
        }
    }

    /**
     * The toggle button grows to scale 1 only when the current adapter has rows; otherwise it
     * shrinks back to scale 0, its starting state.
     */
    private void checkAndViewToggleButton() {
        if (listViewContacts.getAdapter() != null && listViewContacts.getAdapter().getCount() > 0) {
            // Scale to Original UI
            animations.runZoomInAnimation((ViewGroup) toggleBottomButtons.getParent(), toggleBottomButtons.getId(), 500, 1, 1, 0, new DecelerateInterpolator());

        } else {
            // Scale zero
            animations.runZoomInAnimation((ViewGroup) toggleBottomButtons.getParent(), toggleBottomButtons.getId(), 500, 0, 0, 0, new DecelerateInterpolator());
        }
    }

    // OnStart
    @Override
    public void onStart() {
        // On returning from another screen such as ContactDetails, the list is reloaded from mCons
        // and the existing full-list adapter is redrawn.
        super.onStart();
        contactsList = mCons.getContactsList();
        if (contactsAdapter != null) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports scroll direction to the host by comparing the first visible row with the previous
     * one: 5 then 8 sends true, 8 then 5 sends false, and equal values send nothing.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // Previous first visible index, kept in the listener so it persists across callbacks.
        int lastListViewItem = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        // Each callback first forces the bottom box into its hidden state, then checks direction
        // only for this fragment's list.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Hiding the bottom buttons
            hideViewBottomButtons(true);

            // Notifying the scroll direction
            if (view.getId() == listViewContacts.getId()) {
                if (lastListViewItem > firstVisibleItem) {
                    contactsFragmentInterface.OnContactListScroll(false);
                }
                if (lastListViewItem < firstVisibleItem) {
                    contactsFragmentInterface.OnContactListScroll(true);
                }
                lastListViewItem = firstVisibleItem;
            }

        }
    };

    /**
     * A tap toggles the item while a selection exists; otherwise it offers to start selecting or
     * to open the details screen.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem reads from whichever adapter is shown, so position counts search or selected
            // rows when those are displayed.
            final ContactsList currentListItem = ((ContactsAdapter) listViewContacts.getAdapter()).getItem(position);
            if (isSelectionMode && selectedList != null && selectedList.size() > 0) {
                updateSelectedList(currentListItem);
            } else {
                final String[] options = new String[]{"Start Selections", "View Contact Details"};
                new AlertDialog.Builder(context)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // In selection mode with an empty selection, option 0 asks
                                        // to leave selection mode instead.
                                        if (!isSelectionMode) {
                                            // Starting Selection
                                            isSelectionMode = true;
                                            updateSelectedList(currentListItem);
                                        } else {
                                            // Exiting from selection
                                            showMessageOrViewContactDetails();
                                        }

                                        break;
                                    case 1:
                                        // Perform Contact Details Page code
                                        mCons.setContactsList(contactsList);
                                        Intent contactIntent = new Intent(getContext(), ContactDetails.class);
                                        // The adapter position is only a fallback. The loop
                                        // replaces it with the index of the last equal contact in
                                        // the full list, because the search and selected lists
                                        // number rows differently.
                                        int indexOfContact = position;
                                        for (ContactsList mList : contactsList) {
                                            if (mList.equals(currentListItem)) {
                                                indexOfContact = contactsList.indexOf(mList);
                                            }
                                        }
                                        // ContactDetails receives the full-list index under the
                                        // key position; the list it indexes was just saved to
                                        // mCons.
                                        contactIntent.putExtra("position", indexOfContact);
                                        startActivity(contactIntent);

                                        break;
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    };

    /**
     * The row view's tag holds its contact. A tag of the wrong type is caught, which leaves null
     * and shows a toast.
     */
    View.OnClickListener onCheckButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ContactsList currentListItem = null;

            try {
                currentListItem = (ContactsList) v.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both branches toggle the contact; the first check also turns on selection mode.
            if (currentListItem != null) {
                if (isSelectionMode) {
                    updateSelectedList(currentListItem);
                } else {
                    isSelectionMode = true;
                    updateSelectedList(currentListItem);
                }
            } else {
                Toast.makeText(context, "Something went wrong to try select this contact at position", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Opens ContactDetails for the tagged contact and passes that contact's index in the full
     * list.
     */
    View.OnClickListener onContactEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ContactsList currentListItem = null;

            try {
                currentListItem = (ContactsList) v.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (currentListItem != null) {
                // Perform Contact Details Page code
                mCons.setContactsList(contactsList);
                Intent contactIntent = new Intent(getContext(), ContactDetails.class);
                // When no contact in the full list equals the tagged one, -1 is sent as the
                // position.
                int indexOfContact = contactsList.indexOf(currentListItem);
                if (indexOfContact < 0) {
                    // Searching for an equal contact
                    indexOfContact = -1;
                    for (ContactsList mList : contactsList) {
                        if (mList.equals(currentListItem)) {
                            indexOfContact = contactsList.indexOf(mList);
                        }
                    }
                }

                contactIntent.putExtra("position", indexOfContact);
                startActivity(contactIntent);
            } else {
                Toast.makeText(context, "Something went wrong to try select this contact at position ", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * A long press enters selection mode with the pressed item or, when already selecting, asks
     * whether to leave it.
     */
    AdapterView.OnItemLongClickListener startSelections = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            if (!isSelectionMode) {
                isSelectionMode = true;
                ContactsList currentListItem = ((ContactsAdapter) listViewContacts.getAdapter()).getItem(position);
                updateSelectedList(currentListItem);
            } else {
                showMessageOrViewContactDetails();
            }
            // Returning true consumes the long press, so the item click listener does not also
            // run.
            return true;

        }
    };

    /**
     * Toggles one contact: its membership in selectedList flips, and so does the checked flag of
     * each equal contact in the full list, which keeps the two in step as long as they agreed
     * before. Both lists are saved to mCons after each toggle.
     */
    void updateSelectedList(ContactsList contact) {

        // ArrayList.contains and remove compare with equals, so an equal object from the search
        // list matches the stored entry.
        if (selectedList.contains(contact)) {
            selectedList.remove(contact);
        } else {
            selectedList.add(contact);
        }

        for (ContactsList mListItem : contactsList) {
            if (mListItem.equals(contact)) {
                mListItem.setChecked(!mListItem.isChecked());
            }
        }
        ((ContactsAdapter) listViewContacts.getAdapter()).notifyDataSetChanged();
        updateTotalOfSelectedContacts();

        // Save
        mCons.setContactsList(contactsList);
        mCons.setSelectedContactsList(selectedList);

    }

    /**
     * Besides the label, this derives isSelectionMode from the selection size and sets the action
     * bar icon, so it needs actionBarStartSelection from onCreateView.
     */
    private void updateTotalOfSelectedContacts() {
        if (selectedList != null && selectedList.size() > 0) {
            tvTotalSelected.setText("Contacts Selected: " + selectedList.size());
            tvTotalSelected.setTextColor(getResources().getColor(R.color.colorWhite));
            // A nonempty selection always turns selection mode on.
            isSelectionMode = true;
            actionBarStartSelection.setImageResource(R.drawable.ic_action_remove_circle_outline);
        } else {
            tvTotalSelected.setText("Contacts Selected: 0");
            tvTotalSelected.setTextColor(getResources().getColor(R.color.colorGrey));
            isSelectionMode = false;
            actionBarStartSelection.setImageResource(R.drawable.ic_action_check);

            // Removing selected contact list
            if (isSelectedVisible()) {
                // An empty selection has nothing to show, so the selected view falls back to a
                // newly built full-list adapter.
                setSelectedVisible(false);
                // So change the adapter to main contact list adapter
                // Filling Contacts in Listing
                contactsAdapter = new ContactsAdapter(getContext(), R.layout.contact_list_item, contactsList);
                contactsAdapter.setButtonsBoxVisible(true);
                contactsAdapter.setCheckButtonVisible(true);
                contactsAdapter.setEditButtonVisible(true);
                contactsAdapter.setCheckButtonListener(onCheckButtonClickListener);
                contactsAdapter.setEditButtonListener(onContactEditListener);
                listViewContacts.setAdapter(contactsAdapter);
            }

        }
    }

    /**
     * Only asks whether to leave selection mode. On Yes every contact is unchecked and the
     * selection is replaced by an empty list.
     */
    void showMessageOrViewContactDetails() {
        new AlertDialog.Builder(getContext())
                .setTitle("information..!")
                .setIcon(R.mipmap.ic_logo)
                .setMessage("Are you sure to exit from selection mode?\nIf yes then your selected contacts will be unselected.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isSelectionMode = false;
                        for (ContactsList mItem : contactsList) {
                            mItem.setChecked(false);
                        }
                        selectedList = new ArrayList<>();
                        // When the selected view is showing, its adapter still holds the old
                        // selection list, so the full-list adapter is put back.
                        // updateTotalOfSelectedContacts below then clears selectedVisible and
                        // rebuilds that adapter.
                        if (!isSelectedVisible()) {
                            ((ContactsAdapter) listViewContacts.getAdapter()).notifyDataSetChanged();

                        } else {
                            contactsAdapter.notifyDataSetChanged();
                            listViewContacts.setAdapter(contactsAdapter);
                        }

                        // Save
                        mCons.setContactsList(contactsList);
                        mCons.setSelectedContactsList(selectedList);

                        updateTotalOfSelectedContacts();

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

    // Finding the contacts in background using thread
    void prepareContacts() {
        // Get the handler
        final Handler mHandler = new Handler(Looper.getMainLooper());
        // Begin non-UI code
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Contacts from backend
                ArrayList<ContactsList> cList = mysql.getContacts("SELECT * FROM CONTACT_TABLE", null);
                if (cList != null && cList.size() > 0) {
                    // With nothing loaded yet, the database list becomes the working list as it
                    // is.
                    if (contactsList == null || contactsList.size() == 0) {
                        contactsList = new ArrayList<>();
                        contactsList = cList;
                    } else {
                        // Sort out the contacts to avoid duplication
                        StringBuilder numbers = new StringBuilder();
                        // Saved numbers are joined as "n1,n2," and a database contact is added
                        // only if its number appears nowhere in that text; with 9876543210 saved,
                        // a row holding 9876543210 is skipped.
                        for (ContactsList iContacts : contactsList) {
                            numbers.append(iContacts.getNumber()).append(",");
                        }
                        for (ContactsList iContactsList : cList) {
                            if (!numbers.toString().contains(iContactsList.getNumber())) {
                                contactsList.add(iContactsList);
                            }
                        }
                    }
                    // The merged list is stored before the UI step, which reads the adapter's list
                    // back from mCons.
                    mCons.setContactsList(contactsList);
                }
                // Begin UI code
                mHandler.post(new Runnable() {
                    public void run() {
                        // Starting syncing progressing
                        if (contactsList != null && contactsList.size() != 0) {

                            // The adapter gets the list from mCons rather than from contactsList
                            // directly.
                            contactsAdapter = new ContactsAdapter(getContext(), R.layout.contact_list_item, mCons.getContactsList());
                            contactsAdapter.setButtonsBoxVisible(true);
                            contactsAdapter.setCheckButtonVisible(true);
                            contactsAdapter.setEditButtonVisible(true);
                            contactsAdapter.setCheckButtonListener(onCheckButtonClickListener);
                            contactsAdapter.setEditButtonListener(onContactEditListener);
                            listViewContacts.setAdapter(contactsAdapter);
                            // Once contacts are present, the add-contact button is hidden.
                            addNewContact.setVisibility(View.GONE);
                            // Check out whether all contacts are selecte or not
                            if (selectedList != null && contactsList != null && selectedList.size() == contactsList.size()) {
                                checkAll.setChecked(true);
                            }

                            // Check and view the toggle button
                            checkAndViewToggleButton();

                        } else {
                            // An empty list offers to import from the device, which goes through
                            // the permission check in fetchContacts.
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Information..!")
                                    .setIcon(R.mipmap.ic_logo)
                                    .setMessage("Contacts not available yet!\nDo you want to fetch contacts?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            fetchContacts(context);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                });
            }
        }).start();
    }

    // Fetch New Contacts

    void fetchContacts(Context context) {
        // A stored permission flag skips the runtime check; otherwise
        // showContactsPermissionMessage checks and calls back here once the permission is granted.
        if (mCons.isContactPermission()) {
            // Update Contacts
            updateContacts(context);
        } else {
            // Check Permission
            showContactsPermissionMessage(context);
        }
    }

    /**
     * Shows a progress dialog only when none exists. determinate selects a horizontal 0 to 100 bar
     * for the import; otherwise the default spinner is used. The user cannot cancel it.
     */
    private void viewProgress(final boolean determinate) {
        try {
            if (pd == null) {
                pd = new ProgressDialog(context);
                pd.setTitle("Please wait..!");
                pd.setMessage("Loading Contacts...");
                if (determinate) {
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setProgress(0);
                    pd.setMax(100);
                }
                pd.setCancelable(false);
                if (pd != null)
                    pd.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only a dialog that is showing, then drops it so the next viewProgress creates a
     * fresh one.
     */
    private void hideProgress() {
        try {
            if (pd != null && pd.isShowing() && pd != null) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android 6.0 and later the runtime READ_CONTACTS check decides. When granted, the flag is
     * stored and fetchContacts runs again, this time importing; when not, both branches show the
     * same explanation before asking. Older versions grant it at install, so the flag is set
     * directly.
     */
    private void showContactsPermissionMessage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_CONTACTS)) {
                    new android.app.AlertDialog.Builder(context)
                            .setMessage("To use SMS services DS Branding requires contacts permission to send SMS.")
                            .setTitle("Required..!")
                            .setIcon(R.mipmap.ic_logo)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ask for contact permission
                                    askContactsPermission(context);
                                }
                            })
                            .create()
                            .show();

                } else {
                    new android.app.AlertDialog.Builder(context)
                            .setMessage("To use SMS services DS Branding requires contacts permission to send SMS.")
                            .setTitle("Required..!")
                            .setIcon(R.mipmap.ic_logo)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ask for contact permission
                                    askContactsPermission(context);
                                }
                            })
                            .create()
                            .show();

                }
            } else {
                mCons.setContactPermission(true);
                fetchContacts(context);
            }
        } else {
            mCons.setContactPermission(true);
            fetchContacts(context);
        }
    }

    /**
     * Request code 7913 ties this request to the check in onRequestPermissionsResult.
     */
    private static void askContactsPermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CONTACTS}, 7913);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for this request code with at least one entry are handled.
        if (requestCode == 7913 && grantResults.length > 0) {

            // On grant the flag is saved and prepareContacts reloads from the database; importing
            // from the device still needs another fetch.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCons.contactPermission = true;
                mCons.setContactPermission(true);
                prepareContacts();
                Toast.makeText(context, "Contacts Permission Granted", Toast.LENGTH_SHORT).show();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Permission Required..!")
                        .setIcon(R.mipmap.ic_logo)
                        .setMessage("You denied the contacts permission!\nWithout Contacts permission DS Branding not able to fetch contacts.")
                        .setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request Contacts Permission Again
                                ContactsFragment.askContactsPermission(getContext());
                            }
                        })
                        .setNegativeButton("IM-SURE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Permission Required..!")
                        .setIcon(R.mipmap.ic_logo)
                        .setMessage("You denied the contacts permission!\nWithout Contacts permission DS Branding not able to fetch contacts.")
                        .setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Redirect to the settings for allowing the contacts permission
                                if (getContext().getPackageName() != null) {
                                    // Opens the app details settings page for this package, so the
                                    // user can grant the permission there.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getContext(), "Please allow contacts permission from settings for DS Branding!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("IM-SURE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

            }


        }
    }

    /**
     * Imports phone numbers from the device address book on a worker thread while showing
     * progress. Afterwards, on the main thread, it merges the new contacts, sorts them, rebinds
     * the list and saves the new rows to the database.
     */
    private void updateContacts(final Context context) {
        // Get the handler
        final Handler mHandler = new Handler(context.getMainLooper());
        // The list must exist before the worker builds its number string from it.
        if (contactsList == null) {
            contactsList = new ArrayList<>();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Dialogs must be created on the main thread, so the dialog is posted. Because
                // this post is queued first, it runs before any progress update posted later.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        viewProgress(true);
                        if (contactsList == null) {
                            contactsList = new ArrayList<>();
                        }
                    }
                });


                final ArrayList<ContactsList> importedList = new ArrayList<>();
                // Phone.CONTENT_URI returns one row per phone number, so a contact with two
                // numbers is read twice.
                final Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    // Existing numbers go into a comma-separated string, each once. Lookups wrap
                    // both the text and the number in commas, so only whole numbers match.
                    StringBuilder numbers = new StringBuilder();
                    if (contactsList != null && contactsList.size() > 0) {
                        for (ContactsList mList : contactsList) {
                            // Example: once "9876543210," is built, the test looks for
                            // ",9876543210," in ",9876543210,".
                            if (!("," + numbers.toString()).contains("," + mList.getNumber() + ",")) {
                                numbers.append(mList.getNumber()).append(",");
                            }
                        }
                    }
                    if (cursor.moveToFirst()) {
                        final int totalRows = cursor.getCount();
                        int rowNumber = 0;
                        do {
                            // The Runnable below can only capture a final variable, so each row
                            // gets a final copy of the count.
                            final int finalCount = ++rowNumber;
                            // This _ID is the phone data row's id, and it is stored as the
                            // contact's cID.
                            String cID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                            // Separators are removed first so the prefixes are found at index 0;
                            // for example "+91 98765-43210" becomes "+919876543210" and then
                            // "9876543210".
                            number = number.replace("-", "");
                            number = number.replace(" ", "");

                            // Stripping the leading country or trunk prefix
                            if (number.contains("+91") && number.indexOf("+91") == 0) {
                                number = number.substring(3);
                            }
                            // The checks run in order, so "0919876543210" loses "091" here, and
                            // any number still starting with 0 loses one more character below.
                            if (number.contains("091") && number.indexOf("091") == 0) {
                                number = number.substring(3);
                            }
                            if (number.contains("0") && number.indexOf("0") == 0) {
                                number = number.substring(1);
                            }

                            // A number is kept only if it was not seen in the list or earlier in
                            // this import and is at least 10 characters after stripping; "12345",
                            // for example, is skipped.
                            if (!("," + numbers.toString()).contains("," + number + ",") && number.length() >= 10) {
                                // The photo lookup runs once for each kept number, on this worker
                                // thread.
                                String contactImage = retrieveContactPhoto(getActivity(), number);
                                ContactsList mContact = new ContactsList();
                                // StringBuilder to avoid duplication of numbers
                                numbers.append(number).append(",");

                                mContact.setName(name);
                                mContact.setNumber(number);
                                mContact.setcID(cID);
                                // Imported contacts start in group 0.
                                mContact.setGroupID(0);
                                mContact.setImage(contactImage);

                                // Kept apart until the final step adds it to the shown list on
                                // the main thread and stores it.
                                importedList.add(mContact);

                            }

                            // Progress is posted once per row; row 50 of 200 shows 25 percent by
                            // integer division.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pd != null && pd.isShowing()) {
                                        pd.setProgress(finalCount * 100 / totalRows);
                                        pd.setMessage("Contacts: " + finalCount + " / " + totalRows);
                                    }

                                }
                            });

                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closing the determinate dialog first lets updateContactsData open its
                        // own spinner, since viewProgress does nothing while pd is set.
                        hideProgress();
                        // Imported contacts join the working list only now, on the main thread,
                        // and the result is saved.
                        if (contactsList != null && importedList.size() > 0) {
                            contactsList.addAll(importedList);
                            mCons.setContactsList(contactsList);
                        }
                        if (contactsList != null && contactsList.size() > 0) {
                            // The list is read back from mCons before sorting; Collections.sort
                            // needs ContactsList to be Comparable.
                            contactsList = mCons.getContactsList();
                            Collections.sort(contactsList);

                            contactsAdapter = new ContactsAdapter(getContext(), R.layout.contact_list_item, contactsList);
                            contactsAdapter.setButtonsBoxVisible(true);
                            contactsAdapter.setCheckButtonVisible(true);
                            contactsAdapter.setEditButtonVisible(true);
                            contactsAdapter.setCheckButtonListener(onCheckButtonClickListener);
                            contactsAdapter.setEditButtonListener(onContactEditListener);
                            listViewContacts.setAdapter(contactsAdapter);

                            // The toast counts every row in the new adapter, both old and imported
                            // contacts.
                            Toast.makeText(getContext(), "Total Unique Contacts: " + listViewContacts.getAdapter().getCount(), Toast.LENGTH_SHORT).show();
                            addNewContact.setVisibility(View.GONE);

                            // Adding Contacts in Backend if any new contact found
                            updateContactsData();

                        } else {
                            Toast.makeText(context, "Contacts not available yet!", Toast.LENGTH_SHORT).show();
                        }

                        // Runs on both branches, so the toggle button shows or hides to match the
                        // result.
                        checkAndViewToggleButton();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Returns the contact's photo as a Base64 PNG string, or null when no contact matches the
     * number, the contact has no photo, the image does not decode, or reading fails.
     */
    public String retrieveContactPhoto(Context context, String number) {
        String cID = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor != null) {
            // If several contacts match the number, the id from the last row is used.
            while (cursor.moveToNext()) {
                cID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            cursor.close();
        }

        InputStream inputStream = null;
        Bitmap photo = null;
        try {
            if (cID != null) {
                // The contact id from the lookup builds the Contacts URI whose photo stream is
                // opened.
                inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(cID)));
            }

            if (inputStream != null) {
                photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (photo == null)
                    return null;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT inserts
                // line breaks into long output.
                photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                String base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                return base64;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * On a worker thread, walks every contact held by mCons and inserts each one whose number has
     * no CONTACT_TABLE row, showing a spinner meanwhile.
     */
    private void updateContactsData() {
        final Handler mHandler = new Handler(context.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        viewProgress(false);
                    }
                });

                if (mCons.getContactsList() != null && mCons.getContactsList().size() > 0) {
                    for (ContactsList iContactsList : mCons.getContactsList()) {
                        // The number is bound to the ? placeholder, so each contact costs one
                        // lookup query.
                        ArrayList<ContactsList> chkContacts = mysql.getContacts("SELECT * FROM CONTACT_TABLE WHERE CONTACT_NUMBER = ?", new String[]{iContactsList.getNumber()});
                        if (chkContacts == null || chkContacts.size() == 0) {
                            // The id returned by addContact is stored on the contact object.
                            iContactsList.setId(mysql.addContact(iContactsList));
                        }
                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }
        });

        thread.start();

    }

    /**
     * Set from the host in onAttach and used by the send, add-to-group and scroll callbacks.
     */
    private ContactsFragmentInterface contactsFragmentInterface;

    /**
     * Callbacks the host activity implements: the first and third receive the current selection,
     * and OnContactListScroll gets true when the first visible row index grows.
     */
    interface ContactsFragmentInterface {
        void onContactsSendMessage(ArrayList<ContactsList> contactsList);

        void OnContactListScroll(Boolean isListDown);

        void addToGroups(ArrayList<ContactsList> selectedList);
    }

}
