/*
 * Robolectric tests drive four screens reached from the signed-in home screen: the picture framer,
 * the thought-card editor, the digital card and the profile page. Each test opens its screen
 * through helpers statically imported from ImagesApp. It then clicks views, answers the activities
 * the screen starts, and asserts on view sizes, toasts, dialogs, saved files and the stored user.
 * The screens read shared state from the static mCons holder (thought list, item to edit, user,
 * location, storage flag), so tests set it before opening a screen. Background loading is waited
 * out by idling the main looper or polling with await before any size or drawable check.
 */
package in.ixradex.discover_branding;

import static in.ixradex.discover_branding.ImagesApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.os.*;
import android.text.Html;
import android.text.InputType;
import android.view.*;
import android.widget.*;

import com.google.android.material.textfield.TextInputLayout;
import in.ixradex.discover_branding.MyDatabase.MODEL_PEXELS;
import in.ixradex.discover_branding.MyDatabase.PexelImage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The Robolectric runner gives each test simulated activities, a main looper it can idle, a
 * package manager that can be taught intent targets, and recorded toasts and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesScreensTest {

    @Test
    public void aPickedPictureIsFramedWithTheProfileStripThenSavedAndShared() throws Exception {
        SelectPicture frame = open(home(), 1, SelectPicture.class);
        pick(frame, picture(frame, 640, 480, Color.BLUE));
        LinearLayout picture = frame.findViewById(R.id.ivPictureSelection);
        // A 640 by 480 pick is 4:3, so the frame height is its width times 3 / 4; a 640-wide frame
        // gives 480.
        assertEquals(picture.getWidth() * 3 / 4, picture.getHeight());
        View strip = frame.findViewById(R.id.rlSelPicProfileDetails);
        // The profile strip shows the stored user's name without any edit.
        assertEquals("Asha Rao", ((TextView) frame.findViewById(R.id.tvSelPicProName)).getText().toString());

        // Choosing Change Height with 300 sets the frame to exactly 300, replacing the height
        // derived from the picture's shape.
        menu(picture, "Change Height", "300");
        assertEquals(300, picture.getHeight());
        // The strip height is read before toggling because the inside option moves the strip up by
        // exactly that height; unchecking brings the offset back to 0.
        int height = strip.getHeight();
        frame.findViewById(R.id.cbSelPicProfileInside).performClick();
        assertEquals(-height, top(strip));
        frame.findViewById(R.id.cbSelPicProfileInside).performClick();
        assertEquals(0, top(strip));
        // Up and Down set the offset outright rather than adding to it: Up 30 gives -30, and Down
        // 45 afterwards gives 45, not 15.
        menu(strip, "Profile Up", "30");
        assertEquals(-30, top(strip));
        menu(strip, "Profile Down", "45");
        assertEquals(45, top(strip));

        // Each colour entry opens a picker answered by colour. The background colour lands on the
        // strip itself and the text colour on its texts, checked here on the mobile line.
        menu(strip, "Change Background Color");
        colour(Color.BLUE);
        assertEquals(Color.BLUE, color(strip));
        menu(strip, "Change Text Color");
        colour(Color.YELLOW);
        assertEquals(Color.YELLOW, ((TextView) frame.findViewById(R.id.tvSelPicProMobile)).getCurrentTextColor());
        // Remove hides the strip with GONE, so it takes no room, and the add-profile button makes
        // it visible again.
        menu(strip, "Remove Profile");
        assertEquals(View.GONE, strip.getVisibility());
        frame.findViewById(R.id.btnCreatePictureAddProfile).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());

        // Saving finishes after a delay, so three seconds of looper time are run before checking
        // the result.
        frame.findViewById(R.id.btnSelPicSave).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The saved frame gains a first child label reading 12, the ID the stored test user
        // carries.
        assertEquals("12", ((TextView) picture.getChildAt(0)).getText().toString());
        // The JPEG is named Image_ followed by four underscore-separated number groups and is
        // drawn at the frame's on-screen width.
        File saved = saved(frame, "Image_\\d+_\\d+_\\d+_\\d+\\.jpeg");
        assertEquals(picture.getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // Sharing sends an image/jpeg intent for that same file; the frame still has one child, so
        // sharing after saving adds no second label.
        frame.findViewById(R.id.btnSelPicShare).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("image/jpeg", shared(frame, saved).getType());
        assertEquals(1, picture.getChildCount());
    }

    @Test
    public void aPictureHandedInByTheGalleryIsShownAndAPickWithoutAPictureIsRefused() throws Exception {
        FirstPage home = home();
        // The gallery hands in an encrypted file: a 300 by 600 PNG is encrypted with the app's key
        // into a .ds file passed as offlinePath, and the frame takes its 1:2 shape, height twice
        // the width.
        File png = picture(home, 300, 600, Color.RED);
        File offline = new File(png.getParentFile(), "gallery-item.ds");
        DSENCRYPT.encryptFile(png.getPath(), offline.getPath(), mCons.getMcrypt_Key());
        SelectPicture downloaded = start(new Intent(home, SelectPicture.class).putExtra("offlinePath", offline.getPath()), SelectPicture.class);
        LinearLayout picture = downloaded.findViewById(R.id.ivPictureSelection);
        assertEquals(picture.getWidth() * 2, picture.getHeight());

        // A picture given by URL loads in the background, so the test polls until the frame's
        // background is the served 400-pixel-wide image.
        SelectPicture online = start(new Intent(home, SelectPicture.class).putExtra("image", url("harbour.png")), SelectPicture.class);
        LinearLayout shown = online.findViewById(R.id.ivPictureSelection);
        assertNotNull(await(() -> shown.getBackground() != null && shown.getBackground().getIntrinsicWidth() == 400));

        // The pick button starts a picker; answering RESULT_OK with no data URI is refused with a
        // toast, and the frame keeps the earlier 400-wide picture.
        online.findViewById(R.id.btnPictureSelection).performClick();
        answer(online, shadowOf(online).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("INVALID IMAGE DATA URI!", ShadowToast.getTextOfLatestToast());
        assertEquals(400, shown.getBackground().getIntrinsicWidth());
    }

    /**
     * Three thoughts: two English and one Hindi, tagged motivation, work and work. The first text
     * holds HTML bold tags, which the editor renders away. The chips the tests click read WORK,
     * MOTIVATION, EN and HI.
     */
    static final String THOUGHTS = "[{\"text\":\"<b>Dream</b> big\",\"author\":\"A. Kalam\",\"lang\":\"en\",\"tags\":[\"motivation\"]},"
            + "{\"text\":\"Work is worship\",\"author\":\"Gandhi\",\"lang\":\"en\",\"tags\":[\"work\"]},"
            + "{\"text\":\"Karm hi pooja hai\",\"author\":\"Anon\",\"lang\":\"hi\",\"tags\":[\"work\"]}]";

    @Test
    public void aThoughtCardIsRewordedRepaintedFilteredAndSharedAsAnImage() throws Exception {
        FirstPage home = homeWithThoughts();
        // Two Pexels pictures are stored locally, each with a large source URL, giving the
        // change-background button pictures to use; create must report a positive result.
        for (String picture : new String[]{"harbour.png", "sunrise.png"}) {
            PexelImage image = new PexelImage();
            image.setSrc(new JSONObject().put("large", url(picture)));
            assertTrue(new MODEL_PEXELS(home).create(image) > 0);
        }
        // The editor starts on mCons' item to edit, rendered from HTML to plain text, with the
        // stored user's name in its profile box.
        ThoughtEditor editor = open(home, 3, ThoughtEditor.class);
        TextView text = editor.findViewById(R.id.tvThoughtEditor);
        TextView author = editor.findViewById(R.id.tvThoughtEditorAuthor);
        assertEquals(Html.fromHtml(mCons.getThoughtItemToEdit().getText(), 0).toString(), text.getText().toString());
        assertEquals("Asha Rao", ((TextView) editor.findViewById(R.id.tvThoughtEditorProfileName)).getText().toString());

        // Filter trace: WORK alone matches two thoughts in both languages, the English one first.
        // Change Text steps to the next match, the Hindi one, with its author shown after a dash.
        // Adding EN leaves only the English work thought. Switching the category to MOTIVATION
        // keeps EN and gives the first thought with its bold tags stripped.
        chip(editor, R.id.llThoughtEditorCategories, "WORK");
        assertEquals("Work is worship", text.getText().toString());
        editor.findViewById(R.id.btnChangeTextThoughtEditor).performClick();
        assertEquals("Karm hi pooja hai", text.getText().toString());
        assertEquals("-Anon", author.getText().toString());
        chip(editor, R.id.llThoughtEditorLanguageBox, "EN");
        assertEquals("Work is worship", text.getText().toString());
        chip(editor, R.id.llThoughtEditorCategories, "MOTIVATION");
        assertEquals("Dream big", text.getText().toString());
        assertEquals("-A. Kalam", author.getText().toString());

        // The new background is one of the stored Pexels pictures, fetched in the background, so
        // the check polls until its bitmap is the 400-wide served image.
        editor.findViewById(R.id.btnChangeBackgroundThoughtEditor).performClick();
        ImageView background = editor.findViewById(R.id.ivThoughtEditor);
        assertNotNull(await(() -> background.getDrawable() != null && bitmap(background).getWidth() == 400));

        // The profile button toggles: the first click hides the box and relabels the button Add
        // Profile, and the second shows the box again.
        Button profile = editor.findViewById(R.id.btnRemoveProfileThoughtEditor);
        profile.performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.rlThoughtEditorProfileBox).getVisibility());
        assertEquals("Add Profile", profile.getText().toString());
        profile.performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rlThoughtEditorProfileBox).getVisibility());
        // Removing the author hides only the author line; the profile box stays.
        editor.findViewById(R.id.btnRemoveAuthorThoughtEditor).performClick();
        assertEquals(View.GONE, author.getVisibility());

        // The share control is found by its content description Share across the whole window, not
        // by ID. Clicking it saves the card as a PNG at the card's width and shares that file.
        ArrayList<View> share = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        share.get(0).performClick();
        File card = saved(editor, ".*\\.png");
        assertEquals(editor.findViewById(R.id.thoughtEditorCard).getWidth(), android.graphics.BitmapFactory.decodeFile(card.getPath()).getWidth());
        shared(editor, card);
    }

    @Test
    public void withoutThoughtsTheTileAndTheEditorSaySoAndAnEmptyFilterIsReported() throws Exception {
        // Both thought fields are cleared so the home tile and the editor see no thoughts.
        mCons.setThoughtList(null);
        mCons.setThoughtItemToEdit(null);
        FirstPage empty = home();
        ((GridView) empty.findViewById(R.id.gvFirstPage)).performItemClick(null, 3, 0);
        // Clicking tile 3 with no thoughts only toasts; no screen is started.
        assertEquals("Thoughts not found!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(empty).getNextStartedActivity());
        // A notification that lost its thought opens the editor with nothing to edit.
        assertTrue(start(new Intent(empty, ThoughtEditor.class), ThoughtEditor.class).isFinishing());
        // The editor opened with no item to edit toasts this refusal as it closes.
        assertEquals("Unable to select!", ShadowToast.getTextOfLatestToast());

        // HI with MOTIVATION matches none of the three thoughts, since the only Hindi one is
        // tagged work, and the toast names both filters.
        ThoughtEditor editor = open(homeWithThoughts(), 3, ThoughtEditor.class);
        chip(editor, R.id.llThoughtEditorLanguageBox, "HI");
        chip(editor, R.id.llThoughtEditorCategories, "MOTIVATION");
        assertEquals("HI thoughts not found with MOTIVATION category", ShadowToast.getTextOfLatestToast());
    }

    /** The thoughts arrive by push, which keeps them in the app's list; FirstPage prepares that list. */
    static FirstPage homeWithThoughts() throws Exception {
        // Each thought is delivered as a separate push message of type thoughtNotification,
        // carrying the thought object as its data.
        AppState.signedIn();
        JSONArray thoughts = new JSONArray(THOUGHTS);
        for (int i = 0; i < thoughts.length(); i++) {
            PushMessageTest.receive("fcmData", new JSONObject().put("type", "thoughtNotification").put("data", thoughts.get(i)));
        }
        FirstPage home = home();
        // The list is filled after the home screen starts, so the test polls until all three
        // thoughts are in.
        assertNotNull(await(() -> mCons.getThoughtList() != null && mCons.getThoughtList().size() == 3));
        return home;
    }

    /**
     * Clicks the first chip in the given box whose label equals the text exactly, case included,
     * reading each label from tvThoughtCardText. A missing label throws AssertionError, so the
     * test fails naming the chip instead of going on unfiltered.
     */
    private static void chip(ThoughtEditor editor, int box, String label) {
        LinearLayout chips = editor.findViewById(box);
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = chips.getChildAt(i).findViewById(R.id.tvThoughtCardText);
            if (chip.getText().toString().equals(label)) {
                chip.performClick();
                return;
            }
        }
        throw new AssertionError("no chip " + label);
    }

    @Test
    public void theCardLoadsItsThemesSizesItsTilesAndTakesACroppedPicture() throws Exception {
        FirstPage home = home();
        DigitalCard card = open(home, 4, DigitalCard.class);
        // Themes load in the background into the private field themesData, read by reflection
        // until it is set; the second theme is named Night.
        JSONArray themes = await(() -> ReflectionHelpers.getField(card, "themesData"));
        assertEquals("Night", themes.getJSONObject(1).getString("name"));

        ViewGroup tiles = card.findViewById(R.id.rlDigitalCardCardViews);
        // Each tile is 90% of half the display width; a 480 display gives 480 / 2 = 240, times 0.9
        // = 216. The cast drops any fraction.
        int side = (int) (card.displayWidth / 2 * 0.9f);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            assertEquals(side, tiles.getChildAt(i).getLayoutParams().height);
        }
        // Each section opens its own scroller, and back closes the open scroller instead of
        // leaving the screen.
        card.findViewById(R.id.cvDigitalCardServices).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.svDigitalCardServicesContainerScroller).getVisibility());
        card.onBackPressed();
        assertEquals(View.GONE, card.findViewById(R.id.svDigitalCardServicesContainerScroller).getVisibility());
        card.findViewById(R.id.cvDigitalCardProfile).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.rlDigitalCardProfileContainerScroller).getVisibility());

        // Storage permission is granted first; without it the picture click asks for permission
        // instead, as the next test shows.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card.findViewById(R.id.ivDigitalCardProfileImage).performClick();
        // A 500 by 400 pick is cropped. The profile view shows a 400-wide bitmap, and the kept
        // bitmap is 320 high, which is what scaling the 5:4 pick to 400 wide gives (400 * 400 /
        // 500).
        pick(card, picture(card, 500, 400, Color.RED));
        crop(card);
        assertEquals(400, bitmap(card.findViewById(R.id.ivDigitalCardProfileImage)).getWidth());
        assertEquals(320, card.getProfileImageBitmap().getHeight());

        // Valid fields: the short description has 29 characters and the full one well over 50. The
        // tag line is saved under the key designation, and a valid save closes the profile
        // section.
        text(card, R.id.tilDigitalCardProfileName, "Asha Rao");
        text(card, R.id.tilDigitalCardProfileTagLine, "Founder");
        text(card, R.id.tilDigitalCardProfileShortDescription, "Brand images for small shops.");
        text(card, R.id.tilDigitalCardProfileFullDescription, "We make brand images, cards and messages for small shops and their customers.");
        card.findViewById(R.id.cvDigitalCardButtonSaveProfile).performClick();
        assertEquals("Founder", new JSONObject(card.getProfileJson()).getString("designation"));
        assertEquals(View.GONE, card.findViewById(R.id.rlDigitalCardProfileContainerScroller).getVisibility());
    }

    @Test
    public void shortProfileFieldsAreMarkedAndAPictureNeedsStorage() throws Exception {
        DigitalCard card = open(home(), 4, DigitalCard.class);
        // The storage flag in mCons is cleared so the picture click takes the permission path.
        mCons.setStoragePermission(false);
        card.findViewById(R.id.cvDigitalCardProfile).performClick();
        // Three failures in one save: a two-letter name, a 13-character short description and an
        // empty full description. The passing short description had 29 characters but only five
        // words, so the 20 limit is met by its characters. Each field shows its own error, no
        // profile JSON is built and the section stays open.
        text(card, R.id.tilDigitalCardProfileName, "As");
        text(card, R.id.tilDigitalCardProfileShortDescription, "Brand images.");
        card.findViewById(R.id.cvDigitalCardButtonSaveProfile).performClick();
        assertEquals("Invalid Profile Name!", error(card, R.id.tilDigitalCardProfileName));
        assertEquals("Required at least 20 words!", error(card, R.id.tilDigitalCardProfileShortDescription));
        assertEquals("Required at least 50 words.", error(card, R.id.tilDigitalCardProfileFullDescription));
        assertEquals(null, card.getProfileJson());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rlDigitalCardProfileContainerScroller).getVisibility());

        // Without permission the click toasts and requests storage permission, which Robolectric
        // records as a started activity with the request-permissions action.
        card.findViewById(R.id.ivDigitalCardProfileImage).performClick();
        assertEquals("Storage Permission is Required!", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(card).getNextStartedActivityForResult().intent.getAction());
    }

    private static void text(DigitalCard card, int field, String text) {
        ((TextInputLayout) card.findViewById(field)).getEditText().setText(text);
    }

    /**
     * Returns the field's error text, or null when none is set, so tests can compare it with null.
     */
    private static String error(DigitalCard card, int field) {
        CharSequence error = ((TextInputLayout) card.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void theStoredProfileIsShownItsCroppedPictureSetAndItsChangesKept() throws Exception {
        FirstPage home = home();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone's gallery can crop, as most can.
        ResolveInfo crop = new ResolveInfo();
        // Registering this activity for the CROP action lets that action resolve on the simulated
        // phone.
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery3d";
        crop.activityInfo.name = "com.android.gallery3d.filtershow.crop.CropActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP"), crop);

        // As after a process restart, the app holds no user object and no location; the stored user is shown.
        mCons.setUser(null);
        mCons.setGeo(null);
        // With user and location cleared, the profile page fills its fields from the stored user.
        ProfilePage profile = open(home, 10, ProfilePage.class);
        assertEquals("Asha Rao", field(profile, R.id.etProfileName).getText().toString());
        assertEquals("Pune", field(profile, R.id.etProfileCity).getText().toString());

        // The picture click starts a picker that asks for a crop through the string extra
        // crop=true. The cropped bitmap comes back under data and is saved as Profile_Picture.jpeg
        // at its 300-pixel width.
        profile.findViewById(R.id.ivProfilePicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("true", pick.intent.getStringExtra("crop"));
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        answer(profile, pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(300, BitmapFactory.decodeFile(saved(profile, "Profile_Picture.jpeg").getPath()).getWidth());

        // Saving writes the changed fields to the stored user, read back here through MFunctions,
        // while the user ID stays 12.
        field(profile, R.id.etProfileDesignation).setText("Founder");
        field(profile, R.id.etProfileWebsite).setText("asha.example");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertEquals("Your Profile is Successfully Updated", ShadowToast.getTextOfLatestToast());
        User stored = new User();
        stored.setUserData(new MFunctions(profile).getUser(profile));
        assertEquals("Founder", stored.getDesignation());
        assertEquals(12, stored.getUserID());

        // With no detected location a changed mobile is not sent, and the registered one stays.
        field(profile, R.id.etProfileMobile).setText("9123456780");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertEquals("9876543210", storedMobile(profile));
    }

    @Test
    public void aChangedMobileIsKeptOnlyOnceTheServerAcceptsIt() throws Exception {
        // A user of its own: the server keeps each user's change for the whole run.
        ProfilePage profile = open(home(AppState.USER.replace("9876543210", "9876500011")), 10, ProfilePage.class);
        EditText mobile = field(profile, R.id.etProfileMobile);
        // Focusing the mobile field first shows a warning; agreeing switches the field to numeric
        // input.
        mobile.requestFocus();
        Dialog notice = alert("Are you sure to change your mobile number?\nBecause! After changing your mobile number is replaced with existing registered mobile number and it's required internet connection to update your profile.");
        press(notice, AlertDialog.BUTTON_POSITIVE);
        assertEquals(InputType.TYPE_CLASS_NUMBER, mobile.getInputType());

        // A five-digit number is rejected in a dialog, and the in-memory mobile does not change.
        mobile.setText("91234");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertNotNull(await(() -> showing("Please enter a valid 10 digit Indian mobile number.")));
        assertEquals("9876500011", mCons.getUser().getMobile());

        // A valid ten-digit number is sent; once it is accepted, a dialog confirms it and both the
        // stored and the in-memory user carry it.
        mobile.setText("9123456780");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertNotNull(await(() -> showing("Your registered mobile is now 9123456780.")));
        assertEquals("9123456780", storedMobile(profile));
        assertEquals("9123456780", mCons.getUser().getMobile());

        // With no connection the other fields are kept and the user is told the mobile is not.
        field(profile, R.id.etProfileCity).setText("Nashik");
        mobile.setText("9123456781");
        // AppState.offline runs the block with no connection and returns its value. The save
        // toasts that the mobile was not updated, yet the city change is kept and the stored
        // mobile stays the last accepted one.
        assertNotNull(AppState.offline(() -> {
            profile.findViewById(R.id.btnProfileSave).performClick();
            return AppState.idleUntil(() -> "Registered mobile isn't updated on your account".equals(ShadowToast.getTextOfLatestToast()));
        }));
        assertEquals("9123456780", storedMobile(profile));
        assertEquals("Nashik", mCons.getUser().getCity());
    }

    @Test
    public void anUnregisteredUserIsSentToRegister() throws Exception {
        // The stored user holds only a name and a mobile; the page asks to register, and agreeing
        // opens the licence panel and closes the profile page.
        FirstPage home = home("{\"name\":\"Asha Rao\",\"mobile\":\"9876543210\"}");
        ProfilePage profile = open(home, 10, ProfilePage.class);
        press(alert("Please Register for Update Your Profile!"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LicensePanelStartPage.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Reads the mobile from the persisted user rather than from mCons, so checks see what a
     * restart would see.
     */
    private static String storedMobile(Context context) {
        User stored = new User();
        stored.setUserData(new MFunctions(context).getUser(context));
        return stored.getMobile();
    }

    /**
     * alert throws AssertionError until a dialog with that message is up. Returning null instead
     * lets the polling caller try again rather than fail.
     */
    private static Boolean showing(String message) {
        try {
            return alert(message).isShowing();
        } catch (AssertionError notYet) {
            return null;
        }
    }
}
