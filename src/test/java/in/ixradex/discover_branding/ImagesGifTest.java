package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesGifTest.ShadowGifMovie.class)
public class ImagesGifTest {

    @Test
    public void saveGifWritesAnAnimatedGifThatGifPlayerPlaysAndShares() throws Exception {
        CreateImage editor = ImagesApp.open(ImagesApp.home(), 0, CreateImage.class);
        ImagesApp.choose("Mobile Gallery");
        ImagesApp.pick(editor, ImagesApp.picture(editor, 640, 480, Color.BLUE));
        editor.EditCaption.setText("Grand Opening");
        editor.SetCaption.performClick();

        AlertDialog success = makeGif(editor, "1");
        File gif = new File(gifIn(editor));
        List<Integer> delays = delays(gif);
        assertTrue("frames: " + delays, delays.size() >= 5);
        assertEquals(Integer.valueOf(100), delays.get(0));
        assertEquals("the bare background is held at most half a second", Integer.valueOf(50), delays.get(1));
        assertEquals(Integer.valueOf(100), delays.get(delays.size() - 1));
        assertTrue(new String(java.nio.file.Files.readAllBytes(gif.toPath()), "ISO-8859-1").startsWith("GIF89a"));

        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImagesApp.idle();
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(gif.getPath(), view.getStringExtra("gif"));
        GifPlayer player = ImagesApp.start(view, GifPlayer.class);
        GifView gifView = (GifView) ((RelativeLayout) player.findViewById(R.id.gifContainer)).getChildAt(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        ShadowGifMovie movie = ShadowGifMovie.last;
        gifView.draw(canvas);
        int started = movie.time;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        gifView.draw(canvas);
        assertEquals(gif, gifView.gif);
        assertEquals(delays.stream().mapToInt(Integer::intValue).sum() * 10, movie.duration);
        assertTrue("the movie plays on with the clock", movie.time >= started + 700);

        player.findViewById(R.id.btnGifViewShare).performClick();
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.ixradex.discover_branding.ds_fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(gif.getName()));
    }

    @Test
    public void aZeroDelayBecomesHalfASecondTheLastGifCanBeViewedAndAMissingOneIsReported() throws Exception {
        CreateImage editor = ImagesApp.open(ImagesApp.home(), 0, CreateImage.class);
        ImagesApp.choose("Blank/Empty");
        makeGif(editor, "0").dismiss();
        File gif = new File(gifIn(editor));
        for (int delay : delays(gif)) {
            assertEquals(50, delay);
        }

        editor.CreateAnimation.performClick();
        ImagesApp.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImagesApp.idle();
        assertEquals(gif.getPath(), shadowOf(editor).getNextStartedActivity().getStringExtra("gif"));

        ImagesApp.start(new Intent(editor, GifPlayer.class), GifPlayer.class);
        assertEquals("GIF NOT FOUND!", ShadowToast.getTextOfLatestToast());
    }

    /** Save GIF, the frame delay in seconds, Continue; the success dialog once the GIF is written. */
    private static AlertDialog makeGif(CreateImage editor, String seconds) throws Exception {
        editor.CreateAnimation.performClick();
        ImagesApp.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText delay = (EditText) shadowOf(ask).getView();
        assertEquals("0.5", delay.getText().toString());
        delay.setText(seconds);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog success = ImagesApp.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && "Animated Image Successfully Created.".equals(String.valueOf(shadowOf(latest).getMessage())) ? latest : null;
        });
        assertNotNull("no GIF was made", success);
        return success;
    }

    private static String gifIn(CreateImage editor) {
        File[] gifs = new File(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_Images").listFiles((dir, name) -> name.matches("Animated_Image_\\d+_\\d+_\\d+_\\d+\\.gif"));
        assertEquals(1, gifs.length);
        return gifs[0].getPath();
    }

    /** The frames' delays in hundredths of a second, read by the JDK's own GIF reader. */
    private static List<Integer> delays(File gif) throws Exception {
        List<Integer> delays = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            int frames = reader.getNumImages(true);
            for (int i = 0; i < frames; i++) {
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                NodeList control = root.getElementsByTagName("GraphicControlExtension");
                delays.add(Integer.parseInt(((IIOMetadataNode) control.item(0)).getAttribute("delayTime")));
            }
        }
        return delays;
    }

    /**
     * Robolectric has no android.graphics.Movie decoder: this one reads the GIF with the JDK's reader and keeps the
     * time the view sets, so a test sees what GifView plays.
     */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        static ShadowGifMovie last;
        int duration;
        int time = -1;

        @Implementation
        protected static Movie decodeStream(InputStream stream) throws Exception {
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            try (ImageInputStream in = ImageIO.createImageInputStream(stream)) {
                ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
                reader.setInput(in);
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    shadow.duration += 10 * Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
                }
            }
            last = shadow;
            return movie;
        }

        @Implementation
        protected int duration() {
            return duration;
        }

        @Implementation
        protected boolean setTime(int relativeMilliseconds) {
            time = relativeMilliseconds;
            return true;
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
        }
    }
}
