/*
 * Shows one contact's details and lets the user view, edit or create it, with an optional round
 * profile picture taken from the gallery. onCreate picks the contact from the shared mCons list by
 * the "position" extra and fills read-only fields; the edit link unlocks them, and the save button
 * either adds a new record through ContactsMysql or updates the existing one, then mirrors the
 * change into the mCons list. A picture click checks storage permission, opens the gallery picker
 * and, on newer systems, passes the pick through the CropImage activity before it is stored. The
 * Image field carries the chosen picture as Base64 until the next save copies it into the record.
 */
package in.ixradex.discover_branding;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One activity covers two modes: a contact with an id above zero is shown locked with an edit
 * link, and anything else opens blank with the save button visible.
 */
public class ContactDetails extends AppCompatActivity {
    ImageView profilePic, editProfilePicture, addNumber, addEmail;
    TextView editProfile,numbersLabel, emailsLabel;
    LinearLayout llNumbersBox, llEmailsBox;
    EditText etName, etMobile, etEmail, etAddress1, etAddress2, etCity, etState;
    Button btnSave;

    /**
     * -1 means no position was passed, so no contact is loaded and the screen starts in create
     * mode.
     */
    int viewContactPosition=-1;
    /**
     * Null until a list entry is found or saveNewContact builds one; its id decides whether a save
     * inserts or updates.
     */
    ContactsList contact = null;

    ExtraFunctions funcs;
    private Context context;
    /**
     * Base64 text of the last picture set on this screen, or null if none was chosen; the save
     * methods copy it into the record only when it is non-null.
     */
    private String Image = null;
    /**
     * Request code for a gallery pick below API 23; the result goes straight to saveResult1
     * without the crop screen.
     */
    private static final int RESULT1=7913;
    /**
     * Request code for the CropImage activity started from OnResult.
     */
    private static final int PIC_CROP=7915;
    /**
     * Request code for a gallery pick on API 23 and later; its result is routed through OnResult
     * and then the crop screen.
     */
    private static final int RESULT = 7914;

