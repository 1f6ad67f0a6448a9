package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImagesSelectPictureTest {

    @Test
    public void aPickedPictureIsFramedWithTheProfileStripThenSavedAndShared() throws Exception {
        SelectPicture frame = ImagesApp.open(ImagesApp.home(), 1, SelectPicture.class);
        ImagesApp.pick(frame, ImagesApp.picture(frame, 640, 480, Color.BLUE));
        LinearLayout picture = frame.findViewById(R.id.ivPictureSelection);
        assertEquals(640, picture.getBackground().getIntrinsicWidth());
        assertEquals(picture.getWidth() * 3 / 4, picture.getHeight());
        RelativeLayout strip = frame.findViewById(R.id.rlSelPicProfileDetails);
        assertEquals("Asha Rao", ((TextView) frame.findViewById(R.id.tvSelPicProName)).getText().toString());

        picture.performClick();
        ImagesApp.choose("Change Height");
        ImagesApp.choose("300");
        assertEquals(300, picture.getHeight());

        int height = strip.getHeight();
        ((CheckBox) frame.findViewById(R.id.cbSelPicProfileInside)).performClick();
        assertEquals(-height, ((LinearLayout.LayoutParams) strip.getLayoutParams()).topMargin);
        ((CheckBox) frame.findViewById(R.id.cbSelPicProfileInside)).performClick();
        assertEquals(0, ((LinearLayout.LayoutParams) strip.getLayoutParams()).topMargin);
        strip.performClick();
        ImagesApp.choose("Profile Up");
        ImagesApp.choose("30");
        assertEquals(-30, ((LinearLayout.LayoutParams) strip.getLayoutParams()).topMargin);
        strip.performClick();
        ImagesApp.choose("Profile Down");
        ImagesApp.choose("45");
        assertEquals(45, ((LinearLayout.LayoutParams) strip.getLayoutParams()).topMargin);

        strip.performClick();
        ImagesApp.choose("Change Background Color");
        ImagesApp.colour(Color.BLUE);
        assertEquals(Color.BLUE, ((ColorDrawable) strip.getBackground()).getColor());
        strip.performClick();
        ImagesApp.choose("Change Text Color");
        ImagesApp.colour(Color.YELLOW);
        assertEquals(Color.YELLOW, ((TextView) frame.findViewById(R.id.tvSelPicProMobile)).getCurrentTextColor());
        strip.performClick();
        ImagesApp.choose("Remove Profile");
        assertEquals(View.GONE, strip.getVisibility());
        frame.findViewById(R.id.btnCreatePictureAddProfile).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());

        frame.findViewById(R.id.btnSelPicSave).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView watermark = (TextView) picture.getChildAt(0);
        assertEquals("12", watermark.getText().toString());
        assertEquals(-90f, watermark.getRotation(), 0f);
        File[] saved = new File(frame.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_Images").listFiles((dir, name) -> name.matches("Image_\\d+_\\d+_\\d+_\\d+\\.jpeg"));
        assertEquals(1, saved.length);
        assertEquals(strip.getRootView().findViewById(R.id.llPictureSelection).getWidth(), android.graphics.BitmapFactory.decodeFile(saved[0].getPath()).getWidth());

        frame.findViewById(R.id.btnSelPicShare).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent send = shadowOf(frame).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.ixradex.discover_branding.ds_fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(saved[0].getName()));
        assertEquals(1, picture.getChildCount());
    }

    @Test
    public void aPictureHandedInByTheGalleryIsShownAndAPickWithoutAPictureIsRefused() throws Exception {
        FirstPage home = ImagesApp.home();
        File png = ImagesApp.picture(home, 300, 600, Color.RED);
        File offline = new File(png.getParentFile(), "gallery-item.ds");
        DSENCRYPT.encryptFile(png.getPath(), offline.getPath(), mCons.getMcrypt_Key());
        SelectPicture downloaded = ImagesApp.start(new Intent(home, SelectPicture.class).putExtra("offlinePath", offline.getPath()), SelectPicture.class);
        LinearLayout picture = downloaded.findViewById(R.id.ivPictureSelection);
        assertEquals(300, picture.getBackground().getIntrinsicWidth());
        assertEquals(picture.getWidth() * 2, picture.getHeight());
        assertEquals(null, shadowOf(downloaded).getNextStartedActivity());

        SelectPicture online = ImagesApp.start(new Intent(home, SelectPicture.class).putExtra("image", ImagesApp.url("harbour.png")), SelectPicture.class);
        LinearLayout shown = online.findViewById(R.id.ivPictureSelection);
        assertNotNull(ImagesApp.await(() -> shown.getBackground() != null && shown.getBackground().getIntrinsicWidth() == 400));
        assertEquals(shown.getWidth() * 3 / 4, shown.getHeight());

        online.findViewById(R.id.btnPictureSelection).performClick();
        ImagesApp.answer(online, shadowOf(online).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("INVALID IMAGE DATA URI!", ShadowToast.getTextOfLatestToast());
        assertEquals(400, shown.getBackground().getIntrinsicWidth());
    }
}
