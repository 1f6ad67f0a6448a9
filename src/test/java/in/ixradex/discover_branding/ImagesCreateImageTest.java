/*
 * Robolectric tests drive the CreateImage editor the way a person would. Each starts from home(),
 * which stores a user and launches the app, then picks a background source and adds captions and
 * pictures. It then works their popup menus, colour picker, seek bars, crop screen and drag and
 * drop, and checks views, saved files and share intents. The user steps live in ImagesApp,
 * statically imported; most steps that tap or answer end by idling the main looper, so posted work
 * has run before the next assertion. Loads finished on other threads are waited out with await,
 * and ShadowGifMovie replaces the platform Movie decoder so GifPlayer can play the GIFs the editor
 * writes.
 */
package in.ixradex.discover_branding;

import static in.ixradex.discover_branding.ImagesApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.core.content.FileProvider;
import com.android.internal.view.IDragAndDropPermissions;
import com.squareup.picasso.PicassoProvider;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Every test starts from home(), so a fresh user is saved and the launcher runs again; the Config
 * shadow makes each Movie created here a ShadowGifMovie, recording the last one decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesCreateImageTest.ShadowGifMovie.class)
public class ImagesCreateImageTest {

    /**
     * The canvas holds no children of its own, so the caption added here is its first child. Each
     * menu entry opens its own control, a dialog for fonts and colours or a seek bar for
     * transparency and rotation, and the assertions read the effect straight off the caption view.
     */
    @Test
    public void aPhoneGalleryPictureBecomesTheBackgroundAndTakesAStyledCaption() throws Exception {
        CreateImage editor = editor(home());
        // 640 is the width of the picture editor() picks from the phone gallery, so the background
        // holds that picture at its own size.
        assertEquals(640, editor.SetBackground.getBackground().getIntrinsicWidth());

        TextView caption = caption(editor, "Grand Opening");

        menu(caption, "Change Font/Style");
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        // The font dialog's view holds a container with one sample per font in the app's assets,
        // which the count check relies on.
        ViewGroup samples = (ViewGroup) ((ViewGroup) shadowOf(fonts).getView()).getChildAt(0);
        assertEquals(mCons.getAssetsFonts().length, samples.getChildCount());
        // Index 15 needs at least sixteen fonts; the caption must end with the very Typeface the
        // tapped sample shows.
        samples.getChildAt(15).performClick();
        assertEquals(((TextView) samples.getChildAt(15)).getTypeface(), caption.getTypeface());

        menu(caption, "Change Text Background Color");
        // The caption's background becomes a ColorDrawable of exactly the colour picked.
        colour(Color.RED);
        assertEquals(Color.RED, color(caption));
        menu(caption, "Change Text Color");
        colour(Color.YELLOW);
        assertEquals(Color.YELLOW, caption.getCurrentTextColor());

        menu(caption, "Visibility/Transparency");
        // Progress 40 gives alpha 0.4, the seek bar's value read as a percentage.
        slide(editor, 40);
        assertEquals(0.4f, caption.getAlpha(), 0.001f);
        menu(caption, "Rotate");
        slide(editor, 90);
        assertEquals(90f, caption.getRotation(), 0.001f);

        menu(caption, "Copy & Mirror");
        // The mirrored copy is appended after the caption, at index 1, flipped by a scaleX of -1.
        TextView mirrored = (TextView) editor.SetBackground.getChildAt(1);
        assertEquals(-1f, mirrored.getScaleX(), 0f);
        menu(caption, "Bring to Front");
        // Bring to Front reorders [caption, copy] into [copy, caption], so the caption is child 1
        // again.
        assertEquals(caption, editor.SetBackground.getChildAt(1));
        menu(mirrored, "Delete");
        assertEquals(1, editor.SetBackground.getChildCount());
    }

