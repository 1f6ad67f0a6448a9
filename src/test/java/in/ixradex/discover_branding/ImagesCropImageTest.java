package in.ixradex.discover_branding;

import static in.ixradex.discover_branding.ImagesApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesCropImageTest {

    @Test
    public void theFrameMovedOverThePictureIsWhatIsCropped() throws Exception {
        FirstPage home = home();
        // As ContactDetails hands a picked picture over: red on the left, blue on the right.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(picture).drawRect(100, 0, 200, 100, blue);
        mCons.setImageForCrop(picture);
        mCons.setCroppedBitmap(null);
        CropImage crop = start(new Intent(home, CropImage.class), CropImage.class);

        View frame = crop.findViewById(R.id.vCropImageFrame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1000, 10, 0));
        crop.findViewById(R.id.btnCropImageCrop).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap cropped = mCons.getCroppedBitmap();
        assertEquals(84, cropped.getWidth());
        assertEquals(84, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(83, 83));
    }

    @Test
    public void withNothingToCropTheScreenCloses() throws Exception {
        mCons.setImageForCrop(null);
        CropImage empty = start(new Intent(home(), CropImage.class), CropImage.class);
        assertEquals("Image not available to crop!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());
    }
}
