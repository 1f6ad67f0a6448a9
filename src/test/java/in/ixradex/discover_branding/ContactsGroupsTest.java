/*
 * Drives the contacts screen through its groups feature under Robolectric, using the Phone helpers
 * for a freshly reset signed-in device, dialog handling and the fake phone book. One test imports
 * phone contacts, builds a group from a selection when none exists yet, and then appends another
 * contact to that group. The other seeds the app's own contact store and a group directly, then
 * lists, removes, messages and deletes through the group's option list. Membership is checked by
 * reading the comma-separated id string that ContactsMysql keeps for the first group.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsTest {

    /** The ids stored as the members of the only group. */
    private static String members() {
        // A new ContactsMysql is read each time, so the assertion sees what the screen wrote to
        // the database rather than list state; it assumes at least one group exists and looks only
        // at the first.
        return new ContactsMysql(RuntimeEnvironment.getApplication()).getGroupList().get(0).getContacts();
    }

    @Test
    public void importedContactsGoIntoANewGroupAndLaterIntoTheSameGroup() throws Exception {
        Phone.device();
        Phone.contact(1, "Ravi Kumar", "9845012345");
        Phone.contact(2, "Meena Shah", "9845012346");
        Phone.contact(3, "Anil Joshi", "9822012347");
        // Granting READ_CONTACTS before the screen opens lets the Yes answer below go straight to
        // fetching, without the permission explanation exercised in ContactsTabTest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ManageContacts manage = Phone.openManageContacts();
        Phone.waitFor("Contacts not available yet!\nDo you want to fetch contacts?");
        Phone.press("Yes");
        // The fetch finishes in the background, so the test idles until all three phone rows are
        // stored and no progress dialog is showing.
        AppState.idleUntil(() -> Phone.stored().size() == 3 && Phone.progress() == null);
        ListView list = manage.findViewById(R.id.lvContactsFragment);

        // A long click starts selection with row 1 and the plain click that follows adds row 2, so
        // two contacts are selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.performItemClick(null, 2, 2);
        manage.findViewById(R.id.llContactsFragmentAddToGroup).performClick();
        Phone.idle();
        // With no group in the database, adding to a group asks for one to be created first, and
        // the new group then receives the pending selection.
        assertEquals("Groups not available yet!\nPlease create group to add contacts.", Phone.message());
        Phone.press("Create Group");
        Phone.inDialog(EditText.class).setText("Family");
        Phone.press("Create");
        assertEquals("Group Family successfully updated", ShadowToast.getTextOfLatestToast());
        assertEquals("2,3", members());

        // Returns the pager to the contacts page before selecting again.
        manage.contactsPager.setCurrentItem(0);
        // This long click raises a dialog that is answered Yes; a second long click then leaves
        // row 0 selected for adding.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Phone.press("Yes");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        manage.findViewById(R.id.llContactsFragmentAddToGroup).performClick();
        Phone.idle();
        ListView groups = Phone.inDialog(ListView.class);
        assertEquals("Family", ((GroupList) groups.getAdapter().getItem(0)).getName());
        groups.performItemClick(null, 0, 0);
        Phone.idle();
        // Adding to an existing group appends the new id after the ones already stored, so 2,3
        // grows to 2,3,1 rather than being replaced.
        assertEquals("2,3,1", members());
        ListView groupList = manage.findViewById(R.id.lvContactsGroup);
        // The groups tab's list reflects the new member count of three.
        assertEquals(3, ((GroupList) groupList.getAdapter().getItem(0)).getTotalContacts());
    }

    @Test
    public void aGroupsMembersAreListedRemovedSentAndTheGroupDeleted() throws Exception {
        Phone.device();
        int ravi = Phone.store("Ravi Kumar", "9845012345");
        int meena = Phone.store("Meena Shah", "9845012346");
        int anil = Phone.store("Anil Joshi", "9822012347");
        GroupList family = new GroupList();
        family.setName("Family");
        // Members are kept as contact ids joined by commas, the same form the screen writes.
        family.setContacts(ravi + "," + meena + "," + anil);
        new ContactsMysql(RuntimeEnvironment.getApplication()).addGroup(family);
        ManageContacts manage = Phone.openManageContacts();
        // Page 1 of the pager is the groups tab.
        manage.contactsPager.setCurrentItem(1);
        Phone.idle();
        ListView list = manage.findViewById(R.id.lvContactsGroup);
        assertEquals("Contacts: 3", Phone.row(list, 0, R.id.tvTotalContactsGroupItem));

        // Tapping a group opens its option list; entry 0 replaces the group rows in the same
        // ListView with the group's three members.
        list.performItemClick(null, 0, 0);
        Phone.pick(0);
        assertEquals(3, list.getAdapter().getCount());
        // Selecting the middle member means the deletion leaves the first and third ids, still in
        // their original order.
        list.performItemClick(null, 1, 1);
        manage.findViewById(R.id.ivContactsGroupFragmentDeleteSelectedContacts).performClick();
        Phone.press("Yes");
        assertEquals(ravi + "," + anil, members());
        assertEquals(2, list.getAdapter().getCount());

        // Switches the shared list back from members to groups before the group's option list is
        // opened again.
        manage.findViewById(R.id.ivContactsGroupFragmentViewGroupList).performClick();
        list.performItemClick(null, 0, 0);
        Phone.pick(3);
        // Entry 3 sends a message; with none composed yet the screen warns with a toast and starts
        // MessageTemplates instead.
        assertEquals("Please write a message or select template message to send!", ShadowToast.getTextOfLatestToast());
        Intent templates = shadowOf(manage).getNextStartedActivity();
        MessageTemplates compose = Robolectric.buildActivity(MessageTemplates.class, templates).setup().get();
        Phone.type(compose, R.id.etMessageTemplatesMessage, "Meeting at 5 today");
        compose.findViewById(R.id.btnMessageTemplatesNext).performClick();
        Phone.idle();

        // With the message now set, entry 3 prepares one SMS per remaining member, in member
        // order.
        list.performItemClick(null, 0, 0);
        Phone.pick(3);
        ArrayList<SMSList> sms = Phone.preview(manage);
        assertEquals(2, sms.size());
        assertEquals("9845012345", sms.get(0).getSendTo());
        assertEquals("Meeting at 5 today", sms.get(0).getMessage());
        assertEquals("9822012347", sms.get(1).getSendTo());

        list.performItemClick(null, 0, 0);
        Phone.pick(2);
        Phone.press("Delete");
        assertTrue(ShadowToast.showedToast("Group Successfully Deleted"));
        // Once the last group is deleted the group query returns null rather than an empty list,
        // while the stored contacts stay untouched.
        assertNull(new ContactsMysql(RuntimeEnvironment.getApplication()).getGroupList());
        assertEquals(3, Phone.stored().size());
    }
}
