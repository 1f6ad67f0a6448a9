/*
 * Robolectric tests for ContactDetails opened from ManageContacts. One adds a contact and checks
 * the name and number rules. The other edits a stored contact and sets a picked picture cropped
 * through CropImage. Contacts are put in place and read back through Phone.store and Phone.stored.
 * Each screen is built from the intent the previous one started. Lifecycle steps are driven by
 * hand so the list screen is restarted and resumed as it would be on return.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContactsDetailsTest {

    @Test
    public void aNewContactIsCheckedAndSavedAndListed() throws Exception {
        Phone.device();
        Phone.store("Ravi Kumar", "9845012345");
        ManageContacts manage = Phone.openManageContacts();
        ListView list = manage.findViewById(R.id.lvContactsFragment);
        // The list adapter may be set after setup returns, so the test waits for it before acting.
        AppState.idleUntil(() -> list.getAdapter() != null);

        manage.findViewById(R.id.ivCustomActionbarAddContact).performClick();
        Intent open = shadowOf(manage).getNextStartedActivity();
        // Adding opens the details screen without a position extra.
        assertFalse(open.hasExtra("position"));
        // The list screen is paused and stopped, as when another screen covers it, so it can be
        // restarted and resumed after saving.
        Phone.manageScreen.pause().stop();
        ActivityController<ContactDetails> screen = Robolectric.buildActivity(ContactDetails.class, open).setup();
        ContactDetails details = screen.get();
        View save = details.findViewById(R.id.btnContactDetailsSave);
        assertTrue(save.isShown());

        // A one-letter name is refused, and so is a nine-digit number; a longer name with ten
        // digits is accepted.
        Phone.type(details, R.id.etContactDetailsName, "M");
        Phone.type(details, R.id.etContactDetailsNumber, "9845012346");
        save.performClick();
        assertEquals("Please enter a valid name", ShadowToast.getTextOfLatestToast());
        Phone.type(details, R.id.etContactDetailsName, "Meena Shah");
        Phone.type(details, R.id.etContactDetailsNumber, "984501234");
        assertTrue(save.isShown());
        save.performClick();
        assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());
        Phone.type(details, R.id.etContactDetailsNumber, "9845012346");
        Phone.type(details, R.id.etContactDetailsCity, "Nashik");
        save.performClick();
        assertEquals("Contact Successfully Saved.", ShadowToast.getTextOfLatestToast());
        // One contact was stored before, so two are stored now. The new one comes first in
        // stored(), though the list shows it second.
        assertEquals(2, Phone.stored().size());
        assertEquals("Nashik", Phone.stored().get(0).getCity());

        // Lifecycle in the order of a return: details pause, list restart and resume, then details
        // stop and destroy. The looper clock is moved on so the list shows both rows.
        screen.pause();
        Phone.manageScreen.restart().resume();
        screen.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, list.getChildCount());
        assertEquals("Meena Shah", Phone.row(list, 1, R.id.tvContactListItemName));
    }

    @Test
    public void aStoredContactIsEditedWithACroppedPictureAndSaved() throws Exception {
        Context context = Phone.device();
        Phone.store("Ravi Kumar", "9845012345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ManageContacts manage = Phone.openManageContacts();
        ListView list = manage.findViewById(R.id.lvContactsFragment);
        AppState.idleUntil(() -> list.getAdapter() != null);

        // The row's edit button opens the details screen for that contact, with the name field
        // disabled and save hidden until Edit Profile is tapped.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivContactListItemEditButton).performClick();
        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        View save = details.findViewById(R.id.btnContactDetailsSave);
        assertFalse(details.findViewById(R.id.etContactDetailsName).isEnabled());
        assertFalse(save.isShown());
        details.findViewById(R.id.tvContactDetailsEditProfile).performClick();
        assertTrue(save.isShown());

        // A 600 x 400 single-colour PNG in the cache stands as the picked gallery image.
        File photo = new File(context.getCacheDir(), "ravi.png");
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        details.findViewById(R.id.ivContactDetailsProfilePicture).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Returning the picked file makes the details screen start CropImage for a result instead
        // of setting the image at once.
        Intent open = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), open.getComponent().getClassName());

        CropImage crop = Robolectric.buildActivity(CropImage.class, open).setup().get();
        Phone.idle();
        // Cropping finishes the screen with RESULT_OK; its result intent is then handed back to
        // the details screen by hand.
        crop.findViewById(R.id.btnCropImageCrop).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(details).receiveResult(open, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals("Image Successfully Set", ShadowToast.getTextOfLatestToast());

        Phone.type(details, R.id.etContactDetailsCity, "Pune");
        save.performClick();
        assertEquals("Contact Successfully Updated.", ShadowToast.getTextOfLatestToast());
        ContactsList stored = Phone.stored().get(0);
        assertEquals("Pune", stored.getCity());
        assertNotNull(stored.getImage());
        // After the update, the stored contact and the list cached in mCons hold the same image.
        assertEquals(stored.getImage(), mCons.getContactsList().get(0).getImage());
    }
}
