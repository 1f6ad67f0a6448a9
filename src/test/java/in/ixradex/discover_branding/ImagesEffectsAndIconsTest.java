package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImagesEffectsAndIconsTest {

    @Test
    public void anEffectPickedInDsFiltersBecomesTheBackground() throws Exception {
        CreateImage editor = ImagesApp.open(ImagesApp.home(), 0, CreateImage.class);
        ImagesApp.choose("Mobile Gallery");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 640, 480, Color.BLUE));
        Bitmap background = ((BitmapDrawable) editor.SetBackground.getBackground()).getBitmap();
        editor.SetBackground.performClick();
        ImagesApp.choose("Set Effect");
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(background, mCons.getImageForFilter());

        DS_Filters filters = ImagesApp.start(request.intent, DS_Filters.class);
        ImageView preview = filters.findViewById(R.id.ivFilteredImage);
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY), preview.getColorFilter());
        LinearLayout thumbnails = filters.findViewById(R.id.boxFilterImageFilters);
        assertEquals(14 * 5, thumbnails.getChildCount());
        ImageView lighten = (ImageView) thumbnails.getChildAt(6);
        assertEquals(background, ((BitmapDrawable) lighten.getDrawable()).getBitmap());
        lighten.performClick();
        assertEquals(new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN), preview.getColorFilter());

        filters.findViewById(R.id.btnFilterSet).performClick();
        assertTrue(filters.isFinishing());
        Bitmap filtered = mCons.getFilteredImage();
        assertEquals(preview.getWidth(), filtered.getWidth());
        ImagesApp.answer(editor, request.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertEquals(filtered, ((BitmapDrawable) editor.SetBackground.getBackground()).getBitmap());
    }

    @Test
    public void anIconChosenInGetIconIsAddedToTheCanvas() throws Exception {
        FirstPage home = ImagesApp.home();
        OfflineGallery gallery = new OfflineGallery(home);
        gallery.open();
        category(gallery, 901, "Festivals", "2");
        gallery.open();
        category(gallery, 902, "Business", "1");
        icon(gallery, 9101, "Business", ImagesApp.picture(home, 64, 64, Color.RED));
        icon(gallery, 9102, "Business", ImagesApp.picture(home, 96, 48, Color.GREEN));

        CreateImage editor = ImagesApp.open(home, 0, CreateImage.class);
        ImagesApp.choose("Blank/Empty");
        editor.SetBackground.performClick();
        ImagesApp.choose("Get DS Icon");
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        GetIcon icons = ImagesApp.start(request.intent, GetIcon.class);
        ListView categories = icons.findViewById(R.id.lvGetIcon);
        assertNotNull(ImagesApp.await(() -> categories.getAdapter() == null ? null : categories.getAdapter().getCount() == 2));
        assertEquals("Business", ((getImagesList) categories.getAdapter().getItem(0)).getGetGetImagesText());

        categories.performItemClick(null, 0, 0);
        GridView grid = icons.findViewById(R.id.gvGetIcon);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertNotNull(ImagesApp.await(() -> grid.getAdapter() == null ? null : grid.getAdapter().getCount() == 2));
        View second = grid.getAdapter().getView(1, null, grid);
        second.findViewById(R.id.ivGalleryItemImage).performClick();
        assertTrue(icons.isFinishing());
        Intent chosen = shadowOf(icons).getResultIntent();
        assertEquals("https://images.example/pictures/?name=icon-9102.png", chosen.getStringExtra("iconUrl"));

        ImagesApp.answer(editor, request.intent, Activity.RESULT_OK, chosen);
        ImageView added = (ImageView) editor.SetBackground.getChildAt(0);
        assertEquals(150, added.getLayoutParams().width);
        assertEquals(96, ((BitmapDrawable) added.getDrawable()).getBitmap().getWidth());

        // A category with no icons says so; back from its grid lists the categories again.
        editor.SetBackground.performClick();
        ImagesApp.choose("Get DS Icon");
        GetIcon more = ImagesApp.start(shadowOf(editor).getNextStartedActivityForResult().intent, GetIcon.class);
        ListView list = more.findViewById(R.id.lvGetIcon);
        assertNotNull(ImagesApp.await(() -> list.getAdapter() == null ? null : list.getAdapter().getCount() == 2));
        list.performItemClick(null, 1, 0);
        assertNotNull(ImagesApp.await(() -> "Icons not found!".equals(ShadowToast.getTextOfLatestToast())));
        more.onBackPressed();
        assertTrue(more.isFinishing());
        assertEquals(GetIcon.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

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
        File offline = new File(png.getParentFile(), "icon-" + id + ".ds");
        DSENCRYPT.encryptFile(png.getPath(), offline.getPath(), mCons.getMcrypt_Key());
        OfflineImages image = new OfflineImages();
        image.setID(id);
        image.setNAME("icon-" + id);
        image.setURL("https://images.example/pictures/?name=icon-" + id + ".png");
        image.setCATEGORY(child);
        image.setOFFLINE(offline.getPath());
        assertTrue(gallery.insertImage(image));
    }
}
