/*
 * Shows and edits the registered user's profile and profile picture. onCreate fills the form from
 * the user held in mCons, or from one rebuilt from stored data, and shows Profile_Picture.jpeg
 * when it exists; an unregistered user gets a registration dialog instead. Tapping the picture
 * starts a gallery pick, and onActivityResult routes the returned image by request code to
 * OnResult, saveResult1 or saveCropped, each of which rewrites Profile_Picture.jpeg after a
 * storage permission check through checkStoragePermission. Save stores the form locally, unless
 * the mobile number changed while geo's country name is India; then updateMobile posts an
 * encrypted request and saves when the server replies. Picked Uris, cropped images, the last
 * result intent and permission flags pass between these steps through mCons.
 */
package in.ixradex.discover_branding;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Save button, the Back button and the profile picture all report to this activity's own
 * onClick, while the mobile field gets separate click and focus listeners in onCreate.
 */
public class ProfilePage extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound in onCreate; their text reaches the user record only through updateUserDetails.
     */
    EditText Name, Designation, Mobile, Email, City, State, Country, Website;
    Button Save, Back;
    DbHelper MYDB;
    ImageView Profile_pic;
    /**
     * Set in onCreate only when a saved profile picture exists; getImageFromGallery uses it as the
     * data of its crop-intent query.
     */
    private Uri profileImagePath;
    private Bitmap profileImage;

    /**
     * onActivityResult routes a returned picture by these codes: RESULT for a plain gallery pick,
     * RESULT1 for a pick carrying crop extras, and PIC_CROP for the flow started by
     * performCropImage.
     */
    private static final int RESULT = 1;
    private static final int RESULT1 = 2;
    private static final int PIC_CROP = 21;

    /**
     * Copied from the loaded user's ID in onCreate; stays 0 when no registered user is found.
     */
    private int ProfileID = 0;

    ExtraFunctions eFunction;
    MFunctions functions;

    /**
     * These initializers read mCons when the activity object is constructed, before onCreate runs;
     * onCreate reads the user again and may rebuild it, while geo keeps its construction-time
     * value.
     */
    UserDetails ud = mCons.getUserDetails();
    User user = mCons.getUser();
    geoLocation geo = mCons.getGeo();

    /**
     * Set by the Mobile focus listener by comparing the stored number with the field text; onClick
     * also compares the text again, so an edit made after the last focus change still counts.
     */
    private boolean isMobileNumberChanged = false;
    /**
     * Taken from the launching intent's "result" extra; when true, both a completed save and Back
     * finish with RESULT_OK and a true "result" extra.
     */
    private boolean returnResult = false;
    /**
     * Kept from onCreateOptionsMenu so that onKeyDown can open the main menu from the hardware
     * menu key.
     */
    private Menu mainMenu;

    /**
     * Hold the last activity result code and intent, and the name of the last action run after a
     * permission check; written by onActivityResult and the permission callbacks.
     */
    private int requestCode;
    private String method;
    private File croppedFile;
    private Intent activityIntent;
    /**
     * Short alias compared with checkSelfPermission results in checkPermission.
     */
    private final int GRANTED = PackageManager.PERMISSION_GRANTED;

    private String TAG = "DS_PROFILE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_page);


        // getSupportActionBar returns null when the theme has no action bar; the catch lets the
        // rest of the setup run in that case.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DS Nav:", e);
        }

        eFunction = new ExtraFunctions(this);
        functions = new MFunctions(ProfilePage.this);

        // Read again because the field initializer ran at construction. When no user with an ID of
        // at least 1 is held, the serialized record from MFunctions.getUser is parsed into a User,
        // which is created if needed; a null string leaves the user as it was.
        user = mCons.getUser();
        if (user == null || user.getUserID() < 1) {
            String UserData = functions.getUser(ProfilePage.this);
            if (UserData != null) {
                if (user == null) user = new User();
                user.setUserData(UserData);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("result"))
                returnResult = intent.getBooleanExtra("result", false);
        }

        Profile_pic = findViewById(R.id.ivProfilePicture);
        Profile_pic.setOnClickListener(this);

        Name = findViewById(R.id.etProfileName);
        Designation = findViewById(R.id.etProfileDesignation);
        Mobile = findViewById(R.id.etProfileMobile);
        Email = findViewById(R.id.etProfileEmail);
        City = findViewById(R.id.etProfileCity);
        State = findViewById(R.id.etProfileState);
        Country = findViewById(R.id.etProfileCountry);
        Website = findViewById(R.id.etProfileWebsite);

        Save = findViewById(R.id.btnProfileSave);
        Save.setOnClickListener(this);

        Back = findViewById(R.id.btnProfileBack);
        Back.setOnClickListener(this);

        // The saved picture is looked up as Profile_Picture.jpeg in the pictures directory from
        // ExtraFunctions, and the DS_Images folder name is passed only on Android Q and above. Any
        // failure here is only printed, so the form still loads.
        try {

            File f;
            String dirName = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) dirName = "DS_Images";
            f = eFunction.getExternalDirectory(ProfilePage.this, Environment.DIRECTORY_PICTURES, dirName);
            File f1 = new File(f, "Profile_Picture.jpeg");

            if (f1.exists()) {

                // The file Uri is kept for getImageFromGallery, and the bitmap goes through
                // setImageOrientation with the file path before it is shown.
                profileImage = BitmapFactory.decodeFile(f1.toString());
                profileImagePath = Uri.fromFile(f1);

                Profile_pic.setImageBitmap(ExtraFunctions.setImageOrientation(profileImage, f1.getPath()));

                Toast.makeText(ProfilePage.this, "You can change Your Picture with Click on Profile Picture.", Toast.LENGTH_LONG).show();
            } else {
                // When no picture is saved, the expected path is logged and the user is told to
                // tap the default picture.
                Log.w(TAG, "onCreate: FILE: " + f1.getPath());
                Toast.makeText(ProfilePage.this, "Please Click on Default Picture and Change Your Profile Picture with Your Original Picture.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The value from DbHelper.getUser is not used; the form is filled from the user held in
        // memory. A user with an ID of 0 or less, or no user at all, gets the registration dialog
        // instead.
        try {

            MYDB = new DbHelper(ProfilePage.this);

            MYDB.getUser();
            MYDB.close();
            if (user != null && user.getUserID() > 0) {

                ProfileID = user.getUserID();
                Name.setText(user.getName());
                Designation.setText(user.getDesignation());
                Mobile.setText(user.getMobile());
                Email.setText(user.getEmail());
                City.setText(user.getCity());
                State.setText(user.getState());
                Country.setText(user.getCountry());
                Website.setText(user.getWebsite());

            } else {
                NotRegistered();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A click asks for focus, so the focus listener below gets a chance to run.
        Mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setFocusable(true);
                v.requestFocus();
            }
        });
        // Each time the field gains focus while geo's country is India, the changed flag is
        // recomputed and a non-cancelable confirmation is shown: Yes switches the field to numeric
        // input, and Cancel restores the stored number and drops focus. Any other focus change,
        // including losing focus, only recomputes the flag. For example, a stored number A with B
        // typed gives true, and typing A back gives false.
        Mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && geo != null && geo.getCountryName() != null
                        && geo.getCountryName().toLowerCase().equals("india")) {
                    isMobileNumberChanged = !user.getMobile().equals(Mobile.getText().toString());

                    new AlertDialog.Builder(ProfilePage.this).setCancelable(false)
                            .setIcon(R.mipmap.ic_logo)
                            .setTitle("Notice..!")
                            .setMessage("Are you sure to change your mobile number?\n" +
                                    "Because! After changing your mobile number is replaced with existing registered mobile number " +
                                    "and it's required internet connection to update your profile.")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Mobile.setInputType(InputType.TYPE_CLASS_NUMBER);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Mobile.clearFocus();
                                    Mobile.setText(user.getMobile());
                                    dialog.dismiss();
                                }
                            }).create().show();
                } else {
                    isMobileNumberChanged = !user.getMobile().equals(Mobile.getText().toString());
                }

            }
        });

    }

    /**
     * Without a crop activity on the device, this falls back to a gallery pick with crop extras at
     * 300x300. With one, it crops the given Uri square at 256x256. Both paths return under request
     * code PIC_CROP.
     */
    public void performCropImage(Uri picUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(picUri, "image/*");
        // The crop intent is resolved against the installed activities; a list size of 0 means no
        // activity handles the crop action for this Uri.
        List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(cropIntent, 0);
        int size = list.size();
        if (size == 0) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PIC_CROP);
            Toast.makeText(this, "Crop Functionality isn't available in this device!", Toast.LENGTH_SHORT).show();
        } else {
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The prefix grant flag exists only from API 21, hence the version check.
                cropIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            }
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, PIC_CROP);
        }
    }

    /**
     * Writes Profile_Picture.jpeg inside f, replacing any existing file. Cropped bytes from mCons
     * are written first and the stream is closed at the end. A cropped bitmap from mCons is shown, compressed
     * at JPEG quality 100, marked as the updated profile image and stored in mCons. The return
     * value comes from createNewFile, replaced by the compress result when a bitmap is present.
     */
    boolean saveProfilePicture(File f) {
        boolean result = false;
        try {
            // A failed mkdirs only shows a toast and the method carries on; createNewFile below
            // then fails with an IOException that the catch logs.
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    Toast.makeText(this, "DS_Images folder is not created.\n" +
                            "So, Please manually create the folder with name of DS_Images" +
                            " in your storage/memory to save images", Toast.LENGTH_LONG).show();
                }
            }
            File f1 = new File(f, "Profile_Picture.jpeg");

            // Deleting first lets createNewFile report true. When the delete fails, createNewFile
            // returns false, but FileOutputStream still truncates and rewrites the existing file.
            if (f1.exists()) {
                if (!f1.delete()) {
                    Log.w("DS_PROFILE_PAGE", "ERROR: 263c-File Exists-" + f1.length());
                }
            }

            result = f1.createNewFile();
            FileOutputStream out = new FileOutputStream(f1);

            if (mCons.getCroppedImageBytes() != null) {
                out.write(mCons.getCroppedImageBytes());
                out.flush();
                eFunction.refreshGallery(this, f1);
            }
            // The view is set from the cropped bitmap before it is compressed, so the picture
            // changes on screen even when compress returns false.
            if (mCons.getCroppedBitmap() != null) {
                Profile_pic.setImageBitmap(mCons.getCroppedBitmap());
                result = mCons.getCroppedBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
                eFunction.refreshGallery(this, f1);

                // The update flag and the bitmap are left in mCons, which is shared state outside
                // this activity.
                mCons.isProfileUpdated = true;
                mCons.setProfileImageBitmap(mCons.getCroppedBitmap());
            }
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w("DS_PROFILE_PAGE", "ERROR: 273xasc-" + e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("DS_PROFILE_PAGE", "ERROR: 276xadxc-" + e);
        }
        return result;
    }

    /**
     * Writes the cropped image from mCons into ExtraFunctions.getStorageDirectory through
     * saveProfilePicture, and confirms with a toast only when that returns true; a false result
     * shows nothing beyond what saveProfilePicture logs.
     */
    void saveCropped() {
        ExtraFunctions extra = new ExtraFunctions(this);

        File f = extra.getStorageDirectory();
        Boolean result = false;

        result = saveProfilePicture(f);

        if (result) Toast.makeText(ProfilePage.this, "Profile Image Successfully Set", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a plain gallery pick (RESULT). The picked Uri, any "data" bitmap and the whole
     * intent go into mCons first; the stored intent is the one the PIC_CROP cancel path in
     * onActivityResult later hands to saveResult1.
     */
    void OnResult(Intent imgData) {

        try {
            Uri selectedImage = imgData.getData();
            if (selectedImage != null) mCons.setNewProfileImageUri(selectedImage);

            // The "data" extra is read in its own try, so a failure there does not stop the Uri
            // path.
            try {
                Bitmap bitmap = imgData.getParcelableExtra("data");
                if (bitmap != null) mCons.setImageForCrop(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mCons.setOnActivityResultDataIntent(imgData);

            // From Android R the picture is saved straight from the intent. Below R the CropImage
            // crop screen starts on the Uri, and its result returns under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                saveResult1(imgData);

            } else {
                com.theartofdev.edmodo.cropper.CropImage.activity(selectedImage).start(ProfilePage.this);
            }

        } catch (Exception exp) {
            Log.w("DS_IMAGE_GALLERY_ERROR:", exp);
        }
    }

    /**
     * Saves Profile_Picture.jpeg into the storage directory in two attempts: first from the
     * intent's "data" bitmap, then, when that did not create the file, from the image file behind
     * the intent's Uri. res records whether createNewFile succeeded and chooses between them.
     */
    void saveResult1(Intent imgData) {
        try {
            File f = null;
            Boolean res = false;

            // Null when the returned intent carries no bitmap, which skips the first attempt.
            Bitmap bitmap = imgData.getParcelableExtra("data");

            File f2 = eFunction.getStorageDirectory();

            if (!f2.exists()) {
                if (!f2.mkdirs())
                    Toast.makeText(ProfilePage.this, "Please manually create a folder with name DS_Images in your sd card"
                            , Toast.LENGTH_SHORT).show();
            }

            try {
                // The bitmap is compressed to JPEG at quality 100 in memory; the file is then
                // deleted if present, created again and written in one call.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    f = new File(f2, "Profile_Picture.jpeg");

                    if (!f.exists()) {
                        res = f.createNewFile();
                    } else {
                        f.delete();
                        res = f.createNewFile();
                    }

                    FileOutputStream fos = null;
                    fos = new FileOutputStream(f);
                    fos.write(bytes.toByteArray());
                    fos.close();

                    eFunction.refreshGallery(this, f);
                }

            } catch (Exception e3) {
                // Errors in the first attempt end up here and only show a toast, so the fallback
                // below still runs.
                try {
                    Toast.makeText(ProfilePage.this, "" + e3.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception exp) {
                    Log.w("DS_142Err", exp);
                    Toast.makeText(ProfilePage.this, "" + exp.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            if (res) {
                Toast.makeText(ProfilePage.this, "Profile Picture Successfully Set", Toast.LENGTH_SHORT).show();
                // The view is refreshed by decoding the file just written, orientation-adjusted by
                // its absolute path.
                Profile_pic.setImageBitmap(ExtraFunctions.setImageOrientation(BitmapFactory.decodeFile(f.toString()), f.getAbsolutePath()));

            } else {

                // Fallback: the MediaStore DATA column of the picked Uri gives a filesystem path.
                // Without a Uri the method returns with no message, and a null path also ends it
                // without one.
                Uri selectedImage = imgData.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                String Path = "";

                if (selectedImage != null) {
                    Cursor cursor = getContentResolver().query(selectedImage, filePath, null, null, null);
                    cursor.moveToFirst();
                    int ColumnIndex = cursor.getColumnIndex(filePath[0]);
                    Path = cursor.getString(ColumnIndex);
                    cursor.close();
                } else {
                    return;
                }

                if (Path != null) {
                    // The source file is decoded and orientation-adjusted by its own path, then
                    // rewritten as Profile_Picture.jpeg at JPEG quality 100; a failed decode leads
                    // to the message that both methods failed.
                    Bitmap bm = BitmapFactory.decodeFile(Path);
                    bm = ExtraFunctions.setImageOrientation(bm, Path);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                    FileOutputStream fos = null;
                    if (bm != null) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        f = new File(f2, "Profile_Picture.jpeg");
                        if (f != null) {
                            if (f.exists()) {
                                f.delete();
                            }

                            res = f.createNewFile();
                            fos = new FileOutputStream(f);
                            fos.write(bytes.toByteArray());
                            fos.close();
                        }
                    } else {
                        Toast.makeText(ProfilePage.this, "Second Method to Save Profile Picture is also Failed", Toast.LENGTH_LONG).show();
                    }

                    // Success is again judged by createNewFile. The saved file is shown without
                    // another orientation pass because the orientation was applied before writing.
                    if (res) {
                        profileImage = BitmapFactory.decodeFile(f.toString());
                        Profile_pic.setImageBitmap(profileImage);
                        Toast.makeText(ProfilePage.this, "Profile Picture Successfully Set..", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ProfilePage.this, "Error: Profile Picture Not Set", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (NullPointerException e5) {
            // Each exception type maps to its own toast prefix, 10 to 13, so the toast shows which
            // kind of failure stopped the save.
            Log.w("DS Profile Error", e5);
            Toast.makeText(ProfilePage.this, "Error: 10-" + e5, Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e4) {
            Log.w("DS Profile Error", e4);
            Toast.makeText(ProfilePage.this, "Error: 11-" + e4.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException io) {
            Log.w("DS Profile Error", io);
            Toast.makeText(ProfilePage.this, "Error: 12-" + io.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.w("DS Profile Error", ex);
            Toast.makeText(ProfilePage.this, "Error: 13-" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes every returned picture by request code. The code and intent are recorded before the
     * result check, so cancelled results are recorded too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imgData) {
        super.onActivityResult(requestCode, resultCode, imgData);

        setRequestCode(requestCode);
        setActivityIntent(imgData);

        // Every branch is gated the same way: when mCons already records storage permission, the
        // work runs now. Otherwise checkStoragePermission runs it only if both storage permissions
        // are already held; if not, it requests them and calls the empty onDeclined at once, so
        // the user has to pick again after granting.
        if (resultCode == RESULT_OK && imgData != null) {
            if (requestCode == RESULT) {
                if (mCons.isStoragePermission()) {
                    deleteExistingProfilePicture();
                    OnResult(imgData);
                } else {
                    checkStoragePermission(ProfilePage.this, ProfilePage.this, new onPermissionRequestCallback() {
                        @Override
                        public void onStorageGranted() {
                            deleteExistingProfilePicture();
                            OnResult(imgData);
                            setMethod("onResult");
                        }

                        @Override
                        public void onDeclined() {

                        }
                    });
                }
            } else if (requestCode == PIC_CROP) {
                // PIC_CROP ignores imgData here: saveCropped writes whatever cropped bitmap or
                // bytes mCons holds.
                if (mCons.isStoragePermission()) {
                    deleteExistingProfilePicture();
                    saveCropped();
                } else {
                    checkStoragePermission(ProfilePage.this, ProfilePage.this, new onPermissionRequestCallback() {
                        @Override
                        public void onStorageGranted() {
                            deleteExistingProfilePicture();
                            saveCropped();
                            setMethod("saveCropped");
                        }

                        @Override
                        public void onDeclined() {

                        }
                    });
                }
            } else if (requestCode == RESULT1) {
                // No delete comes before saveResult1 on this path because saveResult1 deletes and
                // recreates the file itself; the callback path deletes it first anyway.
                if (mCons.isStoragePermission()) {
                    saveResult1(imgData);
                } else {
                    checkStoragePermission(ProfilePage.this, ProfilePage.this, new onPermissionRequestCallback() {
                        @Override
                        public void onStorageGranted() {
                            deleteExistingProfilePicture();
                            saveResult1(imgData);
                            setMethod("saveResult1");
                        }

                        @Override
                        public void onDeclined() {

                        }
                    });
                }
            } else if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The CropImage result points to the cropped file. It is decoded, stored in mCons
                // as the cropped bitmap and written by saveCropped, whose saveProfilePicture also
                // puts it in the view.
                com.theartofdev.edmodo.cropper.CropImage.ActivityResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(imgData);
                Uri resultUri = result.getUri();
                File f = new File(resultUri.getPath());

                profileImage = BitmapFactory.decodeFile(f.getPath());
                mCons.setCroppedBitmap(profileImage);

                saveCropped();
            }

        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled crop falls back to the intent stored by OnResult, so the picked image is
            // still saved uncropped; when no intent is stored, the user gets an error toast.
            if (requestCode == PIC_CROP) {
                if (mCons.isStoragePermission()) {
                    if (mCons.getOnActivityResultDataIntent() != null) {
                        saveResult1(mCons.getOnActivityResultDataIntent());
                    } else {
                        Toast.makeText(this, "Error: 36843215 - Profile picture not updated.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    checkStoragePermission(ProfilePage.this, ProfilePage.this, new onPermissionRequestCallback() {
                        @Override
                        public void onStorageGranted() {
                            saveResult1(mCons.getOnActivityResultDataIntent());
                            setMethod("saveResult1withOldIntent");
                        }

                        @Override
                        public void onDeclined() {

                        }
                    });
                }
            }
        }

    }

    /**
     * Returns true only when the profile picture file existed and was deleted; a null path, a
     * missing file or a failed delete (logged) all return false.
     */
    Boolean deleteExistingProfilePicture() {

        File f = eFunction.profilePicturePath();
        if (f != null) {
            if (f.exists()) {
                if (!f.delete()) {
                    Log.w("DS_PROFILE_PAGE_P_PATH", "Error: dfos5df4s6d5fs");
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts a gallery pick. When any activity handles the crop action, the pick carries square
     * 300x300 crop extras with return-data and comes back as RESULT1 for saveResult1; otherwise a
     * plain pick comes back as RESULT for OnResult. The query uses profileImagePath as data only
     * when onCreate found a saved picture.
     */
    void getImageFromGallery() {

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        if (profileImagePath != null)
            cropIntent.setDataAndType(profileImagePath, "image/*");
        List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(cropIntent, 0);
        int size = list.size();
        if (size > 0) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, RESULT1);
        } else {
            Intent intent = new Intent(
                    Intent.ACTION_PICK, MediaStore.Images
                    .Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, RESULT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A number counts as changed when the focus listener flagged it or the field now
            // differs from the stored number. A changed number goes to the server only when geo's
            // country is India and CheckInternet passes; for any other country this branch saves
            // nothing. An unchanged number is saved locally at once, and the stored mobile is
            // kept.
            case R.id.btnProfileSave:
                if (isMobileNumberChanged || !user.getMobile().equals(Mobile.getText().toString())) {
                    if (geo != null && geo.getCountryName() != null
                            && geo.getCountryName().toLowerCase().equals("india")) {
                        Log.w("DS_PROFILE_CHANGE1", "ONLINE UPDATE");
                        if (eFunction.CheckInternet(ProfilePage.this, true)) {
                            // The old number sent is the registered one in the stored user record,
                            // which changes only after the server confirms.
                            new updateMobile(ProfilePage.this, user.getMobile(), Mobile.getText().toString()).start();
                        }
                    }
                } else {
                    Log.w("DS_PROFILE_CHANGE1", "OFFLINE UPDATE");
                    updateUserDetails(false);
                }
                break;

            case R.id.btnProfileBack:
                onBackPressed();
                break;

            case R.id.ivProfilePicture:

                // From Android M storage access is a runtime permission, so the pick is gated;
                // below M the gallery opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mCons.isStoragePermission()) {
                        getImageFromGallery();
                        Log.w("DS_PROFILE_PAGE", "HAVE PERMISSION TO GO GALLERY");
                    } else {
                        checkStoragePermission(ProfilePage.this, ProfilePage.this, new onPermissionRequestCallback() {
                            @Override
                            public void onStorageGranted() {
                                getImageFromGallery();
                                setMethod("getImageFromGallery");
                                Log.w("DS_PROFILE_PAGE", "CHECK AND HAVE PERMISSION TO GO GALLERY");
                            }

                            @Override
                            public void onDeclined() {
                                Log.w("DS_PROFILE_PAGE", "CHECK AND DON'T HAVE PERMISSION TO GO GALLERY");
                            }
                        });
                    }
                } else {
                    getImageFromGallery();
                }

                break;
        }
    }

    /**
     * Copies every form field into the held user. The mobile is copied only when isMobileChanged
     * is true, which only the server-confirmed path in updateMobile passes. The serialized record
     * is saved through MFunctions and set in mCons, and with returnResult the activity finishes
     * with RESULT_OK.
     */
    public void updateUserDetails(Boolean isMobileChanged) {

        user.setName(Name.getText().toString());
        user.setDesignation(Designation.getText().toString());
        if (isMobileChanged)
            user.setMobile(Mobile.getText().toString());
        user.setEmail(Email.getText().toString());
        user.setCity(City.getText().toString());
        user.setState(State.getText().toString());
        user.setCountry(Country.getText().toString());
        user.setWebsite(Website.getText().toString());

        functions.saveUser(ProfilePage.this, user.getUserData());
        mCons.setUser(user);

        Toast.makeText(ProfilePage.this, "Your Profile is Successfully Updated", Toast.LENGTH_SHORT).show();

        mCons.setUser(user);

        if (returnResult) {
            Intent intent = new Intent();
            intent.putExtra("result", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: Register opens
     * LicensePanelStartPage and closes this screen, and Register Later moves the task back and
     * ends the whole process with System.exit(0).
     */
    public void NotRegistered() {
        Alertdialog dialog = new Alertdialog(ProfilePage.this, "Registration Error!", "Please Register for Update Your Profile!");
        dialog.setPositiveButton("Register", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ProfilePage.this, LicensePanelStartPage.class);
                startActivity(i);
                finish();
            }
        });
        dialog.setNegativeButton("Register Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveTaskToBack(true);
                System.exit(0);
            }
        });
        dialog.SetCancelable(false);
        dialog.ShowDialog();
    }

    /**
     * Keeps the same result contract as a save: a caller that asked for a result gets RESULT_OK
     * with "result" true, even when nothing was saved.
     */
    @Override
    public void onBackPressed() {
        if (returnResult) {
            Intent intent = new Intent();
            intent.putExtra("result", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Disables and hides only the reload-gallery-data entry inside the main_menu submenu; any
     * error while walking the menu is printed, and the menu is shown unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // manipulate before displaying the options menu
        try {
            for (int i = 0; i < menu.size(); i++) {

                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.main_menu) {
                    SubMenu subMenu = item.getSubMenu();

                    for (int j = 0; j < subMenu.size(); j++) {
                        item = subMenu.getItem(j);

                        if (item.getItemId() == R.id.main_menu_reload_gallery_data) {
                            item.setEnabled(false);
                            item.setVisible(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every selected item, the action-bar Up arrow included, is passed by ID to menuFunctions, and
     * true is returned, so the framework does no default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        menuFunctions menu = new menuFunctions(ProfilePage.this, item.getItemId());
        menu.onClick();
        return true;
    }

    /**
     * A new MenuInflater on this activity inflates main_menu; the menu is kept for onKeyDown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);

        mainMenu = menu;
        return true;
    }

    /**
     * Builds the request body for updateMobile: a JSON object with the old and new numbers, the
     * IMEI read from shared storage under "myImei"/"imei", and a validation value that getPostCode
     * derives from that IMEI, all passed through eFunction.encrypt. A JSONException returns null.
     */
    private String preparePost(String oldMobile, String newMobile) {

        try {
            String imei = eFunction.readShared("myImei", "imei");

            JSONObject json_data = new JSONObject();
            json_data.put("oldMobile", oldMobile);
            json_data.put("newMobile", newMobile);
            json_data.put("imei", imei);
            json_data.put("validation", eFunction.getPostCode(imei));

            String data = eFunction.encrypt(json_data.toString());

            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The hardware menu key on ACTION_DOWN opens the main_menu submenu and consumes the event; any
     * other key, or a menu-key event that is not ACTION_DOWN, goes to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mainMenu.performIdentifierAction(R.id.main_menu, 0);
                    return true;
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Result of checkStoragePermission: onStorageGranted when both storage permissions are already
     * held, onDeclined otherwise.
     */
    interface onPermissionRequestCallback {
        void onStorageGranted();

        void onDeclined();
    }

    /**
     * These accessors hold the last request code, intent and permission-gated method name,
     * recorded by onActivityResult and the permission callbacks.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setActivityIntent(Intent activityIntent) {
        this.activityIntent = activityIntent;
    }

    public Intent getActivityIntent() {
        return activityIntent;
    }

    /**
     * Opens this app's system settings page in a new task and finishes the activity, so this
     * screen is gone when the user returns.
     */
    public void goToSettings() {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Below API 23 every permission counts as granted and the callback gets true. From API 23 a
     * missing permission reports false through the callback, while a held one is recorded in mCons
     * by type (either storage permission sets the storage flag) and the callback is not called; a
     * null permission only shows a toast.
     */
    void checkPermission(String permission, String message, FirstPage.OnCheckPermissionGranted isGranted) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (permission != null) {
                boolean isGranted1 = false;
                if (ContextCompat.checkSelfPermission(this, permission) != GRANTED) {

                    isGranted.isGranted(false);

                } else {

                    switch (permission) {
                        case android.Manifest.permission.READ_CONTACTS:
                            isGranted1 = true;
                            mCons.setContactPermission(isGranted1);
                            break;

                        case android.Manifest.permission.READ_EXTERNAL_STORAGE:
                        case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            isGranted1 = true;
                            mCons.setStoragePermission(isGranted1);
                            break;

                        case android.Manifest.permission.READ_PHONE_STATE:
                            isGranted1 = true;
                            mCons.setPhoneStatePermission(isGranted1);
                            break;
                    }

                }
            } else {
                Toast.makeText(this, "Error: Permission is not found to generate permission request!", Toast.LENGTH_SHORT).show();
            }
        } else {
            isGranted.isGranted(true);
        }
    }

    /**
     * Checks READ and then WRITE external storage. Each one not held is requested with request
     * code 1; when the system says a rationale is due, a dialog is shown first and its Continue
     * button makes the request. The callback reflects only the state at call time: for example,
     * READ held and WRITE missing requests WRITE and calls onDeclined immediately. Below API 23
     * onStorageGranted is called directly.
     */
    public static void checkStoragePermission(Context context, Activity activity, onPermissionRequestCallback requestCallback) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Boolean isGranted1 = false;
            Boolean isGranted2 = false;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Alertdialog f = new Alertdialog(context, "Notice..!", "Storage permission is required to save your created images.");
                    f.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    f.ShowDialog();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            } else {
                isGranted1 = true;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Alertdialog f = new Alertdialog(context, "Notice..!", "Storage Permission is Required to Save your Created Images and Read New Images to Modify");
                    f.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    f.ShowDialog();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                isGranted2 = true;
            }

            if (isGranted1 && isGranted2) {
                requestCallback.onStorageGranted();
            } else {
                requestCallback.onDeclined();
            }
        } else {
            requestCallback.onStorageGranted();
        }
    }

    /**
     * Background task that posts the mobile change to the registration URL and applies the reply
     * when it finishes; a progress dialog covers the request.
     */
    private class updateMobile extends MyBackgroundWorks.BackgroundTask<String> {

        Context context;
        private String oldMobile = null, newMobile = null;
        String url = null;
        ProgressDialog pd = null;

        private updateMobile(Context context, String oldMobile, String newMobile) {
            super(context);
            this.context = context;
            this.newMobile = newMobile;
            this.oldMobile = oldMobile;
        }

        @Override
        protected Boolean onPreExecute() {
            super.onPreExecute();
            // The dialog is created once per task and cannot be cancelled, so the user waits until
            // onPostExecute closes it.
            if (pd == null) {
                pd = new ProgressDialog(context);
                pd.setCancelable(false);
                pd.setMessage("Please wait...");
                pd.show();
            }

            return true;
        }

        /**
         * Sends one form field, updateUserMobile, whose value is the URL-encoded encrypted payload
         * from preparePost, as a UTF-8 POST body. The reply is read as ISO-8859-1 and its lines
         * are joined without separators; for example, lines "ab" and "cd" give "abcd". A bad URL
         * or any I/O error returns null, which onPostExecute treats as no answer.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                url = mCons.getRegistrationUrl();
                URL U_url = new URL(url);
                conn = (HttpURLConnection) U_url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String data = URLEncoder.encode("updateUserMobile", "UTF-8") + "="
                        + URLEncoder.encode(preparePost(oldMobile, newMobile), "UTF-8");
                writer.write(data);
                writer.flush();
                writer.close();
                os.flush();
                os.close();

                InputStream is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                String Result = "";

                for (String line; (line = reader.readLine()) != null; )
                    Result += line;

                is.close();
                reader.close();
                conn.disconnect();

                return Result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnects on the error paths as well as after a normal read.
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        /**
         * The progress dialog is closed before the response is inspected. A null or empty response
         * (no connection or a server error) saves the other fields and says the mobile isn't
         * updated. A response containing "INVALID" is read as plain JSON with "title" and "msg";
         * anything else is decrypted first.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }
            }
            if (s == null || s.equals("")) {
                updateUserDetails(false);
                Toast.makeText(context, "Registered mobile isn't updated on your account", Toast.LENGTH_SHORT).show();
            }
            if (s != null) {
                if (!s.equals("")) {
                    try {

                        if (s.contains("INVALID")) {

                            try {
                                JSONObject obj = new JSONObject(s);
                                Alertdialog alert = new Alertdialog(context, obj.getString("title"), obj.getString("msg"));
                                alert.SetCancelable(true);
                                alert.ShowDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {

                            // A decrypted reply must hold a SERVER_RESPONSE object, and only a
                            // true "result" inside it saves the new mobile through
                            // updateUserDetails(true). A false result only shows the server's
                            // title and message, and the profile is not saved; a missing
                            // SERVER_RESPONSE saves the other fields and keeps the old number.
                            JSONObject jobj = new JSONObject(eFunction.decrypt(s));

                            if (jobj.has("SERVER_RESPONSE") && jobj.get("SERVER_RESPONSE") != null) {

                                JSONObject jobj2 = jobj.getJSONObject("SERVER_RESPONSE");

                                if (jobj2.has("result") && jobj2.getBoolean("result")) {

                                    updateUserDetails(true);

                                    Alertdialog dia = new Alertdialog(context, jobj2.getString("title"),
                                            jobj2.getString("msg"));
                                    dia.SetCancelable(false);
                                    dia.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dia.ShowDialog();

                                } else {
                                    Alertdialog dia = new Alertdialog(context, jobj2.getString("title"),
                                            jobj2.getString("msg"));
                                    dia.SetCancelable(false);
                                    dia.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dia.ShowDialog();
                                }

                            } else {
                                updateUserDetails(false);
                                Toast.makeText(context, "Registered mobile isn't updated on your account", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException e) {
                        // Any JSON error, including a missing title or msg, is only printed;
                        // nothing is saved and the user sees no message.
                        e.printStackTrace();
                    }

                }
            }
        }
    }

}
