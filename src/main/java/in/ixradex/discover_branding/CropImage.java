/*
 * Shows the picture fitted inside an ImageView with a square overlay view on top. After layout,
 * the image matrix gives the picture's on-screen offset and scale. The seek bar then sets the
 * overlay's side and touch drags move it, with both kept inside the picture. Crop converts the
 * overlay's view position back to bitmap pixels, cuts that square, shrinks it to at most 300x300
 * and returns RESULT_OK. When there is no image, it returns RESULT_CANCELED straight away.
 */
package in.ixradex.discover_branding;
// Square crop of mCons' image for crop: the user drags and sizes a frame; the crop goes to mCons.setCroppedBitmap.

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CropImage extends AppCompatActivity {

    /**
     * The largest side of the returned crop. Smaller crops keep their own size.
     */
    private static final int OUTPUT_SIZE = 300;

    ImageView ivImage;
    View vFrame;
    SeekBar sbSize;
    Button btnCrop, btnCancel;
    Bitmap bitmap;

    /**
     * Where the picture sits inside the ImageView after fitCenter, in view pixels.
     */
    float imageLeft, imageTop, imageScale;
    /**
     * The picture's displayed size in view pixels, which is the bitmap size times imageScale.
     */
    float imageWidth, imageHeight;
    /**
     * The finger position minus the frame position at touch-down, kept so the frame does not jump
     * under the finger while dragging.
     */
    float touchOffsetX, touchOffsetY;
    /**
     * The current frame side in view pixels. It stays 0 until the first sizing, which tells
     * setFrameSize to centre the frame on the picture.
     */
    int frameSide = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        bitmap = mCons.getImageForCrop();
        if (bitmap == null) {
            Toast.makeText(this, "Image not available to crop!", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ivImage = findViewById(R.id.ivCropImage);
        vFrame = findViewById(R.id.vCropImageFrame);
        sbSize = findViewById(R.id.sbCropImageSize);
        btnCrop = findViewById(R.id.btnCropImageCrop);
        btnCancel = findViewById(R.id.btnCropImageCancel);

        GradientDrawable frameShape = new GradientDrawable();
        frameShape.setColor(Color.argb(40, 255, 255, 255));
        frameShape.setStroke(4, Color.WHITE);
        vFrame.setBackground(frameShape);

        ivImage.setImageBitmap(bitmap);
        // The image matrix is only valid after layout, so measuring waits until then. Before that,
        // imageWidth is 0, side works out to 0, and setFrameSize returns without effect.
        ivImage.post(new Runnable() {
            @Override
            public void run() {
                measureImage();
                setFrameSize(sbSize.getProgress());
            }
        });

        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setFrameSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        vFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates and the view's parent coordinates differ by a
                        // fixed amount, and that amount cancels when this offset is subtracted on
                        // move.
                        touchOffsetX = event.getRawX() - v.getX();
                        touchOffsetY = event.getRawY() - v.getY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moveFrame(event.getRawX() - touchOffsetX, event.getRawY() - touchOffsetY);
                        return true;
                }
                // Other actions, including ACTION_UP, are not consumed.
                return false;
            }
        });

        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Only MSCALE_X is read and used as the scale for both axes, which assumes the fitted image is
     * scaled the same way in width and height.
     */
    void measureImage() {
        float[] values = new float[9];
        ivImage.getImageMatrix().getValues(values);
        imageScale = values[Matrix.MSCALE_X];
        imageLeft = values[Matrix.MTRANS_X];
        imageTop = values[Matrix.MTRANS_Y];
        imageWidth = bitmap.getWidth() * imageScale;
        imageHeight = bitmap.getHeight() * imageScale;
    }

    /**
     * progress 0..100 maps to 20%..100% of the picture's shorter side.
     */
    void setFrameSize(int progress) {
        float maxSide = Math.min(imageWidth, imageHeight);
        // Example: a picture shown at 800x600 with progress 50 gives 600 * 60 / 100 = 360 pixels.
        int side = (int) (maxSide * (20 + progress * 0.8f) / 100f);
        if (side < 1) {
            return;
        }
        // The frame's current centre is kept while resizing. On the first call, with frameSide 0,
        // the frame centres on the picture instead.
        float centerX = frameSide > 0 ? vFrame.getX() + frameSide / 2f : imageLeft + imageWidth / 2f;
        float centerY = frameSide > 0 ? vFrame.getY() + frameSide / 2f : imageTop + imageHeight / 2f;
        frameSide = side;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vFrame.getLayoutParams();
        params.width = side;
        params.height = side;
        vFrame.setLayoutParams(params);
        // Moving after the resize clamps a grown frame back inside the picture.
        moveFrame(centerX - side / 2f, centerY - side / 2f);
        vFrame.setVisibility(View.VISIBLE);
    }

    void moveFrame(float x, float y) {
        // Keeps the whole frame over the picture, so x ranges from imageLeft to imageLeft +
        // imageWidth - frameSide, and y likewise.
        x = Math.max(imageLeft, Math.min(x, imageLeft + imageWidth - frameSide));
        y = Math.max(imageTop, Math.min(y, imageTop + imageHeight - frameSide));
        vFrame.setX(x);
        vFrame.setY(y);
    }

    void crop() {
        try {
            int side = frameSide;
            // Converts view pixels to bitmap pixels. With imageScale 0.5, a frame 100 px right of
            // imageLeft and 300 px wide starts at bitmap x 200 and covers 600 px.
            int left = Math.round((vFrame.getX() - imageLeft) / imageScale);
            int top = Math.round((vFrame.getY() - imageTop) / imageScale);
            int size = Math.round(side / imageScale);
            left = Math.max(0, Math.min(left, bitmap.getWidth() - 1));
            top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
            // Rounding can push the square past the bitmap edge, so the size is cut to the space
            // left to the right and below.
            size = Math.min(size, Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top));

            Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, size, size);
            if (size > OUTPUT_SIZE) {
                // The 600 px example above becomes 300x300; a crop of 300 px or less is kept as
                // is.
                cropped = Bitmap.createScaledBitmap(cropped, OUTPUT_SIZE, OUTPUT_SIZE, true);
            }
            mCons.setCroppedBitmap(cropped);
            setResult(RESULT_OK, new Intent());
            finish();
        } catch (Exception e) {
            Log.w("DS_CROP_IMAGE", e);
            Toast.makeText(this, "Image not cropped: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
