/*
 * Shows one picture with the user's profile card under it, lets the user adjust that layout, and
 * turns it into a JPEG to save or share. onCreate takes the picture from one of three sources: an
 * encrypted offline file, an image address loaded through Picasso, or the gallery picker, whose
 * result arrives in onActivityResult. Every route paints the picture as the background of
 * ivSeletedPicture and sizes it with setViewHeight. Save and share first stamp the user ID through
 * InsertUserId, then capture PicSelection with screenCapture and write it with saveImage.
 * saveImage records the file's base name in imageString, and shareImage reads that name back to
 * find the file.
 */
package in.ixradex.discover_branding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Acts as the click listener for all of its own buttons and views, so onClick tells them apart by
 * view id.
 */
public class SelectPicture extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the gallery picker; onActivityResult ignores any result that does not carry
     * it.
     */
    public static final int REQUESTCODEOK = 1;
    /**
     * Image address from the "image" extra. When it is null or empty and there is no offline path,
     * onCreate opens the gallery picker.
     */
    String ImageLoaded;
    CheckBox insidePicture;
    /**
     * ivSeletedPicture is a LinearLayout that shows the picture as its background and receives the
     * ID text views from InsertUserId. PicSelection is the container that screenCapture renders
     * for save and share.
     */
    LinearLayout ivSeletedPicture,PicSelection;
    RelativeLayout ProfileDetails;
    Alertdialog dialog;
    TextView ProfileName,ProfileDesignation,ProfileMobile,ProfileEmail,ProfileWebsite;
    ImageView ivProfilePicture;
    Button AddProfile,SelectPic,PicSave,PicShare;
    AmbilWarnaDialog Colorpicker;
    /**
     * Screen width in pixels, read once in onCreate. setViewHeight uses it as the target width of
     * every picture.
     */
    private int displayWidth, displayHeight;
    /**
     * One colour shared by both colour pickers. Each pick is stored here and becomes the starting
     * colour of the next picker, whether it was for the background or the text.
     */
    int color = Color.BLACK;
    private DisplayMetrics mDisplayMetrics;
    ExtraFunctions dse;
    MFunctions functions;
    DbHelper MYDB;
    UserDetails ud = mCons.getUserDetails();
    /**
     * Read from mCons when the activity object is created, before onCreate runs. onCreate may
     * replace it.
     */
    User user =mCons.getUser();
    private Menu mainMenu;

    /**
     * LoadImageStringPath is the PNG copy written on Android Q and later. imageString is the base
     * name of the last saved JPEG; it stays null until saveImage names a file, and share and save
     * use it to decide whether to stamp the ID again.
     */
    private String LoadImageStringPath, imageString;
    /**
     * When the intent carries this extra, it takes priority over the "image" extra.
     */
    String offlinePath = null;
    /** Picasso holds a Target only weakly, so the loading picture keeps one here. */
    Target pictureTarget;

    /**
     * Works in a fixed order: action bar, extras, helpers, display width, user, views, picture
     * source, texts, profile photo. The display width must be read before any picture arrives,
     * because setViewHeight divides by the picture width and multiplies by displayWidth.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_picture);
        try {
            // getSupportActionBar can return null; requireNonNull then throws, the catch logs it,
            // and the screen carries on without the icon.
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }


        try {
            // If reading the extras fails, both fields stay null, which leads to the gallery
            // picker below.
            ImageLoaded = getIntent().getStringExtra("image");

            if(getIntent().hasExtra("offlinePath"))
                offlinePath = getIntent().getStringExtra("offlinePath");
        } catch (Exception e) {
            e.printStackTrace();
        }

        MYDB = new DbHelper(this);
        dse = new ExtraFunctions(this);
        functions = new MFunctions(this);

        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        displayWidth = mDisplayMetrics.widthPixels;
        displayHeight = mDisplayMetrics.heightPixels;
        /**
         *  Load User Details
         */
        if(user==null || (user.getUserID()<1) ) {
                    // Used when mCons has no user or the ID is below 1. If functions.getUser
                    // returns null, user stays a fresh User with no data loaded into it.
                    user = new User();
                    String u = functions.getUser(this);
                    if(u!=null)
                    user.setUserData(u);
        }
        SelectPic = findViewById(R.id.btnPictureSelection);
        SelectPic.setOnClickListener(this);
        PicShare = findViewById(R.id.btnSelPicShare);
        PicShare.setOnClickListener(this);
        // Share, save, the inside checkbox and the picture container start hidden. Each loading
        // route makes them visible once it has a picture or has started loading one.
        PicShare.setVisibility(View.INVISIBLE);
        PicSave = findViewById(R.id.btnSelPicSave);
        PicSave.setOnClickListener(this);
        PicSave.setVisibility(View.INVISIBLE);

        insidePicture = findViewById(R.id.cbSelPicProfileInside);
        insidePicture.setOnClickListener(this);
        insidePicture.setVisibility(View.INVISIBLE);

        ivSeletedPicture = findViewById(R.id.ivPictureSelection);
        ivSeletedPicture.setOnClickListener(this);
        ivSeletedPicture.setVisibility(View.GONE);

        ivProfilePicture = findViewById(R.id.ivPictureSelectionProfilePicture);
        ProfileName = findViewById(R.id.tvSelPicProName);
        ProfileDesignation = findViewById(R.id.tvSelPicProDesignation);
        ProfileMobile = findViewById(R.id.tvSelPicProMobile);
        ProfileEmail = findViewById(R.id.tvSelPicProEmail);
        ProfileWebsite = findViewById(R.id.tvSelPicProWebsite);

        PicSelection = findViewById(R.id.llPictureSelection);
        PicSelection.setVisibility(View.INVISIBLE);

        ProfileDetails = findViewById(R.id.rlSelPicProfileDetails);
        ProfileDetails.setOnClickListener(this);
        AddProfile = findViewById(R.id.btnCreatePictureAddProfile);
        AddProfile.setOnClickListener(this);
        AddProfile.setVisibility(View.GONE);

        try {
            // Sources are tried in priority order: decrypted offline file, then the gallery picker
            // when no image address was passed, then a Picasso load of the address.
            if (offlinePath != null) {
                byte[] image = DSENCRYPT.decryptFile(offlinePath, mCons.getMcrypt_Key());
                // If the bytes do not decode, bitmap is null and setViewHeight throws. The outer
                // catch then leaves the controls hidden.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

                // setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ivSeletedPicture.setBackground(new BitmapDrawable(getResources(), bitmap));
                } else {
                    ivSeletedPicture.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }

                setViewHeight(ivSeletedPicture, bitmap);
                ivSeletedPicture.setVisibility(View.VISIBLE);//setting image view to visible
                PicSelection.setVisibility(View.VISIBLE);
                insidePicture.setVisibility(View.VISIBLE);
                PicSave.setVisibility(View.VISIBLE);
                PicShare.setVisibility(View.VISIBLE);
            } else if (ImageLoaded == null || ImageLoaded.equals("")) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picked image comes back through onActivityResult with REQUESTCODEOK.
                startActivityForResult(intent, REQUESTCODEOK);
            } else {

                try {
                    // Picasso calls these callbacks on the main thread once the load ends.
                    // Assigning the target to the field keeps it reachable until then.
                    Picasso.get().load(ImageLoaded).into(pictureTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            //Set it in the ImageView
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                ivSeletedPicture.setBackground(new BitmapDrawable(getResources(), bitmap));
                            } else {
                                ivSeletedPicture.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                            }
                            // The height is fixed only when the bitmap arrives, so the picture
                            // view has its layout height until then.
                            setViewHeight(ivSeletedPicture, bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            String error;
                            // Uses the exception's own message when there is one, otherwise the
                            // fixed text.
                            if (e != null && e.getMessage() != null) {
                                error = e.getMessage();
                            } else {
                                error = "Image loding Failed..\nPlease Check Your Internet Connection or Phone Memory";
                            }
                            Toast.makeText(SelectPicture.this, error, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            Log.w("Create_Image", "Prepare to Load Image from DS Gallery");
                            Toast.makeText(SelectPicture.this, "Please wait for image prepare", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // These run right after the load is queued, not on success, so save and share
                    // are already visible while loading and stay visible if onBitmapFailed runs.
                    ivSeletedPicture.setVisibility(View.VISIBLE);//setting image view to visible
                    PicSelection.setVisibility(View.VISIBLE);
                    insidePicture.setVisibility(View.VISIBLE);
                    PicSave.setVisibility(View.VISIBLE);
                    PicShare.setVisibility(View.VISIBLE);
                } catch (NetworkOnMainThreadException e) {
                    Log.w("DS_CREATE_IMAGE", e);
                    Toast.makeText(SelectPicture.this, "Error: INVALIDATE DATAds2152x00", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.w("DS_SELECT_PICTURE", e);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Fills the profile texts from user whichever picture route was taken.
        LoadData();

        File file;
        try {
            // On Q and later the folder gets a "DS_Images" subfolder; earlier versions pass an
            // empty string. shareImage and saveImage repeat this rule, so all three resolve to the
            // same folder.
            String dsImageStorage = "";
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                dsImageStorage = "DS_Images";
            }

            file = new File(dse.getExternalDirectory(this, Environment.DIRECTORY_PICTURES, dsImageStorage),
                    "Profile_Picture.jpeg");

            // decodeFile returns null when Profile_Picture.jpeg is missing or unreadable, and the
            // profile image then keeps its layout default.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if(bitmap!=null) {
                // The last two arguments scale with the photo width: a 600-pixel-wide photo passes
                // 18.0 and 300.
                DS_SHAPES ds_shape = new DS_SHAPES(this, bitmap, true,
                        Color.argb(100, 15, 15, 15), bitmap.getWidth() * 3.0F / 100.0F, bitmap.getWidth() / 2);
                bitmap = ds_shape.getCircleBitmap();
                ivProfilePicture.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
        public void LoadData(){
            // Each text comes straight from user, so a user filled only by the fallback above
            // shows whatever its getters return.
            ProfileName.setText(user.getName());
            ProfileDesignation.setText(user.getDesignation());
            ProfileMobile.setText(user.getMobile());
            ProfileEmail.setText(user.getEmail());
            ProfileWebsite.setText(user.getWebsite());
        }

    //Method to dynamically calculate the Height of View according to width of Image
    public int setViewHeight(View view, Bitmap realImage) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Keeps the picture's aspect ratio at full screen width. With displayWidth 1080 and a
        // 2000×1500 bitmap: 1080×1500/2000 = 810. Integer division drops any fraction.
        int finalHeight = (displayWidth * realImage.getHeight()) / realImage.getWidth();
        params.height = finalHeight;
        view.setLayoutParams(params);
        // The same value is set as the minimum height as well as the layout height.
        view.setMinimumHeight(finalHeight);
        return finalHeight;
    }

    /**
     * Toggle for the inside checkbox: 0 means the profile sits below the picture, 1 means it is
     * pulled up over the picture by its own height.
     */
    int chk = 0;
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnPictureSelection:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUESTCODEOK);
                break;
            case R.id.ivPictureSelection: {
                // A one-entry menu whose only choice opens the list of heights.
                String[] TO = {"Change Height"};

                    final CreateImage createImage = new CreateImage();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this,
                            android.R.layout.select_dialog_item, TO);

                    builder.setAdapter(adapter1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(SelectPicture.this);

                            final ArrayList<String> HeightArrayList ;
                            // The entries are later parsed as integer pixel heights, so each one
                            // must be a decimal integer string.
                            HeightArrayList = createImage.MakeArrayAdapter(100,20,50);

                            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(SelectPicture.this,
                                    android.R.layout.select_dialog_item, HeightArrayList);

                            builder1.setAdapter(adapter2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Replaces the params that setViewHeight set, with full width
                                    // and the chosen height in pixels. The ratio-based height is
                                    // lost until a new picture is loaded.
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Integer.parseInt(HeightArrayList.get(which)));
                                    ivSeletedPicture.setLayoutParams(layoutParams);
                                }
                            });
                            builder1.setTitle("Select Height:");
                            builder1.create().show();

                        }
                    });

                    builder.create().show();
                break;
            }
            case R.id.cbSelPicProfileInside:
                LinearLayout.LayoutParams params;
                // The height is read at click time. For a profile card 240 pixels high the top
                // margin becomes -240, so the card moves up over the bottom of the picture.
                if (chk == 0) {
                    params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, -ProfileDetails.getHeight(), 0, 0); //substitute parameters for left, top, right, bottom
                    ProfileDetails.setLayoutParams(params);
                    chk = 1;
                }else{
                    // Puts the margin back to zero and resets the toggle, whatever margin the
                    // profile menu set.
                    params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0); //substitute parameters for left, top, right, bottom
                    ProfileDetails.setLayoutParams(params);
                    chk = 0;
                }
                break;
            case R.id.rlSelPicProfileDetails: {
                // The array index is the which value handled by the switch below: 0 up, 1 down, 2
                // background, 3 text colour, 4 remove.
                String[] ProfileOption = {"Profile Up","Profile Down","Change Background Color","Change Text Color","Remove Profile"};
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final CreateImage c = new CreateImage();

                builder.setItems(ProfileOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                final ArrayList<String> ProfileTopArrayList;
                                ProfileTopArrayList = c.MakeArrayAdapter(10,5,50);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(SelectPicture.this,
                                        android.R.layout.select_dialog_item, ProfileTopArrayList);

                                AlertDialog.Builder builder = new AlertDialog.Builder(SelectPicture.this);
                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // v is the clicked profile card captured from the outer
                                        // onClick. The new params fix its current pixel size in
                                        // place of WRAP_CONTENT. Each pick replaces the margin
                                        // rather than adding to it: picking 20 and then 30 leaves
                                        // -30.
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(v.getWidth(),v.getHeight());
                                        layoutParams.setMargins(0, -Integer.parseInt(String.valueOf(ProfileTopArrayList.get(which))), 0, 0);
                                        v.setLayoutParams(layoutParams);

                                    }

                                });
                                builder.create().show();

                                break;
                            case 1:
                                final ArrayList<String> ProfileBottomArrayList;
                                ProfileBottomArrayList = c.MakeArrayAdapter(10,5,50);
                                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(SelectPicture.this,
                                        android.R.layout.select_dialog_item, ProfileBottomArrayList);

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(SelectPicture.this);
                                builder1.setAdapter(adapter1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(v.getWidth(),v.getHeight());
                                        // Same as the up option, but with a positive top margin
                                        // that moves the card down. chk is not changed, so the
                                        // next checkbox click still follows its own toggle.
                                        layoutParams1.setMargins(0, Integer.parseInt(String.valueOf(ProfileBottomArrayList.get(which))), 0, 0);
                                        v.setLayoutParams(layoutParams1);

                                    }

                                });
                                builder1.create().show();

                                break;
                            case 2:
                                // Opens at the shared colour. The chosen colour is painted as the
                                // background of the profile card v.
                                Colorpicker = new AmbilWarnaDialog(SelectPicture.this, color,true,
                                        new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                            @Override
                                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                                // The listener parameter hides the field of the same
                                                // name, so the field is reached through
                                                // SelectPicture.this.
                                                SelectPicture.this.color = color;
                                                v.setBackgroundColor(SelectPicture.this.color);
                                            }

                                            @Override
                                            public void onCancel(AmbilWarnaDialog dialog) {

                                            }
                                        });

                                Colorpicker.show();
                                break;
                            case 3:
                                Colorpicker = new AmbilWarnaDialog(SelectPicture.this, color,true,
                                        new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                            @Override
                                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                                // One pick recolours all five profile texts and also
                                                // becomes the start colour of the background picker.
                                                SelectPicture.this.color = color;
                                                ProfileName.setTextColor(SelectPicture.this.color);
                                                ProfileDesignation.setTextColor(SelectPicture.this.color);
                                                ProfileMobile.setTextColor(SelectPicture.this.color);
                                                ProfileEmail.setTextColor(SelectPicture.this.color);
                                                ProfileWebsite.setTextColor(SelectPicture.this.color);
                                            }

                                            @Override
                                            public void onCancel(AmbilWarnaDialog dialog) {

                                            }
                                        });

                                Colorpicker.show();
                                break;
                            case 4:
                                // Hides the card and shows the Add Profile button, which reverses
                                // this in the next case.
                                ProfileDetails.setVisibility(View.GONE);
                                AddProfile.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
            case R.id.btnCreatePictureAddProfile:
                ProfileDetails.setVisibility(View.VISIBLE);
                AddProfile.setVisibility(View.GONE);
                break;
            case R.id.btnSelPicShare:
                // The ID is stamped only while no image has been saved. Once saveImage sets
                // imageString, later clicks neither stamp nor capture again.
                if(imageString==null){
                    InsertUserId();
                }
                // The work runs 2000 ms later on the main thread, after the layout pass that
                // places the newly added ID text view.
                new Handler(getMainLooper())
                        .postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    if (imageString != null) {
                                        // After the first save, share sends the saved file again,
                                        // so layout changes made since then are not in the shared
                                        // image.
                                        shareImage(imageString);
                                    }else {
                                        Bitmap screen = screenCapture(PicSelection);
                                        if (screen != null) {
                                            if (saveImage(screen)) {
                                                // saveImage has set imageString by now, so
                                                // shareImage receives the new name. The share runs
                                                // only when saveImage returns true, that is when
                                                // createNewFile made a new file.
                                                shareImage(imageString);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 2000);
                break;
            case R.id.btnSelPicSave:
                // Every save click captures and writes a new timestamped file and overwrites
                // imageString. The ID text is added only before the first save.
                if(imageString==null){
                    InsertUserId();
                }

                new Handler(getMainLooper())
                        .postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    Bitmap screen = screenCapture(PicSelection);
                                    if (screen != null) {
                                        saveImage(screen);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 2000);
                break;
        }
    }

    /**
     * On Q and later, decodes the picture from the content stream, writes it as a PNG in the cache
     * folder and passes that file's path to setImageOrientation. Before Q, it looks up the file
     * path in the MediaStore DATA column and falls back to the URI path.
     */
    static Bitmap getBitmapFromResultActivity(Context context, Uri mImageUri, boolean CropImage) throws FileNotFoundException, Exception {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            InputStream inputStream = context.getContentResolver().openInputStream(mImageUri);
            Bitmap _bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) inputStream.close();

            // The name is the current milliseconds plus ".PNG", the enum constant's name.
            File file = new File(context.getCacheDir(), System.currentTimeMillis() + "." + (Bitmap.CompressFormat.PNG).name());

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            file.createNewFile();

            // An undecodable stream leaves _bitmap null, and this call then throws to the caller.
            _bitmap.compress(Bitmap.CompressFormat.PNG,100, fileOutputStream);
            fileOutputStream.close();
            // A content URI has no file path of its own, which is why the cache copy exists:
            // setImageOrientation is given a real path.
            _bitmap = ExtraFunctions.setImageOrientation(_bitmap, file.getPath());
            return  _bitmap;

        }else {
            String  filePath = null;
            Bitmap  image_bitmap ;
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor=null;

            if(mImageUri!=null)
                cursor = context.getContentResolver().query(mImageUri, filePathColumn, null, null, null);

            if (cursor != null) {
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the DATA column
                    // is absent; the finally block still closes the cursor.
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    cursor.moveToFirst();
                    filePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
            }

            // Used when the query gave no path, for example for a file URI.
            if(filePath==null && mImageUri!=null)
                filePath = mImageUri.getPath();

            image_bitmap = BitmapFactory.decodeFile(filePath);

            image_bitmap =  ExtraFunctions.setImageOrientation(image_bitmap, filePath);

            return image_bitmap;
        }
    }


    //Loads the picked gallery image into the selection view, scaled down when very large
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without data changes nothing, so on a first pick the
        // controls stay hidden.
        if (requestCode == REQUESTCODEOK && resultCode == RESULT_OK && data != null) {
            Drawable backgroundDrawable = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    Uri uri = data.getData();
                    Bitmap bitmap = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // These options are used only for the bounds read after the copy; the stream
                    // decode below loads the full picture.
                    options.inJustDecodeBounds = true;

                    try {
                        if (uri != null) {
                            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }
                        } else {
                            Toast.makeText(this, "INVALID IMAGE DATA URI!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // The picture is copied to a new millisecond-named PNG in the images folder.
                    // Its dimensions are then read from that file.
                    File folder = dse.getExternalDirectory(this, Environment.DIRECTORY_PICTURES, "DS_Images");
                    File fileImg = new File(folder, System.currentTimeMillis() + ".png");
                    try {
                        if (fileImg.exists()) {
                        } else {
                            if (!fileImg.createNewFile())
                                Toast.makeText(this, "File not created!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(fileImg);
                    if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream))
                        LoadImageStringPath = fileImg.getPath();
                    fileOutputStream.close();

                    // Reads only the dimensions. Example: 5000×3000 is over 4096, so 40% is cut
                    // and the result is 3000×1800. 3000×2000 is over 2048 but not 4096, so 20% is
                    // cut and the result is 2400×1600. Pictures up to 2048 on both sides are not
                    // scaled.
                    BitmapFactory.decodeFile(LoadImageStringPath, options);
                    int widthPer = 0, heightPer = 0;
                    if (options.outWidth > 4096 || options.outHeight > 4096) {
                        widthPer = 40 * options.outWidth / 100;
                        heightPer = 40 * options.outHeight / 100;
                    } else if (options.outWidth > 2048 || options.outHeight > 2048) {
                        widthPer = 20 * options.outWidth / 100;
                        heightPer = 20 * options.outHeight / 100;
                    }

                    Bitmap bit4;
                    try {
                        if (widthPer > 0 || heightPer > 0) {
                            Bitmap newBitmap = BitmapFactory.decodeFile(LoadImageStringPath);
                            // Scaling without filtering (nearest neighbour) still needs the
                            // full-size decode in memory first.
                            newBitmap = Bitmap.createScaledBitmap(newBitmap, (options.outWidth - widthPer), (options.outHeight - heightPer), false);
                            bit4 = ExtraFunctions.setImageOrientation(newBitmap, LoadImageStringPath);
                        } else
                            bit4 = ExtraFunctions.setImageOrientation(bitmap, LoadImageStringPath);
                    } catch (Exception | OutOfMemoryError e) {
                        Log.w("DS_CREATE_IMAGE", "LOAD_GALLERY_IMAGE_WITH_REAL_SIZE=> " + e);
                        try {
                            bit4 = ExtraFunctions.setImageOrientation(BitmapFactory.decodeFile(LoadImageStringPath), LoadImageStringPath);
                        } catch (IOException o) {
                            o.printStackTrace();
                            // With bit4 null, setViewHeight throws below and the outer catch shows
                            // the exception message.
                            bit4 = null;
                        }
                    }
                    try {
                        backgroundDrawable = new BitmapDrawable(this.getResources(), bit4);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            backgroundDrawable = new BitmapDrawable(this.getResources(), bitmap);
                        } catch (Exception o) {
                            o.printStackTrace();
                        }
                    }

                    // Q is well above Jelly Bean, so setBackground needs no version check here.
                    ivSeletedPicture.setBackground(backgroundDrawable);
                    setViewHeight(ivSeletedPicture, bit4);
                    ivSeletedPicture.setVisibility(View.VISIBLE);//setting image view to visible
                    PicSelection.setVisibility(View.VISIBLE);
                    insidePicture.setVisibility(View.VISIBLE);
                    PicSave.setVisibility(View.VISIBLE);
                    PicShare.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Before Q the file is read in place through its MediaStore path, without a copy.
                try {
                    Bitmap bit4 = null;
                    Uri uri = data.getData();
                    String filePath = null;
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = null;
                    if (uri != null)
                        cursor = getApplicationContext().getContentResolver().query(uri, filePathColumn, null, null, null);

                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            cursor.moveToFirst();
                            filePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                    }

                    if (filePath == null && uri != null)
                        filePath = uri.getPath();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Same bounds check and thresholds as the Q branch: over 4096 cuts 40%, over
                    // 2048 cuts 20%.
                    BitmapFactory.decodeFile(filePath, options);

                    int widthPer = 0, heightPer = 0;
                    if (options.outWidth > 4096 || options.outHeight > 4096) {
                        widthPer = 40 * options.outWidth / 100;
                        heightPer = 40 * options.outHeight / 100;
                    } else if (options.outWidth > 2048 || options.outHeight > 2048) {
                        widthPer = 20 * options.outWidth / 100;
                        heightPer = 20 * options.outHeight / 100;
                    }

                    try {
                        if (widthPer > 0 || heightPer > 0) {
                            Bitmap newBitmap = BitmapFactory.decodeFile(filePath);
                            newBitmap = Bitmap.createScaledBitmap(newBitmap, (options.outWidth - widthPer), (options.outHeight - heightPer), false);
                            bit4 = ExtraFunctions.setImageOrientation(newBitmap, filePath);
                        } else
                            bit4 = ExtraFunctions.setImageOrientation(BitmapFactory.decodeFile(filePath), filePath);
                    } catch (Exception | OutOfMemoryError e) {
                        Log.w("DS_CREATE_IMAGE", "LOAD_GALLERY_IMAGE_WITH_REAL_SIZE=> " + e);
                        try {
                            // If this fallback also fails, bit4 stays null and setViewHeight
                            // throws into the catch below.
                            bit4 = ExtraFunctions.setImageOrientation(BitmapFactory.decodeFile(filePath), filePath);
                        } catch (IOException o) {
                            o.printStackTrace();
                        }
                    }

                    BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bit4);
                    ivSeletedPicture.setBackground(drawable);
                    setViewHeight(ivSeletedPicture, bit4);
                    ivSeletedPicture.setVisibility(View.VISIBLE);//setting image view to visible
                    PicSelection.setVisibility(View.VISIBLE);
                    insidePicture.setVisibility(View.VISIBLE);
                    PicSave.setVisibility(View.VISIBLE);
                    PicShare.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "ERROR: 0x00548DSL\nPlease Try Again!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Finds the file that saveImage wrote, from its base name plus ".jpeg" in the same folder
     * rule, and offers it to a share chooser.
     */
    private void shareImage(String filename) {
        File folder, imgFile;
        Uri imageUri;
        String dsImageStorage = "";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            dsImageStorage = "DS_Images";
        }

        folder = dse.getExternalDirectory(SelectPicture.this, Environment.DIRECTORY_PICTURES, dsImageStorage);
        imgFile = new File(folder, filename + ".jpeg");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(
                    SelectPicture.this,
                    getPackageName() + ".ds_fileprovider",
                    imgFile);
        } else
            imageUri = Uri.parse("file://" + imgFile.toString());

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(share, "Share Image Using:"));

    }

    //Renders the given view into a bitmap of the same size
    private Bitmap screenCapture(View view) {
        // Uses the measured size. A view not yet measured gives 0, createBitmap throws
        // IllegalArgumentException, and null is returned; both callers check for null.
        Bitmap returnedBitmap = null;
        try {
            //Define a bitmap with the same size as the view
            returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            //Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            //Draw the view inside the canvas
            view.draw(canvas);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(SelectPicture.this, "Error: Out of Memory", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Toast.makeText(SelectPicture.this, "Error: " + e, Toast.LENGTH_SHORT).show();
            } catch (Exception f) {
                f.printStackTrace();
            }
        }
        return returnedBitmap;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 in memory, makes sure the folder exists, then
     * writes the bytes to a new timestamped file. Returns the result of createNewFile, and false
     * when an exception is caught before that call.
     */
    private Boolean saveImage(Bitmap bitmap){
        Boolean saveImage = false;
        File folder;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String dsImageStorage = "";
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                dsImageStorage = "DS_Images";
            }
            folder = dse.getExternalDirectory(SelectPicture.this, Environment.DIRECTORY_PICTURES, dsImageStorage);
                // A missing folder is created. If creation fails the method returns false without
                // writing.
                if (!folder.exists()) {
                    if(!folder.mkdirs()){
                        Toast.makeText(SelectPicture.this, "Directory not found!\n"+folder, Toast.LENGTH_SHORT).show();
                        return false;
                    }else
                        Toast.makeText(getApplicationContext(), "Folder Successfully Created!", Toast.LENGTH_LONG).show();
                }

            Calendar c1 = Calendar.getInstance();
            int hr = c1.get(Calendar.DATE);
            int mt = c1.get(Calendar.MONTH);
            int yr = c1.get(Calendar.YEAR);
            long ms = c1.getTimeInMillis();
            // The name holds Calendar.DATE, the zero-based Calendar.MONTH, the year and the time in
            // milliseconds.
            imageString = "Image_" + hr + "_" + mt + "_" + yr + "_" + ms;

            String mName = imageString + ".jpeg";
            File f = new File(folder, mName);//creating File Object of Specific Location
            // False means a file with this name already existed. It is still overwritten below,
            // but the toast reports that nothing was saved.
            saveImage = f.createNewFile();

            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();

            ExtraFunctions md = new ExtraFunctions(SelectPicture.this);
            md.refreshGallery(SelectPicture.this, f);


            if (saveImage) {
                Toast.makeText(SelectPicture.this, "Brand Image Successfully Saved: SD CARD -> DS Images", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SelectPicture.this, "Brand Image Not Saved", Toast.LENGTH_LONG).show();
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(SelectPicture.this, "Error: Out of Memory", Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(SelectPicture.this, "Error: " + e, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(SelectPicture.this, "Error: " + e, Toast.LENGTH_LONG).show();
        }
        return saveImage;
    }

    @Override
    public void onBackPressed() {
        // Ends the activity on back, with no confirmation or save.
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.main_menu) {
                    SubMenu subMenu = item.getSubMenu();
                    for (int x = 0; x < subMenu.size(); x++) {
                        MenuItem subItem = subMenu.getItem(x);
                        if (subItem.getItemId() == R.id.main_menu_reload_gallery_data) {
                            subItem.setEnabled(false);
                            subItem.setVisible(false);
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
        // Every item, including the home/up arrow, goes to menuFunctions with its id. Returning
        // true means the superclass handler is never called.
        new menuFunctions(this, item.getItemId()).onClick();
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mMenu = new MenuInflater(this);
        mMenu.inflate(R.menu.main_menu, menu);
        // Kept for onKeyDown; it is null until onCreateOptionsMenu has run.
        mainMenu = menu; // this enable you to reuse the menu instance
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    // The hardware menu key opens the main_menu submenu directly instead of the
                    // default menu handling.
                    mainMenu.performIdentifierAction(R.id.main_menu, 0);
                    return true;
                default:
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * For Inserting the user ID on the Image Selection option
     */
    public Boolean InsertUserId() {
        // Adds one more faint (alpha 0.3), rotated text view with the user ID near the right edge
        // of the picture, and always returns true. Each call adds another view, which is why
        // callers call it only while imageString is null.
        int y=0;
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(SelectPicture.this);
        params1.setMargins(0,0,0,0);
        textView.setLayoutParams(params1);
        textView.setTextSize(17);

        if (ivSeletedPicture.getChildCount()>0){
            for (int v=0;v<ivSeletedPicture.getChildCount();v++)
                y += ivSeletedPicture.getChildAt(v).getHeight();

            // With an 800-pixel-high container and one 60-pixel child: -(60 - 400) gives Y = 340.
            // With no children, Y = 400.
            textView.setY(-((float) y - (ivSeletedPicture.getHeight() /2)));
        }else
            textView.setY(ivSeletedPicture.getHeight()/2);

        ivSeletedPicture.addView(textView);

        textView.setPadding(0, 0,0,0);
        textView.setText(String.valueOf(user.getUserID()));
        textView.setShadowLayer(0.5f, 2, 2, Color.GRAY);
        textView.setAlpha(0.3f);
        textView.setTextColor(Color.BLACK);
        // getTextSize is in pixels. At a scaled density of 2.0, 17 sp is 34 px, so X = width - 49.
        textView.setX(ivSeletedPicture.getWidth()-(textView.getTextSize() +15));
        textView.setRotation(-90);
        // The new view has not been laid out yet, so getHeight is 0. With Y = 400 this gives 400 -
        // 0 - 266.7 ≈ 133.3.
        textView.setY(textView.getY()-textView.getHeight()/2.0f-textView.getY()/1.5f);
        textView.setGravity(Gravity.CENTER);
        return true;
    }
}