    /**
     * The DS Gallery source leaves the editor for another screen with loadInCreateBackground set;
     * the gallery's picture then arrives in a new editor as an "image" URL extra and loads off the
     * main thread, hence await. A blank canvas instead gets a light grey ColorDrawable that its
     * menu can recolour.
     */
    @Test
    public void theDsGalleryOrABlankCanvasGivesTheBackground() throws Exception {
        FirstPage home = home();
        CreateImage editor = open(home, 0, CreateImage.class);
        choose("DS Gallery");
        assertTrue(shadowOf(editor).getNextStartedActivity().getBooleanExtra("loadInCreateBackground", false));
        // The first editor finishes once it hands off, so the gallery's picture comes back in a
        // new editor rather than as a result.
        assertTrue(editor.isFinishing());

        // The gallery's "Load in Create" opens the editor with the picture's URL.
        CreateImage loaded = start(new Intent(home, CreateImage.class).putExtra("image", url("sunrise.png")), CreateImage.class);
        // await keeps polling while the background is still null, then returns its width once the
        // download is set.
        assertEquals(Integer.valueOf(320), await(() -> loaded.SetBackground.getBackground() == null ? null : loaded.SetBackground.getBackground().getIntrinsicWidth()));
        caption(loaded, "Sunrise Offer");

        menu(loaded.SetBackground, "Change Background Image", "DS Gallery");
        // Changing the background of a loaded editor asks the gallery for a result instead, with
        // isPendingImageLoaded set.
        ShadowActivity.IntentForResult request = shadowOf(loaded).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("isPendingImageLoaded", false));
        answer(loaded, request.intent, Activity.RESULT_OK, new Intent().putExtra("image", url("harbour.png")));
        // await treats false as not ready, so it returns TRUE once the 400-wide picture is in
        // place and null after its 100 rounds.
        assertNotNull(await(() -> loaded.SetBackground.getBackground().getIntrinsicWidth() == 400));
        // The caption added earlier stays on the canvas through the background change.
        assertEquals(1, loaded.SetBackground.getChildCount());

