package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImagesDigitalCardTest {

    @Test
    public void theCardLoadsItsThemesSizesItsTilesAndTakesACroppedPicture() throws Exception {
        FirstPage home = ImagesApp.home();
        DigitalCard card = ImagesApp.open(home, 4, DigitalCard.class);
        JSONArray themes = ImagesApp.await(() -> ReflectionHelpers.getField(card, "themesData"));
        assertNotNull("no themes came from the server", themes);
        assertEquals("Night", themes.getJSONObject(1).getString("name"));

        ViewGroup tiles = card.findViewById(R.id.rlDigitalCardCardViews);
        int side = (int) (card.displayWidth / 2 * 0.9f);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            assertEquals(side, tiles.getChildAt(i).getLayoutParams().width);
            assertEquals(side, tiles.getChildAt(i).getLayoutParams().height);
        }
        card.findViewById(R.id.cvDigitalCardServices).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.svDigitalCardServicesContainerScroller).getVisibility());
        card.onBackPressed();
        assertEquals(View.GONE, card.findViewById(R.id.svDigitalCardServicesContainerScroller).getVisibility());
        card.findViewById(R.id.cvDigitalCardProfile).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.rlDigitalCardProfileContainerScroller).getVisibility());

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card.findViewById(R.id.ivDigitalCardProfileImage).performClick();
        ImagesApp.pick(card, ImagesApp.picture(card, 500, 400, Color.RED));
        ImagesApp.crop(card);
        Bitmap circle = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivDigitalCardProfileImage)).getDrawable()).getBitmap();
        assertEquals(400, circle.getWidth());
        assertEquals(320, card.getProfileImageBitmap().getHeight());
        assertTrue(card.getProfileImageFile().exists());

        text(card, R.id.tilDigitalCardProfileName, "Asha Rao");
        text(card, R.id.tilDigitalCardProfileTagLine, "Founder");
        text(card, R.id.tilDigitalCardProfileShortDescription, "Brand images for small shops.");
        text(card, R.id.tilDigitalCardProfileFullDescription, "We make brand images, cards and messages for small shops and their customers.");
        card.findViewById(R.id.cvDigitalCardButtonSaveProfile).performClick();
        JSONObject profile = new JSONObject(card.getProfileJson());
        assertEquals("Founder", profile.getString("designation"));
        assertEquals(View.GONE, card.findViewById(R.id.rlDigitalCardProfileContainerScroller).getVisibility());
    }

    @Test
    public void shortProfileFieldsAreMarkedAndAPictureNeedsStorage() throws Exception {
        DigitalCard card = ImagesApp.open(ImagesApp.home(), 4, DigitalCard.class);
        mCons.setStoragePermission(false);
        card.findViewById(R.id.cvDigitalCardProfile).performClick();
        text(card, R.id.tilDigitalCardProfileName, "As");
        text(card, R.id.tilDigitalCardProfileShortDescription, "Brand images.");
        card.findViewById(R.id.cvDigitalCardButtonSaveProfile).performClick();
        assertEquals("Invalid Profile Name!", error(card, R.id.tilDigitalCardProfileName));
        assertEquals("Invalid Occupation/Designation!", error(card, R.id.tilDigitalCardProfileTagLine));
        assertEquals("Required at least 20 words!", error(card, R.id.tilDigitalCardProfileShortDescription));
        assertEquals("Required at least 50 words.", error(card, R.id.tilDigitalCardProfileFullDescription));

        card.findViewById(R.id.ivDigitalCardProfileImage).performClick();
        assertEquals("Storage Permission is Required!", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(card).getNextStartedActivityForResult().intent.getAction());
    }

    private static void text(DigitalCard card, int field, String text) {
        ((TextInputLayout) card.findViewById(field)).getEditText().setText(text);
    }

    private static String error(DigitalCard card, int field) {
        CharSequence error = ((TextInputLayout) card.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }
}
