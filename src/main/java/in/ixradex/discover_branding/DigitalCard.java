/*
 * Lets a user edit a digital business card. A grid of cards opens section editors, and the profile
 * section gathers text fields and a cropped photo into a JSON string. onCreate reads the window
 * width, binds the views, sizes the grid cells from that width and starts a background request for
 * theme data. Every click goes through one onClick switch, and opening an editor sets editMode,
 * which onBackPressed checks so it can close editors before leaving. The photo goes from the
 * gallery picker to the cropper and back through onActivityResult, and saveProfile later writes
 * the stored file's path into the JSON.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so every card and the profile image send taps to
 * onClick, which tells them apart by view id.
 */
public class DigitalCard extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG="DigitalCard";
    Context context;

    /**
     * Endpoint that prepareThemesData fetches once with a GET; the response body is parsed as a
     * JSON array.
     */
    public static final String THEMES_URL="https://app.example/apps/branding//digitalCardThemes.ds";
    /**
     * Holds the parsed themes. It stays null until a response arrives and parses as a JSON array,
     * so a parse error or a failed request leaves it null.
     */
    private JSONArray themesData=null;

    RelativeLayout digitalCardContainer;
    RelativeLayout cardViewsContainer;
    RelativeLayout profileContainer;
    RelativeLayout imageGalleryContainer;
    RelativeLayout videoGalleryContainer;
    RelativeLayout contactContainer;

    ScrollView profileScroller;
    ScrollView servicesScroller;
    ScrollView imageGalleryScroller;
    ScrollView videoGalleryScroller;
    ScrollView contactScroller;

    CardView profile;
    CardView services;
    CardView imageGallery;
    CardView videoGallery;
    CardView contact;
    CardView saveProfile;

    ImageView ivProfileImage;
    ImageView ivProfileImageEdit;

    /**
     * Window size in pixels, filled in onCreate. If the lookup throws, both stay 0 and
     * setChildsSize then gives each grid cell a size of 0.
     */
    int displayWidth=0;
    int displayHeight=0;

    /**
     * True while an editor scroller is shown; onClick sets it, and onBackPressed or a successful
     * saveProfile clears it.
     */
    boolean editMode=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_card);
        context=this;
        // dse is created here, before the size lookup below, which calls it on API 30 and above.
        dse=new ExtraFunctions(context);

        // The action bar calls are wrapped so that a failure there only logs and does not stop the
        // rest of setup.
        try {
            if(getSupportActionBar()!=null){
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_logo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // find the current window size
        try {
            // Window metrics exist from API 30; older versions fall back to the default display's
            // metrics in pixels.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                // above api 30
                Size size=dse.getScreenSize(getWindowManager().getCurrentWindowMetrics());
                displayHeight=size.getHeight();
                displayWidth=size.getWidth();
            }else{
                // below api 30
                DisplayMetrics dm=new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                displayWidth=dm.widthPixels;
                displayHeight=dm.heightPixels;
            }
        }catch (Exception e){e.printStackTrace();}


        digitalCardContainer=findViewById(R.id.digitalCardContainer);
        cardViewsContainer=findViewById(R.id.rlDigitalCardCardViews);

        profileContainer=findViewById(R.id.rlDigitalCardProfileContainer);
        imageGalleryContainer=findViewById(R.id.rlDigitalCardImageGalleryContainer);
        videoGalleryContainer=findViewById(R.id.rlDigitalCardVideoGalleryContainer);
        contactContainer=findViewById(R.id.rlDigitalCardContactContainer);

        /* find the editor scrollers */
        profileScroller=findViewById(R.id.rlDigitalCardProfileContainerScroller);
        servicesScroller=findViewById(R.id.svDigitalCardServicesContainerScroller);
        imageGalleryScroller=findViewById(R.id.svDigitalCardImagesGalleryScroller);
        videoGalleryScroller=findViewById(R.id.svDigitalCardVideosGalleryScroller);
        contactScroller=findViewById(R.id.svDigitalCardContactScroller);


        /*
         * All CardViews in R.id.rlDigitalCardCardViews
         * */
        profile=findViewById(R.id.cvDigitalCardProfile);

        services=findViewById(R.id.cvDigitalCardServices);

        imageGallery=findViewById(R.id.cvDigitalCardImageGallery);

        videoGallery=findViewById(R.id.cvDigitalCardVideoGallery);

        contact=findViewById(R.id.cvDigitalCardContact);

        // save Profile
        saveProfile=findViewById(R.id.cvDigitalCardButtonSaveProfile);
        saveProfile.setOnClickListener(this);

        /*
         * Profile related UI parts
         * */
        ivProfileImage=findViewById(R.id.ivDigitalCardProfileImage);
        ivProfileImageEdit=findViewById(R.id.ivDigitalCardProfileImageEdit);

        tilProfileName=findViewById(R.id.tilDigitalCardProfileName);
        tilProfileTagLine=findViewById(R.id.tilDigitalCardProfileTagLine);
        tilProfileShortDescription=findViewById(R.id.tilDigitalCardProfileShortDescription);
        tilProfileFullDescription=findViewById(R.id.tilDigitalCardProfileFullDescription);
        tilProfileVision=findViewById(R.id.tilDigitalCardProfileVision);
        tilProfileMission=findViewById(R.id.tilDigitalCardProfileMission);

        // set click listeners
        profile.setOnClickListener(this);
        services.setOnClickListener(this);
        imageGallery.setOnClickListener(this);
        videoGallery.setOnClickListener(this);
        contact.setOnClickListener(this);
        ivProfileImage.setOnClickListener(this);

        // Runs after the size lookup above because it reads displayWidth. The theme request starts
        // last and its result arrives asynchronously.
        setChildsSize(cardViewsContainer);
        prepareThemesData(context);

    }

    /**
     * Makes every direct child of the container a square whose side is 90% of half the screen
     * width. For a width of 1080 px: 1080/2 = 540, minus 54 gives 486 px per side. The halving is
     * integer division done before the float conversion, so an odd width such as 1081 also gives
     * 540 and then 486. Only layout params change, and since this runs in onCreate before the
     * first layout pass, the sizes apply without a further layout request.
     */
    private void setChildsSize(RelativeLayout containerLayout) {
        // get the half of the screen width
        // then decrease it by 10% so the margin looks stable
        float f=displayWidth/2;
        float decrease=0.1F*f;
        int finalWidthHeight=(int)(f-decrease);
        for(int i=0;i<containerLayout.getChildCount();i++){
            View v=containerLayout.getChildAt(i);
            v.getLayoutParams().width=finalWidthHeight;
            v.getLayoutParams().height=finalWidthHeight;
        }
    }


    // loads the card themes from the server
    void prepareThemesData(Context context){
        // onComplete parses the response body into themesData, while a failed request leaves
        // themesData unchanged.
        MyBackgroundWorks.serverRequest(context, THEMES_URL, null,
                "GET", "application/json", new MyBackgroundWorks.ServerRequestListener() {
                    @Override
                    public boolean doBefore() {
                        return true;
                    }

                    @Override
                    public void onComplete(String response) {
                        try {
                            themesData=new JSONArray(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String errorMessage) {

                    }
                });
    }


    private String profileJson;

    ExtraFunctions dse;

    private Menu mainMenu;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // shared menu functionality for all pages
        new menuFunctions(this, item.getItemId()).onClick();
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated from main_menu and kept so that onKeyDown can open it.
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        this.mainMenu=menu;
        return true; /* true-display || false-Don't display */
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A hardware menu key press runs the main_menu item's action and returns true so the event
        // stops here; other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_MENU) {
            mainMenu.performIdentifierAction(R.id.main_menu, 0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    void viewProfileEditor(){
        LinearLayout ll=new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setPadding(10, 10, 10, 10);
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch (id){
            case R.id.cvDigitalCardProfile:
                // show the profile editor
                profileScroller.setVisibility(View.VISIBLE);
                setEditMode(true);
                Toast.makeText(context, "R.id.cvDigitalCardProfile", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ivDigitalCardProfileImage:
            case R.id.ivDigitalCardProfileImageEdit:
                // The gallery picker opens only when storage permission is recorded as granted.
                // Otherwise FirstPage asks for it, and on grant the flag is saved and the same
                // gallery intent starts, so the next tap skips the request.
                if(mCons.isStoragePermission()){
                    Intent iGALLERY=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // PROFILE_REQUEST tags this result so that onActivityResult sends the picked
                    // image on to the cropper.
                    startActivityForResult(iGALLERY, PROFILE_REQUEST);
                }else{
                    FirstPage.checkStoragePermission(this, this, new FirstPage.onPermissionRequestCallback() {
                        @Override
                        public void onStorageGranted() {
                            mCons.setStoragePermission(true);
                            // when you grant the permission
                            Intent iGALLERY=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(iGALLERY, PROFILE_REQUEST);
                        }
                        @Override
                        public void onDeclined() {
                            Toast.makeText(context, "Storage Permission is Required!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.cvDigitalCardServices:
                // show the services editor
                servicesScroller.setVisibility(View.VISIBLE);
                setEditMode(true);
                Toast.makeText(context, "R.id.cvDigitalCardServices", Toast.LENGTH_SHORT).show();
                break;
            // Image gallery, video gallery and contact cards only show a toast; they open no
            // editor and leave edit mode unchanged.
            case R.id.cvDigitalCardImageGallery:
                Toast.makeText(context, "R.id.cvDigitalCardImageGallery", Toast.LENGTH_SHORT).show();
                break;
            case R.id.cvDigitalCardVideoGallery:
                Toast.makeText(context, "R.id.cvDigitalCardVideoGallery", Toast.LENGTH_SHORT).show();
                break;
            case R.id.cvDigitalCardContact:
                Toast.makeText(context, "R.id.cvDigitalCardContact", Toast.LENGTH_SHORT).show();
                break;
            case R.id.cvDigitalCardButtonSaveProfile:
                saveProfile();
                break;
        }

    }

    public boolean isEditMode(){return editMode;}
    public void setEditMode(boolean b){this.editMode=b;}

    @Override
    public void onBackPressed() {
        // Back first closes the profile and services scrollers and leaves edit mode. Only when no
        // editor is open does it fall through to the default behaviour.
        if(isEditMode()){
            setEditMode(false);
            // close editor here
            profileScroller.setVisibility(View.GONE);
            servicesScroller.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }
    TextInputLayout tilProfileName;
    TextInputLayout tilProfileTagLine;
    TextInputLayout tilProfileShortDescription;
    TextInputLayout tilProfileFullDescription;
    TextInputLayout tilProfileVision;
    TextInputLayout tilProfileMission;

    /**
     * Reads six fields, checks four of them, and stores the result as a JSON string through
     * setProfileJson. Each check runs even after an earlier one fails, so every invalid field
     * shows its error in a single pass. Lengths are counted in characters: a name "Al" (2) fails
     * and "Ali" (3) passes. Vision and mission are saved as typed, even when empty.
     */
    void saveProfile(){
        String name=tilProfileName.getEditText().getText().toString();
        String shortName=tilProfileTagLine.getEditText().getText().toString();
        String shortDescription=tilProfileShortDescription.getEditText().getText().toString();
        String fullDescription=tilProfileFullDescription.getEditText().getText().toString();
        String vision=tilProfileVision.getEditText().getText().toString();
        String mission=tilProfileMission.getEditText().getText().toString();
        boolean valid=true;

        // A passing field has both its error text and its error state cleared, so an error from an
        // earlier attempt disappears once the field is corrected.
        if(name.isEmpty()||name.length()<3){
            tilProfileName.setError("Invalid Profile Name!");
            tilProfileName.setErrorEnabled(true);
            valid=false;
        }else{
            tilProfileName.setError(null);
            tilProfileName.setErrorEnabled(false);
        }

        if(shortName.isEmpty()||shortName.length()<3){
            tilProfileTagLine.setError("Invalid Occupation/Designation!");
            tilProfileTagLine.setErrorEnabled(true);
            valid=false;
        }else{
            tilProfileTagLine.setError(null);
            tilProfileTagLine.setErrorEnabled(false);
        }

        // The short description needs at least 20 characters and the full description at least 50,
        // counted the same way as the name.
        if(shortDescription.isEmpty()||shortDescription.length()<20){
            tilProfileShortDescription.setError("Required at least 20 words!");
            tilProfileShortDescription.setErrorEnabled(true);
            valid=false;
        }else{
            tilProfileShortDescription.setError(null);
            tilProfileShortDescription.setErrorEnabled(false);
        }

        if(fullDescription.isEmpty()||fullDescription.length()<50){
            tilProfileFullDescription.setError("Required at least 50 words.");
            tilProfileFullDescription.setErrorEnabled(true);
            valid=false;
        }else{
            tilProfileFullDescription.setError(null);
            tilProfileFullDescription.setErrorEnabled(false);
        }

        // Any error state set above ends this method here. Otherwise the JSON is built and stored
        // from the text the fields hold at this point.
        if(!valid){
            return;
        }
        JSONObject profileJson=new JSONObject();
        try {
            profileJson.put("name", name);
            profileJson.put("designation", shortName);
            profileJson.put("shortDescription", shortDescription);
            profileJson.put("fullDescription", fullDescription);
            profileJson.put("vision", vision);
            profileJson.put("mission", mission);
            // With no cropped image the value is null, and org.json's put removes a key given a
            // null value, so "image" is absent from the JSON in that case.
            profileJson.put("image", profileImageFile!=null?profileImageFile.getPath():null);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The editor is hidden and edit mode cleared only after the JSON is stored; a failed check
        // or a JSON error leaves the editor open.
        setProfileJson(profileJson.toString());
        profileScroller.setVisibility(View.GONE);
        setEditMode(false);
    }


    // picked image goes to the cropper, the cropped image becomes the profile image
    private static final int PROFILE_REQUEST = 1234;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked gallery URI starts the crop activity aimed back at this activity, and the
        // crop result returns through the second branch. Any result other than RESULT_OK in either
        // step is ignored.
        if (resultCode == RESULT_OK && requestCode == PROFILE_REQUEST) {
            Uri uri = data.getData();
            if (uri != null) {
                CropImage.activity(uri).start(this);
            }
        }else if(resultCode == RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            Uri uri;
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            uri = result.getUri();

            // when image is cropped
            File f=new File(uri.getPath());
            setProfileImageFile(f);
            Bitmap b=BitmapFactory.decodeFile(f.getPath());
            setProfileImageBitmap(b);
            Bitmap bb=DS_SHAPES.get(context).circleBitmap(profileImageBitmap,false,0,0.0F);
            ivProfileImage.setImageBitmap(bb);
        }
    }

    /**
     * Set from the crop result; saveProfile writes its path into the JSON.
     */
    private File profileImageFile;
    public void setProfileImageFile(File f){this.profileImageFile=f;}
    public File getProfileImageFile(){return this.profileImageFile;}

    private Bitmap profileImageBitmap;
    public void setProfileImageBitmap(Bitmap profileImageBitmap){this.profileImageBitmap=profileImageBitmap;}
    public Bitmap getProfileImageBitmap(){return this.profileImageBitmap;}

    /**
     * Holds the last JSON saved by saveProfile, and is null until a save succeeds.
     */
    public void setProfileJson(String s){this.profileJson=s;}
    public String getProfileJson(){return this.profileJson;}
}
