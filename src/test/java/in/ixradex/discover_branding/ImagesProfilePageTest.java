package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImagesProfilePageTest {

    @Test
    public void theStoredProfileIsShownItsCroppedPictureSetAndItsChangesKept() throws Exception {
        FirstPage home = ImagesApp.home();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone's gallery can crop, as most can.
        ResolveInfo crop = new ResolveInfo();
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery3d";
        crop.activityInfo.name = "com.android.gallery3d.filtershow.crop.CropActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP"), crop);

        ProfilePage profile = ImagesApp.open(home, 10, ProfilePage.class);
        assertEquals("Asha Rao", field(profile, R.id.etProfileName).getText().toString());
        assertEquals("9876543210", field(profile, R.id.etProfileMobile).getText().toString());
        assertEquals("Pune", field(profile, R.id.etProfileCity).getText().toString());
        assertEquals("India", field(profile, R.id.etProfileCountry).getText().toString());

        profile.findViewById(R.id.ivProfilePicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("true", pick.intent.getStringExtra("crop"));
        assertEquals(300, pick.intent.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        ImagesApp.answer(profile, pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        File picture = new File(new File(profile.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_Images"), "Profile_Picture.jpeg");
        assertEquals(300, BitmapFactory.decodeFile(picture.getPath()).getWidth());
        assertEquals("Profile Picture Successfully Set", ShadowToast.getTextOfLatestToast());

        field(profile, R.id.etProfileDesignation).setText("Founder");
        field(profile, R.id.etProfileWebsite).setText("asha.example");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertEquals("Your Profile is Successfully Updated", ShadowToast.getTextOfLatestToast());
        User stored = new User();
        stored.setUserData(new MFunctions(profile).getUser(profile));
        assertEquals("Founder", stored.getDesignation());
        assertEquals("asha.example", stored.getWebsite());
        assertEquals(12, stored.getUserID());
        assertEquals("Founder", mCons.getUser().getDesignation());
    }

    @Test
    public void aChangedMobileIsKeptOnlyOnceTheServerAcceptsIt() throws Exception {
        ProfilePage profile = ImagesApp.open(ImagesApp.home(), 10, ProfilePage.class);
        EditText mobile = field(profile, R.id.etProfileMobile);
        mobile.requestFocus();
        Dialog notice = ImagesApp.alert("Are you sure to change your mobile number?\nBecause! After changing your mobile number is replaced with existing registered mobile number and it's required internet connection to update your profile.");
        ImagesApp.press(notice, AlertDialog.BUTTON_POSITIVE);
        assertEquals(InputType.TYPE_CLASS_NUMBER, mobile.getInputType());

        mobile.setText("91234");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertNotNull(ImagesApp.await(() -> showing("Please enter a valid 10 digit Indian mobile number.")));
        assertEquals("9876543210", mCons.getUser().getMobile());

        mobile.setText("9123456780");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertNotNull(ImagesApp.await(() -> showing("Your registered mobile is now 9123456780.")));
        assertEquals("9123456780", storedMobile(profile));
        assertEquals("9123456780", mCons.getUser().getMobile());
    }

    @Test
    public void anUnregisteredUserIsSentToRegister() throws Exception {
        FirstPage home = ImagesApp.home("{\"name\":\"Asha Rao\",\"mobile\":\"9876543210\"}");
        ProfilePage profile = ImagesApp.open(home, 10, ProfilePage.class);
        ImagesApp.press(ImagesApp.alert("Please Register for Update Your Profile!"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LicensePanelStartPage.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String storedMobile(Context context) {
        User stored = new User();
        stored.setUserData(new MFunctions(context).getUser(context));
        return stored.getMobile();
    }

    private static Boolean showing(String message) {
        try {
            return ImagesApp.alert(message).isShowing();
        } catch (AssertionError notYet) {
            return null;
        }
    }
}
