/*
 * Lets the user compose a branded picture: a background from an intent extra, the device gallery,
 * another screen or a plain colour fills SetBackground, captions and images are added as its
 * children, and a profile block shows the stored user's details. Almost every edit starts from an
 * option dialog whose handler switches on the tapped label. Numeric edits share one flow: the
 * caller fills maxSeek and setSeek, getSeekBar attaches a bar to an outer layout, and the bar's
 * listener changes the view until the finger lifts. The images, croppedImages and uriImages tables
 * map a view id to its source bitmap, its cropped bitmap and its source location, so reset, blur,
 * shapes and Picasso cache eviction start from the source rather than the edited pixels. Results
 * from other screens arrive in onActivityResult by request code, some passing data through mCons
 * rather than the intent. Saving, sharing and the GIF builder all draw TakeImage through
 * screenCapture, which first adds a faint user-id label once.
 */
package in.ixradex.discover_branding;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * One listener object serves every canvas item. Long click starts a drag, drop events on
 * SetBackground move the dragged view, and onClick dispatches the fixed buttons and layouts by
 * view id. Captions and images get their own listeners, setTextListener and setImageListener.
 */
public class CreateImage extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener,
        View.OnDragListener {
    /**
     * These request codes go to startActivityForResult, and onActivityResult picks its branch by
     * them. REQ_CODE replaces the background from the gallery, IMG_CODE adds a gallery picture as
     * a child image, ICON_CODE adds an icon, and SET_PROFILE reloads the profile texts.
     */
    public final int REQ_CODE = 1;
    public final int IMG_CODE = 2;
    public final int ICON_CODE = 3;
    public final int SET_PROFILE = 4;
    Button LoadImage, SetCaption, SaveImage, ShareImage, CreateAnimation, AddProfile;
    LinearLayout TakeImage;
    RelativeLayout SetBackground, ProfileDetails;
    CheckBox ProfileInside;
    Button BackgroundMenuButton;
    /**
     * Is either 0 or 1, and only setProfileInside flips it. A value of 1 means the profile block
     * was moved up by its own height. screenCapture then trims that height, and the height of
     * TakeImage's last child, from the captured bitmap.
     */
    public int chk = 0;
    ImageView ivProfileImage;
    TextView ProfileName, ProfileDesignation, ProfileMobile, ProfileEmail, ProfileWebsite;
    EditText EditCaption;
    /**
     * These three helpers are built at the start of onCreate, and the rest of onCreate already
     * uses them (getScreenSize, getUser, setVarS). Nothing may touch them before that point.
     */
    DS_VARS MYKEYS;
    MFunctions functions;
    ExtraFunctions dse;
    /**
     * Holds the last colour picked in any picker. It seeds every AmbilWarnaDialog, and the shadow
     * code reads it as the shadow colour through getColor. Choosing a text colour therefore also
     * changes the colour the next shadow edit uses.
     */
    int color = Color.BLACK;
    /**
     * setTextListener replaces this array on each tap on API 16 and above with a longer list that
     * adds "Set Shadow". Its handler switches on the label text, so a renamed entry must be
     * renamed in the matching case as well.
     */
    String[] textOptions = {"Edit", "Copy", "Copy & Mirror", "Change Font/Style", "Delete", "Change Text Color",
            "Change Text Background Color", "Visibility/Transparency", "Bring to Front", "Rotate", "Change Text Size",
            "Text Alignment", "Cancel / Back"};
    AmbilWarnaDialog Colorpicker;
    /**
     * The caption whose font is being changed. getStylePopup sets it, and both setFont and the
     * dialog's Select button write the typeface to it.
     */
    private TextView tView;
    /**
     * The background click handler replaces this array each time, choosing one of two lists by the
     * "setBackground" key in MYKEYS. The item handler then indexes the current array and switches
     * on the label.
     */
    String[] ImageOptions = {"Import Image/Icon", "Get DS Icon", "Change Height", "Visibility/Transparency", "Set Blur"};
    /**
     * setImageListener indexes this array with the tapped position and switches on the label. The
     * order of entries only decides how they appear in the dialog.
     */
    String[] NewImageOptions = {"Change Height", "Change Width", "Crop", "Copy", "Copy & Mirror", "Delete Image",
            "Bring to Front", "Set Color Filter", "Set Blur", "Visibility/Transparency", "Rotate", "Set Shape", "Reset"};
    /**
     * The current background bitmap. "Crop Background Image" writes it out for the cropper, and
     * the gallery, DS Gallery and background-crop results replace it. onCreate's offline branch
     * fills it through a local of the same name.
     */
    private Bitmap mBitmap;
    /**
     * These carry the maximum and starting progress into getSeekBar, which reads them when it
     * builds the bar. Every caller must set both before calling getSeekBar, or the bar keeps the
     * values from the previous edit.
     */
    private int maxSeek, setSeek;
    /**
     * saveImage sets this only when it created a new file. The Share button sends this file if it
     * is set and otherwise captures and saves first, so repeated shares reuse the first saved
     * image.
     */
    File ImageFile = null;
    private String imageString;
    AlertDialog mDialog;
    /**
     * Decoded from Profile_Picture.jpeg in LoadData. While it is null, tapping the profile picture
     * offers to open the profile page instead of the shape menu.
     */
    private Bitmap ProfileImageBitmap;
    /**
     * On API 30 and above only widthPixels is filled in, copied from the window size; the other
     * fields stay at their defaults. setProfileAlignment reads widthPixels for text widths, and
     * the width seek bar uses it as its maximum.
     */
    private DisplayMetrics mDisplayMetrics;
    Typeface mTF;
    /**
     * Becomes true once a shadow colour is chosen for a caption. While it is true, each release of
     * a shadow seek bar reopens the shadow menu. Done and Reset set it back to false.
     */
    private boolean IsShadow;
    private RelativeLayout TL;
    /**
     * Measured once in onCreate. displayWidth sets the square start size of SetBackground and the
     * width term in setViewHeight's aspect-ratio formula.
     */
    private int displayHeight, displayWidth;
    private Menu mainMenu;
    /**
     * All three tables are keyed by view id, and the background uses SetBackground's id. images
     * holds the bitmap a view started with and is used by Reset, Crop and Set Effect.
     * croppedImages holds crop results, which blur and shape prefer. uriImages holds the path or
     * URL a bitmap came from, so blur can evict it from Picasso's cache.
     */
    private Hashtable<Integer, Bitmap> images, croppedImages;
    private Hashtable<Integer, String> uriImages;
    /**
     * Read from the intent. When it is set, the background is decoded from this file and
     * ImageLoaded is not loaded at all.
     */
    String offlinePath = null;
    /**
     * The "image" intent extra, loaded through Picasso as the background. onBackPressed also
     * evicts it from Picasso's cache after any blur.
     */
    String ImageLoaded;
    /**
     * True for blank or colour-picked backgrounds. createBitmaps then also gives the third GIF
     * frame the short 500 ms delay.
     */
    boolean isColoredBackground = false;
    private int bset = 0;
    /**
     * setSizeOpacityOrRotate updates profileY on each accepted "locationY" move. profileOldY is
     * recorded 2 s after onCreate, and screenCapture logs both values next to each other.
     */
    private float profileY = 0, profileOldY = 0;

    public float getProfileY() {
        return profileY;
    }

    public void setProfileY(float profileY) {
        this.profileY = profileY;
    }

    public float getProfileOldY() {
        return profileOldY;
    }

    public void setProfileOldY(float profileOldY) {
        this.profileOldY = profileOldY;
    }

    public int getMaxSeek() {
        return maxSeek;
    }

    public void setMaxSeek(int maxSeek) {
        this.maxSeek = maxSeek;
    }

    public int getSetSeek() {
        return setSeek;
    }

    public void setSetSeek(int setSeek) {
        this.setSeek = setSeek;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Typeface getmTF() {
        return mTF;
    }

    public void setmTF(Typeface mTF) {
        this.mTF = mTF;
    }

    public File getImageFile() {
        return ImageFile;
    }

    public void setImageFile(File imageFile) {
        this.ImageFile = imageFile;
    }

    /**
     * Request codes for startActivityForResult must fit in 16 bits. These binary literals are
     * 3216, 135 and 54. They stay distinct from REQ_CODE to SET_PROFILE (1 to 4) and from the
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE (203) branch in onActivityResult.
     */
    private static final int IMAGE_FILTER_REQUEST = 0b110010010000;
    /**
     * Stays false until a background exists. While it is false, cancelling the load chooser
     * finishes the activity, and "DS Gallery" replaces this screen instead of returning a result
     * to it.
     */
    private boolean isImageLoaded;
    /**
     * The GetImages result for this code carries the picked background in its "image" extra, which
     * onActivityResult loads through Picasso.
     */
    private final int LoadBackground = 0b10000111;
    private static final int CROP_IMAGE = 0b110110;

    /**
     * The order matters: the display size is measured before SetBackground's layout uses
     * displayWidth, the user is loaded before the expiry check, and views are found and hidden
     * before the background branch shows them. LoadData and the delayed profile-position read come
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_image);

        //set action bar
        try {
            // Themes without an action bar return null here, so the icon setup is skipped for
            // them.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_logo);
            }
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }

        MYKEYS = new DS_VARS(this);
        dse = new ExtraFunctions(this);
        functions = new MFunctions(this);

        images = new Hashtable<>();
        croppedImages = new Hashtable<>();
        uriImages = new Hashtable<>();

        mDisplayMetrics = new DisplayMetrics();
        // API 30 deprecates Display.getMetrics, so newer systems read WindowMetrics through
        // dse.getScreenSize and copy only the width into mDisplayMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Size mWindowSize = dse.getScreenSize(getWindowManager().getCurrentWindowMetrics());
            displayWidth = mWindowSize.getWidth();
            displayHeight = mWindowSize.getHeight();
            mDisplayMetrics.widthPixels = displayWidth;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(mDisplayMetrics);
            displayWidth = mDisplayMetrics.widthPixels;
            displayHeight = mDisplayMetrics.heightPixels;
        }
        // Stores the measured size in mCons so other code can read it without measuring again.
        mCons.setDisplayWidth(displayWidth);
        mCons.setDisplayHeight(displayHeight);
        Log.w("DS METRICS", "WIDTH: " + displayWidth + " | HEIGHT: " + displayHeight);

        //Loading user data
        if (user == null) {
            // Reached only when the field initializer got null from mCons.getUser(). The user is
            // then rebuilt from the string functions.getUser returns, and a failure leaves user as
            // an empty or partly filled object rather than null.
            try {
                user = new User();
                user.setUserData(functions.getUser(this));
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("DS_CREATE_IMAGE", "GET_USER=> " + e);
            }
        }

        // The renewal prompt is shown only to a signed-in user (id above 0) whose subscription
        // reads as expired.
        if (user != null && user.getUserID() > 0 && user.isEXPIRED()) {
            showExpiredMessage();
        }

        ProfileInside = findViewById(R.id.cbCreateImageProfileInside);
        ProfileInside.setOnClickListener(this);
        ProfileInside.setVisibility(View.GONE);

        LoadImage = findViewById(R.id.btnCreatePictureLoadImage);
        LoadImage.setOnClickListener(this);

        // With no "image" extra the load chooser opens at once. Its item handlers only run after a
        // tap, when onCreate has finished finding the remaining views. performClick falls back to
        // callOnClick if it throws.
        try {
            if (getIntent().hasExtra("image")) {
                ImageLoaded = getIntent().getStringExtra("image");
            } else {
                try {
                    LoadImage.performClick();
                } catch (Exception e) {
                    LoadImage.callOnClick();
                }
            }
            // Read after the "image" check, so an intent may carry both extras. The offline path
            // then wins in the background branch below.
            if (getIntent().hasExtra("offlinePath")) {
                offlinePath = getIntent().getStringExtra("offlinePath");
            }
            if (getIntent().hasExtra("PexelsImage")) {
                isPexelsImage = getIntent().getBooleanExtra("PexelsImage", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SetCaption = findViewById(R.id.btnCreatePictureSetCaption);
        SetCaption.setOnClickListener(this);
        SetCaption.setVisibility(View.GONE);
        SetCaption.clearFocus();

        SaveImage = findViewById(R.id.btnCreatePictureSaveImage);
        SaveImage.setOnClickListener(this);
        SaveImage.setVisibility(View.GONE);

        ShareImage = findViewById(R.id.btnCreatePictureShareImage);
        ShareImage.setOnClickListener(this);
        ShareImage.setVisibility(View.GONE);

        ivProfileImage = findViewById(R.id.ivCreateImageProfilePicture);
        ivProfileImage.setOnClickListener(this);

        TakeImage = findViewById(R.id.llCreatePicture);
        TakeImage.setVisibility(View.GONE);

        try {
            SetBackground = findViewById(R.id.llCreatePictureSetImage);

            // SetBackground starts as a displayWidth square. A loaded bitmap later resizes it
            // through setViewHeight, and a blank background sets its height back to displayWidth.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayWidth, displayWidth);
            SetBackground.setLayoutParams(layoutParams);

            // SetBackground is the only view given this drag listener, so drops are reported in
            // its coordinates.
            SetBackground.setOnDragListener(this);
            SetBackground.setOnClickListener(this);
            SetBackground.setVisibility(View.GONE);

        } catch (ClassCastException e) {
            Log.w("DS_ERROR:", e);
        }

        BackgroundMenuButton = findViewById(R.id.btnCreatePictureBackgoundMenu);
        BackgroundMenuButton.setVisibility(View.GONE);

        EditCaption = findViewById(R.id.etCreatePictureEditCaption);
        EditCaption.setVisibility(View.INVISIBLE);

        ProfileDetails = findViewById(R.id.rlCreatePictureProfileDetails);
        ProfileDetails.setVisibility(View.INVISIBLE);
        ProfileDetails.setOnClickListener(this);

        ProfileName = findViewById(R.id.tvCreatePictureProName);
        ProfileDesignation = findViewById(R.id.tvCreatePictureProDesignation);
        ProfileMobile = findViewById(R.id.tvCreatePictureProMobile);
        ProfileEmail = findViewById(R.id.tvCreatePictureProEmail);
        ProfileWebsite = findViewById(R.id.tvCreatePictureProWebsite);

        AddProfile = findViewById(R.id.btnCreatePictureAddProfile);
        AddProfile.setOnClickListener(this);
        AddProfile.setVisibility(View.GONE);

        CreateAnimation = findViewById(R.id.btnCreatePictureSaveGif);
        CreateAnimation.setOnClickListener(this);
        CreateAnimation.setVisibility(View.GONE);

        try {
            if (offlinePath != null) {
                // The bytes DSENCRYPT.decryptFile returns for offlinePath and the mCons key are
                // decoded as a bitmap. The local mBitmap is then copied into the field used by
                // later crops.
                byte[] image_byte = DSENCRYPT.decryptFile(offlinePath, mCons.getMcrypt_Key());
                Bitmap mBitmap = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);
                this.mBitmap = mBitmap;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    SetBackground.setBackground(new BitmapDrawable(getResources(), this.mBitmap));
                } else {
                    SetBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), this.mBitmap));
                }

                // "image" makes the background menu offer blur, filter, crop and effect options.
                // The "blank" value set for plain backgrounds offers colour options instead.
                MYKEYS.setVarS("setBackground", "image");
                MYKEYS.setVarB("setBackgroundShape", false);

                // images keeps this bitmap as the background's source for Reset, blur and Set
                // Effect. uriImages keeps offlinePath so blur can evict it from Picasso's cache.
                setViewHeight(SetBackground, this.mBitmap);
                images.put(SetBackground.getId(), this.mBitmap);
                uriImages.put(SetBackground.getId(), offlinePath);

                SaveImage.setVisibility(View.VISIBLE);
                ShareImage.setVisibility(View.VISIBLE);
                CreateAnimation.setVisibility(View.VISIBLE);
                EditCaption.setVisibility(View.VISIBLE);
                EditCaption.clearFocus();
                TakeImage.setVisibility(View.VISIBLE);
                SetBackground.setVisibility(View.VISIBLE);
                ProfileDetails.setVisibility(View.VISIBLE);
                ProfileInside.setVisibility(View.VISIBLE);
                SetCaption.setVisibility(View.VISIBLE);
                BackgroundMenuButton.setVisibility(View.VISIBLE);

            } else if (ImageLoaded != null && !ImageLoaded.equals("")) {
                // Picasso calls onBitmapLoaded later on the main thread, but the editing controls
                // below are shown at once, before the bitmap arrives. The background field is
                // filled only when loading succeeds.
                try {
                    isColoredBackground = false;
                    Picasso.get().load(ImageLoaded).into(backgroundTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            mBitmap = bitmap;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                SetBackground.setBackground(new BitmapDrawable(getResources(), bitmap));
                            } else {
                                SetBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                            }

                            MYKEYS.setVarS("setBackground", "image");
                            MYKEYS.setVarB("setBackgroundShape", false);

                            setViewHeight(SetBackground, bitmap);

                            images.put(SetBackground.getId(), bitmap);
                            uriImages.put(SetBackground.getId(), ImageLoaded);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // The generic message is replaced by the exception's own message
                            // whenever one is available.
                            String error = "Image loading Failed..\nPlease Check Your Internet Connection or Phone Memory";
                            if (e != null && e.getMessage() != null) {
                                error = e.getMessage();
                            }
                            Toast.makeText(CreateImage.this, error, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            Log.w("Create_Image", "Prepare to Load Image from DS Gallery");
                            Toast.makeText(CreateImage.this, "Please wait for Image Prepare", Toast.LENGTH_SHORT).show();
                        }
                    });

                    //Update Text Visibility
                    SaveImage.setVisibility(View.VISIBLE);
                    ShareImage.setVisibility(View.VISIBLE);
                    CreateAnimation.setVisibility(View.VISIBLE);
                    EditCaption.setVisibility(View.VISIBLE);
                    EditCaption.clearFocus();
                    TakeImage.setVisibility(View.VISIBLE);
                    SetBackground.setVisibility(View.VISIBLE);
                    ProfileDetails.setVisibility(View.VISIBLE);
                    ProfileInside.setVisibility(View.VISIBLE);
                    SetCaption.setVisibility(View.VISIBLE);
                    BackgroundMenuButton.setVisibility(View.VISIBLE);

                    // The 500 ms wait lets layout give ProfileDetails a height. setProfileInside
                    // moves the block by getHeight, which is 0 before the first layout pass.
                    // Checking the box first keeps it in step with chk.
                    if (isPexelsImage) {
                        new Handler(CreateImage.this.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProfileInside.setChecked(true);
                                setProfileInside();
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    Log.w("DS_CREATE_IMAGE", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //for load profile data to page
        LoadData();

        //get Profile Y position when activity is started
        try {
            // After 2 s, well after the first layout, the window-relative Y of ProfileDetails is
            // stored as profileOldY. Only the Y value is kept.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    ProfileDetails.getLocationInWindow(location);
                    int profileX = location[0];
                    int profileY = location[1];
                    setProfileOldY(profileY);
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialized when the object is constructed, before onCreate runs, so it reflects whatever
     * mCons held at that moment.
     */
    User user = mCons.getUser();

    /**
     * The dialog cannot be cancelled. Both buttons start another activity and finish this one, so
     * an expired user cannot stay on this screen.
     */
    private void showExpiredMessage() {
        Alertdialog alertdialog = new Alertdialog(CreateImage.this, "Expired..!", "Your subscription has been expired!");
        alertdialog.setPositiveButton("RENEW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(CreateImage.this, ContactPage.class));
                dialog.dismiss();
                finish();
            }
        });
        alertdialog.SetCancelable(false);
        alertdialog.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(CreateImage.this, FirstPage.class));
                dialog.dismiss();
                finish();
            }
        });

        alertdialog.ShowDialog();
    }


    //dynamic view height set
    UserDetails ud = mCons.getUserDetails();

    /**
     * Sizes the view to the bitmap's aspect ratio at full display width: height = displayWidth ×
     * bitmap height ÷ bitmap width, in integer math. For example 1080 × 1500 / 2000 gives 810. The
     * minimum height is set as well, so wrap-content layout cannot shrink it.
     */
    public int setViewHeight(View view, Bitmap mBitmap) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int height = (displayWidth * mBitmap.getHeight()) / mBitmap.getWidth();
        params.height = height;
        view.setLayoutParams(params);
        view.setMinimumHeight(height);
        return height;
    }

    /**
     * Builds a scrolling list with one sample line per font asset from mCons, each showing the
     * caption's start in that font. Tapping a sample calls setFont, which applies the font and
     * closes the dialog. Select reapplies the last font stored through setmTF.
     */
    public void getStylePopup(Context context, View view) {
        String[] assets = mCons.getAssetsFonts();
        try {
            tView = (TextView) view;
            tView.setPadding(15, 8, 18, 8);

            ScrollView scrollView = new ScrollView(context);
            LinearLayout mLinear = new LinearLayout(context);
            LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(linearParam);

            mLinear.setVerticalScrollBarEnabled(true);
            mLinear.setLayoutParams(linearParam);
            mLinear.setOrientation(LinearLayout.VERTICAL);
            mLinear.setBackgroundColor(Color.argb(200, 200, 200, 200));

            Typeface mTypeFace = null;

            // If an asset fails to load, mTypeFace keeps the previous asset's font; for the first
            // asset it stays null and getTextView falls back to its default typeface.
            for (String asset : assets) {
                try {
                    mTypeFace = Typeface.createFromAsset(this.getAssets(), asset);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The sample shows at most the first 18 characters. "Grand opening sale today" (24
                // characters) becomes "Grand opening sale", and a shorter caption is shown whole.
                TextView tv = getTextView(context, 26, Color.argb(255, 0, 0, 0), Gravity.CENTER, tView.getText().toString().substring(0, 18 <= tView.getText().toString().length() ? 18 : tView.getText().toString().length()), mTypeFace, 0, 0);
                tv.setBackgroundColor(Color.argb(255, 255, 255, 255));
                tv.setPadding(15, 15, 15, 15);
                // The id is the current time in milliseconds cast to int. The click handler
                // receives the view itself, so the id is not used to find the sample.
                tv.setId((int) System.currentTimeMillis());
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFont(v);
                    }
                });

                LinearLayout.LayoutParams Params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Params2.setMargins(0, 0, 0, 1);
                tv.setLayoutParams(Params2);
                mLinear.addView(tv);
            }

            scrollView.addView(mLinear);

            // Kept in mDialog so that setFont can dismiss the dialog as soon as a sample is
            // tapped.
            mDialog = new AlertDialog.Builder(context)
                    .setView(scrollView)
                    .setIcon(R.mipmap.ic_logo)
                    .setTitle("Select Font/Style:")
                    .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tView.setTypeface(getmTF());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            Toast.makeText(context, "Double tap on font/style and click on select button.", Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.w("DS_FONT_ERROR:", e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DS_FONT_ERROR:", e);
        }
    }

    /**
     * Stores the chosen typeface through setmTF so the Select button can apply it again, then
     * applies it to tView at once. Tapping a sample both applies the font and dismisses the
     * dialog.
     */
    private void setFont(View v) {
        TextView mTextView = (TextView) v;
        setmTF(mTextView.getTypeface());
        tView.setTypeface(mTextView.getTypeface());

        // The caption's existing RelativeLayout parameters are set again after the padding change,
        // keeping its position rules. tView must therefore sit in a RelativeLayout.
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) tView.getLayoutParams();
        tView.setPadding(15, 5, 15, 5);
        tView.setLayoutParams(linearParams);

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Draws a light-grey box the size of the dragged view, with the touch point at its centre.
     * This matches onDrag, which centres the view on the drop point.
     */
    private class DragShadow extends View.DragShadowBuilder {

        ColorDrawable greyBox;

        public DragShadow(View v) {
            super(v);
            greyBox = new ColorDrawable(Color.LTGRAY);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            greyBox.draw(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            View v = getView();
            int height = v.getHeight();
            int width = v.getWidth();

            greyBox.setBounds(0, 0, width, height);
            outShadowSize.set(width, height);
            // The touch point at half width and height keeps the shadow centred under the finger.
            outShadowTouchPoint.set(width / 2, height / 2);
        }
    }

    /**
     * The view itself travels as the drag's local state, which onDrag reads back on drop. The
     * empty ClipData carries nothing. The original is hidden so only the shadow shows while
     * dragging.
     */
    @Override
    public boolean onLongClick(View v) {
        ClipData clipData = ClipData.newPlainText("", "");
        DragShadow dragShadow = new DragShadow(v);
        v.startDrag(clipData, dragShadow, v, 0);
        v.setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * On ACTION_DROP the dragged view is shown again and centred on the drop point in
     * SetBackground's coordinates. A 200 × 100 view dropped at (400, 300) gets x = 300 and y =
     * 250, using integer halves of its size.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP: {
                View view = (View) event.getLocalState();
                ViewGroup owner = (ViewGroup) view.getParent();
                view.setVisibility(View.VISIBLE);
                view.setX(event.getX() - view.getWidth() / 2);
                view.setY(event.getY() - view.getHeight() / 2);

                if (v instanceof TextView) {
                    view.setOnClickListener(setTextListener);
                } else if (v instanceof ImageView) {
                    view.setOnClickListener(setImageListener);
                }

                view.invalidate();
                break;
            }
        }
        // Returning true for every event, ACTION_DRAG_STARTED included, keeps SetBackground
        // registered for the rest of the drag, including the drop.
        return true;
    }

    /**
     * Opens the same option menu as tapping the background, through onClick.
     */
    public void clickonbackground(View v) {
        SetBackground.performClick();
    }

    /**
     * Reloads the user from mCons, falling back to the stored string, and fills the profile texts.
     * Name, mobile and email are only hidden when null. Designation and website are also shown
     * again when present, and a designation is hidden when empty as well as when null.
     */
    public void LoadData() {

        if ((user = mCons.getUser()) == null) {
            user = new User();
            String data = functions.getUser(CreateImage.this);
            if (data != null)
                user.setUserData(data);
        }

        if (user.getName() != null)
            ProfileName.setText(user.getName());
        else
            ProfileName.setVisibility(View.GONE);

        if (user.getDesignation() != null && user.getDesignation().length() > 0) {
            ProfileDesignation.setText(user.getDesignation());
            ProfileDesignation.setVisibility(View.VISIBLE);
        } else
            ProfileDesignation.setVisibility(View.GONE);

        if (user.getMobile() != null)
            ProfileMobile.setText(user.getMobile());
        else
            ProfileMobile.setVisibility(View.GONE);

        if (user.getEmail() != null)
            ProfileEmail.setText(user.getEmail());
        else
            ProfileEmail.setVisibility(View.GONE);

        if (user.getWebsite() != null) {
            ProfileWebsite.setText(user.getWebsite());
            ProfileWebsite.setVisibility(View.VISIBLE);
        } else
            ProfileWebsite.setVisibility(View.GONE);

        try {
            // The profile picture is read from the Pictures folder, inside DS_Images on API 29 and
            // above. A missing file decodes to null and leaves the picture view as it was.
            File mFolder = dse.getExternalDirectory(this, Environment.DIRECTORY_PICTURES, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "DS_Images" : "");
            File mFile = new File(mFolder, "Profile_Picture.jpeg");
            String pathName = mFile.getPath();
            ProfileImageBitmap = BitmapFactory.decodeFile(pathName);
            if (ProfileImageBitmap != null) {
                // Passes 3% and half of the picture's width to DS_SHAPES. A 600 px picture gives
                // 18 and 300.
                DS_SHAPES shape = new DS_SHAPES(this, ProfileImageBitmap, true, Color.argb(100, 15, 15, 15), ProfileImageBitmap.getWidth() * 3.0f / 100, ProfileImageBitmap.getWidth() / 2);
                Bitmap circleBitmap = shape.getCircleBitmap();

                ivProfileImage.setImageBitmap(circleBitmap);
                MYKEYS.setVarB("profileImageShape", false);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Both flags are set by the "locationY" seek bar. profileYChanges makes screenCapture extend
     * the captured height by the profile's height plus pDiff.
     */
    boolean chMinus, profileYChanges = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Undoes "Remove Profile" by showing the block again.
            case R.id.btnCreatePictureAddProfile:
                ProfileDetails.setVisibility(View.VISIBLE);
                AddProfile.setVisibility(View.GONE);
                break;
            // Offers three sources. Only "Blank/Empty" finishes its setup here; the other two wait
            // for an activity result.
            case R.id.btnCreatePictureLoadImage:
                AlertDialog alertDialogue = new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_logo)
                        .setTitle("Load from:")
                        .setItems(new String[]{"DS Gallery", "Mobile Gallery", "Blank/Empty"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(CreateImage.this, GetImages.class);
                                        intent.putExtra("loadInCreateBackground", true);
                                        // Once a background exists, GetImages returns its choice
                                        // through LoadBackground. Before that, GetImages is
                                        // started in place of this screen and this activity
                                        // finishes.
                                        if (isImageLoaded) {
                                            intent.putExtra("isPendingImageLoaded", true);
                                            startActivityForResult(intent, LoadBackground);
                                        } else {
                                            startActivity(intent);
                                            finish();
                                        }
                                        break;
                                    case 1:
                                        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(gallery, REQ_CODE);
                                        TakeImage.setVisibility(View.VISIBLE);
                                        LoadImage.setVisibility(View.VISIBLE);

                                        // The key is set to "image" before the gallery returns, so
                                        // the background menu already shows image options even if
                                        // the pick is cancelled.
                                        MYKEYS.setVarS("setBackground", "image");
                                        MYKEYS.setVarB("setBackgroundShape", false);

                                        break;
                                    case 2:
                                        try {
                                            TakeImage.setVisibility(View.VISIBLE);
                                            SaveImage.setVisibility(View.VISIBLE);
                                            ShareImage.setVisibility(View.VISIBLE);
                                            CreateAnimation.setVisibility(View.VISIBLE);
                                            EditCaption.setVisibility(View.VISIBLE);
                                            TakeImage.setVisibility(View.VISIBLE);
                                            SetBackground.setVisibility(View.VISIBLE);
                                            ProfileDetails.setVisibility(View.VISIBLE);
                                            ProfileInside.setVisibility(View.VISIBLE);
                                            SetCaption.setVisibility(View.VISIBLE);
                                            SetCaption.clearFocus();
                                            BackgroundMenuButton.setVisibility(View.VISIBLE);

                                            // A light grey fill (220, 220, 220) at a square
                                            // displayWidth height, marked as a coloured, loaded
                                            // background with the "blank" key, so the background
                                            // menu offers colour options.
                                            SetBackground.setBackgroundColor(Color.argb(255, 220, 220, 220));
                                            SetBackground.getLayoutParams().height = displayWidth;

                                            isColoredBackground = true;
                                            isImageLoaded = true;
                                            SetBackground.setPadding(0, 0, 0, 0);
                                            MYKEYS.setVarS("setBackground", "blank");
                                            MYKEYS.setVarB("setBackgroundShape", false);
                                        } catch (ClassCastException e) {
                                            Log.w("DS_CLASS_ERROR:", e);
                                        } catch (Exception e) {
                                            Log.w("DS_ERROR:", e);
                                        }
                                        break;
                                }
                            }
                        })
                        .create();

                // Only the very first chooser closes the screen when cancelled, since there is
                // nothing to edit yet. A later chooser just closes.
                if (!isImageLoaded) {
                    alertDialogue.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                alertDialogue.show();
                break;
            // gif is set by a previous successful animation in this activity. If one exists, the
            // user can view it or build a new one.
            case R.id.btnCreatePictureSaveGif:
                if (gif != null) {
                    dialog = new AlertDialog.Builder(this)
                            .setTitle("Please Select a Option:")
                            .setMessage("For View Last Created Animation Please Click View Otherwise Click New")
                            .setPositiveButton("View", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    viewCreatedGif();
                                }
                            })
                            .setNegativeButton("Create New", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    createNewGif();
                                }
                            }).create();
                    dialog.show();
                } else {
                    createNewGif();
                }
                break;
            case R.id.btnCreatePictureSetCaption:
                // The caption is added to SetBackground with no position rules, so it starts at
                // the top-left. It can be dragged after a long press and edited through
                // setTextListener. The input box is cleared for the next caption.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView mTextView = new TextView(this);
                params.setMargins(0, 0, 0, 0);
                mTextView.setLayoutParams(params);
                mTextView.setTextSize(22);

                int childs = SetBackground.getChildCount();
                int height = 0;
                if (childs > 0) {
                    for (int i = 0; i < childs; i++) {
                        height += SetBackground.getChildAt(i).getHeight();
                    }
                }
                SetBackground.addView(mTextView);

                mTextView.setPadding(0, 0, 0, 0);
                mTextView.setGravity(0);
                mTextView.setTextColor(Color.argb(255, 0, 0, 0));
                mTextView.setText(EditCaption.getText().toString());
                mTextView.setId((int) System.currentTimeMillis());
                mTextView.setOnLongClickListener(this);
                mTextView.setOnClickListener(setTextListener);
                EditCaption.setText("");
                break;
            case R.id.btnCreatePictureSaveImage:
                //insert user id on background
                if (!idInserted && imageString == null) {
                    // The user-id label is added at most once, and not at all after a save
                    // (imageString set). The 2 s delay gives layout time to place a label just
                    // added before TakeImage is drawn.
                    InsertUserId();
                }

                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap screenShot = screenCapture(TakeImage);
                            if (screenShot != null) {
                                saveImage(screenShot);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
                break;
            case R.id.btnCreatePictureShareImage:
                //insert user id on background
                if (!idInserted && imageString == null) {
                    // Shares the saved file when one exists; otherwise it captures and saves first
                    // and shares only if saving reports success. shareImage waits a further 2 s on
                    // its own.
                    InsertUserId();
                }

                Handler shareHandler = new Handler(Looper.getMainLooper());
                shareHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ImageFile != null) {
                                shareImage(ImageFile, false);
                            } else {
                                Bitmap screenShot = screenCapture(TakeImage);
                                if (screenShot != null && saveImage(screenShot)) {
                                    shareImage(ImageFile, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
                break;
            case R.id.llCreatePictureSetImage:
                //set options for image
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

                // The "setBackground" key picks the menu. Plain backgrounds get colour options,
                // and image backgrounds get blur, filter, crop, effect and reset.
                if (MYKEYS.getVarS("setBackground") != null && MYKEYS.getVarS("setBackground").equals("blank")) {
                    ImageOptions = new String[]{"Import Image/Icon", "Get DS Icon", "Change Height", "Visibility/Transparency", "Change Background Color", "Set Background Image"};
                } else {
                    ImageOptions = new String[]{"Import Image/Icon", "Get DS Icon", "Change Height", "Visibility/Transparency", "Change Background Image", "Set Blur", "Set Color Filter", "Crop Background Image", "Set Effect", "Reset Image"};
                }

                mBuilder.setItems(ImageOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The switch matches labels, not positions, so both option arrays can list
                        // the same entries in any order.
                        switch (ImageOptions[which]) {
                            case "Change Height":
                                setSizeOpacityOrRotate(CreateImage.this, SetBackground, "height");
                                break;
                            case "Import Image/Icon":
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, IMG_CODE);
                                break;
                            case "Get DS Icon":
                                Intent iconIntent = new Intent(CreateImage.this, GetIcon.class);
                                startActivityForResult(iconIntent, ICON_CODE);
                                break;
                            case "Visibility/Transparency":
                                setSizeOpacityOrRotate(CreateImage.this, SetBackground, "opacity");
                                break;
                            case "Change Background Color":
                                // The third argument asks the colour dialog to offer an alpha
                                // slider. The chosen colour also becomes the shared seed colour.
                                Colorpicker = new AmbilWarnaDialog(CreateImage.this, color, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                    @Override
                                    public void onOk(AmbilWarnaDialog dialog, int color) {
                                        SetBackground.setBackgroundColor(color);
                                        CreateImage.this.color = color;
                                        isColoredBackground = true;
                                    }

                                    @Override
                                    public void onCancel(AmbilWarnaDialog dialog) {

                                    }
                                });
                                Colorpicker.show();
                                break;
                            case "Set Background Image":
                            case "Change Background Image":
                                // Setting isImageLoaded first means cancelling the chooser keeps
                                // the activity open, and "DS Gallery" returns its choice through
                                // LoadBackground instead of replacing the screen.
                                isImageLoaded = true;
                                LoadImage.performClick();
                                break;
                            // Restores the background's bitmap from images, dropping blur, colour
                            // filters, effects and crops. A background crop does not update
                            // images, so a reset after one shows the pre-crop image.
                            case "Reset Image":
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    SetBackground.setBackground(new BitmapDrawable(getResources(), images.get(SetBackground.getId())));
                                } else {
                                    SetBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), images.get(SetBackground.getId())));
                                }
                                break;
                            case "Set Color Filter":
                                try {
                                    viewColorFilter(SetBackground, "background");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Writes the current background as a quality-100 JPEG in the cache and
                            // marks the crop target as the background with -7913. The crop result
                            // then arrives under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                            case "Crop Background Image":
                                try {
                                    File outputDir = getCacheDir();
                                    String temp = System.currentTimeMillis() + ".jpg";
                                    File outputFile = new File(outputDir, temp);
                                    outputFile.createNewFile();

                                    FileOutputStream mFos = new FileOutputStream(outputFile);
                                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFos);
                                    mFos.close();
                                    mCons.setImageViewIdForCroppedImage(-7913);
                                    CropImage.activity(Uri.fromFile(outputFile)).start(CreateImage.this);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "Set Effect":
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    // DS_Filters receives the background's source bitmap through
                                    // mCons, not the edited pixels. Registering the view after
                                    // starting the activity still happens before any result can
                                    // arrive, because the result is delivered only after this
                                    // handler returns.
                                    mCons.setImageForFilter(images.get(SetBackground.getId()));
                                    Intent mIntent = new Intent(CreateImage.this, DS_Filters.class);
                                    startActivityForResult(mIntent, IMAGE_FILTER_REQUEST);
                                    mCons.setViewForFilteregImage(SetBackground);
                                } else {
                                    Toast.makeText(CreateImage.this, "Your mobile isn't compatible for this feature", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "Set Blur":
                                setSizeOpacityOrRotate(CreateImage.this, SetBackground, "blur");
                                break;
                        }
                    }
                });
                mBuilder.create().show();
                break;
            case R.id.cbCreateImageProfileInside:
                setProfileInside();
                break;
            // cr is 2% of the picture's shorter side; an 800 × 600 picture gives 12. Every shape
            // option starts again from the undecorated ProfileImageBitmap, so shapes replace each
            // other instead of stacking.
            case R.id.ivCreateImageProfilePicture:
                if (ProfileImageBitmap != null) {
                    int cr = (Math.min(ProfileImageBitmap.getWidth(), ProfileImageBitmap.getHeight()) * 2) / 100;

                    new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_logo)
                            .setItems(new String[]{"Set Circle Shape with Border", "Set Circle Shape without Border", "Set Rectangular Shape with Border", "Set Rectangular Shape without Border", "Set Simple"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            DS_SHAPES mShape = new DS_SHAPES(CreateImage.this, ProfileImageBitmap, true, Color.argb(150, 0, 0, 0), cr, ProfileImageBitmap.getWidth() / 2.0f);
                                            ivProfileImage.setImageBitmap(mShape.getCircleBitmap());
                                            break;
                                        case 1:
                                            mShape = new DS_SHAPES(CreateImage.this, ProfileImageBitmap, true, Color.argb(150, 0, 0, 0), 1.5f, ProfileImageBitmap.getWidth() / 2.0f);
                                            ivProfileImage.setImageBitmap(mShape.getCircleBitmap());
                                            break;
                                        case 2:
                                            mShape = new DS_SHAPES(CreateImage.this, ProfileImageBitmap, true, Color.argb(150, 0, 0, 0), cr, 50);
                                            ivProfileImage.setImageBitmap(mShape.getRectangularBitmap());
                                            break;
                                        case 3:
                                            mShape = new DS_SHAPES(CreateImage.this, ProfileImageBitmap, true, Color.argb(150, 0, 0, 0), 1.5f, 50);
                                            ivProfileImage.setImageBitmap(mShape.getRectangularBitmap());
                                            break;
                                        case 4:
                                            ivProfileImage.setImageBitmap(ProfileImageBitmap);
                                            break;
                                    }
                                }
                            })
                            .show();
                } else {
                    // With no profile picture saved, the user is sent to ProfilePage. Its
                    // SET_PROFILE result reloads the profile through LoadData.
                    new AlertDialog.Builder(this)
                            .setMessage("First you have to set image in profile.\nIf you want to set then please click/tap on below set profile button and click/tap on image in next page.\nOtherwise cancel it.")
                            .setPositiveButton("Set Profile", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(CreateImage.this, ProfilePage.class)
                                            .putExtra("result", true);
                                    startActivityForResult(intent, SET_PROFILE);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            case R.id.rlCreatePictureProfileDetails:

                // The colour and vertical-move options act on v, the ProfileDetails layout that
                // was tapped.
                String[] ProfileOptions = new String[]{"Update Profile", "Profile Up & Profile Down", "Profile Alignment", "Profile Text Alignment", "Change Background Color", "Change Text Color", "Remove Profile"};

                AlertDialog.Builder mBuilder2 = new AlertDialog.Builder(this);
                mBuilder2.setItems(ProfileOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (ProfileOptions[which]) {
                            case "Update Profile":
                                Intent intent = new Intent(CreateImage.this, ProfilePage.class)
                                        .putExtra("result", true);
                                startActivityForResult(intent, SET_PROFILE);
                                break;
                            case "Remove Profile":
                                ProfileDetails.setVisibility(View.GONE);
                                AddProfile.setVisibility(View.VISIBLE);
                                break;
                            // Changes the fill of the whole profile block and updates the shared
                            // seed colour.
                            case "Change Background Color":
                                Colorpicker = new AmbilWarnaDialog(CreateImage.this, color, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                    @Override
                                    public void onOk(AmbilWarnaDialog dialog, int color) {
                                        CreateImage.this.color = color;
                                        v.setBackgroundColor(CreateImage.this.color);
                                    }

                                    @Override
                                    public void onCancel(AmbilWarnaDialog dialog) {

                                    }
                                });
                                Colorpicker.show();
                                break;
                            case "Profile Alignment":
                                mDialog = new AlertDialog.Builder(CreateImage.this)
                                        .setTitle("Choose").setIcon(R.mipmap.ic_logo)
                                        .setItems(new String[]{"Align Left", "Align Right"}, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    setProfileAlignment(which);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).show();
                                break;
                            case "Profile Text Alignment":
                                mDialog = new AlertDialog.Builder(CreateImage.this)
                                        .setTitle("Choose :")
                                        .setIcon(R.mipmap.ic_logo)
                                        .setItems(new String[]{"Align Left", "Align Center", "Align Right"}, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 0:
                                                        ProfileName.setGravity(Gravity.LEFT);
                                                        ProfileDesignation.setGravity(Gravity.LEFT);
                                                        ProfileMobile.setGravity(Gravity.LEFT);
                                                        ProfileEmail.setGravity(Gravity.LEFT);
                                                        ProfileWebsite.setGravity(Gravity.LEFT);
                                                        break;
                                                    case 1:
                                                        ProfileName.setGravity(Gravity.CENTER);
                                                        ProfileDesignation.setGravity(Gravity.CENTER);
                                                        ProfileMobile.setGravity(Gravity.CENTER);
                                                        ProfileEmail.setGravity(Gravity.CENTER);
                                                        ProfileWebsite.setGravity(Gravity.CENTER);
                                                        break;
                                                    case 2:
                                                        ProfileName.setGravity(Gravity.RIGHT);
                                                        ProfileDesignation.setGravity(Gravity.RIGHT);
                                                        ProfileMobile.setGravity(Gravity.RIGHT);
                                                        ProfileEmail.setGravity(Gravity.RIGHT);
                                                        ProfileWebsite.setGravity(Gravity.RIGHT);
                                                        break;
                                                }
                                            }
                                        }).show();
                                break;
                            case "Change Text Color":
                                Colorpicker = new AmbilWarnaDialog(CreateImage.this, color, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                    @Override
                                    public void onOk(AmbilWarnaDialog dialog, int color) {
                                        CreateImage.this.color = color;
                                        ProfileName.setTextColor(CreateImage.this.color);
                                        ProfileDesignation.setTextColor(CreateImage.this.color);
                                        ProfileMobile.setTextColor(CreateImage.this.color);
                                        ProfileEmail.setTextColor(CreateImage.this.color);
                                        ProfileWebsite.setTextColor(CreateImage.this.color);
                                    }

                                    @Override
                                    public void onCancel(AmbilWarnaDialog dialog) {

                                    }
                                });
                                Colorpicker.show();
                                break;
                            case "Profile Up & Profile Down":
                                setSizeOpacityOrRotate(CreateImage.this, v, "locationY");
                                break;
                        }
                    }
                });
                mBuilder2.create().show();
                break;
        }
    }

    /**
     * Moves the profile block up by its own height to overlay the bottom of the background, or
     * back down, and flips chk to match. A block at Y 1080 with height 250 moves to 830. The value
     * of chk tells screenCapture which state applies.
     */
    private void setProfileInside() {
        if (chk == 0) {
            ProfileDetails.setY(ProfileDetails.getY() - ProfileDetails.getHeight());
            chk = 1;
        } else {
            ProfileDetails.setY(ProfileDetails.getY() + ProfileDetails.getHeight());
            chk = 0;
        }
    }

    /**
     * Slider values for the colour filter, from 0 to 200 with 100 as neutral. They are fields, so
     * a panel opened for another view starts from the last values used.
     */
    int brightness = 100, contrast = 100, hue = 100, saturation = 100;

    /**
     * Builds a bottom panel with four labelled seek bars, Save and Reset, and adds it to the
     * fourth ancestor of ProfileInside, which must be a RelativeLayout. Each slider change
     * rebuilds the whole filter from all four values, each shifted to −100..100.
     */
    private void viewColorFilter(View view, String viewType) {
        final RelativeLayout LL = (RelativeLayout) ProfileInside.getParent().getParent().getParent().getParent();

        final RelativeLayout colorFilter = new RelativeLayout(this);
        // Fixed ids let the RelativeLayout BELOW rules chain the labels and bars. The buttons
        // refer to 7546, the saturation bar's id, directly.
        colorFilter.setId(3545351);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        colorFilter.setLayoutParams(params);
        colorFilter.setBackgroundColor(Color.parseColor("#DE333333"));

        final TextView tvBrightness = new TextView(this);
        tvBrightness.setId(16312);
        final TextView tvContrast = new TextView(this);
        tvContrast.setId(652);
        final TextView tvHue = new TextView(this);
        tvHue.setId(356);
        final TextView tvSaturation = new TextView(this);
        tvSaturation.setId(546);

        final SeekBar sbBrightness = new SeekBar(this);
        sbBrightness.setId(3516);
        final SeekBar sbContrast = new SeekBar(this);
        sbContrast.setId(5464);
        final SeekBar sbHue = new SeekBar(this);
        sbHue.setId(5356);
        final SeekBar sbSaturation = new SeekBar(this);
        sbSaturation.setId(7546);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params2.setMargins(10, 10, 10, 0);
        tvBrightness.setText("Brightness");
        tvBrightness.setTextColor(Color.parseColor("#fafafa"));
        tvBrightness.setLayoutParams(params2);
        colorFilter.addView(tvBrightness);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.setMargins(10, 10, 10, 0);
        params3.addRule(RelativeLayout.BELOW, tvBrightness.getId());
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        sbBrightness.setLayoutParams(params3);
        sbBrightness.setProgress(brightness);
        sbBrightness.setMax(200);
        colorFilter.addView(sbBrightness);
        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightness = progress;
                tvBrightness.setText("Brightness: " + (brightness - 100));
                // A RelativeLayout target means the background, so the filter goes on
                // SetBackground's drawable. Any other target is treated as an ImageView.
                if (view instanceof RelativeLayout)
                    SetBackground.getBackground().setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
                else
                    ((ImageView) view).setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params4.addRule(RelativeLayout.BELOW, sbBrightness.getId());
        params4.setMargins(10, 10, 10, 0);
        tvContrast.setLayoutParams(params4);
        tvContrast.setText("Contrast");
        tvContrast.setTextColor(Color.parseColor("#fafafa"));
        colorFilter.addView(tvContrast);

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params5.setMargins(10, 10, 10, 0);
        params5.addRule(RelativeLayout.BELOW, tvContrast.getId());
        params5.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        sbContrast.setLayoutParams(params5);
        sbContrast.setProgress(contrast);
        sbContrast.setMax(200);
        colorFilter.addView(sbContrast);
        sbContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                contrast = progress;
                tvContrast.setText("Contrast: " + (contrast - 100));
                if (view instanceof RelativeLayout)
                    SetBackground.getBackground().setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
                else
                    ((ImageView) view).setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params6.addRule(RelativeLayout.BELOW, sbContrast.getId());
        params6.setMargins(10, 10, 10, 0);
        params6.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        tvHue.setLayoutParams(params6);
        tvHue.setTextColor(Color.parseColor("#fafafa"));
        tvHue.setText("Hue");
        colorFilter.addView(tvHue);

        RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params7.setMargins(10, 10, 10, 0);
        params7.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params7.addRule(RelativeLayout.BELOW, tvHue.getId());
        sbHue.setLayoutParams(params7);
        sbHue.setProgress(hue);
        sbHue.setMax(200);
        colorFilter.addView(sbHue);
        sbHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hue = progress;
                tvHue.setText("Hue: " + (hue - 100));
                if (view instanceof RelativeLayout)
                    SetBackground.getBackground().setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
                else
                    ((ImageView) view).setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params8.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params8.addRule(RelativeLayout.BELOW, sbHue.getId());
        params8.setMargins(10, 10, 10, 0);
        tvSaturation.setLayoutParams(params8);
        tvSaturation.setText("Saturation");
        tvSaturation.setTextColor(Color.parseColor("#fafafa"));
        colorFilter.addView(tvSaturation);

        RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params9.setMargins(10, 10, 10, 0);
        params9.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params9.addRule(RelativeLayout.BELOW, tvSaturation.getId());
        sbSaturation.setLayoutParams(params9);
        sbSaturation.setProgress(saturation);
        sbSaturation.setMax(200);
        colorFilter.addView(sbSaturation);
        sbSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saturation = progress;
                tvSaturation.setText("Saturation: " + (saturation - 100));
                if (view instanceof RelativeLayout)
                    SetBackground.getBackground().setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
                else
                    ((ImageView) view).setColorFilter(ColorFilterGenerator.adjustColor(brightness - 100, contrast - 100, saturation - 100, hue - 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Button btnSave = new Button(this);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(10, 25, 10, 10);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        btnParams.addRule(RelativeLayout.BELOW, 7546);
        btnSave.setLayoutParams(btnParams);
        btnSave.setText("SAVE");
        btnSave.setTextColor(Color.parseColor("#fafafa"));
        btnSave.setBackgroundResource(R.drawable.rounded_rectangular_shape1);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save only removes the panel; the filter already applied stays.
                LL.removeView(colorFilter);
            }
        });
        colorFilter.addView(btnSave);

        final Button btnReset = new Button(this);
        RelativeLayout.LayoutParams btnParams2 = new RelativeLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams2.setMargins(10, 25, 10, 10);
        btnParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        btnParams2.addRule(RelativeLayout.BELOW, 7546);
        btnReset.setLayoutParams(btnParams2);
        btnReset.setBackgroundResource(R.drawable.rounded_rectangular_shape1);
        btnReset.setText("RESET");
        btnReset.setTextColor(Color.parseColor("#fafafa"));
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adjustColor(0, 0, 0, 0) is the neutral filter. The four stored slider values are
                // not reset, so the next panel starts from them.
                if (view instanceof RelativeLayout)
                    SetBackground.getBackground().setColorFilter(ColorFilterGenerator.adjustColor(0, 0, 0, 0));
                else if (view instanceof ImageView)
                    ((ImageView) view).setColorFilter(ColorFilterGenerator.adjustColor(0, 0, 0, 0));
                LL.removeView(colorFilter);
            }
        });
        colorFilter.addView(btnReset);

        DSAnimations animations = new DSAnimations(this);
        // The panel is added and then handed to DSAnimations with its id to run a vertical
        // translate animation.
        LL.addView(colorFilter);
        colorFilter.setY(colorFilter.getY() + colorFilter.getHeight());
        animations.runTranslateYAnimation((ViewGroup) colorFilter.getParent(), colorFilter.getId(), 500, 0, 300, new DecelerateInterpolator());
    }

    /**
     * A single dialog field is shared by the GIF prompts, the caption option menu and the GIF
     * success dialog. createBitmaps dismisses whatever it holds if it is showing.
     */
    private AlertDialog dialog;
    private File gif;
    boolean isPexelsImage = false;
    /** Picasso holds a Target only weakly, so the loading background keeps one here. */
    private Target backgroundTarget;

    /**
     * GifPlayer receives the file path as the "gif" string extra.
     */
    void viewCreatedGif() {
        Intent intent = new Intent(CreateImage.this, GifPlayer.class);
        intent.putExtra("gif", gif.toString());
        startActivity(intent);
    }

    /**
     * The delay is entered in seconds and defaults to "0.5". The dialog cannot be cancelled by
     * tapping outside, only through its buttons.
     */
    void createNewGif() {
        final EditText et = new EditText(CreateImage.this);
        et.setId((int) Calendar.getInstance().getTimeInMillis());
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setText("0.5");
        et.setTextColor(Color.parseColor("#42b6f4"));
        dialog = new AlertDialog.Builder(CreateImage.this)
                .setTitle("Information")
                .setIcon(R.mipmap.ic_logo)
                .setView(et)
                .setMessage("Please Enter Frame Delay in below box as a seconds.\n\nFor making animated image it'll take 1 to 20 minutes.\n\nAre You Sure?")
                .setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // Non-numeric text leaves the delay at 0, which createBitmaps replaces with its default.
                        double frameDelay = 0;
                        try {
                            frameDelay = Double.parseDouble(et.getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        makeAnimatedImage(frameDelay);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    // Functions For Blurring Image
    private float blurSeek = 0;

    /**
     * Returns a blurred bitmap built from mBitmap, or null for null. The radius is kept inside the
     * range ScriptIntrinsicBlur accepts, above 0 and at most 25. Zero or negative becomes 0.00001,
     * which leaves the picture visually unchanged, and 30 becomes 25.
     */
    Bitmap blurImage(Bitmap mBitmap, float blurSeek) {
        if (mBitmap == null)
            return null;

        if (blurSeek <= 0)
            blurSeek = 0.00001f;
        else if (blurSeek >= 25)
            blurSeek = 25f;

        // Two bitmaps of the source size: one feeds the input allocation, and the other receives
        // the blurred pixels and is returned.
        Bitmap bitmapForBlurWorkOut = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), false);
        Bitmap blurredBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), true);

        // A RenderScript context is created on every call, and blurImage runs on every seek-bar
        // change, so the context and its allocations are destroyed once the pixels are copied.
        RenderScript rs = RenderScript.create(this);

        Allocation input = Allocation.createFromBitmap(rs, bitmapForBlurWorkOut);
        Allocation output = Allocation.createFromBitmap(
                rs, blurredBitmap);

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));
        script.setRadius(blurSeek);
        script.setInput(input);
        script.forEach(output);

        output.copyTo(blurredBitmap);
        script.destroy();
        input.destroy();
        output.destroy();
        rs.destroy();

        return blurredBitmap;
    }

    /**
     * Builds animation frames from mView and encodes them to an in-memory GIF. It takes the
     * finished image, then the image with every child hidden, then captures as each hidden child
     * (and its own hidden children) appears. Encoding runs on a worker thread, and writing the
     * file and the dialogs run on the UI thread.
     */
    void createBitmaps(final ViewGroup mView, double frameDelay) {
        final AnimatedGifEncoder gifEncoder = new AnimatedGifEncoder();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();


        // The delay is given in seconds and converted to milliseconds: 0.5 gives 500 and 2 gives
        // 2000. Zero or negative input uses 500.
        int delay = (int) (frameDelay * 1000);
        if (delay <= 0)
            delay = 500;

        //add user id in background of creating image
        if (!idInserted) InsertUserId();

        gifEncoder.setDelay(delay);
        // A repeat count of 0 makes the GIF loop forever.
        gifEncoder.setRepeat(0);
        // Frames are written into bos. finish(), called later, completes the stream before its
        // bytes are copied to the file.
        gifEncoder.start(bos);

        // The first frame is the finished composition, captured before anything is hidden.
        bitmaps.add(screenCapture(mView));
        hideAllChilds(mView);
        // With no children nothing is encoded or written, and gif keeps its previous value.
        // InsertUserId has added the label to mView, so the count is at least one when mView
        // is TakeImage.
        if (mView.getChildCount() > 0) {
            bitmaps.add(screenCapture(mView));

            // Every child still INVISIBLE is revealed here, including any that were invisible
            // before the animation began, so all of them end VISIBLE.
            for (int i = 0; i < mView.getChildCount(); i++) {
                if (mView.getChildAt(i).getVisibility() == View.INVISIBLE) {
                    mView.getChildAt(i).setVisibility(View.VISIBLE);
                    bitmaps.add(screenCapture(mView));

                    // Nested children of a revealed group are revealed one by one with a capture
                    // after each. The capture after the inner loop repeats the group's final
                    // state, which holds that state for one more frame.
                    if (mView.getChildAt(i) instanceof LinearLayout || mView.getChildAt(i) instanceof RelativeLayout || mView.getChildAt(i) instanceof ViewGroup) {
                        ViewGroup subView = (ViewGroup) mView.getChildAt(i);

                        if (subView != null && subView.getChildCount() > 0) {
                            for (int j = 0; j < subView.getChildCount(); j++) {
                                if (subView.getChildAt(j).getVisibility() == View.INVISIBLE) {
                                    subView.getChildAt(j).setVisibility(View.VISIBLE);
                                    bitmaps.add(screenCapture(mView));
                                }
                            }
                        }
                    }
                    bitmaps.add(screenCapture(mView));
                }
            }
            // A one-element array lets both UI runnables share and replace the progress dialog
            // reference from inside anonymous classes.
            ProgressDialog[] pd = {null};
            int mDelay = delay;
            new Thread(new Runnable() {

                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();

                            if (pd[0] == null) {
                                pd[0] = new ProgressDialog(CreateImage.this);
                                pd[0].setMessage("Loading...");
                                pd[0].setCancelable(false);
                                pd[0].show();
                            }
                        }
                    });

                    if (bitmaps.size() > 0) {
                        int i = 0;
                        for (Bitmap b : bitmaps) {
                            // With a delay above 500 ms, the second frame (the bare background)
                            // gets 500 ms, and so does the third on coloured backgrounds. With a
                            // delay of 2000 the frames run 2000, 500, 2000 (or 500), then 2000
                            // each.
                            if (mDelay > 500 && i == 1) {
                                gifEncoder.setDelay(500);
                            } else if (mDelay > 500 && isColoredBackground && i == 2) {
                                gifEncoder.setDelay(500);
                            } else {
                                gifEncoder.setDelay(mDelay);
                            }

                            gifEncoder.addFrame(b);
                            i++;
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd[0] != null && pd[0].isShowing()) {
                                pd[0].dismiss();
                                pd[0] = null;
                            }

                            // This is posted after the encoding loop ends, so finish() runs only
                            // once every frame has been added.
                            gifEncoder.finish();

                            // API 29 and above write to the app's own external Pictures folder;
                            // older systems use DS_Images at the root of external storage.
                            File folder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // application specific
                                folder = new File(CreateImage.this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/DS_Images/");
                            else
                                folder = new File(Environment.getExternalStorageDirectory() + "", "/DS_Images/");

                            if (!folder.exists()) {
                                boolean success = folder.mkdirs();
                                if (!success) {
                                    Toast.makeText(CreateImage.this, "Error: Folder Not Created!\nPlease Try Again.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(CreateImage.this, "Folder Successfully Created!", Toast.LENGTH_LONG).show();
                                }
                            }

                            Calendar C = Calendar.getInstance();
                            // The name holds DAY_OF_MONTH, MONTH (zero-based) and YEAR, then
                            // the time in milliseconds. Example:
                            // 7 March 2024 gives Animated_Image_7_2_2024_1709800000123.gif.
                            String FileName = "Animated_Image_" + C.get(Calendar.DAY_OF_MONTH) + "_" + C.get(Calendar.MONTH) + "_" + C.get(Calendar.YEAR) + "_" + C.getTimeInMillis() + ".gif";
                            // Stored in gif so the Create Animation button can offer to view it
                            // later.
                            gif = new File(folder, FileName);

                            FileOutputStream mFOS;
                            try {
                                mFOS = new FileOutputStream(gif);
                                mFOS.write(bos.toByteArray());
                                mFOS.close();
                                Toast.makeText(CreateImage.this, "Animated Image Successfully Created", Toast.LENGTH_SHORT).show();
                                dse.refreshGallery(CreateImage.this, gif);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Log.w("DS_CREATE_IMAGE", "CREATE_ANIMATION-3=> " + e);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.w("DS_CREATE_IMAGE", "CREATE_ANIMATION-2=> " + e);
                            }
                            dialog = new AlertDialog.Builder(CreateImage.this)
                                    .setTitle("Success").setCancelable(false).setIcon(R.mipmap.ic_logo)
                                    .setMessage("Animated Image Successfully Created.")
                                    .setPositiveButton("View", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(CreateImage.this, GifPlayer.class);
                                            intent.putExtra("gif", gif.toString());
                                            startActivity(intent);
                                        }
                                    }).create();
                            dialog.show();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Hides the visible children of mView and of each child group, one level deep, keeping the
     * user-id label (newtxtId) shown in every frame. GONE children are left alone, and
     * createBitmaps later reveals only INVISIBLE ones.
     */
    private void hideAllChilds(ViewGroup mView) {
        if (mView.getChildCount() > 0) {
            for (int i = 0; i < mView.getChildCount(); i++) {

                if (mView.getChildAt(i) instanceof LinearLayout || mView.getChildAt(i) instanceof RelativeLayout || mView.getChildAt(i) instanceof ViewGroup) {
                    ViewGroup subView = (ViewGroup) mView.getChildAt(i);
                    if (subView != null && subView.getChildCount() > 0) {
                        for (int j = 0; j < subView.getChildCount(); j++) {
                            if (subView.getChildAt(j).getVisibility() == View.VISIBLE && subView.getChildAt(j).getId() != newtxtId) {
                                subView.getChildAt(j).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                if (mView.getChildAt(i).getVisibility() == View.VISIBLE && mView.getChildAt(i).getId() != newtxtId) {
                    mView.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The animation is always built from TakeImage, the container that also holds the user-id
     * label.
     */
    void makeAnimatedImage(double frameDelay) {
        createBitmaps(TakeImage, frameDelay);
    }

    /**
     * Case 0 puts the picture at the left with the texts to its right; case 1 puts it at the right
     * with the texts to its left. The picture becomes a square as tall as its parent currently is,
     * and each text is chained BELOW the one before.
     */
    private void setProfileAlignment(int x) throws Exception {
        switch (x) {
            case 0:
                // Moving the picture to the first or last child index changes its drawing order
                // within the profile layout.
                ViewGroup mViewGroup = (ViewGroup) ivProfileImage.getParent();
                int index = mViewGroup.indexOfChild(ivProfileImage);
                if (index > 0) {
                    mViewGroup.removeView(ivProfileImage);
                    mViewGroup.addView(ivProfileImage, 0);
                }

                RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(mViewGroup.getHeight(), mViewGroup.getHeight());
                mParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                mParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                mParam.setMargins(15, 0, 15, 0);
                ivProfileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivProfileImage.setLayoutParams(mParam);

                RelativeLayout.LayoutParams mParam2 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() + 40)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam2.setMargins(5, 0, 5, 0);
                mParam2.addRule(RelativeLayout.RIGHT_OF, ivProfileImage.getId());
                ProfileName.setLayoutParams(mParam2);

                RelativeLayout.LayoutParams mParam3 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam3.addRule(RelativeLayout.RIGHT_OF, ivProfileImage.getId());
                mParam3.addRule(RelativeLayout.BELOW, ProfileName.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam3.addRule(RelativeLayout.END_OF, ivProfileImage.getId());
                ProfileDesignation.setLayoutParams(mParam3);

                RelativeLayout.LayoutParams mParam4 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam4.addRule(RelativeLayout.RIGHT_OF, ivProfileImage.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam4.addRule(RelativeLayout.END_OF, ivProfileImage.getId());
                mParam4.addRule(RelativeLayout.BELOW, ProfileDesignation.getId());
                ProfileMobile.setLayoutParams(mParam4);

                RelativeLayout.LayoutParams mParam5 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam5.addRule(RelativeLayout.RIGHT_OF, ivProfileImage.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam5.addRule(RelativeLayout.END_OF, ivProfileImage.getId());
                mParam5.addRule(RelativeLayout.BELOW, ProfileMobile.getId());
                ProfileEmail.setLayoutParams(mParam5);

                RelativeLayout.LayoutParams mParam6 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam6.addRule(RelativeLayout.RIGHT_OF, ivProfileImage.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam6.addRule(RelativeLayout.END_OF, ivProfileImage.getId());
                mParam6.addRule(RelativeLayout.BELOW, ProfileEmail.getId());
                ProfileWebsite.setLayoutParams(mParam6);

                ProfileName.setGravity(Gravity.LEFT);
                ProfileDesignation.setGravity(Gravity.LEFT);
                ProfileMobile.setGravity(Gravity.LEFT);
                ProfileEmail.setGravity(Gravity.LEFT);
                ProfileWebsite.setGravity(Gravity.LEFT);
                break;
            case 1:
                mViewGroup = (ViewGroup) ivProfileImage.getParent();
                index = mViewGroup.indexOfChild(ivProfileImage);
                if (index == 0) {
                    mViewGroup.removeView(ivProfileImage);
                    mViewGroup.addView(ivProfileImage);
                }

                mParam = new RelativeLayout.LayoutParams(mViewGroup.getHeight(), mViewGroup.getHeight());
                mParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                mParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                mParam.setMargins(5, 0, 5, 0);
                ivProfileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivProfileImage.setLayoutParams(mParam);

                mParam2 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() + 40)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam2.addRule(RelativeLayout.LEFT_OF, ivProfileImage.getId());
                ProfileName.setLayoutParams(mParam2);

                mParam3 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam3.addRule(RelativeLayout.LEFT_OF, ivProfileImage.getId());
                mParam3.addRule(RelativeLayout.BELOW, ProfileName.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam3.addRule(RelativeLayout.START_OF, ivProfileImage.getId());
                ProfileDesignation.setLayoutParams(mParam3);

                mParam4 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam4.addRule(RelativeLayout.LEFT_OF, ivProfileImage.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam4.addRule(RelativeLayout.START_OF, ivProfileImage.getId());
                mParam4.addRule(RelativeLayout.BELOW, ProfileDesignation.getId());
                ProfileMobile.setLayoutParams(mParam4);

                mParam5 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam5.addRule(RelativeLayout.LEFT_OF, ivProfileImage.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam5.addRule(RelativeLayout.START_OF, ivProfileImage.getId());
                mParam5.addRule(RelativeLayout.BELOW, ProfileMobile.getId());
                ProfileEmail.setLayoutParams(mParam5);

                mParam6 = new RelativeLayout.LayoutParams((mDisplayMetrics.widthPixels - (ivProfileImage.getWidth() - 50)), ViewGroup.LayoutParams.WRAP_CONTENT);
                mParam6.addRule(RelativeLayout.LEFT_OF, ivProfileImage.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mParam6.addRule(RelativeLayout.START_OF, ivProfileImage.getId());
                mParam6.addRule(RelativeLayout.BELOW, ProfileEmail.getId());
                ProfileWebsite.setLayoutParams(mParam6);

                ProfileName.setGravity(Gravity.RIGHT);
                ProfileDesignation.setGravity(Gravity.RIGHT);
                ProfileMobile.setGravity(Gravity.RIGHT);
                ProfileEmail.setGravity(Gravity.RIGHT);
                ProfileWebsite.setGravity(Gravity.RIGHT);
                break;
        }
    }

    /**
     * Each menu item opens one shadow seek bar for textView. While IsShadow is true, releasing
     * that bar reopens this menu, so several edits can follow each other. Reset sets the shadow
     * radius to 0, which removes it.
     */
    public void setShadowManully(final Context context, final TextView textView) {
        mDialog = new AlertDialog.Builder(context)
                .setTitle("Choose From:")
                .setIcon(R.mipmap.ic_launcher)
                .setItems(new String[]{"Shadow Size", "Shadow Vertically", "Shadow Horizontally"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                setSizeOpacityOrRotate(context, textView, "shadowSize");
                                break;
                            case 1:
                                setSizeOpacityOrRotate(context, textView, "shadowY");
                                break;
                            case 2:
                                setSizeOpacityOrRotate(context, textView, "shadowX");
                                break;
                        }
                    }
                })
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        IsShadow = false;
                    }
                })
                .setNegativeButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        textView.setShadowLayer(0, 0, 0, 0);
                        IsShadow = false;
                    }
                }).show();

    }

    /**
     * Set by InsertUserId. Every capture path checks it, so the label is added only once per
     * activity instance.
     */
    private boolean idInserted = false;

    /**
     * Only RESULT_OK with non-null data is handled; anything else, including a cancelled pick,
     * falls through to super unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQ_CODE) {
                try {
                    Uri mImageUri = data.getData();
                    // The gallery picture becomes the background. It is re-encoded to a PNG in the
                    // cache so later steps have a file path, then its bounds decide whether it is
                    // scaled down before it is shown.
                    mBitmap = SelectPicture.getBitmapFromResultActivity(this, mImageUri, true);

                    BitmapFactory.Options outBitmap = new BitmapFactory.Options();

                    // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
                    // and returns no pixels.
                    outBitmap.inJustDecodeBounds = true;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    File cacheFile = new File(getCacheDir(), System.currentTimeMillis() + ".png");
                    cacheFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(cacheFile);

                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    fos.write(byteArray, 0, byteArray.length);
                    fos.close();

                    String mImagePath = "";
                    // API 29 and above read the bounds from the cache PNG. Older systems read them
                    // from the original file found through the MediaStore DATA column.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mImagePath = cacheFile.getPath();
                        BitmapFactory.decodeFile(mImagePath, outBitmap);
                    } else {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = CreateImage.this.getContentResolver().query(mImageUri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        mImagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        cursor.close();
                        BitmapFactory.decodeFile(mImagePath, outBitmap);
                    }

                    // Above 4096 on either side the picture is cut to 60% of its size, above 2048
                    // to 80%, otherwise it is kept. 5000 × 3000 becomes 3000 × 1800, 3000 × 2000
                    // becomes 2400 × 1600, and 2000 × 1500 stays.
                    int scaleWidth = 0, scaleHeight = 0;
                    if (outBitmap.outWidth > 4096 || outBitmap.outHeight > 4096) { //40% scaled
                        scaleWidth = (outBitmap.outWidth - (outBitmap.outWidth * 40) / 100);
                        scaleHeight = (outBitmap.outHeight - (outBitmap.outHeight * 40) / 100);
                    } else if (outBitmap.outWidth > 2048 || outBitmap.outHeight > 2048) { //20% scaled
                        scaleWidth = (outBitmap.outWidth - (outBitmap.outWidth * 20) / 100);
                        scaleHeight = (outBitmap.outHeight - (outBitmap.outHeight * 20) / 100);
                    } //else 0

                    try {
                        if (scaleWidth > 0 || scaleHeight > 0)
                            mBitmap = ExtraFunctions.setImageOrientation(Bitmap.createScaledBitmap(mBitmap, scaleWidth, scaleHeight, false), cacheFile.getPath());
                        else
                            mBitmap = ExtraFunctions.setImageOrientation(mBitmap, cacheFile.getPath());
                    } catch (Exception | OutOfMemoryError e) {
                        // If scaling fails or runs out of memory, the unscaled bitmap goes through
                        // setImageOrientation instead.
                        Log.w("DS_CREATE_IMAGE", "LOAD_GALLERY_IMAGE_WITH_REAL_SIZE=> " + e);
                        try {
                            mBitmap = ExtraFunctions.setImageOrientation(mBitmap, cacheFile.getPath());
                        } catch (IOException err) {
                            err.printStackTrace();
                        }
                    }

                    BitmapDrawable mBD = new BitmapDrawable(getResources(), mBitmap);
                    SetBackground.setBackground(mBD);
                    isImageLoaded = true;
                    isColoredBackground = false;
                    setViewHeight(SetBackground, mBitmap);
                    // The processed bitmap becomes the background's source for Reset, blur and Set
                    // Effect. It is also kept in the mBitmap field, which "Crop Background Image"
                    // reads.
                    images.put(SetBackground.getId(), mBitmap);

                    SaveImage.setVisibility(View.VISIBLE);
                    ShareImage.setVisibility(View.VISIBLE);
                    CreateAnimation.setVisibility(View.VISIBLE);
                    EditCaption.setVisibility(View.VISIBLE);
                    TakeImage.setVisibility(View.VISIBLE);
                    SetBackground.setVisibility(View.VISIBLE);
                    ProfileDetails.setVisibility(View.VISIBLE);
                    ProfileInside.setVisibility(View.VISIBLE);
                    SetCaption.setVisibility(View.VISIBLE);
                    SetCaption.clearFocus();
                    BackgroundMenuButton.setVisibility(View.VISIBLE);
                } catch (final Exception e) {
                    if (e.getMessage() != null)
                        Toast.makeText(CreateImage.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (requestCode == IMG_CODE) {
                try {
                    Uri mImageUri = data.getData();
                    // The picture goes through the same size and orientation steps as a
                    // background, but becomes a new 300 × 300 child image at the top-left and is
                    // recorded in images under its own id.
                    Bitmap mBitmap = SelectPicture.getBitmapFromResultActivity(this, mImageUri, true);

                    BitmapFactory.Options outBitmap = new BitmapFactory.Options();

                    outBitmap.inJustDecodeBounds = true;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    File cacheFile = new File(getCacheDir(), System.currentTimeMillis() + ".png");
                    cacheFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(cacheFile);

                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    fos.write(byteArray, 0, byteArray.length);
                    fos.close();

                    String mImagePath = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mImagePath = cacheFile.getPath();
                        BitmapFactory.decodeFile(mImagePath, outBitmap);
                    } else {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = CreateImage.this.getContentResolver().query(mImageUri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        mImagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        cursor.close();
                        BitmapFactory.decodeFile(mImagePath, outBitmap);
                    }

                    int scaleWidth = 0, scaleHeight = 0;
                    if (outBitmap.outWidth > 4096 || outBitmap.outHeight > 4096) { //40% scaled
                        scaleWidth = (outBitmap.outWidth - (outBitmap.outWidth * 40) / 100);
                        scaleHeight = (outBitmap.outHeight - (outBitmap.outHeight * 40) / 100);
                    } else if (outBitmap.outWidth > 2048 || outBitmap.outHeight > 2048) { //20% scaled
                        scaleWidth = (outBitmap.outWidth - (outBitmap.outWidth * 20) / 100);
                        scaleHeight = (outBitmap.outHeight - (outBitmap.outHeight * 20) / 100);
                    } //else 0

                    try {
                        if (scaleWidth > 0 || scaleHeight > 0)
                            mBitmap = ExtraFunctions.setImageOrientation(Bitmap.createScaledBitmap(mBitmap, scaleWidth, scaleHeight, false), cacheFile.getPath());
                        else
                            mBitmap = ExtraFunctions.setImageOrientation(mBitmap, cacheFile.getPath());
                    } catch (Exception | OutOfMemoryError e) {
                        Log.w("DS_CREATE_IMAGE", "LOAD_GALLERY_IMAGE_WITH_REAL_SIZE=> " + e);
                        try {
                            mBitmap = ExtraFunctions.setImageOrientation(mBitmap, cacheFile.getPath());
                        } catch (IOException err) {
                            err.printStackTrace();
                        }
                    }

                    ImageView mImageView = getImageView(this, 300, 300, 0, 0);
                    mImageView.setImageBitmap(mBitmap);

                    images.put(mImageView.getId(), mBitmap);
                    mImageView.invalidate();
                    SetBackground.addView(mImageView);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Toast.makeText(CreateImage.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == ICON_CODE) {
                // An icon is added as a 150 × 150 child. A decryptable offline file named in the
                // "offline" extra is used when it exists; otherwise the "iconUrl" extra is loaded
                // through Picasso, and the view is added only on success.
                try {
                    final ProgressDialog mProgressDialog = new ProgressDialog(CreateImage.this);
                    mProgressDialog.setMessage("Please wait...");
                    mProgressDialog.show();

                    boolean isOfflinePhotoLoaded = false;
                    final ImageView iv = getImageView(CreateImage.this, 150, 150, 0, 0);
                    final String Iconurl = data.getStringExtra("iconUrl");
                    String offline = null;

                    if (data.hasExtra("offline")) {
                        offline = data.getStringExtra("offline");
                    }

                    if (offline != null && new File(offline).exists()) {
                        byte[] image_byte = DSENCRYPT.decryptFile(offline, mCons.getMcrypt_Key());
                        Bitmap bm = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);

                        images.put(iv.getId(), bm);
                        uriImages.put(iv.getId(), offline);
                        iv.invalidate();
                        iv.setImageBitmap(bm);
                        SetBackground.addView(iv);
                        isOfflinePhotoLoaded = true;
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }

                    if (!isOfflinePhotoLoaded)
                        Picasso.get().load(Iconurl).into(iv, new Callback() {
                            @Override
                            public void onSuccess() {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                // The bitmap Picasso placed in the view is recorded in images, and
                                // the URL in uriImages, so blur and cache eviction can find them
                                // by the view's id.
                                Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();

                                images.put(iv.getId(), bm);
                                uriImages.put(iv.getId(), Iconurl);
                                iv.invalidate();
                                SetBackground.addView(iv);
                            }

                            @Override
                            public void onError(Exception e) {
                                String error = "Please Try Again!";
                                if (e != null && e.getMessage() != null)
                                    error = e.getMessage();
                                Toast.makeText(CreateImage.this, error, Toast.LENGTH_SHORT).show();
                            }
                        });

                } catch (Exception e) {
                    Log.w("DS_CREATE_PIC_L_ICON", "Error: " + e);
                }
            } else if (requestCode == SET_PROFILE) {
                Toast.makeText(CreateImage.this, "Profile Updated", Toast.LENGTH_SHORT).show();
                LoadData();
            } else if (requestCode == LoadBackground) {
                // Loads the returned background just as onCreate does. Assigning a new target to
                // backgroundTarget drops the reference to the previous one.
                String imageUri = data.getStringExtra("image");

                Picasso.get().load(imageUri).into(backgroundTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        mBitmap = bitmap;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            SetBackground.setBackground(new BitmapDrawable(getResources(), bitmap));
                        } else {
                            SetBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                        }

                        MYKEYS.setVarS("setBackground", "image");
                        MYKEYS.setVarB("setBackgroundShape", false);

                        setViewHeight(SetBackground, bitmap);

                        images.put(SetBackground.getId(), bitmap);
                        uriImages.put(SetBackground.getId(), imageUri);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        String error = "Image loading Failed..\nPlease Check Your Internet Connection or Phone Memory";
                        if (e != null && e.getMessage() != null) {
                            error = e.getMessage();
                        }
                        Toast.makeText(CreateImage.this, error, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        Log.w("Create_Image", "Prepare to Load Image from DS Gallery");
                        Toast.makeText(CreateImage.this, "Please wait for Image Prepare", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (requestCode == CROP_IMAGE) {
                // Applies a cropped bitmap passed through mCons to the view whose id mCons holds,
                // and records it in croppedImages.
                try {
                    ImageView view = findViewById(mCons.getImageViewIdForCroppedImage());
                    Bitmap bitmap = mCons.getCroppedBitmap();

                    view.setImageBitmap(bitmap);
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    croppedImages.put(view.getId(), bitmap);
                } catch (Exception e) {
                    String error = "Something went wrong when try to crop image!";
                    if (e != null && e.getMessage() != null) {
                        error = e.getMessage();
                    }
                    Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropper returns a file URI. When -7913 marks the background as the crop
                // target, the file replaces mBitmap and the background, but images is not updated.
                // Otherwise the stored view id names the ImageView that gets the crop.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();

                if (mCons.getImageViewIdForCroppedImage() != -7913) {
                    try {
                        ImageView view = findViewById(mCons.getImageViewIdForCroppedImage());
                        Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath());

                        view.setImageBitmap(bitmap);
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Recording the crop in croppedImages makes later blur and shape edits
                        // start from it. Reset still restores the uncropped bitmap in images.
                        croppedImages.put(view.getId(), bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mBitmap = BitmapFactory.decodeFile(resultUri.getPath());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        SetBackground.setBackground(new BitmapDrawable(getResources(), mBitmap));
                    } else {
                        SetBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), mBitmap));
                    }
                }

            } else if (requestCode == IMAGE_FILTER_REQUEST) {
                // mCons holds the view registered in "Set Effect". A RelativeLayout means the
                // background gets the filtered image, and an ImageView gets it as its bitmap.
                if (mCons.getViewForFilteregImage() instanceof RelativeLayout) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        SetBackground.setBackground(new BitmapDrawable(getResources(), mCons.getFilteredImage()));
                    } else {
                        SetBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), mCons.getFilteredImage()));
                    }
                } else if (mCons.getViewForFilteregImage() instanceof ImageView) {
                    ((ImageView) mCons.getViewForFilteregImage()).setImageBitmap(mCons.getFilteredImage());
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the option menu for a tapped caption. The caption's parent must be a RelativeLayout
     * (SetBackground), because Edit, Delete and Bring to Front cast it.
     */
    View.OnClickListener setTextListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textOptions = new String[]{"Edit", "Copy", "Copy & Mirror", "Change Font/Style", "Delete", "Change Text Color", "Change Text Background Color", "Visibility/Transparency", "Bring to Front", "Rotate", "Change Text Size", "Text Alignment", "Set Shadow", "Cancel / Back"};
            }
            final TextView mView = (TextView) v;
            final RelativeLayout mLayout = (RelativeLayout) mView.getParent();
            final AlertDialog.Builder mBuilder = new AlertDialog.Builder(CreateImage.this);
            mBuilder.setTitle("Select a option:");
            mBuilder.setItems(textOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (textOptions[which]) {
                        case "Edit":
                            // Moves the text into the caption box and removes the view. Adding it
                            // again through SetCaption creates a fresh caption with the default
                            // size, colour and font.
                            EditCaption.setText(mView.getText());
                            mLayout.removeView(mView);
                            break;
                        case "Copy":
                            copyV(mView, CreateImage.this, false);
                            break;
                        case "Copy & Mirror":
                            copyV(mView, CreateImage.this, true);
                            break;
                        case "Change Font/Style":
                            getStylePopup(CreateImage.this, mView);
                            break;
                        case "Delete":
                            TL = (RelativeLayout) mView.getParent();
                            TL.removeView(mView);
                            break;
                        case "Change Text Color":
                            Colorpicker = new AmbilWarnaDialog(CreateImage.this, color, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                @Override
                                public void onOk(AmbilWarnaDialog dialog, int color) {

                                    CreateImage.this.color = color;
                                    mView.setTextColor(CreateImage.this.color);
                                }

                                @Override
                                public void onCancel(AmbilWarnaDialog dialog) {

                                }
                            });
                            Colorpicker.show();
                            break;
                        case "Change Text Background Color":
                            Colorpicker = new AmbilWarnaDialog(CreateImage.this, color, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                @Override
                                public void onOk(AmbilWarnaDialog dialog, int color) {
                                    CreateImage.this.color = color;
                                    mView.setPadding(12, 5, 12, 5);
                                    mView.setBackgroundColor(CreateImage.this.color);
                                }

                                @Override
                                public void onCancel(AmbilWarnaDialog dialog) {
                                }
                            });
                            Colorpicker.show();
                            break;
                        case "Visibility/Transparency":
                            setSizeOpacityOrRotate(CreateImage.this, mView, "opacity");
                            break;
                        case "Bring to Front":
                            // Removing and re-adding puts the caption last among SetBackground's
                            // children, so it is drawn over the others.
                            TL = (RelativeLayout) mView.getParent();
                            TL.removeView(mView);
                            TL.addView(mView);
                            break;
                        case "Rotate":
                            setSizeOpacityOrRotate(CreateImage.this, mView, "rotate");
                            break;
                        case "Change Text Size":
                            // The bar's start value is getTextSize converted from pixels to sp,
                            // the unit in which setTextSize below reads progress.
                            setSetSeek(Math.round(mView.getTextSize() / getResources().getDisplayMetrics().scaledDensity));
                            // A progress of 66 px at scaledDensity 3 starts the bar at 22. Sizes
                            // run up to 100 sp, and the bar removes itself on release.
                            setMaxSeek(100);
                            final SeekBar mSeek = getSeekBar(CreateImage.this);
                            mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    mView.setTextSize(progress);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    mView.invalidate();
                                    ((RelativeLayout) mSeek.getParent()).removeView(mSeek);
                                }
                            });
                            break;
                        case "Text Alignment":
                            mDialog = new AlertDialog.Builder(CreateImage.this)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Choose :")
                                    .setItems(new String[]{"Align Left", "Align Center", "Align Right"}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    mView.setGravity(Gravity.LEFT);
                                                    break;
                                                case 1:
                                                    mView.setGravity(Gravity.CENTER);
                                                    break;
                                                case 2:
                                                    mView.setGravity(Gravity.RIGHT);
                                                    break;
                                            }
                                        }
                                    }).show();
                            break;
                        // The chosen colour is stored through setColor, so it also becomes the
                        // seed for every other picker, and IsShadow lets the shadow menu reopen
                        // after each bar.
                        case "Set Shadow":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                Toast.makeText(CreateImage.this, "Please Select Your Shadow Color.", Toast.LENGTH_LONG).show();
                                Colorpicker = new AmbilWarnaDialog(CreateImage.this, getColor(), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                    @Override
                                    public void onOk(AmbilWarnaDialog dialog, int color) {
                                        setColor(color);
                                        setShadowManully(CreateImage.this, mView);
                                        IsShadow = true;
                                    }

                                    @Override
                                    public void onCancel(AmbilWarnaDialog dialog) {

                                    }
                                });
                                Colorpicker.show();
                            }
                            break;
                        // dialog holds this menu because it is assigned below before show, so the
                        // Cancel entry closes the menu itself.
                        case "Cancel / Back":
                            dialog.dismiss();
                            break;
                    }
                }
            });
            dialog = mBuilder.create();
            dialog.show();
        }
    };
    /**
     * Shows the option menu for a tapped child image. finalBmp prefers the crop from croppedImages
     * and falls back to images, so shapes build on the crop. Crop and Reset always use the
     * uncropped bitmap in images.
     */
    View.OnClickListener setImageListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final ImageView mView = (ImageView) v;
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(CreateImage.this);
            mBuilder.setItems(NewImageOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bitmap finalBmp;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        finalBmp = croppedImages.getOrDefault(mView.getId(), images.get(mView.getId()));
                    else
                        finalBmp = croppedImages.containsKey(mView.getId()) ? croppedImages.get(mView.getId()) : images.get(mView.getId());

                    switch (NewImageOptions[which]) {
                        case "Change Height":
                            setSizeOpacityOrRotate(CreateImage.this, mView, "height");
                            break;
                        case "Change Width":
                            setSizeOpacityOrRotate(CreateImage.this, mView, "width");
                            break;
                        // Only the view is removed; its entries in the bitmap tables stay.
                        case "Delete Image":
                            TL = (RelativeLayout) mView.getParent();
                            TL.removeView(mView);
                            break;
                        case "Visibility/Transparency":
                            setSizeOpacityOrRotate(CreateImage.this, mView, "opacity");
                            break;
                        case "Rotate":
                            setSizeOpacityOrRotate(CreateImage.this, mView, "rotate");
                            break;
                        case "Bring to Front":
                            TL = (RelativeLayout) mView.getParent();
                            TL.removeView(mView);
                            TL.addView(mView);
                            break;
                        case "Copy":
                            copyV(mView, CreateImage.this, false);
                            break;
                        case "Copy & Mirror":
                            copyV(mView, CreateImage.this, true);
                            break;
                        case "Set Color Filter":
                            viewColorFilter(mView, "imageView");
                            break;
                        case "Set Blur":
                            setSizeOpacityOrRotate(CreateImage.this, mView, "blur");
                            break;
                        case "Crop":
                            try {
                                // Writes the image's source bitmap to a cache file for the
                                // cropper, and records the view id in mCons so the result handler
                                // knows which view to update.
                                mCons.setImageForCrop(images.get(mView.getId()));
                                mCons.setImageViewIdForCroppedImage(mView.getId());

                                File outputDir = getCacheDir();
                                String temp = System.currentTimeMillis() + "jpg";
                                File outputFile = new File(outputDir, temp);

                                FileOutputStream mFos = new FileOutputStream(outputFile);

                                images.get(mView.getId()).compress(Bitmap.CompressFormat.JPEG, 100, mFos);
                                mFos.close();

                                CropImage.activity(Uri.fromFile(outputFile)).start(CreateImage.this);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "Set Circle Shape":
                            DS_SHAPES newShape = new DS_SHAPES(CreateImage.this);
                            Bitmap outBitmap = newShape.circleBitmap(finalBmp, true, Color.argb(100, 100, 100, 100), finalBmp.getWidth() * 3.0f / 100);

                            mView.setImageBitmap(outBitmap);
                            mView.setScaleType(ImageView.ScaleType.FIT_XY);
                            break;
                        case "Set Rectangular Shape":
                            newShape = new DS_SHAPES(CreateImage.this);
                            outBitmap = newShape.rectangularBitmap(finalBmp, true, Color.argb(100, 15, 15, 15), finalBmp.getWidth() * 3.0f / 100, finalBmp.getWidth() * 3.0f / 100);

                            mView.setImageBitmap(outBitmap);
                            mView.setScaleType(ImageView.ScaleType.FIT_XY);
                            break;
                        case "Reset":
                            mView.setImageBitmap(images.get(mView.getId()));
                            break;
                        case "Set Shape":
                            new AlertDialog.Builder(CreateImage.this)
                                    .setIcon(R.mipmap.ic_logo)
                                    .setTitle("Select Shape")
                                    .setItems(new String[]{"Set Circle Shape with Border", "Set Circle Shape without Border", "Set Rectangular Shape with Border", "Set Rectangular Shape without Border", "Set Simple", "Reset"}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    // Circle shapes pass half the bitmap width;
                                                    // rectangular ones pass 50. "With border" passes
                                                    // 12.5 and "without" 1.5. "Set Simple" shows
                                                    // finalBmp undecorated.
                                                    mView.setImageBitmap(new DS_SHAPES(CreateImage.this, finalBmp, true, Color.argb(150, 0, 0, 0), 12.5f, finalBmp.getWidth() / 2.0f).getCircleBitmap());
                                                    break;
                                                case 1:
                                                    mView.setImageBitmap(new DS_SHAPES(CreateImage.this, finalBmp, true, Color.argb(150, 0, 0, 0), 1.5f, finalBmp.getWidth() / 2.0f).getCircleBitmap());
                                                    break;
                                                case 2:
                                                    mView.setImageBitmap(new DS_SHAPES(CreateImage.this, finalBmp, true, Color.argb(150, 0, 0, 0), 12.5f, 50).getRectangularBitmap());
                                                    break;
                                                case 3:
                                                    mView.setImageBitmap(new DS_SHAPES(CreateImage.this, finalBmp, true, Color.argb(150, 0, 0, 0), 1.5f, 50).getRectangularBitmap());
                                                    break;
                                                case 4:
                                                    mView.setImageBitmap(finalBmp);
                                                    break;
                                            }
                                        }
                                    }).show();
                            break;
                    }
                }
            });
            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        }
    };

    /**
     * Posts the share 2 s later on the main looper. For an image the file must exist, otherwise a
     * toast is shown and nothing is shared. The content URI uses the authority package name +
     * ".ds_fileprovider", which must match the FileProvider the app declares.
     */
    private void shareImage(final File imgFile, final boolean gif) {
        Looper mLooper = null;
        try {
            mLooper = getMainLooper();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Handler mHandler = new Handler(mLooper);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Uri imgUri = null;
                if (!gif) {
                    if (imgFile.exists()) {
                        imgUri = FileProvider.getUriForFile(CreateImage.this.getApplicationContext(),
                                CreateImage.this.getPackageName() + ".ds_fileprovider", imgFile);
                    } else {
                        Toast.makeText(CreateImage.this, "IMAGE FILE NOT FOUND", Toast.LENGTH_LONG).show();
                    }
                } else {
                    imgUri = FileProvider.getUriForFile(CreateImage.this,
                            CreateImage.this.getApplicationContext().getPackageName() + ".ds_fileprovider", imgFile);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                if (imgUri != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                    Intent chooser = Intent.createChooser(shareIntent, "Share Image Using:");
                    startActivity(chooser);
                }
            }
        }, 2000);
    }

    /**
     * Builds a child image with FIT_XY scaling, a time-based id, and the shared click and
     * long-click listeners. The position is applied only when it is positive, so a copy of a view
     * at 0 stays at the layout's own position.
     */
    private ImageView getImageView(final Context context, int width, int height, float y, float x) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(0, 0, 0, 0);
        ImageView mImageView = new ImageView(context);
        mImageView.setLayoutParams(params);

        //call properties
        mImageView.setPadding(5, 5, 5, 5);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setId((int) System.currentTimeMillis());
        mImageView.setOnClickListener(setImageListener);
        mImageView.setOnLongClickListener(this);
        if (y > 0)
            mImageView.setY(y);
        if (x > 0)
            mImageView.setX(x);
        mImageView.invalidate();
        return mImageView;
    }

    /**
     * Builds a caption that fills the width, with a soft default shadow (radius 5, offset 3,3,
     * half-transparent black). textSize is read in dp, which is why copyV converts pixels before
     * calling. A null typeface keeps the view's default.
     */
    private TextView getTextView(final Context context, float textSize, int color, int align, String text, Typeface mTF, float y, float x) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView mView = new TextView(context);
        mView.setLayoutParams(params);
        mView.setText(text);
        mView.setId((int) System.currentTimeMillis());
        mView.setShadowLayer(5, 3, 3, Color.argb(125, 0, 0, 0));
        if (mTF == null)
            mTF = mView.getTypeface();
        mView.setTypeface(mTF);
        mView.setTextColor(color);

        mView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        mView.setOnClickListener(setTextListener);
        if (y > 0)
            mView.setY(y);

        if (x > 0)
            mView.setX(x);
        mView.setGravity(align);
        return mView;
    }

    /**
     * Draws view into a new ARGB_8888 bitmap, first adding the user-id label if needed. Anything
     * outside the computed height is cut off. A failure shows a toast and returns null.
     */
    private Bitmap screenCapture(View view) {
        try {
            if (!idInserted) InsertUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap bitmap = null;
        try {
            int height = view.getHeight();
            int width = view.getWidth();

            // After a profile move the height becomes SetBackground's height + the profile height
            // + pDiff, used only when that is not smaller. Background 1080, profile 250, pDiff
            // −100 gives 1230.
            if (profileYChanges) {
                height = SetBackground.getHeight();
                int initialHeight = view.getHeight();

                //get Y position of Profile Details
                int[] location = new int[2];
                ProfileDetails.getLocationInWindow(location);
                int profileX = location[0];
                int profileY = location[1];

                int newHeight = height + ProfileDetails.getHeight() + (int) pDiff;
                if (newHeight >= height)
                    height = newHeight;
                Log.w("DS_CREATE_HEIGHT", "Profile Y: " + profileY + " | Profile Old Y: " + getProfileOldY() + "\nInitial Height:" + initialHeight + " | Set Height: " + height + "\nDifference: " + pDiff);
            }

            // With the profile moved inside, its height and that of TakeImage's last child (the
            // newest one added, such as the user-id label) are trimmed: 1230 − 250 − 40 = 940.
            if (chk == 1) {//if profile on inside
                height -= ProfileDetails.getHeight();
                height -= TakeImage.getChildAt(TakeImage.getChildCount() - 1).getHeight();
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error: " + e, Toast.LENGTH_SHORT).show();
        }
        return bitmap;
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG and writes it under a time-stamped name. It returns
     * false when the folder cannot be made. If createNewFile reports false, the bytes are still
     * written, but ImageFile is not updated and the result is false.
     */
    private Boolean saveImage(Bitmap b) {
        Boolean success = false;
        File file = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            File folder = dse.getExternalDirectory(getApplicationContext(), Environment.DIRECTORY_PICTURES, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "DS_Images" : "");

            // A failed mkdirs returns at once, so nothing is written to a folder that does not
            // exist.
            if (!folder.exists()) {
                boolean mkdir = folder.mkdirs();
                if (mkdir) {
                    Toast.makeText(this, "Folder Successfully Created!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Folder not found/created!\n" + folder, Toast.LENGTH_SHORT).show();
                    return success;
                }
            }

            Calendar C = Calendar.getInstance();
            // This uses the same Calendar field layout as the GIF name: day, zero-based month,
            // year, time in milliseconds. Once set, imageString is non-null, and later Save and
            // Share clicks no longer call InsertUserId.
            imageString = "Image_" + C.get(Calendar.DAY_OF_MONTH) + "_" + C.get(Calendar.MONTH) + "_" + C.get(Calendar.YEAR) + "_" + C.getTimeInMillis();
            file = new File(folder, imageString + ".jpeg");

            success = file.createNewFile();
            if (success) {
                setImageFile(file);
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bos.toByteArray());

            fos.close();
            // The gallery refresh runs whether or not the file was newly created.
            new ExtraFunctions(this).refreshGallery(this, file);

            if (success) {
                Toast.makeText(this, "Brand Image Successfully Saved: SD CARD -> DS_Images", Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, "Brand Image Not Saved", Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            e.printStackTrace();
            Log.w("DS_CREATE_PICTURE", "ERROR=> FILE=> " + file);
            Toast.makeText(this, "Error: " + e, Toast.LENGTH_LONG).show();
        }
        return success;
    }


    /**
     * After any blur, evicts the original background URL from Picasso's cache, then finishes
     * without calling super.
     */
    @Override
    public void onBackPressed() {
        if (isBluerd) {
            if (ImageLoaded != null && !ImageLoaded.equals(""))
                Picasso.get().invalidate(ImageLoaded);
        }
        finish();
    }

    /**
     * Returns sizeArr strings, each c more than the one before, starting c above strt_pnt. (10, 5,
     * 3) gives "15", "20", "25". A size of 0 or less gives an empty list.
     */
    public ArrayList<String> MakeArrayAdapter(int strt_pnt, int c, int sizeArr) {
        ArrayList<String> mArrayList = new ArrayList<>();
        int n;
        for (n = 0; n < sizeArr; ++n) {
            strt_pnt += c;
            mArrayList.add(n, String.valueOf(strt_pnt));
        }
        return mArrayList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item goes to menuFunctions by id, and true is returned for all of them.
        new menuFunctions(this, item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the main_menu item through the inflated menu.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
            mainMenu.performIdentifierAction(R.id.main_menu, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fixed id of the user-id label. hideAllChilds skips this id so the label appears in every GIF
     * frame.
     */
    private int newtxtId = 32158452;

    /**
     * Adds the user's numeric id as a small, 25%-opaque text at the bottom right of TakeImage. It
     * always returns true.
     */
    public Boolean InsertUserId() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        TextView uid = new TextView(this);
        uid.setId(newtxtId);
        params.setMargins(0, 0, 20, 10);
        uid.setLayoutParams(params);
        uid.setTextSize(10);

        TakeImage.addView(uid);
        // Before layout getY is 0, so this sets a translation that lifts the label above its
        // laid-out spot by the profile height + 50. A 250 px profile lifts it 300 px.
        uid.setY(uid.getY() - (ProfileDetails.getHeight() + 50));

        uid.setPadding(0, 0, 0, 0);
        uid.setText(String.valueOf(user.getUserID()));

        uid.setShadowLayer(0.3f, 2, 2, Color.GRAY);
        uid.setAlpha(0.25f);
        uid.setTextColor(Color.argb(255, 0, 0, 0));
        int width = SetBackground.getWidth();
        uid.setGravity(Gravity.CENTER);

        idInserted = true;
        return true;
    }

    private float pDiff = 0;

    /**
     * Sets the starting and maximum values for the edit type, shows a hint, attaches a bar, and
     * maps its progress onto view. The bar removes itself when released, so each edit is a single
     * drag.
     */
    private void setSizeOpacityOrRotate(final Context context, final View view, final String type) {

        String typename = type;
        TextView mText = null;
        try {
            // The else-if chain below runs after this block and sets a start value for every type
            // it names. For shadowSize the bar therefore starts at 1, not at the radius read here.
            if (view instanceof TextView) {
                mText = (TextView) view;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    switch (type) {
                        case "shadowSize":
                            setSetSeek((int) mText.getShadowRadius());
                            setMaxSeek(100);
                            break;
                        case "shadowX":
                        case "shadowY":
                            setSetSeek(50);
                            setMaxSeek(100);
                            break;
                    }
                }
            }
        } catch (ClassCastException e) {
            Log.w("DS_ERROR_CLASS:", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A width of 0, before layout, falls back to the measured width. The maximum is the screen
        // width.
        if (type.equals("width")) {
            int w = view.getWidth();
            setSetSeek(w <= 0 ? view.getMeasuredWidth() : w);
            setMaxSeek(mDisplayMetrics.widthPixels);
            typename = "Width";
        } else if (type.equals("height")) {
            setSetSeek(view.getHeight());
            // The background (a RelativeLayout) may grow up to 2000 px; a child image is limited
            // to the background's current height.
            if (view instanceof RelativeLayout) {
                setMaxSeek(2000);
            } else {
                setMaxSeek(SetBackground.getHeight());
            }
            typename = "Height";
        } else if (type.equals("rotate")) {
            // Rotation runs 0..360 from 0. Opacity starts at 100, which maps to alpha 1.0.
            setSetSeek(0);
            setMaxSeek(360);
            typename = "Rotation";
        } else if (type.equals("opacity")) {
            setSetSeek(100);
            setMaxSeek(100);
            typename = "Visibility/Transparency";
        } else if (type.equals("changeTextSize")) {
            try {
                if (mText != null) {
                    setSetSeek((int) mText.getTextSize());
                    setMaxSeek(100);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            typename = "Text Size";
        } else if (type.equals("shadowSize")) {
            // Shadow offsets start at 50, the neutral centre; locationY starts at 100 of 200 for
            // the same reason.
            setSetSeek(1);
            setMaxSeek(100);
            typename = "Shadow Size";
        } else if (type.equals("shadowX")) {
            setSetSeek(50);
            setMaxSeek(100);
            typename = "Shadow Horizontal";
        } else if (type.equals("shadowY")) {
            setSetSeek(50);
            setMaxSeek(100);
            typename = "Shadow Vertical";
        } else if (type.equals("locationY")) {
            setSetSeek(100);
            setMaxSeek(200);
            typename = "Vertical Location";
        } else if (type.equals("blur")) {
            setSetSeek(0);
            setMaxSeek(25);
            typename = "image to blur image";
        }

        Toast.makeText(context, "Set given level in bottom and change " + typename, Toast.LENGTH_LONG).show();

        // getSeekBar reads the values set above, so they must be set before this call.
        final SeekBar mSeekbar = getSeekBar(context);
        // Holds the previous progress for locationY. It starts at the bar's starting value.
        final int[] cl = {getSetSeek()};
        TextView finalMText = mText;
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (type) {
                    case "WHBOTH":
                    case "width":
                        // A new RelativeLayout.LayoutParams replaces the old one, dropping any
                        // rules and margins and keeping only the current height.
                        view.setLayoutParams(new RelativeLayout.LayoutParams(progress, view.getHeight()));
                        break;
                    case "height":
                        // The background's height is changed in place on its existing parameters,
                        // along with the minimum height that setViewHeight also sets; a child
                        // image gets new parameters.
                        if (view instanceof RelativeLayout) {
                            try {
                                view.setMinimumHeight(progress);
                                view.getLayoutParams().height = progress;
                            } catch (Exception e) {
                                Log.w("DS Backgrond Error45465", e);
                            }
                        } else {
                            view.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), progress));
                        }
                        break;
                    case "rotate":
                        view.setRotation(progress);
                        break;
                    case "opacity":
                        // Progress 0..100 maps to alpha 0.0..1.0; 40 gives 0.4.
                        view.setAlpha(progress / 100.0f);
                        break;
                    case "changeTextSize":
                        try {
                            if (view instanceof TextView)
                                finalMText.setTextSize(progress);
                        } catch (ClassCastException e) {
                            Log.w("DS_CLASS_ERROR:", e);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // The shadow radius is progress / 4.5, so 45 gives 10, with the current
                    // offsets and the stored shadow colour kept.
                    case "shadowSize":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (finalMText != null)
                                finalMText.setShadowLayer(progress / 4.5f, finalMText.getShadowDx(), finalMText.getShadowDy(), getColor());
                        }
                        break;
                    case "shadowX":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (finalMText != null) {
                                // The offset is progress − 50: 70 gives +20 and 30 gives −20.
                                // Exactly 50 leaves the current offset unchanged.
                                if (progress > 50) {
                                    finalMText.setShadowLayer(finalMText.getShadowRadius(), progress - 50.0f, finalMText.getShadowDy(), getColor());
                                } else if (progress < 50) {
                                    finalMText.setShadowLayer(finalMText.getShadowRadius(), -(50.0f - progress), finalMText.getShadowDy(), getColor());
                                }
                            }
                        }
                        break;
                    case "shadowY":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (finalMText != null) {
                                if (progress > 50) {
                                    finalMText.setShadowLayer(finalMText.getShadowRadius(), finalMText.getShadowDx(), progress - 50.0f, getColor());
                                } else if (progress < 50) {
                                    finalMText.setShadowLayer(finalMText.getShadowRadius(), finalMText.getShadowDx(), -(50.0f - progress), getColor());
                                }
                            }
                        }
                        break;
                    // Each change moves the view by a share of its own height equal to how far
                    // progress is from 100, in the direction progress moved since the last call.
                    // Height 200, 100 → 90 moves up 20 px; then 90 → 80 moves up 40 more. A move
                    // that would put Y outside SetBackground's vertical span is skipped.
                    case "locationY":
                        int changeVal = getSetSeek();
                        if (progress <= 100) {
                            changeVal = 100 - progress;
                            if (progress < cl[0]) {
                                float calcView = (view.getY() - ((view.getHeight() * changeVal) / 100.0f));
                                float diff = view.getY();
                                if (calcView >= SetBackground.getY() && calcView <= (SetBackground.getY() + SetBackground.getHeight())) {
                                    view.setY(calcView);
                                    setProfileY(calcView);
                                    // pDiff sums all accepted moves; screenCapture adds it to the
                                    // captured height.
                                    pDiff -= ((view.getHeight() * changeVal) / 100.0f);
                                }
                            } else {
                                float calcView = (view.getY() + ((view.getHeight() * changeVal) / 100.0f));
                                float diff = view.getY();
                                if (calcView >= SetBackground.getY() && calcView <= (SetBackground.getY() + SetBackground.getHeight())) {
                                    view.setY(calcView);
                                    setProfileY(calcView);
                                    pDiff += ((view.getHeight() * changeVal) / 100.0f);
                                }
                            }
                            chMinus = true;
                            profileYChanges = true;
                        } else {
                            changeVal = progress - 100;
                            if (progress > cl[0]) {
                                float calcView = (view.getY() + ((view.getHeight() * changeVal) / 100.0f));
                                float diff = view.getY();
                                if (calcView >= SetBackground.getY() && calcView <= (SetBackground.getY() + SetBackground.getHeight())) {
                                    view.setY(calcView);
                                    setProfileY(calcView);
                                    pDiff += ((view.getHeight() * changeVal) / 100.0f);
                                }
                            } else {
                                float calcView = (view.getY() - ((view.getHeight() * changeVal) / 100.0f));
                                float diff = view.getY();
                                if (calcView >= SetBackground.getY() && calcView <= (SetBackground.getY() + SetBackground.getHeight())) {
                                    view.setY(calcView);
                                    setProfileY(calcView);
                                    pDiff -= ((view.getHeight() * changeVal) / 100.0f);
                                }
                            }
                            chMinus = false;
                            profileYChanges = true;
                        }
                        // Remembers this progress so the next call can tell the direction of
                        // movement.
                        cl[0] = progress;
                        break;
                    case "blur":
                        // Blurs a copy of the crop or source bitmap with radius equal to progress
                        // (0..25). The stored bitmaps are left intact, so each step starts from
                        // the unblurred image rather than blurring again.
                        Bitmap finalBmp;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            finalBmp = croppedImages.getOrDefault(view.getId(), images.get(view.getId()));
                        else
                            finalBmp = croppedImages.containsKey(view.getId()) ? croppedImages.get(view.getId()) : images.get(view.getId());
                        Bitmap nb = finalBmp.copy(finalBmp.getConfig(), finalBmp.isMutable());
                        Bitmap blurredBitmap = blurImage(nb, progress);
                        if (view instanceof RelativeLayout) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                SetBackground.setBackground(new BitmapDrawable(context.getResources(), blurredBitmap));
                            } else {
                                SetBackground.setBackgroundDrawable(new BitmapDrawable(context.getResources(), blurredBitmap));
                            }
                        } else if (view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(blurredBitmap);
                        }
                        // Evicting the source from Picasso's cache, and setting isBluerd, keeps a
                        // later load of the same URL from reusing the cached bitmap.
                        if (uriImages.containsKey(view.getId())) {
                            Picasso.get().invalidate(uriImages.get(view.getId()));
                        }
                        isBluerd = true;
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.w("DS_Create_Progress", "Last Value: " + seekBar.getProgress() + "\nDifference: " + pDiff);
                // The bar's parent is cast to RelativeLayout, the layout getSeekBar attaches it
                // to.
                view.invalidate();
                ((RelativeLayout) mSeekbar.getParent()).removeView(mSeekbar);
                if (IsShadow)
                    setShadowManully(CreateImage.this, (TextView) view);
            }
        });
    }

    private boolean isBluerd = false;

    /**
     * Moves every later sibling down by the removed view's height, then removes it. Deleting a 120
     * px view at index 2 of 5 adds 120 to the Y of children 3 and 4.
     */
    public void deleteV(View mView) {
        ViewGroup mLayout = (ViewGroup) mView.getParent();
        int indxOfMV = mLayout.indexOfChild(mView);

        if (indxOfMV < mLayout.getChildCount() - 1) {
            for (int i = indxOfMV; i < mLayout.getChildCount(); i++) {
                View view = mLayout.getChildAt(i);
                if (view != mView)
                    view.setY(view.getY() + mView.getHeight());
            }
        }

        mLayout.removeView(mView);
    }

    /**
     * Adds a copy of a caption or child image to SetBackground at the same position, flipped
     * horizontally when mirror is set (scaleX −1).
     */
    public void copyV(View mView, Context context, boolean mirror) {
        View view = null;
        if (mView instanceof TextView) {
            TextView mTExtView = (TextView) mView;
            // getTextSize is in pixels and getTextView reads dp, so the size is divided by
            // density: 66 px at density 3 gives 22.
            view = getTextView(context, mTExtView.getTextSize() / getResources().getDisplayMetrics().density, mTExtView.getCurrentTextColor(), mTExtView.getGravity(), mTExtView.getText().toString(), mTExtView.getTypeface(), mTExtView.getY(), mTExtView.getX());
            view.setId((int) System.currentTimeMillis());
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setOnClickListener(setTextListener);
            view.setOnLongClickListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((TextView) view).setShadowLayer(mTExtView.getShadowRadius(), mTExtView.getShadowDx(), mTExtView.getShadowDy(), mTExtView.getShadowColor());
            }
            SetBackground.addView(view);
            if (mirror)
                view.setScaleX(-1);
            view.invalidate();
        } else if (mView instanceof ImageView) {

            // The copy shares the bitmap now shown, possibly shaped or blurred, and images records
            // it as the copy's source. Reset on the copy returns to that bitmap. The drawable must
            // be a BitmapDrawable.
            int h = mView.getMeasuredHeight();
            view = getImageView(CreateImage.this, mView.getMeasuredWidth(), h, mView.getY(), mView.getX());
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) mView).getDrawable()).getBitmap();
            ((ImageView) view).setImageBitmap(bitmap);
            images.put(view.getId(), bitmap);

            if (mirror)
                view.setScaleX(-1);
            view.invalidate();
            SetBackground.addView(view);
        }
        if (view != null)
            view.invalidate();
    }

    /**
     * For an image, builds a replacement with the same size, position and drawable, removes the
     * old view through deleteV, adds the new one, and returns it. The bitmap is recorded under the
     * old view's id. For a caption it only builds and returns a new view without adding it.
     */
    public View changeHeightWidth(View mView, Context context) {
        ViewGroup mLayout = (ViewGroup) mView.getParent();
        int indxOfMV = mLayout.indexOfChild(mView);
        TextView textView = null;
        ImageView imageView = null;

        if (mView instanceof ImageView) {
            imageView = getImageView(context, mView.getWidth(), mView.getHeight(), mView.getY(), mView.getX());
            imageView.setImageDrawable(((ImageView) mView).getDrawable());
            final Bitmap bitmap = ((BitmapDrawable) ((ImageView) mView).getDrawable()).getBitmap();
            images.put(mView.getId(), bitmap);
            deleteV(mView);
            mLayout.addView(imageView);
            // Y becomes −(sum of background child heights − new view height). With children
            // totalling 350 and a 100 px view this gives −250.
            imageView.setY(-(setTopLocation(mView) - imageView.getHeight()));

            imageView.invalidate();
        } else {
            textView = getTextView(context, ((TextView) mView).getTextSize(), ((TextView) mView).getCurrentTextColor(), ((TextView) mView).getGravity(), ((TextView) mView).getText().toString(), ((TextView) mView).getTypeface(), mView.getY(), mView.getX());
            textView.setX(mView.getX());
            textView.setY(mView.getY());
            textView.invalidate();
        }

        if (imageView != null)
            return imageView;
        else
            return textView;
    }

    /**
     * Returns the summed heights of SetBackground's children; mView is not read. Children of 100,
     * 200 and 50 px give 350.
     */
    public float setTopLocation(View mView) {
        int top = 0;
        int childs = SetBackground.getChildCount();
        for (int i = 0; i < childs; i++) {
            View v = SetBackground.getChildAt(i);
            top += SetBackground.getChildAt(i).getHeight();
        }
        return top;
    }

    /**
     * Re-adding puts the view last among its RelativeLayout siblings, so it is drawn on top of
     * them.
     */
    public View bringToFront(View mView) {
        TL = (RelativeLayout) mView.getParent();
        TL.removeView(mView);
        TL.addView(mView);
        mView.invalidate();
        return mView;
    }

    /**
     * Gives mView full width and wrap-content height, and sets bset to 1.
     */
    public void changeLayoutWrapHeight(View mView) {
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mView.setLayoutParams(param);

        bset = 1;
    }

    /**
     * Builds a bottom-aligned seek bar in the fourth ancestor of ProfileInside, which must be a
     * RelativeLayout. Any SeekBar directly under it is removed first, so normally one bar shows at
     * a time.
     */
    public SeekBar getSeekBar(Context mContext) {

        RelativeLayout mRelative = (RelativeLayout) ProfileInside.getParent().getParent().getParent().getParent();
        SeekBar seekbar = new SeekBar(mContext);
        // The maximum is set before the progress because setProgress clamps to the current
        // maximum, which starts at 100. A width bar starting at 800 would otherwise start at 100.
        seekbar.setMax(getMaxSeek());
        seekbar.setProgress(getSetSeek());
        seekbar.setBackgroundColor(Color.parseColor("#87000000"));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        seekbar.setLayoutParams(param);
        seekbar.setPadding(10, 10, 10, 10);
        seekbar.setFocusable(true);
        seekbar.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekbar.setThumb(getDrawable(R.mipmap.ic_logo));
        } else {
            seekbar.setThumb(getResources().getDrawable(R.mipmap.ic_logo));
        }
        for (int i = 0; i < mRelative.getChildCount(); i++) {
            View v = mRelative.getChildAt(i);
            if (v instanceof SeekBar) {
                mRelative.removeView(v);
            }
        }
        mRelative.addView(seekbar);
        seekbar.bringToFront();
        seekbar.invalidate();

        return seekbar;
    }
}