        CreateImage blank = open(home, 0, CreateImage.class);
        choose("Blank/Empty");
        // rgb(220, 220, 220) is the light grey the Blank/Empty source paints.
        assertEquals(Color.rgb(220, 220, 220), color(blank.SetBackground));
        menu(blank.SetBackground, "Change Background Color");
        colour(Color.GREEN);
        assertEquals(Color.GREEN, color(blank.SetBackground));
    }

    /**
     * The canvas height is set before the import; each later menu entry changes either the view's
     * layout or the bitmap it shows, which the test tells apart by comparing bitmaps.
     */
    @Test
    public void anAddedPictureIsSizedFilteredShapedCopiedAndDragged() throws Exception {
        CreateImage editor = editor(home());
        menu(editor.SetBackground, "Change Height");
        slide(editor, 400);
        // Change Height takes the seek bar's progress as the canvas height in pixels.
        assertEquals(400, editor.SetBackground.getHeight());

        menu(editor.SetBackground, "Import Image/Icon");
        pick(editor, picture(editor, 200, 100, Color.RED));
        ImageView added = (ImageView) editor.SetBackground.getChildAt(0);
        // The imported 200x100 picture is the canvas's only child, at index 0, laid out 300 pixels
        // high.
        assertEquals(300, added.getHeight());

        menu(added, "Change Height");
        slide(editor, 120);
        assertEquals(120, added.getHeight());
        menu(added, "Change Width");
        slide(editor, 150);
        assertEquals(150, added.getWidth());

        // The colour filter's seek bar is looked up by the id 3516 the editor gives it instead of
        // through slide(), and setProgress alone puts a ColorMatrixColorFilter on the picture.
        menu(added, "Set Color Filter");
        ((SeekBar) editor.findViewById(3516)).setProgress(150);
        assertTrue(added.getColorFilter() instanceof ColorMatrixColorFilter);
        press(editor, "SAVE");
        // SAVE closes the filter control, so its seek bar is no longer in the window.
        assertEquals(null, editor.findViewById(3516));

        // The bitmap before any effect, kept to check that Reset brings this same bitmap back.
        Bitmap original = bitmap(added);
        menu(added, "Set Blur");
        slide(editor, 10);
        Bitmap blurred = bitmap(added);
        // Blur produces a different bitmap with the source picture's 200-pixel width.
        assertTrue(blurred != original && blurred.getWidth() == 200);
        menu(added, "Set Shape", "Set Circle Shape with Border");
        assertTrue(bitmap(added) != blurred);
        menu(added, "Reset");
        // Reset restores the bitmap the picture was imported with, undoing both blur and shape.
        assertEquals(original, bitmap(added));

        menu(added, "Copy & Mirror");
        ImageView copy = (ImageView) editor.SetBackground.getChildAt(1);
        // The copy gets the picture's original bitmap, mirrored only through its scaleX.
        assertEquals(original, bitmap(copy));
        assertEquals(-1f, copy.getScaleX(), 0f);
        menu(copy, "Delete Image");
        assertEquals(1, editor.SetBackground.getChildCount());

        // Long press picks the picture up; it lands centred where it is dropped on the canvas.
        added.performLongClick();
        // While picked up the picture hides; the drop shows it again.
        assertEquals(View.INVISIBLE, added.getVisibility());
        drop(editor.SetBackground, added, 200, 150);
        assertEquals(View.VISIBLE, added.getVisibility());
        // The drop point becomes the view's centre: a 150-pixel-wide view dropped at x 200 lands
        // with x 125.
        assertEquals(200 - added.getWidth() / 2f, added.getX(), 0.5f);
        assertEquals(150 - added.getHeight() / 2f, added.getY(), 0.5f);
    }

    /**
     * crop() accepts the crop screen's starting frame, the middle 80%, so every cropped size is
     * 0.8 of its source: the 200x100 picture becomes 160x80 and the 640x480 background becomes
     * 512x384.
     */
    @Test
    public void anAddedPictureAndThenTheBackgroundAreCropped() throws Exception {
        CreateImage editor = editor(home());
        menu(editor.SetBackground, "Import Image/Icon");
        pick(editor, picture(editor, 200, 100, Color.RED));
        ImageView added = (ImageView) editor.SetBackground.getChildAt(0);

        menu(added, "Crop");
        crop(editor);
        assertEquals(80, bitmap(added).getHeight());

        menu(editor.SetBackground, "Crop Background Image");
        crop(editor);
        assertEquals(512, editor.SetBackground.getBackground().getIntrinsicWidth());
        assertEquals(384, editor.SetBackground.getBackground().getIntrinsicHeight());
        // Cropping the background leaves the added picture at 160, the width its own crop gave it.
        assertEquals(160, bitmap(added).getWidth());
    }

    /**
     * The Blank/Empty source shows the profile block already filled in; its menu sends edits to
     * ProfilePage and back as an activity result, moves the block with a seek bar, and reorders,
     * aligns and recolours its children.
     */
    @Test
    public void theProfileBlockIsUpdatedMovedAlignedColouredRemovedAndAddedBack() throws Exception {
        CreateImage editor = open(home(), 0, CreateImage.class);
        choose("Blank/Empty");
        assertEquals("Asha Rao", editor.ProfileName.getText().toString());
        assertEquals(View.GONE, editor.ProfileDesignation.getVisibility());

        menu(editor.ProfileDetails, "Update Profile");
        ShadowActivity.IntentForResult update = shadowOf(editor).getNextStartedActivityForResult();
        // ProfilePage is started with the editor's own request intent, and its result is fed back
        // through answer() unchanged.
        ProfilePage profile = start(update.intent, ProfilePage.class);
        ((EditText) profile.findViewById(R.id.etProfileDesignation)).setText("Founder");
        ((EditText) profile.findViewById(R.id.etProfileWebsite)).setText("asha.example");
        profile.findViewById(R.id.btnProfileSave).performClick();
        answer(editor, update.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("Founder", editor.ProfileDesignation.getText().toString());
        assertEquals(View.VISIBLE, editor.ProfileDesignation.getVisibility());
        // Fields left hidden before become visible once filled in.
        assertEquals(View.VISIBLE, editor.ProfileWebsite.getVisibility());

        float below = editor.ProfileDetails.getY();
        menu(editor.ProfileDetails, "Profile Up & Profile Down");
        // Two progress steps, 99 then 90, then the release; the block must end 0.11 of its height
        // higher than it started.
        slide(editor, 99, 90);
        assertEquals(below - editor.ProfileDetails.getHeight() * 0.11f, editor.ProfileDetails.getY(), 0.5f);

        menu(editor.ProfileDetails, "Profile Alignment", "Align Right");
        // Align Right puts the profile picture last among the block's children.
        assertEquals(editor.ivProfileImage, editor.ProfileDetails.getChildAt(editor.ProfileDetails.getChildCount() - 1));
        // A positive width means the name gets a fixed size, not MATCH_PARENT or WRAP_CONTENT.
        assertTrue(editor.ProfileName.getLayoutParams().width > 0);
        // Only the horizontal part of the mobile line's gravity is checked.
        assertEquals(Gravity.RIGHT, editor.ProfileMobile.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        menu(editor.ProfileDetails, "Profile Text Alignment", "Align Center");
        assertEquals(Gravity.CENTER, editor.ProfileMobile.getGravity());

        menu(editor.ProfileDetails, "Change Background Color");
        colour(Color.BLUE);
        assertEquals(Color.BLUE, color(editor.ProfileDetails));
        menu(editor.ProfileDetails, "Change Text Color");
        colour(Color.WHITE);
        // Change Text Color on the block reaches its text lines, the email line among them.
        assertEquals(Color.WHITE, editor.ProfileEmail.getCurrentTextColor());

        menu(editor.ProfileDetails, "Remove Profile");
        assertEquals(View.GONE, editor.ProfileDetails.getVisibility());
        editor.AddProfile.performClick();
        assertEquals(View.VISIBLE, editor.ProfileDetails.getVisibility());
    }

    /**
     * Saving writes the editor's TakeImage layout as a JPEG into Pictures/DS_Images; sharing then
     * opens a chooser carrying that file through the app's FileProvider.
     */
    @Test
    public void saveWritesTheJpegWithTheUserIdAndShareSendsItThroughTheFileProvider() throws Exception {
        CreateImage editor = editor(home());
        caption(editor, "Grand Opening");
        editor.SaveImage.performClick();
        // The save finishes on a delay, so the looper clock is moved on 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The view with id 32158452 inside TakeImage must show 12 after the save.
        assertEquals("12", ((TextView) editor.TakeImage.findViewById(32158452)).getText().toString());
        File saved = editor.getImageFile();
        assertEquals(new File(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_Images"), saved.getParentFile());
        // "Image_", four runs of digits joined by underscores, then .jpeg.
        assertTrue(saved.getName().matches("Image_\\d+_\\d+_\\d+_\\d+\\.jpeg"));
        // The JPEG is as wide as the TakeImage layout.
        assertEquals(editor.TakeImage.getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());

        editor.ShareImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shared(editor, saved);
    }

    /**
     * A stored user with an expiry date gets a non-cancellable alert on opening the editor; either
     * button leaves the editor, to FirstPage or to ContactPage.
     */
    @Test
    public void anExpiredRegisteredUserIsStoppedAtTheEditor() throws Exception {
        // Every closing brace in the stored user string gets an expiry_date field placed before
        // it.
        FirstPage home = home(AppState.USER.replace("}", ",\"expiry_date\":\"2020-01-31\"}"));
        CreateImage editor = open(home, 0, CreateImage.class);
        // Found by its message, since a list dialog may have opened over it.
        AlertDialog expired = (AlertDialog) alert("Your subscription has been expired!");
        assertTrue(!shadowOf(expired).isCancelable());
        press(expired, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(FirstPage.class.getName(), next(editor));
        assertTrue(editor.isFinishing());

        // A second editor shows the same alert, as the stored user is unchanged.
        CreateImage again = open(home, 0, CreateImage.class);
        press(alert("Your subscription has been expired!"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ContactPage.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    /**
     * Cancelling the source list finishes the editor only while it has nothing on it; neither a
     * picture background nor a blank canvas lets the cancel close it.
     */
    @Test
    public void cancellingTheSourceListClosesOnlyAnEditorWithNothingLoaded() throws Exception {
        FirstPage home = home();
        CreateImage empty = open(home, 0, CreateImage.class);
        cancelList();
        assertTrue(empty.isFinishing());

        CreateImage editor = editor(home);
        caption(editor, "Grand Opening");
        // LoadImage reopens the source list on an editor that already has a background.
        editor.LoadImage.performClick();
        cancelList();
        assertTrue(!editor.isFinishing());
        // A pick given up in the gallery adds nothing.
        menu(editor.SetBackground, "Import Image/Icon");
        // A cancelled pick returns null data and leaves the canvas with just its caption.
        answer(editor, shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, editor.SetBackground.getChildCount());

        CreateImage blank = open(home, 0, CreateImage.class);
        choose("Blank/Empty");
        blank.LoadImage.performClick();
        cancelList();
        assertTrue(!blank.isFinishing());
    }

    /**
     * Set Effect hands the background bitmap to DS_Filters through mCons and starts it for a
     * result; the filtered bitmap comes back through mCons as well and becomes the new background.
     */
    @Test
    public void anEffectPickedInDsFiltersBecomesTheBackground() throws Exception {
        CreateImage editor = editor(home());
        Bitmap background = ((BitmapDrawable) editor.SetBackground.getBackground()).getBitmap();
        menu(editor.SetBackground, "Set Effect");
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(background, mCons.getImageForFilter());

        DS_Filters filters = start(request.intent, DS_Filters.class);
        ImageView preview = filters.findViewById(R.id.ivFilteredImage);
        // Before any thumbnail is tapped, the preview carries a grey MULTIPLY PorterDuff filter.
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY), preview.getColorFilter());
        LinearLayout thumbnails = filters.findViewById(R.id.boxFilterImageFilters);
        assertEquals(15 * 5, thumbnails.getChildCount());
        ImageView lighten = (ImageView) thumbnails.getChildAt(6);
        // Thumbnail 6 shows the background bitmap; tapping it puts an LTGRAY LIGHTEN filter on the
        // preview.
        assertEquals(background, bitmap(lighten));
        lighten.performClick();
        assertEquals(new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN), preview.getColorFilter());

        filters.findViewById(R.id.btnFilterSet).performClick();
        Bitmap filtered = mCons.getFilteredImage();
        // The filtered image has the preview's width, not the source bitmap's.
        assertEquals(preview.getWidth(), filtered.getWidth());
        answer(editor, request.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertEquals(filtered, ((BitmapDrawable) editor.SetBackground.getBackground()).getBitmap());
    }

    /**
     * GetIcon reads icons stored for offline use. Categories and encrypted icon files go into the
     * OfflineGallery first; the editor's Get DS Icon then opens GetIcon, a category is tapped to
     * show its grid, and tapping an icon returns its URL to the editor.
     */
    @Test
    public void anIconChosenInGetIconIsAddedToTheCanvas() throws Exception {
        FirstPage home = home();
        OfflineGallery gallery = new OfflineGallery(home);
        gallery.open();
        // Business, inserted second with sort "1", is the category listed first.
        category(gallery, 901, "Festivals", "2");
        gallery.open();
        category(gallery, 902, "Business", "1");
        // Both icons belong to Business, so Festivals has none.
        icon(gallery, 9101, "Business", picture(home, 64, 64, Color.RED));
        icon(gallery, 9102, "Business", picture(home, 96, 48, Color.GREEN));

        CreateImage editor = open(home, 0, CreateImage.class);
        choose("Blank/Empty");
        menu(editor.SetBackground, "Get DS Icon");
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        GetIcon icons = start(request.intent, GetIcon.class);
        ListView categories = icons.findViewById(R.id.lvGetIcon);
        // The category list fills off the main thread, so await waits for both rows.
        assertNotNull(await(() -> categories.getAdapter() == null ? null : categories.getAdapter().getCount() == 2));
        assertEquals("Business", ((getImagesList) categories.getAdapter().getItem(0)).getGetGetImagesText());

        categories.performItemClick(null, 0, 0);
        GridView grid = icons.findViewById(R.id.gvGetIcon);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertNotNull(await(() -> grid.getAdapter() == null ? null : grid.getAdapter().getCount() == 2));
        // The grid item is built straight from the adapter, as the grid would for position 1.
        View second = grid.getAdapter().getView(1, null, grid);
        second.findViewById(R.id.ivGalleryItemImage).performClick();
        assertTrue(icons.isFinishing());
        Intent chosen = shadowOf(icons).getResultIntent();
        assertEquals("https://images.example/pictures/?name=icon-9102.png", chosen.getStringExtra("iconUrl"));

        answer(editor, request.intent, Activity.RESULT_OK, chosen);
        ImageView added = (ImageView) editor.SetBackground.getChildAt(0);
        // The icon view is 150 wide in its layout, while its bitmap keeps the 96-pixel width of
        // the picture drawn for icon 9102.
        assertEquals(150, added.getLayoutParams().width);
        assertEquals(96, bitmap(added).getWidth());

        // A category with no icons says so; back from its grid lists the categories again.
        menu(editor.SetBackground, "Get DS Icon");
        GetIcon more = start(shadowOf(editor).getNextStartedActivityForResult().intent, GetIcon.class);
        ListView list = more.findViewById(R.id.lvGetIcon);
        assertNotNull(await(() -> list.getAdapter() == null ? null : list.getAdapter().getCount() == 2));
        // Position 1 is Festivals, the category with no icons.
        list.performItemClick(null, 1, 0);
        assertNotNull(await(() -> "Icons not found!".equals(ShadowToast.getTextOfLatestToast())));
        more.onBackPressed();
        assertTrue(more.isFinishing());
        // Back from a category grid finishes GetIcon and starts it again, so the categories show
        // anew.
        assertEquals(GetIcon.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Inserts a category row under "All ICONS" with the given child name and sort string; the
     * insert must report success.
     */
    private static void category(OfflineGallery gallery, int id, String child, String sort) {
        OfflineCategories category = new OfflineCategories();
        category.setID(id);
        category.setMAIN("All ICONS");
        category.setCHILD(child);
        category.setCHILD_SORT(sort);
        assertTrue(gallery.insertCategory(category));
    }

    /** An icon downloaded for offline use: encrypted with the app's key beside the others. */
    private static void icon(OfflineGallery gallery, int id, String child, File png) throws Exception {
        // The encrypted copy sits beside the PNG as icon-<id>.ds, encrypted with mCons's key, and
        // the row points at it through OFFLINE.
        File offline = new File(png.getParentFile(), "icon-" + id + ".ds");
        DSENCRYPT.encryptFile(png.getPath(), offline.getPath(), mCons.getMcrypt_Key());
        OfflineImages image = new OfflineImages();
        image.setID(id);
        image.setNAME("icon-" + id);
        // This URL is what GetIcon hands back as iconUrl when the icon is tapped.
        image.setURL("https://images.example/pictures/?name=icon-" + id + ".png");
        image.setCATEGORY(child);
        image.setOFFLINE(offline.getPath());
        assertTrue(gallery.insertImage(image));
    }

    /**
     * The GIF made with a 1-second delay is checked frame by frame with the JDK's reader, then
     * opened in GifPlayer, whose GifView is drawn twice 700 ms apart to see the movie time
     * advance, and finally shared.
     */
    @Test
    public void saveGifWritesAnAnimatedGifThatGifPlayerPlaysAndShares() throws Exception {
        CreateImage editor = editor(home());
        caption(editor, "Grand Opening");
        AlertDialog success = makeGif(editor, "1");
        File gif = gifIn(editor);
        List<Integer> delays = delays(gif);
        assertTrue("frames: " + delays, delays.size() >= 5);
        // Delays are in hundredths of a second, so the 1 s entered gives 100.
        assertEquals(Integer.valueOf(100), delays.get(0));
        assertEquals("the bare background is held at most half a second", Integer.valueOf(50), delays.get(1));
        assertEquals(Integer.valueOf(100), delays.get(delays.size() - 1));

        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        GifPlayer player = start(shadowOf(editor).getNextStartedActivity(), GifPlayer.class);
        GifView view = (GifView) ((RelativeLayout) player.findViewById(R.id.gifContainer)).getChildAt(0);
        assertEquals(gif, view.gif);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // last was set when GifPlayer decoded the file, before the first draw.
        ShadowGifMovie movie = ShadowGifMovie.last;
        view.draw(canvas);
        int started = movie.time;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view.draw(canvas);
        // duration is in milliseconds, ten times the sum of the delays: frames of 100, 50 and 100
        // would give 2500.
        assertEquals(delays.stream().mapToInt(Integer::intValue).sum() * 10, movie.duration);
        assertTrue("the movie plays on with the clock", movie.time >= started + 700);

        player.findViewById(R.id.btnGifViewShare).performClick();
        // The player's share button goes through the same chooser and FileProvider as the JPEG.
        shared(player, gif);
    }

    /**
     * An empty delay entry falls back to 0.5 s, 50 hundredths on every frame. Pressing Save GIF
     * again offers the last GIF, whose path reaches GifPlayer as the "gif" extra, and GifPlayer
     * started without it shows a toast.
     */
    @Test
    public void anEmptiedDelayBecomesHalfASecondTheLastGifCanBeViewedAndAMissingOneIsReported() throws Exception {
        CreateImage editor = open(home(), 0, CreateImage.class);
        choose("Blank/Empty");
        // The success dialog is dismissed unused, leaving the viewing to Save GIF.
        makeGif(editor, "").dismiss();
        File gif = gifIn(editor);
        for (int delay : delays(gif)) {
            assertEquals(50, delay);
        }
        editor.CreateAnimation.performClick();
        idle();
        // The positive button here opens the last GIF instead of making a new one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(gif.getPath(), shadowOf(editor).getNextStartedActivity().getStringExtra("gif"));

        start(new Intent(editor, GifPlayer.class), GifPlayer.class);
        assertEquals("GIF NOT FOUND!", ShadowToast.getTextOfLatestToast());
    }

    /** Save GIF, the frame delay in seconds, Continue; the success dialog once the GIF is written. */
    private static AlertDialog makeGif(CreateImage editor, String seconds) throws Exception {
        editor.CreateAnimation.performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The ask dialog's custom view is the delay field itself, prefilled with 0.5 seconds.
        EditText delay = (EditText) shadowOf(ask).getView();
        assertEquals("0.5", delay.getText().toString());
        delay.setText(seconds);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Writing the GIF runs in the background, so await polls for a showing dialog with the
        // success message; a null message becomes "null" through String.valueOf and does not
        // throw.
        AlertDialog success = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest.isShowing() && "Animated Image Successfully Created.".equals(String.valueOf(shadowOf(latest).getMessage())) ? latest : null;
        });
        assertNotNull("no GIF was made", success);
        return success;
    }

    private static File gifIn(CreateImage editor) {
        return saved(editor, "Animated_Image_\\d+_\\d+_\\d+_\\d+\\.gif");
    }

    /** The frames' delays in hundredths of a second, read by the JDK's own GIF reader. */
    private static List<Integer> delays(Object gif) throws Exception {
        List<Integer> delays = new ArrayList<>();
        // ImageIO.createImageInputStream takes a File or an InputStream, so this serves both the
        // saved file and the stream ShadowGifMovie receives.
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // getNumImages(true) reads through the whole stream to count the frames.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                // Each frame's delay is the delayTime attribute of the first
                // GraphicControlExtension in its metadata tree.
                delays.add(Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime")));
            }
        }
        return delays;
    }

    /** Robolectric has no android.graphics.Movie decoder: this one reads the GIF as above and keeps the time GifView sets. */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        /**
         * The most recently decoded movie, static so a test can reach the instance GifView holds;
         * it carries over between tests until the next decode.
         */
        static ShadowGifMovie last;
        int duration;
        /**
         * -1 until GifView first calls setTime.
         */
        int time = -1;

        @Implementation
        protected static Movie decodeStream(InputStream stream) throws Exception {
            // The Movie is built through its constructor taking a long instead of by decoding
            // pixels, and its shadow is the one recorded.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            last = Shadow.extract(movie);
            // Ten milliseconds per hundredth: delays of 100 and 50 give 1500.
            last.duration = 10 * delays(stream).stream().mapToInt(Integer::intValue).sum();
            return movie;
        }

        @Implementation
        protected int duration() {
            return duration;
        }

        @Implementation
        protected boolean setTime(int relativeMilliseconds) {
            // The time GifView asks for is kept for the test to read; every call reports success.
            time = relativeMilliseconds;
            return true;
        }

        /**
         * Drawing does nothing, so only the timing calls are observed.
         */
        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
        }
    }
}

/** The app's way in, and the pictures and picks a person would make. */
final class ImagesApp {
    /** The stored user opens the app: MainActivity, then FirstPage. */
    static FirstPage home() throws Exception {
        return home(AppState.USER);
    }

    /**
     * Saves the user into the signed-in context, launches MainActivity and builds FirstPage with
     * the intent the launcher starts.
     */
    static FirstPage home(String user) throws Exception {
        Context context = AppState.signedIn();
        new MFunctions(context).saveUser(context, user);
        // The process start installs the manifest's providers; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider keeps its roots across tests, but each test has its own files folders.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // await runs the clock until the launcher has started its next screen.
        Intent next = await(() -> shadowOf(launcher).getNextStartedActivity());
        return Robolectric.buildActivity(FirstPage.class, next).setup().get();
    }

    /** Taps FirstPage's tile and starts the screen it opens. */
    static <T extends Activity> T open(FirstPage home, int tile, Class<T> screen) {
        ((GridView) home.findViewById(R.id.gvFirstPage)).performItemClick(null, tile, 0);
        // The tapped tile's intent must target the expected screen before it is started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(intent, screen);
    }

    /** The editor from FirstPage with a 640x480 picture from the phone's gallery as its background. */
    static CreateImage editor(FirstPage home) throws Exception {
        // Tile 0 opens the editor, which shows its list of background sources at once.
        CreateImage editor = open(home, 0, CreateImage.class);
        choose("Mobile Gallery");
        pick(editor, picture(editor, 640, 480, Color.BLUE));
        return editor;
    }

    /**
     * The new caption is taken as the canvas's last child; no idle runs, so only what the click
     * does at once is in place.
     */
    static TextView caption(CreateImage editor, String text) {
        editor.EditCaption.setText(text);
        editor.SetCaption.performClick();
        return (TextView) editor.SetBackground.getChildAt(editor.SetBackground.getChildCount() - 1);
    }

    /**
     * Fails with ClassCastException unless the view shows a BitmapDrawable.
     */
    static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call sees the next
     * one.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The share chooser the activity opened sends the file through the app's FileProvider. */
    static Intent shared(Activity activity, File file) {
        // The chooser wraps an ACTION_SEND whose EXTRA_STREAM is a content URI from the app's file
        // provider, matched to the file by its last path segment.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.ixradex.discover_branding.ds_fileprovider", stream.getAuthority());
        assertEquals(file.getName(), stream.getLastPathSegment());
        return send;
    }

    /**
     * The layout params must be margin params, or the cast fails.
     */
    static int top(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    /** The one file in the app's images folder (Pictures/DS_Images) whose name matches. */
    static File saved(Activity activity, String name) {
        // Names are matched as whole-string regular expressions, and exactly one file must match,
        // so a test that saves twice in one folder fails here.
        File[] files = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_Images").listFiles((dir, file) -> file.matches(name));
        assertEquals(1, files.length);
        return files[0];
    }

    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static void cancelList() {
        // Cancelling, as back would, rather than dismissing, runs the list's cancel handling.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
    }

    static <T extends Activity> T start(Intent intent, Class<T> screen) {
        // setup() takes the activity through create, start and resume into view; the idle runs
        // what those posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for the background work while the clock runs on (Picasso batches its results after 200 ms). */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        // Up to 100 rounds: each moves the main looper's clock on 100 ms, then checks; null and
        // Boolean.FALSE mean not yet, anything else is returned. The real 50 ms sleep lets other
        // threads progress between rounds, and after about 10 s of looper time the result is null.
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
        // Runs what is due on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture the test draws and writes as a PNG, as a phone's gallery holds it. */
    static File picture(Activity activity, int width, int height, int color) throws Exception {
        // A solid one-colour bitmap; nanoTime gives each file its own name in the app's external
        // files folder.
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
        // The request must be ACTION_PICK; its answer carries a file URI as data.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        answer(activity, request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void answer(Activity activity, Intent request, int result, Intent data) {
        // receiveResult delivers the result to the activity as if the started screen had returned
        // it.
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
        // The hue bar runs from 360 at its top to 0 at its bottom, so hue h is touched at (360 -
        // h) / 360 of its height: yellow, hue 60, at 300/360 of the way down, red at the bottom.
        touch(hue, 0, (360 - hsv[0]) * hue.getMeasuredHeight() / 360f);
        View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // Saturation grows left to right and brightness falls top to bottom: white (s 0, v 1) is
        // touched at the top-left corner, a pure colour (s 1, v 1) at the top-right.
        touch(square, hsv[1] * square.getMeasuredWidth(), (1 - hsv[2]) * square.getMeasuredHeight());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Moves the seek bar that the editor put at the bottom of the screen, and lets go. */
    static void slide(Activity activity, int... progress) {
        // The last SeekBar among the root layout's direct children is the one moved; with none,
        // the first setProgress throws.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SeekBar bar = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SeekBar) {
                bar = (SeekBar) root.getChildAt(i);
            }
        }
        // Each step is set in turn, firing the change listener every time, before one release.
        for (int step : progress) {
            bar.setProgress(step);
        }
        // The release goes to the listener's onStopTrackingTouch, then the looper is idled.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    static void press(Activity activity, String button) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on any text containing the label, so the
        // list is cut to views whose text is exactly it, and one must remain.
        activity.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(button));
        assertEquals(button, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    /** The crop screen the activity started keeps its starting frame (the middle 80%) and is pressed Crop. */
    static void crop(Activity activity) {
        // The crop screen must be CropImageActivity; pressed Crop, it finishes and its result goes
        // back to the activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), request.intent.getComponent().getClassName());
        CropImageActivity cropper = start(request.intent, CropImageActivity.class);
        press(cropper, "Crop");
        assertTrue(cropper.isFinishing());
        answer(activity, request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The drag of a picked-up element ends on the canvas at x, y. */
    static void drop(View canvas, View dragged, float x, float y) throws Exception {
        // DragEvent.obtain with this twelve-argument signature is not in the public SDK, so it is
        // looked up by reflection.
        Method obtain = DragEvent.class.getMethod("obtain", int.class, float.class, float.class, float.class, float.class, int.class,
                Object.class, ClipDescription.class, ClipData.class, SurfaceControl.class, IDragAndDropPermissions.class, boolean.class);
        // Start, drop and end are sent in that order at x, y, with the dragged view as the event's
        // local state, so the canvas sees a whole drag.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            canvas.dispatchDragEvent((DragEvent) obtain.invoke(null, action, x, y, 0f, 0f, 0, dragged, null, null, null, null, false));
        }
        idle();
    }

    /** The alert on screen with this message, under any list opened after it. */
    static Dialog alert(String message) {
        // Shown dialogs are searched for one still showing whose message view has exactly this
        // text; none fails the test.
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
        // Idling runs what the button's click posted before the caller checks.
        idle();
    }

    /**
     * A down and an up at the same point, both stamped at time 0, make a tap at x, y.
     */
    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the view, then the items of the lists that open one after another. */
    static void menu(View view, String... items) {
        // The view's click opens the first list; each item is chosen from the list on screen at
        // that moment, so later items name entries of the lists earlier ones open.
        view.performClick();
        idle();
        for (String item : items) {
            choose(item);
        }
    }

    /** Taps the item of the list dialog on screen. */
    static void choose(String item) {
        // Items are matched by their toString text and clicked through the dialog's own item
        // handling; an absent item fails the test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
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
