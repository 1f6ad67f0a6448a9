/*
 * Shows one gallery image full screen and lets the user send it on to image creation or picture
 * selection. The intent extras read in onCreate decide where the image comes from and which
 * buttons and results are offered. The image comes from an encrypted local file at offlinePath,
 * decrypted with DSENCRYPT, or else from the Selected address through Picasso. onStart repeats the
 * load and, with the Picasso callback, fills bitmap, bmpWidth and bmpHeight, which drawMatrix
 * needs. Pinch gestures reach the activity's onTouchEvent, pass through ScaleListener and resize
 * the shown image from that stored bitmap, while the options menu goes through menuFunctions with
 * the gallery reload entry hidden.
 */
package in.ixradex.discover_branding;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class DS_Gallery_Selected_Image extends AppCompatActivity {
    private static final String TAG = "DS_Gallery_Selected_Ima";
    /**
     * Image address from the SelectedImage extra; Picasso loads it, and both buttons pass it on as
     * the image extra.
     */
    private String Selected = null;
    ImageView SelectedImage;
    Button LoadInCreate, LoadInSelected;
    /**
     * dlis hides the LoadInSelected button; isPendingImageLoaded makes LoadInCreate hand the image
     * back to the caller instead of opening CreateImage.
     */
    boolean dlis = false, isPendingImageLoaded = false;
    /**
     * Path of the encrypted local copy; when set it is decrypted first and forwarded by both
     * buttons, and Picasso is used only if that fails.
     */
    String offlinePath = null;
    ProgressBar progressBar;
    TextView tv;
    Menu mainMenu;
    /**
     * Set from the Pexels extra; it hides LoadInSelected and adds PexelsImage to the CreateImage
     * intent.
     */
    boolean isPexels = false;
    /**
     * Full-scale size of bitmap, stored together with it and read by drawMatrix.
     */
    int bmpHeight, bmpWidth;
    Bitmap bitmap;
    ScaleGestureDetector mScaleGestureDetector;
    /**
     * Latest incremental pinch factor from ScaleListener, consumed by the next drawMatrix call.
     */
    private float curScale;
    /**
     * Running zoom applied to bitmap; it starts at 1 and is not reset when a new image arrives.
     */
    float scale = 1.0f;
    Matrix matrix = new Matrix();
    Bitmap drawable;

    /**
     * Resizes the image from the current pinch factor. It does nothing until bitmap is set (by
     * onStart or the Picasso callback) with bmpWidth/bmpHeight holding its size.
     */
    void drawMatrix() {
        if (bitmap == null) return;
        float h = (float) bmpHeight, w = (float) bmpWidth;
        // Each pinch factor multiplies the running scale, which is then clamped to 0.1..5.
        scale *= curScale;
        if (scale < .1) scale = .1f;
        if (scale > 5) scale = 5f;
        Log.w(TAG, "drawMatrix: " + scale);
        // For example, a 1000 by 800 bitmap at scale 0.5 is drawn as 500 by 400, and at the upper
        // limit of 5 it becomes 5000 by 4000.
        h = h * scale;
        w = w * scale;
        // Always scales from the stored full-size bitmap, so successive resizes do not compound. At
        // 0.1, anything under 10 px on a side rounds to a 0 px size.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, false);
        SelectedImage.setImageBitmap(resized);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ds_gallery_selected_image);
        // Action bar setup has its own try, so a failure here is only logged and the screen still
        // loads.
        try {
            //noinspection ConstantConditions
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            }
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }

        // Each extra is read only if present, so the field defaults stand when the caller omits
        // it.
        try {
            if (getIntent().hasExtra("disableLoadInSelect"))
                dlis = getIntent().getBooleanExtra("disableLoadInSelect", false);
            if (getIntent().hasExtra("isPendingImageLoaded"))
                isPendingImageLoaded = getIntent().getBooleanExtra("isPendingImageLoaded", false);
            if (getIntent().hasExtra("offlinePath"))
                offlinePath = getIntent().getStringExtra("offlinePath");
            if (getIntent().hasExtra("Pexels"))
                isPexels = getIntent().getBooleanExtra("Pexels", false);

            Log.w("DS_GALLERY_SEL_IMAGE", "OFFLINE: " + offlinePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv = findViewById(R.id.tvGallerySelectedImageNotice);
        // Read outside the try; if the extra is missing it stays null and, without offlinePath,
        // nothing is loaded here.
        Selected = getIntent().getStringExtra("SelectedImage");
        progressBar = findViewById(R.id.pbGallerySelectedImage);
        SelectedImage = findViewById(R.id.ivGallerySelectedImage);

        // The detector is fed from the activity's onTouchEvent, not from the ImageView.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        LoadInCreate = findViewById(R.id.btnDSGalleryLoadInCreate);
        LoadInCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(DS_Gallery_Selected_Image.this, CreateImage.class);
                    i.putExtra("image", Selected);
                    if (isPexels) i.putExtra("PexelsImage", true);
                    if (offlinePath != null) i.putExtra("offlinePath", offlinePath);
                    // When the caller is waiting for a result, the image and offline path go back
                    // with RESULT_OK and this screen closes instead of opening CreateImage.
                    if (isPendingImageLoaded) {
                        Intent ii = new Intent();
                        ii.putExtra("image", Selected);
                        if (offlinePath != null) ii.putExtra("offlinePath", offlinePath);
                        setResult(RESULT_OK, ii);
                        DS_Gallery_Selected_Image.this.finish();
                    } else startActivity(i);
                } catch (Exception e) {
                    Log.w("DS_SELECTED_IMAGE", e);
                }
            }
        });
        LoadInSelected = findViewById(R.id.btnDSGalleryLoadinSelect);
        LoadInSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(DS_Gallery_Selected_Image.this, SelectPicture.class);
                    i.putExtra("image", Selected);
                    if (offlinePath != null) i.putExtra("offlinePath", offlinePath);
                    startActivity(i);
                } catch (Exception e) {
                    Log.w("DS_SELECTED_IMAGE", e);
                }
            }
        });

        // Picture selection is offered only when the caller has not disabled it and the image is
        // not from Pexels.
        if (dlis || isPexels) LoadInSelected.setVisibility(View.GONE);

        // This path only displays the decrypted image and does not store bitmap or its size.
        // Zooming therefore depends on onStart, which runs after onCreate and loads the image
        // again. Any exception during decryption falls back to loading Selected with Picasso.
        if (offlinePath != null) {
            try {
                byte[] decryptedImageBytes = DSENCRYPT.decryptFile(offlinePath, mCons.getMcrypt_Key());
                SelectedImage.setImageBitmap(BitmapFactory.decodeByteArray(decryptedImageBytes, 0, decryptedImageBytes.length));
                progressBar.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
            } catch (Exception e) {
                loadWithPicasso();
                e.printStackTrace();
            }
        } else if (Selected != null) loadWithPicasso();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity goes to the pinch detector, and returning true
        // marks it as consumed.
        mScaleGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Builds an overlay Edit label with a pencil icon, pinned top-left, and adds it to the parent
     * of the given view, which must be a ViewGroup; tapping it calls createCropView with the
     * label.
     */
    void createEditButton(View view) {
        TextView editView = new TextView(this);
        editView.setText("Edit");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        editView.setLayoutParams(params);
        editView.setPadding(20, 5, 20, 5);
        // Relative drawables put the icon on the end side in right-to-left layouts; before API 17
        // the plain right side is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            editView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_action_pencil, 0);
        else
            editView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pencil, 0);
        editView.setCompoundDrawablePadding(15);
        // Color.argb with float components exists only from API 26, so older versions parse a hex
        // ARGB string for the translucent black background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            editView.setBackgroundColor(Color.argb(.6f, 0, 0, 0));
        else
            editView.setBackgroundColor(Color.parseColor("#85000000"));
        editView.setTextColor(Color.parseColor("#ffffff"));
        ((ViewGroup) view.getParent()).addView(editView);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCropView(v);
            }
        });
        editView.setGravity(Gravity.CENTER);
    }

    /**
     * Reports the tapped view's size and its shorter side in a toast; for a 300 by 200 view,
     * minSize is 200.0.
     */
    void createCropView(View v) {
        float minLen = Math.min(v.getWidth(), v.getHeight());
        Toast.makeText(this, "width: " + v.getWidth() + " | height: " + v.getHeight() + " | minSize: " + minLen, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate and again on each return to the screen, so the image is decrypted or
        // fetched again every time the activity starts.
        if (offlinePath != null) {
            try {
                byte[] decryptedImageBytes = DSENCRYPT.decryptFile(offlinePath, mCons.getMcrypt_Key());
                // decodeByteArray returns null for bytes it cannot decode; the getHeight call
                // below then throws, and the catch switches to Picasso.
                bitmap = BitmapFactory.decodeByteArray(decryptedImageBytes, 0, decryptedImageBytes.length);
                SelectedImage.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                bmpHeight = bitmap.getHeight();
                bmpWidth = bitmap.getWidth();
            } catch (Exception e) {
                loadWithPicasso();
                e.printStackTrace();
            }
        } else if (Selected != null) loadWithPicasso();
    }

    /**
     * On success, shows the image and stores it and its size for zooming. On failure, shows the
     * error message in a toast.
     */
    // Picasso keeps its Target only weakly: the screen holds it until the image arrives.
    private Target picassoTarget;

    /**
     * Loads Selected through Picasso into a Target held in picassoTarget; Picasso delivers the
     * callbacks on the main thread, so they can touch the views directly.
     */
    void loadWithPicasso() {
        Picasso.get().load(Selected).into(picassoTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                SelectedImage.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                // Storing the loaded bitmap and its size is what enables pinch zoom for images
                // fetched by Picasso.
                setBitmap(bitmap);
                bmpHeight = bitmap.getHeight();
                bmpWidth = bitmap.getWidth();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure the progress bar and notice stay visible; only the toast is added.
                Toast.makeText(DS_Gallery_Selected_Image.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setBitmap(Bitmap bm) {
        bitmap = bm;
    }

    /**
     * Each time the menu is prepared, hides and disables the reload gallery entry inside the
     * main_menu submenu. If main_menu has no submenu, getSubMenu returns null and the resulting
     * exception is caught and printed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem m = menu.getItem(i);
                if (m.getItemId() == R.id.main_menu) {
                    SubMenu sub = m.getSubMenu();
                    for (int j = 0; j < sub.size(); j++) {
                        MenuItem s = sub.getItem(j);
                        if (s.getItemId() == R.id.main_menu_reload_gallery_data) {
                            s.setEnabled(false);
                            s.setVisible(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the Up arrow, is routed to menuFunctions by its id and reported as
        // handled.
        new menuFunctions(this, item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.main_menu, menu);
        // Kept so that onKeyDown can open the submenu from the hardware menu key.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    // mainMenu is set only after onCreateOptionsMenu has run; before that, this
                    // call throws NullPointerException.
                    mainMenu.performIdentifierAction(R.id.main_menu, 0);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns pinch gestures into drawMatrix calls; onScaleBegin returns true so the gesture goes on
     * to onScale.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Because onScale returns true, the detector measures each factor from the previous
            // event, so the factors multiply: 1.1 then 1.2 gives a scale of 1.32.
            curScale = detector.getScaleFactor();
            drawMatrix();
            return true;
        }
    }
}
