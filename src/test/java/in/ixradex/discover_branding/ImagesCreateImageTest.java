package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.ColorMatrixColorFilter;
import org.robolectric.shadows.ShadowActivity;
import android.widget.SeekBar;
import android.view.MotionEvent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.squareup.picasso.PicassoProvider;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import androidx.core.content.FileProvider;
import org.robolectric.util.ReflectionHelpers;
import android.app.Dialog;
import org.robolectric.shadows.ShadowDialog;
import java.nio.file.Files;
import android.content.Context;
import android.os.Environment;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.EditText;
import java.lang.reflect.Method;
import android.view.DragEvent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.view.SurfaceControl;
import com.android.internal.view.IDragAndDropPermissions;
import java.util.ArrayList;
import java.util.function.Supplier;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImagesCreateImageTest {

    @Test
    public void aPhoneGalleryPictureBecomesTheBackgroundAndTakesAStyledCaption() throws Exception {
        FirstPage home = ImagesApp.home();
        CreateImage editor = ImagesApp.open(home, 0, CreateImage.class);

        ImagesApp.choose("Mobile Gallery");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 640, 480, Color.BLUE));
        assertEquals(640, editor.SetBackground.getBackground().getIntrinsicWidth());
        assertEquals(editor.SetBackground.getWidth() * 3 / 4, editor.SetBackground.getHeight());

        editor.EditCaption.setText("Grand Opening");
        editor.SetCaption.performClick();
        TextView caption = (TextView) editor.SetBackground.getChildAt(0);
        assertEquals("Grand Opening", caption.getText().toString());
        assertEquals("", editor.EditCaption.getText().toString());

        caption.performClick();
        ImagesApp.choose("Change Font/Style");
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup samples = (ViewGroup) ((ViewGroup) shadowOf(fonts).getView()).getChildAt(0);
        assertEquals(mCons.getAssetsFonts().length, samples.getChildCount());
        samples.getChildAt(15).performClick();
        assertEquals(((TextView) samples.getChildAt(15)).getTypeface(), caption.getTypeface());

        caption.performClick();
        ImagesApp.choose("Change Text Background Color");
        ImagesApp.colour(Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) caption.getBackground()).getColor());
        caption.performClick();
        ImagesApp.choose("Change Text Color");
        ImagesApp.colour(Color.YELLOW);
        assertEquals(Color.YELLOW, caption.getCurrentTextColor());

        caption.performClick();
        ImagesApp.choose("Visibility/Transparency");
        ImagesApp.slide(editor, 40);
        assertEquals(0.4f, caption.getAlpha(), 0.001f);
        caption.performClick();
        ImagesApp.choose("Rotate");
        ImagesApp.slide(editor, 90);
        assertEquals(90f, caption.getRotation(), 0.001f);

        caption.performClick();
        ImagesApp.choose("Copy & Mirror");
        TextView mirrored = (TextView) editor.SetBackground.getChildAt(1);
        assertEquals("Grand Opening", mirrored.getText().toString());
        assertEquals(-1f, mirrored.getScaleX(), 0f);
        assertEquals(Color.YELLOW, mirrored.getCurrentTextColor());
        caption.performClick();
        ImagesApp.choose("Bring to Front");
        assertEquals(caption, editor.SetBackground.getChildAt(1));
        mirrored.performClick();
        ImagesApp.choose("Delete");
        assertEquals(1, editor.SetBackground.getChildCount());
        assertEquals(caption, editor.SetBackground.getChildAt(0));
    }

    @Test
    public void theDsGalleryOrABlankCanvasGivesTheBackground() throws Exception {
        FirstPage home = ImagesApp.home();
        CreateImage editor = ImagesApp.open(home, 0, CreateImage.class);
        ImagesApp.choose("DS Gallery");
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(GetImages.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getBooleanExtra("loadInCreateBackground", false));
        assertTrue(editor.isFinishing());

        // The gallery's "Load in Create" opens the editor with the picture's URL.
        CreateImage loaded = ImagesApp.start(new Intent(home, CreateImage.class).putExtra("image", ImagesApp.url("sunrise.png")), CreateImage.class);
        assertEquals(Integer.valueOf(320), ImagesApp.await(() -> loaded.SetBackground.getBackground() == null ? null : loaded.SetBackground.getBackground().getIntrinsicWidth()));
        loaded.EditCaption.setText("Sunrise Offer");
        loaded.SetCaption.performClick();

        loaded.SetBackground.performClick();
        ImagesApp.choose("Change Background Image");
        ImagesApp.choose("DS Gallery");
        ShadowActivity.IntentForResult request = shadowOf(loaded).getNextStartedActivityForResult();
        assertEquals(GetImages.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("isPendingImageLoaded", false));
        assertTrue(!loaded.isFinishing());
        ImagesApp.answer(loaded, request.intent, Activity.RESULT_OK, new Intent().putExtra("image", ImagesApp.url("harbour.png")));
        assertNotNull(ImagesApp.await(() -> loaded.SetBackground.getBackground().getIntrinsicWidth() == 400));
        assertEquals("Sunrise Offer", ((TextView) loaded.SetBackground.getChildAt(0)).getText().toString());

        CreateImage blank = ImagesApp.open(home, 0, CreateImage.class);
        ImagesApp.choose("Blank/Empty");
        assertEquals(Color.rgb(220, 220, 220), ((ColorDrawable) blank.SetBackground.getBackground()).getColor());
        blank.SetBackground.performClick();
        ImagesApp.choose("Change Background Color");
        ImagesApp.colour(Color.GREEN);
        assertEquals(Color.GREEN, ((ColorDrawable) blank.SetBackground.getBackground()).getColor());
    }

    @Test
    public void anAddedPictureIsSizedFilteredShapedCopiedAndDragged() throws Exception {
        CreateImage editor = ImagesApp.open(ImagesApp.home(), 0, CreateImage.class);
        ImagesApp.choose("Mobile Gallery");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 640, 480, Color.BLUE));
        editor.SetBackground.performClick();
        ImagesApp.choose("Change Height");
        ImagesApp.slide(editor, 400);
        assertEquals(400, editor.SetBackground.getHeight());

        editor.SetBackground.performClick();
        ImagesApp.choose("Import Image/Icon");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 200, 100, Color.RED));
        ImageView added = (ImageView) editor.SetBackground.getChildAt(0);
        assertEquals(200, ((BitmapDrawable) added.getDrawable()).getBitmap().getWidth());
        assertEquals(300, added.getHeight());

        added.performClick();
        ImagesApp.choose("Change Height");
        ImagesApp.slide(editor, 120);
        assertEquals(120, added.getHeight());
        added.performClick();
        ImagesApp.choose("Change Width");
        ImagesApp.slide(editor, 150);
        assertEquals(150, added.getWidth());

        added.performClick();
        ImagesApp.choose("Set Color Filter");
        ((SeekBar) editor.findViewById(3516)).setProgress(150);
        assertTrue(added.getColorFilter() instanceof ColorMatrixColorFilter);
        ImagesApp.press(editor, "SAVE");
        assertEquals(null, editor.findViewById(3516));

        Bitmap original = ((BitmapDrawable) added.getDrawable()).getBitmap();
        added.performClick();
        ImagesApp.choose("Set Blur");
        ImagesApp.slide(editor, 10);
        Bitmap blurred = ((BitmapDrawable) added.getDrawable()).getBitmap();
        assertTrue(blurred != original && blurred.getWidth() == 200);
        added.performClick();
        ImagesApp.choose("Set Shape");
        ImagesApp.choose("Set Circle Shape with Border");
        assertTrue(((BitmapDrawable) added.getDrawable()).getBitmap() != blurred);
        added.performClick();
        ImagesApp.choose("Reset");
        assertEquals(original, ((BitmapDrawable) added.getDrawable()).getBitmap());

        added.performClick();
        ImagesApp.choose("Rotate");
        ImagesApp.slide(editor, 45);
        assertEquals(45f, added.getRotation(), 0f);
        added.performClick();
        ImagesApp.choose("Copy & Mirror");
        ImageView copy = (ImageView) editor.SetBackground.getChildAt(1);
        assertEquals(original, ((BitmapDrawable) copy.getDrawable()).getBitmap());
        assertEquals(-1f, copy.getScaleX(), 0f);
        copy.performClick();
        ImagesApp.choose("Delete Image");
        assertEquals(1, editor.SetBackground.getChildCount());

        // Long press picks the picture up; it lands centred where it is dropped on the canvas.
        added.performLongClick();
        assertEquals(View.INVISIBLE, added.getVisibility());
        ImagesApp.drop(editor.SetBackground, added, 200, 150);
        assertEquals(View.VISIBLE, added.getVisibility());
        assertEquals(200 - added.getWidth() / 2f, added.getX(), 0.5f);
        assertEquals(150 - added.getHeight() / 2f, added.getY(), 0.5f);
    }

    @Test
    public void anAddedPictureAndThenTheBackgroundAreCropped() throws Exception {
        CreateImage editor = ImagesApp.open(ImagesApp.home(), 0, CreateImage.class);
        ImagesApp.choose("Mobile Gallery");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 640, 480, Color.BLUE));
        editor.SetBackground.performClick();
        ImagesApp.choose("Import Image/Icon");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 200, 100, Color.RED));
        ImageView added = (ImageView) editor.SetBackground.getChildAt(0);

        added.performClick();
        ImagesApp.choose("Crop");
        ImagesApp.crop(editor);
        assertEquals(160, ((BitmapDrawable) added.getDrawable()).getBitmap().getWidth());
        assertEquals(80, ((BitmapDrawable) added.getDrawable()).getBitmap().getHeight());

        editor.SetBackground.performClick();
        ImagesApp.choose("Crop Background Image");
        ImagesApp.crop(editor);
        assertEquals(512, editor.SetBackground.getBackground().getIntrinsicWidth());
        assertEquals(384, editor.SetBackground.getBackground().getIntrinsicHeight());
        assertEquals(160, ((BitmapDrawable) added.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theProfileBlockIsUpdatedMovedAlignedColouredRemovedAndAddedBack() throws Exception {
        CreateImage editor = ImagesApp.open(ImagesApp.home(), 0, CreateImage.class);
        ImagesApp.choose("Blank/Empty");
        assertEquals("Asha Rao", editor.ProfileName.getText().toString());
        assertEquals(View.GONE, editor.ProfileDesignation.getVisibility());

        editor.ProfileDetails.performClick();
        ImagesApp.choose("Update Profile");
        ShadowActivity.IntentForResult update = shadowOf(editor).getNextStartedActivityForResult();
        ProfilePage profile = ImagesApp.start(update.intent, ProfilePage.class);
        ((EditText) profile.findViewById(R.id.etProfileDesignation)).setText("Founder");
        ((EditText) profile.findViewById(R.id.etProfileWebsite)).setText("asha.example");
        profile.findViewById(R.id.btnProfileSave).performClick();
        assertTrue(profile.isFinishing());
        ImagesApp.answer(editor, update.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("Founder", editor.ProfileDesignation.getText().toString());
        assertEquals(View.VISIBLE, editor.ProfileDesignation.getVisibility());
        assertEquals(View.VISIBLE, editor.ProfileWebsite.getVisibility());

        float below = editor.ProfileDetails.getY();
        editor.ProfileDetails.performClick();
        ImagesApp.choose("Profile Up & Profile Down");
        ImagesApp.slide(editor, 99, 90);
        assertEquals(below - editor.ProfileDetails.getHeight() * 0.10f, editor.ProfileDetails.getY(), 0.5f);

        editor.ProfileDetails.performClick();
        ImagesApp.choose("Profile Alignment");
        ImagesApp.choose("Align Right");
        assertEquals(editor.ivProfileImage, editor.ProfileDetails.getChildAt(editor.ProfileDetails.getChildCount() - 1));
        assertTrue(editor.ProfileName.getLayoutParams().width > 0);
        assertEquals(Gravity.RIGHT, editor.ProfileMobile.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        editor.ProfileDetails.performClick();
        ImagesApp.choose("Profile Text Alignment");
        ImagesApp.choose("Align Center");
        assertEquals(Gravity.CENTER, editor.ProfileMobile.getGravity());

        editor.ProfileDetails.performClick();
        ImagesApp.choose("Change Background Color");
        ImagesApp.colour(Color.BLUE);
        assertEquals(Color.BLUE, ((ColorDrawable) editor.ProfileDetails.getBackground()).getColor());
        editor.ProfileDetails.performClick();
        ImagesApp.choose("Change Text Color");
        ImagesApp.colour(Color.WHITE);
        assertEquals(Color.WHITE, editor.ProfileEmail.getCurrentTextColor());

        editor.ProfileDetails.performClick();
        ImagesApp.choose("Remove Profile");
        assertEquals(View.GONE, editor.ProfileDetails.getVisibility());
        editor.AddProfile.performClick();
        assertEquals(View.VISIBLE, editor.ProfileDetails.getVisibility());
    }

    @Test
    public void saveWritesTheJpegWithTheUserIdAndShareSendsItThroughTheFileProvider() throws Exception {
        CreateImage editor = ImagesApp.open(ImagesApp.home(), 0, CreateImage.class);
        ImagesApp.choose("Mobile Gallery");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 640, 480, Color.BLUE));
        editor.EditCaption.setText("Grand Opening");
        editor.SetCaption.performClick();

        editor.SaveImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView watermark = editor.TakeImage.findViewById(32158452);
        assertEquals("12", watermark.getText().toString());
        assertEquals(0.25f, watermark.getAlpha(), 0f);
        File saved = editor.getImageFile();
        assertEquals(new File(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_Images"), saved.getParentFile());
        assertTrue(saved.getName().matches("Image_\\d+_\\d+_\\d+_\\d+\\.jpeg"));
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        assertEquals(editor.TakeImage.getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());

        editor.ShareImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.ixradex.discover_branding.ds_fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(saved.getName()));
        assertEquals(1, ImagesApp.count(editor.TakeImage, 32158452));
    }

    @Test
    public void anExpiredRegisteredUserIsStoppedAtTheEditor() throws Exception {
        FirstPage home = ImagesApp.home(AppState.USER.replace("}", ",\"expiry_date\":\"2020-01-31\"}"));
        CreateImage editor = ImagesApp.open(home, 0, CreateImage.class);
        AlertDialog expired = (AlertDialog) ImagesApp.alert("Your subscription has been expired!");
        assertTrue(!shadowOf(expired).isCancelable());
        ImagesApp.press(expired, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(FirstPage.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());

        CreateImage again = ImagesApp.open(home, 0, CreateImage.class);
        ImagesApp.press(ImagesApp.alert("Your subscription has been expired!"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ContactPage.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void cancellingTheSourceListClosesOnlyAnEditorWithNothingLoaded() throws Exception {
        FirstPage home = ImagesApp.home();
        CreateImage empty = ImagesApp.open(home, 0, CreateImage.class);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ImagesApp.idle();
        assertTrue(empty.isFinishing());

        CreateImage editor = ImagesApp.open(home, 0, CreateImage.class);
        ImagesApp.choose("Mobile Gallery");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 640, 480, Color.BLUE));
        editor.EditCaption.setText("Grand Opening");
        editor.SetCaption.performClick();
        editor.LoadImage.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ImagesApp.idle();
        assertTrue(!editor.isFinishing());
        assertEquals(1, editor.SetBackground.getChildCount());

        // A pick given up in the gallery adds nothing.
        editor.SetBackground.performClick();
        ImagesApp.choose("Import Image/Icon");
        ImagesApp.answer(editor, shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, editor.SetBackground.getChildCount());

        CreateImage blank = ImagesApp.open(home, 0, CreateImage.class);
        ImagesApp.choose("Blank/Empty");
        blank.LoadImage.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ImagesApp.idle();
        assertTrue(!blank.isFinishing());
    }
}

/** The app's way in, and the pictures and picks a person would make. */
final class ImagesApp {
    /** The stored user opens the app: MainActivity, then FirstPage. */
    static FirstPage home() throws Exception {
        return home(AppState.USER);
    }

    static FirstPage home(String user) throws Exception {
        Context context = AppState.signedIn();
        new MFunctions(context).saveUser(context, user);
        // The process start installs the manifest's providers; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider keeps its roots across tests, but each test has its own files folders.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = ImagesApp.await(() -> shadowOf(launcher).getNextStartedActivity());
        return Robolectric.buildActivity(FirstPage.class, next).setup().get();
    }

    /** Taps FirstPage's tile and starts the screen it opens. */
    static <T extends Activity> T open(FirstPage home, int tile, Class<T> screen) {
        ((GridView) home.findViewById(R.id.gvFirstPage)).performItemClick(null, tile, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(intent, screen);
    }

    static <T extends Activity> T start(Intent intent, Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for the background work while the clock runs on (Picasso batches its results after 200 ms). */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture the test draws and writes as a PNG, as a phone's gallery holds it. */
    static File picture(Activity activity, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getExternalFilesDir(null), "picked_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The gallery hands back the picked file for the activity's last request. */
    static void pick(Activity activity, File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        answer(activity, request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void answer(Activity activity, Intent request, int result, Intent data) {
        shadowOf(activity).receiveResult(request, result, data);
        idle();
    }

    static String url(String picture) {
        return "https://images.example/pictures/?name=" + picture;
    }

    /** Picks the colour in the colour picker on screen and presses OK. */
    static void colour(int color) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        touch(hue, 0, (360 - hsv[0]) * hue.getMeasuredHeight() / 360f);
        View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        touch(square, hsv[1] * square.getMeasuredWidth(), (1 - hsv[2]) * square.getMeasuredHeight());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Moves the seek bar that the editor put at the bottom of the screen, and lets go. */
    static void slide(Activity activity, int... progress) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SeekBar bar = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SeekBar) {
                bar = (SeekBar) root.getChildAt(i);
            }
        }
        assertNotNull("no seek bar on screen", bar);
        for (int step : progress) {
            bar.setProgress(step);
        }
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    static void press(Activity activity, String button) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(button));
        assertEquals(button, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    /** The crop screen the activity started keeps its starting frame (the middle 80%) and is pressed Crop. */
    static void crop(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), request.intent.getComponent().getClassName());
        CropImageActivity cropper = start(request.intent, CropImageActivity.class);
        press(cropper, "Crop");
        assertTrue(cropper.isFinishing());
        answer(activity, request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The drag of a picked-up element ends on the canvas at x, y. */
    static void drop(View canvas, View dragged, float x, float y) throws Exception {
        Method obtain = DragEvent.class.getMethod("obtain", int.class, float.class, float.class, float.class, float.class, int.class,
                Object.class, ClipDescription.class, ClipData.class, SurfaceControl.class, IDragAndDropPermissions.class, boolean.class);
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            canvas.dispatchDragEvent((DragEvent) obtain.invoke(null, action, x, y, 0f, 0f, 0, dragged, null, null, null, null, false));
        }
        idle();
    }

    /** The alert on screen with this message, under any list opened after it. */
    static Dialog alert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (text != null && message.equals(text.getText().toString())) {
                return dialog;
            }
        }
        throw new AssertionError("no alert says " + message);
    }

    /** Presses the alert's button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    static void press(Dialog alert, int which) {
        (alert instanceof AlertDialog ? ((AlertDialog) alert).getButton(which) : ((androidx.appcompat.app.AlertDialog) alert).getButton(which)).performClick();
        idle();
    }

    static int count(ViewGroup group, int id) {
        int found = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            found += group.getChildAt(i).getId() == id ? 1 : 0;
        }
        return found;
    }

    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the item of the list dialog on screen. */
    static void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no list on screen for " + item, dialog);
        Adapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }
}
