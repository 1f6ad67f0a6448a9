/*
 * Shows an image taken from mCons in a large preview and fills a strip of thumbnails, each tinted
 * with one colour and one PorterDuff blend mode. Tapping a thumbnail applies that same colour and
 * mode to the preview. Each thumbnail's click handler finds its pair through filterImages, keyed
 * by the thumbnail's child index in the strip. Pressing the set button draws the tinted preview
 * into a new bitmap, passes it to mCons, returns RESULT_OK with a "result" extra of true, and
 * finishes.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Hashtable;

public class DS_Filters extends AppCompatActivity {

    LinearLayout boxFilterImages;
    Button setEffect;
    Bitmap bitmap;
    /**
     * Tint colours keyed from 1 upward; prepareFilters walks keys 1 to size(), so the keys must
     * stay contiguous from 1.
     */
    Hashtable<Integer, Integer> filterColor;
    /**
     * Maps a thumbnail's child index in boxFilterImages to a "color=i,mode=j" string that the
     * thumbnail's click handler parses back.
     */
    Hashtable<Integer, String> filterImages;
    Hashtable<Integer, PorterDuff.Mode> filterMode;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ds_filters);

        // setViewHeight divides by this bitmap's width, so it must be non-null with a nonzero
        // width.
        bitmap = mCons.getImageForFilter();
        filterColor = new Hashtable<>();
        filterColor = new Hashtable<>();
        filterImages = new Hashtable<>();
        imageView = findViewById(R.id.ivFilteredImage);
        imageView.setImageBitmap(bitmap);
        setViewHeight(imageView, bitmap);
        // The preview starts with a gray MULTIPLY tint until a thumbnail is tapped.
        imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        boxFilterImages = findViewById(R.id.boxFilterImageFilters);
        setEffect = findViewById(R.id.btnFilterSet);

        setEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview view itself is captured, so the saved bitmap includes the active
                // colour filter at the view's current on-screen pixel size.
                mCons.setFilteredImage(screenCapture(imageView));
                Intent i = new Intent();
                i.putExtra("result", true);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        // Colours must be filled before prepareFilters, because its outer loop bound is
        // filterColor.size().
        prepareColors();
        prepareFilters(bitmap);
    }

    public void prepareColors() {
        filterColor.put(1, Color.WHITE);
        // This put replaces the value stored for key 1 just above, so the map ends with 15
        // entries, keys 1 to 15.
        filterColor.put(1, Color.parseColor("#455268"));
        filterColor.put(2, Color.LTGRAY);
        filterColor.put(3, Color.GRAY);
        filterColor.put(4, Color.DKGRAY);
        filterColor.put(5, Color.BLUE);
        filterColor.put(6, Color.YELLOW);
        filterColor.put(7, Color.RED);
        filterColor.put(8, Color.GREEN);
        filterColor.put(9, Color.CYAN);
        filterColor.put(10, Color.MAGENTA);
        filterColor.put(11, Color.parseColor("#478c8b"));
        filterColor.put(12, Color.parseColor("#508ba8"));
        filterColor.put(13, Color.parseColor("#774b82"));
        filterColor.put(14, Color.parseColor("#d8225f"));
        filterColor.put(15, Color.parseColor("#c18215"));

    }

    public ImageView getImageVIew(Context c) {
        ImageView iv = new ImageView(c);
        // These sizes are raw pixels, not density-independent units.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(170, 200);
        iv.setLayoutParams(llp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }

    public int setViewHeight(View v, Bitmap b) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // Keeps the bitmap's aspect ratio at full display width, using integer arithmetic; e.g.
        // display width 1080 and a 800x600 bitmap give 1080*600/800 = 810.
        int height = mCons.getDisplayWidth() * b.getHeight() / b.getWidth();
        layoutParams.height = height;

        v.setLayoutParams(layoutParams);
        v.setMinimumHeight(height);
        return height;
    }

    public void prepareFilters(Bitmap b) {
        // With 15 colours and j from 1 to 6, where getMode(6) is null and skipped, this adds 15 ×
        // 5 = 75 thumbnails, ordered by colour first and then mode.
        for (int i = 1; i <= filterColor.size(); i++) {
            ImageView iv;
            for (int j = 1; j < 7; j++) {
                iv = getImageVIew(DS_Filters.this);
                iv.setImageBitmap(b);
                if (getMode(j) != null) {
                    iv.setColorFilter(filterColor.get(i), getMode(j));
                    boxFilterImages.addView(iv);
                    // The index is recorded right after addView, but the click handler looks it up
                    // by the view's current index, so thumbnails must not be removed or reordered.
                    filterImages.put(boxFilterImages.indexOfChild(iv), "color=" + i + ",mode=" + j);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String detail = filterImages.get(boxFilterImages.indexOfChild(v));
                            String[] det = detail.split(",");
                            // For "color=12,mode=3", det[0] is "color=12" and gives 12, and det[1]
                            // gives 3, which getMode maps to MULTIPLY.
                            int color = Integer.valueOf(det[0].split("=")[1]);
                            int mode = Integer.valueOf(det[1].split("=")[1]);
                            imageView.setColorFilter(filterColor.get(color), getMode(mode));
                        }
                    });
                }
            }
        }
    }

    public void prepareModes() {
        filterMode.put(1, PorterDuff.Mode.ADD);
        filterMode.put(2, PorterDuff.Mode.OVERLAY);
        filterMode.put(3, PorterDuff.Mode.LIGHTEN);
        filterMode.put(4, PorterDuff.Mode.MULTIPLY);
        filterMode.put(5, PorterDuff.Mode.CLEAR);
        filterMode.put(6, PorterDuff.Mode.DARKEN);
        filterMode.put(7, PorterDuff.Mode.DST);
        filterMode.put(8, PorterDuff.Mode.DST_ATOP);
        filterMode.put(9, PorterDuff.Mode.DST_IN);
        filterMode.put(10, PorterDuff.Mode.DST_OUT);
        filterMode.put(11, PorterDuff.Mode.DST_OVER);
        filterMode.put(12, PorterDuff.Mode.SCREEN);
        filterMode.put(13, PorterDuff.Mode.SRC);
        filterMode.put(14, PorterDuff.Mode.SRC_ATOP);
        filterMode.put(15, PorterDuff.Mode.SRC_IN);
        filterMode.put(16, PorterDuff.Mode.SRC_OUT);
        filterMode.put(17, PorterDuff.Mode.SRC_OVER);
        filterMode.put(18, PorterDuff.Mode.XOR);
    }

    /**
     * Only 1 to 5 map to a mode; any other value returns null, which prepareFilters uses to skip
     * that pair.
     */
    public PorterDuff.Mode getMode(int value) {
        switch (value) {
            case 1:
                return PorterDuff.Mode.OVERLAY;
            case 2:
                return PorterDuff.Mode.LIGHTEN;
            case 3:
                return PorterDuff.Mode.MULTIPLY;
            case 4:
                return PorterDuff.Mode.DARKEN;
            case 5:
                return PorterDuff.Mode.ADD;
            default:
                return null;
        }
    }

    private Bitmap screenCapture(View v) {
        Bitmap bitmap = null;
        try {
            // A view that has not been laid out has width or height 0, so createBitmap throws; the
            // error is shown as a toast and null is returned.
            bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            v.draw(c);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(DS_Filters.this, "Error: " + e, Toast.LENGTH_SHORT).show();
        }
        return bitmap;
    }
}