    /**
     * Binds the views, hides the edit and add controls, loads the contact at the passed position
     * if there is one, and fills and locks the fields when that contact already has a database id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        context = this;
        funcs = new ExtraFunctions(this);

        // Reads the list index given by the caller; without the extra, viewContactPosition stays
        // at -1.
        if(getIntent().hasExtra("position")){
            viewContactPosition = getIntent().getIntExtra("position",-1);
        }

        llNumbersBox = findViewById(R.id.llContactDetailsNumbersBox);
        llEmailsBox = findViewById(R.id.llContactDetailsEmailsBox);

        profilePic = findViewById(R.id.ivContactDetailsProfilePicture);
        profilePic.setOnClickListener(loadImageListener);

        editProfilePicture = findViewById(R.id.ivContactDetailsEditProfilePicture);
        editProfilePicture.setOnClickListener(loadImageListener);

        addNumber = findViewById(R.id.ivContactDetailsAddMobileInput);
        addEmail = findViewById(R.id.ivContactDetailsAddEmailInput);

        numbersLabel = findViewById(R.id.tvContactDetailsNumbersLabel);
        emailsLabel = findViewById(R.id.tvContactDetailsEmailsLabel);
        editProfile = findViewById(R.id.tvContactDetailsEditProfile);

        // These controls start hidden; the edit link is shown again below only for a stored
        // contact.
        editProfile.setVisibility(View.GONE);
        addNumber.setVisibility(View.GONE);
        addEmail.setVisibility(View.GONE);
        numbersLabel.setVisibility(View.GONE);
        emailsLabel.setVisibility(View.GONE);

        etName = findViewById(R.id.etContactDetailsName);
        etMobile = findViewById(R.id.etContactDetailsNumber);
        etEmail = findViewById(R.id.etContactDetailsEmail);

        etAddress1 = findViewById(R.id.etContactDetailsAddress1);
        etAddress2 = findViewById(R.id.etContactDetailsAddress2);
        etCity = findViewById(R.id.etContactDetailsCity);
        etState = findViewById(R.id.etContactDetailsState);



        // A position past the end of the list makes get throw; the catch only prints it, so
        // contact stays null and the screen opens in create mode.
        if (mCons.getContactsList() != null && mCons.getContactsList().size() > 0 && viewContactPosition > -1){
            try {
                contact = mCons.getContactsList().get(viewContactPosition);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        btnSave = findViewById(R.id.btnContactDetailsSave);
        // Example: a stored contact with id 5 hides the button, while a null contact or one with
        // id 0 shows it so new data can be saved.
        btnSave.setVisibility(contact != null && contact.getId() > 0 ? View.GONE : View.VISIBLE);
        // Routes a save to insert or update by the contact's id; a contact whose earlier insert
        // failed still has id below 1 and is inserted again.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact != null){
                    Toast.makeText(ContactDetails.this,"Clicked", Toast.LENGTH_SHORT).show();
                    if (contact.getId() < 1){
                        saveNewContact();
                    }else
                    {
                        updateContact();
                    }
                }else
                {
                    saveNewContact();
                }
                // After a successful insert or update the contact has an id above zero, so the
                // button hides until the edit link is pressed again.
                if (contact != null && contact.getId() > 0) {
                    btnSave.setVisibility(View.GONE);
                }
            }
        });

        // Only stored contacts are shown locked; each field is filled from the record and then
        // disabled.
        if (contact != null && contact.getId() > 0){
            editProfile.setVisibility(View.VISIBLE);
            etName.setText(contact.getName());
            etName.setEnabled(false);
            etMobile.setText(contact.getNumber());
            etMobile.setEnabled(false);
            etEmail.setText(contact.getEmail());
            etEmail.setEnabled(false);
            etAddress1.setText(contact.getAddress1());
            etAddress1.setEnabled(false);
            etAddress2.setText(contact.getAddress2());
            etAddress2.setEnabled(false);
            etCity.setText(contact.getCity());
            etCity.setEnabled(false);
            etState.setText(contact.getState());
            etState.setEnabled(false);

            // The stored picture is Base64 text; it is decoded back to bytes and then to a bitmap
            // before being drawn as a circle.
            if (contact.getImage() != null){
                byte[] decodedString = Base64.decode(contact.getImage(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                // The last two arguments come from the bitmap width by integer division; a
                // 300-pixel wide image gives (300/3)*100 = 10000 and 300/2 = 150.
                DS_SHAPES sh = new DS_SHAPES(this,decodedByte,
                        true, Color.argb(100,15,15,15),
                        ((decodedByte.getWidth() / 3)*100),
                        decodedByte.getWidth() / 2);
                profilePic.setImageBitmap(sh.getCircleBitmap());
                profilePic.setPadding(2, 2, 2, 2);
            }
        }


        // Unlocks every field and shows the save button; the save handler then sees a contact with
        // an id and calls updateContact.
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Toast.makeText(ContactDetails.this, "Edit Clicked", Toast.LENGTH_SHORT).show();
                    btnSave.setVisibility(View.VISIBLE);
                    etName.setEnabled(true);
                    etMobile.setEnabled(true);
                    etEmail.setEnabled(true);
                    etAddress1.setEnabled(true);
                    etAddress2.setEnabled(true);
                    etCity.setEnabled(true);
                    etState.setEnabled(true);
            }
        });
    }

    /**
     * Shared by the profile picture and the edit-picture icon; it opens the gallery at once when
     * storage access is already available and otherwise asks for it first.
     */
    View.OnClickListener loadImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Below API 23 storage permission is granted at install time, and the mCons flag
            // records an earlier grant, so either case goes straight to the gallery.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mCons.isStoragePermission()) {
                getImageFromGallery();
            } else {
                // The flag may be unset even though the system already holds the grant; in that
                // case the flag is stored and the gallery opens without a prompt.
                if(ContextCompat.checkSelfPermission(ContactDetails.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //STORAGE PERMISSION IS GRANTED
                    mCons.setStoragePermission(true);
                    getImageFromGallery();
                }else {
                    //STORAGE PERMISSION IS NOT GRANTED
                    final AlertDialog.Builder b = new AlertDialog.Builder(ContactDetails.this);
                    // Explains the need before the system prompt; request code 79 is matched again
                    // in onRequestPermissionsResult.
                    b.setIcon(R.mipmap.ic_logo);
                    b.setTitle("Permission Required..!");
                    b.setMessage("To select picture from Gallery DS Branding requires storage permission.");
                    b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(ContactDetails.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 79);
                        }
                    });
                    b.create();
                    b.show();
                }
            }
        }
    };


    /**
     * Handles the answer to the storage request: a grant opens the gallery, a denial that may be
     * asked again offers a retry, and a denial that may not be asked again offers the app's
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        if(grantResults[0]== PackageManager.PERMISSION_GRANTED) {
            // The grant is acted on only for request code 79, the code this activity uses for
            // storage.
            if (requestCode == 79) {
                //STORAGE PERMISSION ARE GRANTED
                mCons.setStoragePermission(true);
                getImageFromGallery();
            }
        }else {
            // This returns true after a plain denial and false once the user has blocked further
            // prompts, which picks one of the two dialogs below.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //USER HAS DENIED BUT CAN BE RE-ASK FOR PERMISSIONS
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                // Retry here simply repeats the system request with the same code, bringing the
                // flow back to this method.
                b.setIcon(R.mipmap.ic_logo);
                b.setTitle("Permission Required..!");
                b.setMessage("You have denied storage permission to DS Branding!\nTo select picture from Gallery DS Branding requires storage permission.");
                b.setPositiveButton("RE_TRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(ContactDetails.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 79);
                    }
                });
                b.setNegativeButton("IM-SURE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                b.create();
                b.show();
            }else {
                //PERMANENTLY DENIED
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                // Here the system would not show its prompt again, so retry sends the user to the
                // settings screen instead.
                b.setIcon(R.mipmap.ic_logo);
                b.setTitle("Permission Required..!");
                b.setMessage("You have denied storage permission to DS Branding!\nTo select picture from Gallery DS Branding requires storage permission.");
                b.setPositiveButton("RE_TRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The "package:" URI opens the details page of this app; the activity is
                        // finished so it is rebuilt when the user returns.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        ContactDetails.this.finish();
                    }
                });
                b.setNegativeButton("IM-SURE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                b.create();
                b.show();
            }
        }
    }


    /**
     * Reads every field, checks the name and number, then writes the changes into the loaded
     * contact, saves it through ContactsMysql and replaces its entry in the mCons list at
     * viewContactPosition.
     */
    private void updateContact() {
        String name = etName.getText().toString();
        String number = etMobile.getText().toString();
        String email = etEmail.getText().toString();
        String address1 = etAddress1.getText().toString();
        String address2 = etAddress2.getText().toString();
        String city = etCity.getText().toString();
        String state = etState.getText().toString();

        // Example: "A" fails this check and "Al" passes; the toast and field error are shown and
        // nothing is written.
        if (name.length() < 2){
            etName.setError("Invalid Name");
            Toast.makeText(ContactDetails.this,"Please enter a valid name", Toast.LENGTH_SHORT).show();
        } else if (number.length() < 10){
            etMobile.setError("Invalid Number");
            Toast.makeText(ContactDetails.this,"Please enter a valid number", Toast.LENGTH_SHORT).show();
        }else if (contact != null && contact.getId() > 0){
            // A null Image means no new picture was picked, so the contact keeps the picture it
            // already had.
            if (Image != null){
                contact.setImage(Image);
            }
            contact.setName(name);
            contact.setNumber(number);
            contact.setEmail(email);
            contact.setAddress1(address1);
            contact.setAddress2(address2);
            contact.setCity(city);
            contact.setState(state);

            ContactsMysql contactsMysql = new ContactsMysql(ContactDetails.this);
            boolean contactUpdated = contactsMysql.updateContacts(contact);
            // The in-memory list is changed only when the database reports success, keeping the
            // two in step.
            if(contactUpdated){
                ArrayList<ContactsList> contactsLists = new ArrayList<>();
                contactsLists = mCons.getContactsList();
                contactsLists.set(viewContactPosition,contact);
                mCons.setContactsList(contactsLists);
                Toast.makeText(ContactDetails.this,"Contact Successfully Updated.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ContactDetails.this,"Contact not updated!", Toast.LENGTH_SHORT).show();
            }
        } else {
            saveNewContact();
        }
    }

    /**
     * Uses the same name and number checks as updateContact, then builds a fresh record, inserts
     * it and, when the insert returns an id, stores that id and appends the record to the mCons
     * list.
     */
    private void saveNewContact() {
        String name = etName.getText().toString();
        String number = etMobile.getText().toString();
        String email = etEmail.getText().toString();
        String address1 = etAddress1.getText().toString();
        String address2 = etAddress2.getText().toString();
        String city = etCity.getText().toString();
        String state = etState.getText().toString();

        if (name.length() < 2){
            etName.setError("Invalid Name");
            Toast.makeText(ContactDetails.this,"Please enter a valid name", Toast.LENGTH_SHORT).show();
        } else if (number.length() < 10){
            etMobile.setError("Invalid Number");
            Toast.makeText(ContactDetails.this,"Please enter a valid number", Toast.LENGTH_SHORT).show();
        }else {
            // The new record replaces the contact field, and the list and the database also
            // receive it.
            contact = new ContactsList();
            contact.setName(name);
            contact.setNumber(number);
            contact.setEmail(email);
            contact.setAddress1(address1);
            contact.setAddress2(address2);
            contact.setCity(city);
            contact.setState(state);
            if (Image != null){
                contact.setImage(Image);
            }
            ContactsMysql contactsMysql = new ContactsMysql(ContactDetails.this);
            long contactId = contactsMysql.addContact(contact);
            // A returned id of zero or less is treated as failure; the contact field still holds
            // the new record without an id, so the next save tries to insert again.
            if(contactId > 0){
                contact.setId((int) contactId);
                ArrayList<ContactsList> contactsLists = new ArrayList<>();

                // A null or empty shared list is replaced by the fresh ArrayList so the add below
                // always has a list to use.
                if(mCons.getContactsList() != null && mCons.getContactsList().size() > 0) {
                    contactsLists = mCons.getContactsList();
                }
                contactsLists.add(contact);
                mCons.setContactsList(contactsLists);
               Toast.makeText(ContactDetails.this,"Contact Successfully Saved.", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(ContactDetails.this,"Contact not saved!", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Both branches build the same picker request; only the request code differs, which sends
     * older systems to saveResult1 and newer ones through OnResult and the crop screen.
     */
    void getImageFromGallery(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            Intent localIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // These extras ask the picker for a square crop of 300 by 300 returned inside the
            // result; pickers that ignore them still return the image URI.
            localIntent.putExtra("crop", "true");
            localIntent.putExtra("outputX", 300);
            localIntent.putExtra("outputY", 300);
            localIntent.putExtra("aspectX", 1);
            localIntent.putExtra("aspectY", 1);
            localIntent.putExtra("return-data", true);
            startActivityForResult(localIntent, RESULT1);
        }
        else
        {
            Intent localIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            localIntent.putExtra("crop", "true");
            localIntent.putExtra("outputX", 300);
            localIntent.putExtra("outputY", 300);
            localIntent.putExtra("aspectX", 1);
            localIntent.putExtra("aspectY", 1);
            localIntent.putExtra("return-data", true);
            startActivityForResult(localIntent, RESULT);
        }
    }
    /**
     * Prepares a picked image for the crop screen: the bitmap read from the URI, or failing that
     * the bitmap under the "data" extra, is stored in mCons before CropImage starts.
     */
    void OnResult(Intent data) {
        try {
            Uri uri = data.getData();
            // The result may be null; it is stored in mCons anyway so a stale bitmap from an
            // earlier pick is cleared.
            Bitmap bipmap = SelectPicture.getBitmapFromResultActivity(context, uri, true);
            mCons.setImageForCrop(bipmap);
            // When no bitmap could be read, the URI is kept in mCons for later use.
            if(bipmap==null){
                if(uri!=null){
                    mCons.setNewProfileImageUri(uri);
                }
            }
            // Some pickers return the picture only as a "data" extra instead of a readable URI, so
            // that is tried as a second source.
            if (bipmap == null){
                try {
                    Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                    if (bitmap != null){
                        mCons.setImageForCrop(bitmap);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The intent is kept so a cancelled crop can still use the original pick through
            // saveResult1.
            mCons.setOnActivityResultDataIntent(data);
            Intent intent = new Intent(context, CropImage.class);
            // Any exception above is only logged, and the crop screen is then never started.
            startActivityForResult(intent, PIC_CROP);
        } catch (Exception e) {
            Log.w("DS_IMAGE_GALLERY_ERROR:", e);
        }
    }

    /**
     * Runs after the crop screen returns OK; the toast appears only when saveProfilePicture
     * reports success.
     */
    void saveCropped(){
        // The return value of this call is not used.
        new ExtraFunctions(this).getStorageDirectory();
        Boolean isFileSaved = false;
        isFileSaved =   saveProfilePicture();
        if(isFileSaved){
            Toast.makeText(this, "Image Successfully Set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the crop output from mCons, as bytes or as a bitmap, turns it into Base64 for the
     * contact and the Image field, and shows a round version.
     */
    @SuppressWarnings("deprecation")
    boolean  saveProfilePicture(){
        boolean saved = false;
        try{
            // If both crop outputs are set, this block runs first and the bitmap block below
            // overwrites its Image and contact picture.
            if (mCons.getCroppedImageBytes() != null){
                String Base64Image = Base64.encodeToString(mCons.getCroppedImageBytes(), Base64.DEFAULT);
                if (contact != null){
                    contact.setImage(Base64Image);
                }
                Bitmap decodedByte = BitmapFactory.decodeByteArray(mCons.getCroppedImageBytes(), 0, mCons.getCroppedImageBytes().length);
                DS_SHAPES sh = new DS_SHAPES(this,decodedByte,
                        true, Color.argb(100,15,15,15),
                        ((decodedByte.getWidth() / 3)*100),
                        decodedByte.getWidth() / 2);
                profilePic.setImageBitmap(sh.getCircleBitmap());
                profilePic.setPadding(2, 2, 2, 2);
                Image = Base64Image;
            }
            // The bitmap is PNG-encoded at quality 100 before Base64 so it can be stored as text
            // like the byte form.
            if (mCons.getCroppedBitmap() != null){
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                Bitmap iconBitmap = mCons.getCroppedBitmap();
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, dataStream);
                String Base64Image = Base64.encodeToString(dataStream.toByteArray(),Base64.DEFAULT);
                if (contact != null){
                    contact.setImage(Base64Image);
                }
                Bitmap decodedByte = mCons.getCroppedBitmap();
                DS_SHAPES sh = new DS_SHAPES(this,decodedByte,
                        true, Color.argb(100,15,15,15),
                        ((decodedByte.getWidth() / 3)*100),
                        decodedByte.getWidth() / 2);
                profilePic.setImageBitmap(sh.getCircleBitmap());
                profilePic.setPadding(2, 2, 2, 2);
                Image = Base64Image;
            }

            // Reached even when neither crop output was present, so true means only that no
            // exception occurred.
            saved = true;
        }catch(Exception e){
            e.printStackTrace();
            Log.w("DS_CONTACT_DETAILS", "ERROR: 273xasc-"+e);
            saved = false;
        }
        return saved;
    }

    /**
     * Turns a gallery result into the profile picture, first by reading a bitmap from the URI and,
     * when that gives nothing or throws, by querying the file path from MediaStore and decoding
     * the file.
     */
    void saveResult1(Intent data){
        boolean saved = false;
        try{
            Uri contentUri = data.getData();
            // Failures here are caught below; the path fallback then runs because saved is still
            // false.
            Bitmap cropped_image = SelectPicture.getBitmapFromResultActivity(ContactDetails.this, contentUri,true);
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (cropped_image != null){
                    // JPEG at quality 100 is used, and the same bytes are decoded again so the
                    // shown image matches what is stored.
                    cropped_image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bitmapdata = stream.toByteArray();
                    String Base64Image = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
                    if (contact != null){
                        contact.setImage(Base64Image);
                    }
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                    DS_SHAPES sh = new DS_SHAPES(this,decodedByte,
                            true, Color.argb(100,15,15,15),
                            ((decodedByte.getWidth() / 3)*100),
                            decodedByte.getWidth() / 2);
                    profilePic.setImageBitmap(sh.getCircleBitmap());
                    profilePic.setPadding(2, 2, 2, 2);
                    Image = Base64Image;
                    saved = true;
                }
            }
            catch (Exception e){
                try {
                    Toast.makeText(ContactDetails.this, ""+e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e1){
                    Log.w("DS_142Err",e1);
                    Toast.makeText(ContactDetails.this, ""+e1.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            // saved stays false when the bitmap was null or encoding threw, which selects the
            // file-path fallback.
            if(saved){
                Toast.makeText(this,"Picture Successfully Set", Toast.LENGTH_SHORT).show();
            }else{
                // The DATA column holds a file path for the image; the cursor is closed in finally
                // even when reading the column fails.
                Uri fullPhotoUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA };
                if(fullPhotoUri != null){
                    Cursor cu = getContentResolver().query(fullPhotoUri, filePathColumn, null, null, null);
                    String path;
                    try {
                        cu.moveToFirst();
                        int myColumnIndex = cu.getColumnIndex(filePathColumn[0]);
                        path = cu.getString(myColumnIndex);
                    } finally {
                        cu.close();
                    }
                    if(path!=null){
                        Bitmap bitmap;
                        bitmap = BitmapFactory.decodeFile(path);
                        // The decoded file is passed through setImageOrientation with its path
                        // before being compressed and stored.
                        bitmap = ExtraFunctions.setImageOrientation(bitmap,path);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if(bitmap != null){
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            String Base64Image = Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT);
                            if (contact != null){
                                contact.setImage(Base64Image);
                            }
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                            DS_SHAPES sh = new DS_SHAPES(this,decodedByte,
                                    true, Color.argb(100,15,15,15),
                                    ((decodedByte.getWidth() / 3)*100),
                                    decodedByte.getWidth() / 2);
                            profilePic.setImageBitmap(sh.getCircleBitmap());
                            profilePic.setPadding(2, 2, 2, 2);
                            Image = Base64Image;
                        }else{
                            Toast.makeText(this,"Second Method to Save Picture is also Failed",Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        catch(NullPointerException e){
            // FileNotFoundException is caught before IOException because it is a subclass;
            // reversing the two would not compile.
            Log.w("DS_CONTACT_DETAILS1",e);
            Toast.makeText(this, "Error: 10-"+e, Toast.LENGTH_SHORT).show();
        }
        catch(FileNotFoundException e){
            Log.w("DS_CONTACT_DETAILS2",e);
            Toast.makeText(this, "Error: 11-"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        catch(IOException e){
            Log.w("DS_CONTACT_DETAILS3",e);
            Toast.makeText(this, "Error: 12-"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){
            Log.w("DS_CONTACT_DETAILS4",e);
            Toast.makeText(this, "Error: 13-"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Routes results by request code: a newer-system pick goes to OnResult, a finished crop to
     * saveCropped, an older-system pick to saveResult1, and a cancelled crop falls back to the
     * original pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data!=null){
            // Both branches make the same call, so the permission flag does not change the
            // outcome.
            if (requestCode==RESULT){
                if (mCons.isStoragePermission()){
                    OnResult(data);
                }
                else {
                    OnResult(data);
                }
            }
            else if (requestCode == PIC_CROP){
                // The crop output is read from mCons, not from the data intent.
                saveCropped();
            }
            else if (requestCode==RESULT1){
                saveResult1(data);
            }
        }
        else if(resultCode==RESULT_CANCELED && requestCode==PIC_CROP){
            // A cancelled crop returns no usable intent, so the intent kept in OnResult is used to
            // set the uncropped image.
            Intent data1=mCons.getOnActivityResultDataIntent();
            saveResult1(data1);
        }
    }
}
