/*
 * Shows the saved contact groups in one ListView, and the same ListView also shows a chosen
 * group's members, with item click listeners swapped to match. In group mode a tap opens an
 * options dialog to view, rename, delete or message a group. In contacts mode, taps toggle
 * selection and the delete icon removes the checked contacts from the group. Group membership is a
 * comma-separated string of contact ids, read and written through the ContactsMysql helper. The
 * list is cached in mCons. The host activity must implement ContactsGroupFragmentInterface and
 * receives scroll direction, navigation and send requests.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;

public class ContactsGroupFragment extends Fragment {
    /**
     * Log tag, used only by the debug line in the "View Contacts" option.
     */
    private final String TAG = "DS_CONT_GROUPS";
    /**
     * Set in onAttach and used for most dialogs, toasts and adapters; showCreateGroup uses
     * getContext() instead.
     */
    Context context;
    /**
     * Created in onCreateView, so every method that reads or writes groups needs the view to have
     * been created first.
     */
    ContactsMysql mysql;
    ListView listViewGroups;
    Button createGroup;
    ImageView viewGroups;
    ImageView deleteContacts;
    /**
     * The group list currently shown or cached. Several paths replace it with a fresh database
     * read, so code holding an older reference may see a different list object.
     */
    ArrayList<GroupList> groupList = new ArrayList<>();
    GroupList.GroupAdapter groupAdapter;
    /**
     * contactsLists holds the members of the group opened with "View Contacts". selectedList is
     * the checked subset, rebuilt on every tap in contacts mode.
     */
    ArrayList<ContactsList> contactsLists, selectedList;
    ContactsAdapter contactsAdapter;
    /**
     * The group last acted on from the options dialog; deleteContactsFromGroup reads it to know
     * which group to rewrite.
     */
    private GroupList selectedGroup;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ContactsGroupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setSelectedGroup(GroupList selectedGroup) {this.selectedGroup = selectedGroup;}

    public GroupList getSelectedGroup() {return selectedGroup;}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host does not implement the callback
        // interface. The callbacks in this class use this reference.
        fragmentInterface = (ContactsGroupFragmentInterface) context;
    }

    /**
     * Inflates the layout and wires the listeners. It starts in group mode, with the group click
     * listener attached and no adapter set. The list is filled later by prepareGroupList, by the
     * view-groups icon or by creating a group.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new database helper for each created view; later methods use this instance.
        mysql = new ContactsMysql(getContext());
        View view = inflater.inflate(R.layout.activity_contacts_group_fragment,container,false);
        deleteContacts = view.findViewById(R.id.ivContactsGroupFragmentDeleteSelectedContacts);
        viewGroups = view.findViewById(R.id.ivContactsGroupFragmentViewGroupList);
        listViewGroups = view.findViewById(R.id.lvContactsGroup);
        // Reports scroll direction to the host; see onScrollListener below.
        listViewGroups.setOnScrollListener(onScrollListener);
        listViewGroups.setOnItemClickListener(onGroupItemClickListener);
        createGroup = view.findViewById(R.id.btnContactsGroupFragmentCreateGroup);
        createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null means the group is created with no members, so after creation the
                // user is asked whether to add contacts.
                showCreateGroup(null);
            }
        });

        // Reuses the cached list from mCons when it has entries. Otherwise it starts empty; no
        // database read happens here.
        if(mCons.getContactsGroupList() != null && mCons.getContactsGroupList().size() > 0){
            groupList = mCons.getContactsGroupList();
        }else {
            groupList = new ArrayList<>();
        }

        // The view-groups icon returns from contacts mode to group mode. It reloads groups from
        // the database, sorts them (GroupList must be Comparable), reattaches groupAdapter and
        // restores the group click listener.
        viewGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupList = mysql.getGroupList();
                if(groupList != null && groupList.size() > 0){
                    Collections.sort(groupList);
                    listViewGroups.setAdapter(groupAdapter);
                }
                // Contacts mode replaced the click listener, so the group listener must be put
                // back, or taps would cast the adapter to ContactsAdapter.
                listViewGroups.setOnItemClickListener(onGroupItemClickListener);
                // Both icons only make sense while a group's members are shown.
                viewGroups.setVisibility(View.GONE);
                deleteContacts.setVisibility(View.GONE);
            }
        });

        deleteContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedList is null until a contact has been tapped. deleteContactsFromGroup
                // then reports an invalid selection instead of deleting.
                confirmationToDeleteSelectedContacts(selectedList);
            }
        });
        return view;
    }
    @Override public void onStart() {
        super.onStart();
    }

    /**
     * Handles taps in group mode with a four-option dialog. The fourth label reads "Select For
     * Schedule" when ManageContacts.getScheduleID() is positive and "Send Message" otherwise. Case
     * 3 runs the same code under either label.
     */
    private AdapterView.OnItemClickListener onGroupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This cast holds only while a GroupAdapter is attached. The code swaps adapter and
            // listener together so they stay matched.
            GroupList.GroupAdapter adapter = (GroupList.GroupAdapter)listViewGroups.getAdapter();
            // group is null when the adapter is missing or empty, and every option checks for that
            // before acting.
            final GroupList group = (adapter != null && adapter.getCount() > 0)? adapter.getItem(position) : null;
            final String[] options = {"View Contacts", "Edit Group Name", "Delete Group", (ManageContacts.getScheduleID() > 0)?"Select For Schedule":"Send Message"};
            ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, options);
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into options, so the cases follow the order of
                            // that array.
                            switch (which){
                                case 0:
                                    if(group!= null){
                                        // Recorded so that a later contact removal knows which
                                        // group to rewrite.
                                        setSelectedGroup(group);
                                        // contactsLists is only reloaded when the group has a
                                        // non-empty id string. Otherwise it is cleared, so the
                                        // check below sees no contacts.
                                        if(group.getContacts() != null && group.getContacts().length() > 0){contactsLists = mysql.getGroupContacts(group);}else {contactsLists = null;}
                                        Log.w(TAG, "onClick: "+group.getContacts());
                                        // A non-empty member list switches the ListView into
                                        // contacts mode: it gets the contacts adapter and the
                                        // selection listener, and both icons become visible.
                                        if(contactsLists != null && contactsLists.size() > 0){
                                            contactsAdapter = new ContactsAdapter(context, R.layout.contact_list_item, contactsLists);
                                            listViewGroups.setAdapter(contactsAdapter);
                                            listViewGroups.setOnItemClickListener(onContactsItemClickListener);
                                            deleteContacts.setVisibility(View.VISIBLE);
                                            viewGroups.setVisibility(View.VISIBLE);
                                        }else {
                                            Toast.makeText(context, "Contacts not available in selected group!", Toast.LENGTH_SHORT).show();
                                            // The Handler is created on the UI thread, so the
                                            // prompt runs there about 500 ms after the toast.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showAddContactsMessage(group.getName());
                                                }
                                            }, 500);
                                        }
                                    }
                                    break;
                                case 1:
                                    if(group != null){
                                        setSelectedGroup(group);
                                        // Opens the rename dialog. The selected group is recorded
                                        // first, as the other options also do.
                                        editGroupName(group);
                                    }
                                    break;

                                case 2:
                                    if(group != null){
                                        // Deletion asks for confirmation first. Only the positive
                                        // button touches the database.
                                        AlertDialog deleteConfirm = new AlertDialog.Builder(context)
                                                .setIcon(R.mipmap.ic_logo)
                                                .setTitle("Delete Confirmation")
                                                .setMessage("Are you sure to delete group "+group.getName()+" ?")
                                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        setSelectedGroup(group);
                                                        // deleteGroup reports success as a boolean. The
                                                        // local list is changed only when it returns true.
                                                        boolean deleted = mysql.deleteGroup(group);
                                                        if(deleted){
                                                            groupList.remove(group);
                                                            groupAdapter.notifyDataSetChanged();
                                                            // With no groups left, the create button is shown
                                                            // again. prepareGroupList then reloads from the
                                                            // database and also handles the empty case.
                                                            if(groupList.size() == 0){createGroup.setVisibility(View.VISIBLE);}
                                                            Toast.makeText(context, "Group Successfully Deleted", Toast.LENGTH_SHORT).show();
                                                            // Reloads from the database so the adapter and the
                                                            // mCons cache match what was stored.
                                                            prepareGroupList(context);
                                                        }else {Toast.makeText(context, "Something went wrong when try to delete group!", Toast.LENGTH_SHORT).show();}
                                                    }
                                                })
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).create();
                                        deleteConfirm.show();
                                    }
                                    break;
                                // To send, the group needs a non-empty id string and at least one
                                // fetched contact. A message must also be ready: either template
                                // mode with a template chosen, or a plain message set.
                                case 3:
                                    if(group != null){
                                        if(group.getContacts() != null && group.getContacts().length() > 0){
                                            ArrayList<ContactsList> groupContactsLists = mysql.getGroupContacts(group);
                                            if(groupContactsLists != null && groupContactsLists.size() > 0){
                                                // Example: template mode on but no template chosen,
                                                // and no plain message, fails this test; the user is
                                                // sent to MessageTemplates to write or pick one.
                                                if((mCons.isTemplateMessageToSend() && mCons.getSelectedTemplateMessageToSend() != null) || mCons.getMessageToSend() != null){
                                                    // The host receives the group's full contact list
                                                    // and takes over sending.
                                                    fragmentInterface.onGroupContactsSendSMS(groupContactsLists);
                                                }else {
                                                    Toast.makeText(context, "Please write a message or select template message to send!", Toast.LENGTH_SHORT).show();
                                                    startActivity(new Intent(context, MessageTemplates.class));
                                                }
                                            }else {
                                                Toast.makeText(context, "Error: Contacts not fetched!", Toast.LENGTH_SHORT).show();
                                            }
                                        }else {
                                            Toast.makeText(context, "Contacts not available in selected group!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;

                            }
                        }
                    })
                    .setIcon(R.mipmap.ic_logo).setTitle("Select Option:").create();
            alertDialog.show();
        }
    };

    /**
     * Callbacks the host activity must implement: scroll direction of the group list, navigation
     * to the contacts screen, and handing over a group's contacts for sending.
     */
    interface ContactsGroupFragmentInterface{
        void OnContactsGroupListScroll(boolean option);
        void goToContacts();
        void onGroupContactsSendSMS(ArrayList<ContactsList> contactsList);
    }

    ContactsGroupFragmentInterface fragmentInterface;

    /**
     * Asks before removal. Only "Yes" calls deleteContactsFromGroup with the list captured when
     * the icon was tapped.
     */
    private void confirmationToDeleteSelectedContacts(final ArrayList<ContactsList> contactsToDelete){
        AlertDialog contactsDeleteConfirmation = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Confirmation..!")
                .setMessage("Do you want to remove selected contact(s) from group?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteContactsFromGroup(contactsToDelete);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        contactsDeleteConfirmation.show();
    }

    /**
     * Removes the given contacts from the selected group by rebuilding its id string without them.
     * Example: members 3,5,9 with 5 selected gives "3,9". The result is saved, the members are
     * reloaded and shown, then the id string and total count are written a second time from the
     * reloaded list. If nothing remains, it returns to group mode.
     */
    private void deleteContactsFromGroup(ArrayList<ContactsList> contactsList){
        if(getSelectedGroup() != null){
            // Falls back to a database read when the in-memory member list is missing or empty.
            if(contactsLists == null || contactsLists.size() == 0){
                contactsLists = mysql.getGroupContacts(getSelectedGroup());
            }
            if(contactsLists != null && contactsLists.size() > 0){
                if(contactsList != null && contactsList.size() > 0){
                    GroupList group = getSelectedGroup();
                    // Keep only the ids of contacts that were not selected for removal
                    StringBuilder contacts = new StringBuilder();
                    // Matching is by contact id, comparing each member against every selected
                    // contact, so the cost grows with members times selections.
                    for(ContactsList cl : contactsLists){
                        boolean selected = false;
                        for(ContactsList contactsList1 : contactsList){
                            if(contactsList1.getId() == cl.getId()){
                                selected = true;
                            }
                        }
                        if(!selected){
                            // A comma is added only before the second and later ids, so the string
                            // never starts with a separator.
                            if(contacts.toString().length()>0){
                                contacts.append(",");
                            }
                            contacts.append(cl.getId());
                        }
                    }
                    if(contacts.toString().length()>0){
                        group.setContacts(contacts.toString());
                    }else {
                        // null rather than "" when every member was removed. The other checks
                        // treat both the same, testing for null and for zero length.
                        group.setContacts(null);
                    }

                    // Despite its name, this holds the result of the group update.
                    boolean deleted = mysql.updateGroup(group);
                    if(deleted){
                        Toast.makeText(context, "Selected "+contactsList.size() + " Contact(s) Successfully Deleted", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, "Something went wrong when try to delete contacts!", Toast.LENGTH_SHORT).show();
                    }
                    // The reloaded members decide what comes next: a fresh contacts adapter if
                    // some remain, otherwise the group list.
                    contactsLists = mysql.getGroupContacts(group);
                    if(contactsLists != null && contactsLists.size() > 0){
                        contactsAdapter = new ContactsAdapter(context, R.layout.contact_list_item, contactsLists);
                        listViewGroups.setAdapter(contactsAdapter);
                    }else {
                        prepareGroupList(context);
                    }
                    // Second pass: the first update left totalContacts unchanged, so here the
                    // count is taken from the reloaded list. Example: after removing 5 from 3,5,9
                    // the reloaded list has two entries, so the total becomes 2.
                    if(contactsLists != null && contactsLists.size() > 0){
                        StringBuilder gCon = new StringBuilder();
                        for(ContactsList cl : contactsLists){
                            if(gCon.toString().length() > 0){
                                gCon.append(",");
                            }
                            gCon.append(cl.getId());
                        }
                        group = getSelectedGroup();
                        group.setContacts(gCon.toString());
                        group.setTotalContacts(contactsLists.size());
                        boolean updated = mysql.updateGroup(group);
                        if(updated){
                            Toast.makeText(context, contactsList.size()+" contacts successfully deleted from "+group.getName(), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context, group.getName()+" Successfully Updated", Toast.LENGTH_SHORT).show();
                        }
                        // Refreshes the adapter created a few lines above from the reloaded list.
                        contactsAdapter.notifyDataSetChanged();
                    }else {
                        Toast.makeText(context, "All contacts deleted from "+getSelectedGroup().getName(), Toast.LENGTH_SHORT).show();
                        // callOnClick runs the view-groups listener directly, switching the
                        // ListView back to group mode without a real tap.
                        viewGroups.callOnClick();
                    }
                }else {
                    Toast.makeText(context, "Invalid Selections to Delete!", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(context, "Contacts not available in "+getSelectedGroup().getName()+" group!", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(context, "Invalid group selected!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Renames a group through a dialog with a text field that starts with the current name.
     */
    private void editGroupName(final GroupList group){
        final EditText et = new EditText(context);
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        et.setText(group.getName());
        et.setTextColor(Color.BLACK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Edit Group Name")
                .setView(et)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alert = (AlertDialog)dialog;
                Button pB = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                Button nB = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                pB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = et.getText().toString();
                        // Length is counted as typed, with no trimming. "A" is rejected and "AB"
                        // is accepted, as is a name of two spaces.
                        if(name.length() < 2){
                            Toast.makeText(context, "Invalid Group Name!", Toast.LENGTH_SHORT).show();
                        }else {
                            group.setName(name);
                            boolean updated = mysql.updateGroup(group);
                            if(updated){
                                // Replaces the matching entry by id. List.set is not a structural
                                // change, so it does not upset the for-each iterator. The dialog
                                // closes only if a matching id is found in groupList.
                                for(GroupList gl : groupList){
                                    if(gl.getId() == group.getId()){
                                        groupList.set(groupList.indexOf(gl), group);
                                        groupAdapter.notifyDataSetChanged();
                                        Toast.makeText(context, "Group Name Updated Successfully", Toast.LENGTH_SHORT).show();
                                        alertDialog.dismiss();
                                    }
                                }
                            }else {
                                Toast.makeText(context, "Something went wrong when try to update group name!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                nB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Creates a new group after a duplicate-name check. contactsList is null when called from the
     * create button; when called from showListOrCreateGroup it holds contacts to add at once.
     */
    void showCreateGroup(final ArrayList<ContactsList> contactsList){
        final EditText et = new EditText(getContext());
        // Casting the millisecond clock to int keeps only its low 32 bits, so this view id may be
        // negative.
        et.setId((int)System.currentTimeMillis());
        et.setTextColor(Color.BLACK);
        et.setHint("Enter Group Name");
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setIcon(R.mipmap.ic_logo)
                .setTitle("New Group Name")
                .setView(et)
                .setPositiveButton("Create", null)
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alert = (AlertDialog)dialog;
                Button pB = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                Button nB = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                pB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String gname = et.getText().toString();
                        // Same minimum length of two characters as the rename dialog.
                        if(gname.length() < 2){
                            Toast.makeText(getContext(), "Invalid Group Name!", Toast.LENGTH_SHORT).show();
                        }else {
                            GroupList group = new GroupList();
                            group.setName(gname);
                            // The duplicate test compares the typed name with GROUP_NAME through a
                            // bound parameter, so the name is not spliced into the SQL.
                            SQLiteDatabase db = mysql.getReadableDatabase();
                            Cursor cursor = null;
                            // A group with the same name already exists if the query returns a row
                            boolean exists = db.isOpen() && (cursor = db.rawQuery("SELECT * FROM GROUPS WHERE GROUP_NAME = ?", new String[]{gname})) != null &&cursor.moveToFirst();
                            // cursor stays null when the database was not open, so it is closed
                            // only if the query actually ran.
                            if(cursor != null){cursor.close();}
                            if(!exists){
                                // addGroup returns the new row id, and only a positive id counts
                                // as success.
                                long rID = mysql.addGroup(group);
                                if(rID > 0){

                                    // The id is narrowed from long to int to match the group
                                    // model.
                                    group.setId((int)rID);
                                    if(groupList == null){groupList = new ArrayList<>();}
                                    groupList.add(group);
                                    // With contacts supplied, addUpdateContactsToGroup stores
                                    // them, and it gets this dialog to close. Otherwise the
                                    // adapter is refreshed or created and the user is offered the
                                    // contacts screen.
                                    if(contactsList != null && contactsList.size() > 0){
                                        addUpdateContactsToGroup(contactsList, group, alertDialog);
                                    }else {
                                        if(groupAdapter != null){groupAdapter.notifyDataSetChanged();}
                                        else {groupAdapter = new GroupList.GroupAdapter(context, R.layout.contacts_group_item, groupList); listViewGroups.setAdapter(groupAdapter);}
                                        showAddContactsMessage(gname);
                                    }
                                    // Dismissing a dialog that is already dismissed has no effect,
                                    // so this call is harmless after addUpdateContactsToGroup has
                                    // closed it.
                                    alertDialog.dismiss();
                                }
                                else {
                                    Toast.makeText(getContext(), "Something went wrong when try ton create new group!", Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(context, "Group is already exists with same name!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                nB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();

    }

    /**
     * Offers to add members to a group. "Yes" hands navigation to the host, and "Later" refreshes
     * the group list.
     */
    private void showAddContactsMessage(String gName){
        AlertDialog addContactsDialog = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Information..!")
                .setMessage("Do you want to add contacts in group "+gName)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        fragmentInterface.goToContacts();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        prepareGroupList(context);
                    }
                })
                .create();
        addContactsDialog.show();

    }

    /**
     * The main refresh: reads groups from the database, sorts them, stores them in mCons and
     * attaches a new adapter, hiding the create button and both contact icons. With no groups it
     * shows the create button and keeps the contact icons only while a member list is still
     * loaded. The item click listener is left unchanged. The context parameter shadows the field.
     */
    void prepareGroupList(Context context){
        groupList = mysql.getGroupList();
        if(groupList != null && groupList.size() > 0){
            Collections.sort(groupList);
            mCons.setContactsGroupList(groupList);
            groupAdapter = new GroupList.GroupAdapter(context, R.layout.contacts_group_item, groupList);
            listViewGroups.setAdapter(groupAdapter);
            createGroup.setVisibility(View.GONE);
            viewGroups.setVisibility(View.GONE);
            deleteContacts.setVisibility(View.GONE);
        }else {
            if(contactsLists != null && contactsLists.size() > 0){
                deleteContacts.setVisibility(View.VISIBLE);
                viewGroups.setVisibility(View.VISIBLE);
            }
            createGroup.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), "Groups not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user pick a group for selected contacts or create one. The local list is replaced
     * by the database list when it is empty, or when both are non-empty and their sizes differ.
     * Example: three local groups and three stored groups with changed names keep the local list.
     */
    void showListOrCreateGroup(final ArrayList<ContactsList> contactsList){
        ArrayList<GroupList> newGList = mysql.getGroupList();
        if(groupList == null || groupList.size() == 0){
            if(newGList != null && newGList.size() > 0){
                groupList = newGList;
            }else {
                groupList = new ArrayList<>();
            }
        }else if(groupList != null && groupList.size() > 0 && newGList != null && newGList.size() > 0){
            if(newGList.size() != groupList.size()){
                groupList = newGList;
            }
        }
        if(groupList != null && groupList.size() > 0){
            // A new adapter over the chosen list. With no groups, groupAdapter keeps whatever
            // value it had before.
            groupAdapter = new GroupList.GroupAdapter(context, R.layout.contacts_group_item, groupList);
        }else {
            groupList = new ArrayList<>();
        }

        // The dialog body is built in code: an explanatory text above a ListView of the groups.
        final LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.colorPrimary);
        layout.setLayoutParams(LP);
        // setPadding takes raw pixels, so this spacing is not scaled by screen density.
        layout.setPadding(0, 10, 0, 0);
        TextView textView = new TextView(context);
        textView.setLayoutParams(LP);
        textView.setTextColor(context.getResources().getColor(R.color.colorWhite));
        textView.setText("Please select a existing group from list or create new group to add selected contacts");
        textView.setPadding(10, 10, 10, 10);
        // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices keep the
        // default alignment.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // The group picker appears only when the adapter has items. Otherwise a dialog offers to
        // create the first group.
        if(groupAdapter != null && groupAdapter.getCount() > 0){
            ListView listView = new ListView(context);
            listView.setLayoutParams(LP);
            listView.setAdapter(groupAdapter);

            layout.addView(textView);
            layout.addView(listView);

            final AlertDialog selectOrCreate  = new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Select Group")
                    .setView(layout)
                    .setPositiveButton("Create New", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCreateGroup(contactsList);
                        }
                    })
                    .create();
            selectOrCreate.show();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a group passes the contacts held in mCons. The "Create New" path
                    // passes the contactsList parameter instead.
                    GroupList group = groupAdapter.getItem(position);
                    addUpdateContactsToGroup(mCons.getSelectedContactsList(), group, selectOrCreate);
                }
            });
        }else {
            AlertDialog notexists = new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Information..!")
                    .setMessage("Groups not available yet!\nPlease create group to add contacts.")
                    .setPositiveButton("Create Group", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCreateGroup(contactsList);
                        }
                    }).create();
            notexists.show();
        }
    }

    /**
     * Merges the selected contact ids into the group's id string, skipping ids already present.
     * Example: existing "3,5" with contacts 5 and 8 becomes "3,5,8". It then saves the group,
     * updates the total, syncs the local list and reloads it. With an empty selection it closes
     * the dialog and offers the contacts screen.
     */
    private void addUpdateContactsToGroup(final ArrayList<ContactsList> selectedContacts, GroupList group, DialogInterface dialogInterface){
        if(selectedContacts != null && selectedContacts.size() > 0){
            String groupContacts = group.getContacts();
            StringBuilder sb = new StringBuilder(groupContacts == null ? "" : groupContacts);
            for(ContactsList cl : selectedContacts){
                boolean isSel = false;
                if(groupContacts != null){
                    // Only the group's original string is searched. An id repeated inside
                    // selectedContacts itself is therefore appended more than once.
                    String[] arr = groupContacts.split(",");
                    if(arr.length > 0){
                        for(String c : arr){
                            if(c.equals(String.valueOf(cl.getId()))){
                                isSel = true;
                            }
                        }
                    }
                }
                if(!isSel){
                    if(sb.toString().length() > 0){
                        sb.append(",");
                    }
                    sb.append(cl.getId());
                }
            }
            group.setContacts(sb.toString());
            boolean updated = mysql.updateGroup(group);
            // The stored total is kept when the update fails and replaced by the member count
            // when it succeeds.
            int totalContacts = group.getTotalContacts();
            if(updated){

                // The total is the number of comma-separated pieces, for example 3 for "3,5,8".
                // The string is never empty here, because the selection is non-empty.
                totalContacts = sb.toString().split(",").length;
                Toast.makeText(context, "Group "+group.getName()+" successfully updated", Toast.LENGTH_LONG).show();
                // The dialog is closed only on success, so after a failure the user can pick
                // again.
                dialogInterface.dismiss();
            }else {
                Toast.makeText(context, "Group "+group.getName()+" is not updated!\nPlease try again.", Toast.LENGTH_SHORT).show();
            }

            group.setTotalContacts(totalContacts);
            // Replaces the cached entry with the same id, or starts a one-item list when nothing
            // is cached.
            if(groupList != null && groupList.size() > 0){
                for(GroupList group1 : groupList){
                    if(group1.getId() == group.getId()){
                        groupList.set(groupList.indexOf(group1), group);
                    }
                }
                if(groupAdapter != null){groupAdapter.notifyDataSetChanged();}
                else {
                    groupAdapter = new GroupList.GroupAdapter(context, R.layout.contacts_group_item, groupList);

                }
            }else {
                groupList = new ArrayList<>();
                groupList.add(group);
                groupAdapter = new GroupList.GroupAdapter(context, R.layout.contacts_group_item, groupList);
            }
            // Reloads from the database in every case, so the list shown reflects what was
            // actually stored.
            prepareGroupList(context);
        }else {
            dialogInterface.dismiss();
            AlertDialog confirmation = new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Invalid Selected List")
                    .setMessage("Selected list is not available!\nPlease select contacts to add in group!")
                    .setPositiveButton("Select Contacts", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragmentInterface.goToContacts();
                        }
                    }).create();
            confirmation.show();
        }
    }

    /**
     * Handles taps in contacts mode. Each member whose number equals the tapped one has its check
     * toggled, so duplicate numbers flip together. selectedList is then rebuilt from every checked
     * member. Example: tapping an unchecked contact makes selectedList contain it, and a second
     * tap empties it again.
     */
    private AdapterView.OnItemClickListener onContactsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This cast holds only while a ContactsAdapter is attached, which is when this
            // listener is installed.
            ContactsAdapter cAdapter = (ContactsAdapter) listViewGroups.getAdapter();
            if(cAdapter != null && cAdapter.getCount() > 0){
                ContactsList clList = cAdapter.getItem(position);
                if(clList != null){
                    // A fresh list on every tap, so it always matches the current check marks,
                    // including those left from earlier taps.
                    selectedList = new ArrayList<>();
                    for(ContactsList contactsList : contactsLists){
                        if(contactsList.getNumber().equals(clList.getNumber())){
                            contactsList.setChecked(!contactsList.isChecked());
                        }
                        if(contactsList.isChecked()){
                            selectedList.add(contactsList);
                        }
                    }
                    cAdapter.notifyDataSetChanged();
                }else {
                    Toast.makeText(context, "Invalid Selection!", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(context, "Contacts not available in list!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Tells the host which way the group list is moving by comparing the first visible position
     * with the previous one. Example: 4 then 6 reports true, 6 then 4 reports false, and an
     * unchanged position reports nothing.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // Remembered between callbacks of this one listener. It starts at 0, so the first move
        // past the top reports true.
        int lastListViewItem = 0;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The id check limits the callback to the fragment's own group ListView.
            if(view.getId() == listViewGroups.getId()){
                if(lastListViewItem > firstVisibleItem){
                    fragmentInterface.OnContactsGroupListScroll(false);
                }
                if(lastListViewItem < firstVisibleItem) {
                    fragmentInterface.OnContactsGroupListScroll(true);
                }

                lastListViewItem = firstVisibleItem;
            }
        }
    };


}
