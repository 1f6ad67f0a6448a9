/*
 * Shows one received notification as a screen. onCreate parses the "mData" extra into a
 * NotificationDetails, calls updateNotification for it, and then builds the page in three
 * independent steps, each in its own try so a failure only logs. Images are added first, then the
 * message text, then a link button; the text and button are placed below whichever view was added
 * last, so the order of these steps fixes the layout. The progress bar is hidden when there are no
 * images or when an image finishes loading. Following the link opens Webview and updates the
 * database row again, and pressing back when this is the only activity in its task opens
 * MainActivity.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.List;

public class DSNotification extends AppCompatActivity{
    private static final String TAG = "DS_NOTIFS";
    /**
     * Null when the extra is missing or parsing throws, which leaves every later section empty.
     */
    NotificationDetails details=null;
    int displayHeight;
    int displayWidth;
    DbHelper MYDB;
    ExtraFunctions dse;
    DisplayMetrics displayMetrics;
    RelativeLayout parentLayout;
    ProgressBar pb;
    /**
     * At most one of images and image is set from the notification's URL string: the array when it
     * contains a comma, the single string otherwise.
     */
    String[] images=null;
    String Url=null;
    String UrlText=null;
    String Message=null;
    String image=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ds_notifications);
        MYDB=new DbHelper(this);
        dse=new ExtraFunctions(this);
        ActionBar ab=getSupportActionBar();
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;
        parentLayout=findViewById(R.id.rlDsNotification);
        pb=findViewById(R.id.pbDSNotification);
        try{
            if (getIntent().hasExtra("mData")) {
                String NotificationData = getIntent().getStringExtra("mData");
                details = dse.getNotification(NotificationData);
            }
            if (details!=null){
                // Called with 1 and -1 as soon as the notification is shown; goToWebView and the
                // no-link branch below call it with -1 and 1.
                MYDB.updateNotification(details.get_ID(),1,-1);
                if(ab!=null) {
                    ab.setTitle("  "+details.getTitle());
                    ab.setIcon(R.mipmap.ic_logo);
                    ab.setDisplayShowHomeEnabled(true);
                }
                if(details.getImagesUrls()!=null){
                    // Line breaks are stripped first so a list sent over several lines still
                    // splits cleanly; "a.jpg,\nb.jpg" gives two entries.
                    String imagesUrls=details.getImagesUrls().replace("\r", "").replace("\n", "");
                    if(imagesUrls.contains(",")){
                        images=imagesUrls.split(",");
                    }else{
                        image=imagesUrls;
                    }
                }
                if(details.getUrl()!=null) Url=details.getUrl();
                if(details.getUrlText()!=null) UrlText=details.getUrlText();
                // A message of a single space counts as absent, so no blank text view is added.
                if(details.getMessage()!=null && !details.getMessage().equals(" ")) Message=details.getMessage();
            }
            Log.w("DS_NOTI","Details Successfully Received");
        }catch (Exception e){
            e.printStackTrace();
            Log.w("DS_NOTI","Details Not Received");
        }
        try{
            // && binds tighter than ||, so this reads as a non-empty array or a single URL.
            if(images!=null && images.length>0 || image!=null){
                RelativeLayout IMBUTTON=getImagesLayout(images,Url);
                parentLayout.addView(IMBUTTON);
                Log.w("DS_NOTI","IMAGES INITIATED");
            }else{
                // With no images nothing else would hide the spinner, so it is hidden here.
                if(pb.getVisibility()==View.VISIBLE) pb.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Log.w("DS NOTIFY_DESIGN","ERR1=> "+e);
        }

        try{
            if(Message!=null){
                TextView tv=new TextView(this);
                RelativeLayout.LayoutParams pms=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setPadding(20,20,20,20);
                tv.setTextSize( 15);
                tv.setTextColor(Color.parseColor("#f0f0f0"));
                // Sits under the image block when one was added, otherwise at the top.
                if(parentLayout.getChildCount()>0){
                    pms.addRule(RelativeLayout.BELOW,parentLayout.getChildAt(parentLayout.getChildCount()-1).getId());
                }else{
                    pms.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
                }
                pms.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
                // An ID is set so the button below can anchor to this view with a BELOW rule.
                tv.setId(mCons.getRandom(99,9999999));
                tv.setText(Message);
                tv.setLayoutParams(pms);
                parentLayout.addView(tv);
                Log.w("DS_NOTI","Message Added");
            }
        }catch (Exception e){
            Log.w("DS NOTIFY_DESIGN","ERR2=> "+e);
        }

        try {
            if(Url!=null){
            Button btn=new Button(this);
            // Half the display width, e.g. 540 px on a 1080 px screen.
            RelativeLayout.LayoutParams pm=new RelativeLayout.LayoutParams(displayWidth/2,ViewGroup.LayoutParams.WRAP_CONTENT);

                pm.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            // Anchors to the last child: the message if one was added, else the image block.
            pm.addRule(RelativeLayout.BELOW,parentLayout.getChildAt(parentLayout.getChildCount()-1).getId());
            btn.setLayoutParams(pm);
            if(UrlText!=null){
                btn.setText(UrlText);
            }else{
                btn.setText("VISIT");
            }
            // setBackground exists only from API 16, so older devices keep the default button
            // look.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                btn.setBackground(getResources().getDrawable(R.drawable.rounded_rectangular_shape1));
            btn.setTextColor(Color.parseColor("#f0f0f0"));
            btn.setPadding(10,10,10,10);
            parentLayout.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToWebView(Url);
                }
            });
                Log.w("DS_NOTI","Redirect Button Added");
            }else{
                // With no link there is nothing to follow, so the same -1, 1 update that
                // goToWebView makes is recorded straight away.
                MYDB.updateNotification(details.get_ID(),-1,1);
            }
        } catch (Exception e) {
            Log.w("DS NOTIFY_DESIGN","ERR3=> "+e);
        }
    }

    /**
     * Builds the image block: a two-column grid of square thumbnails for two or more URLs, or one
     * full-width image otherwise.
     */
    private RelativeLayout getImagesLayout(String[] IMAGES,String URL){
        final int numberOfTextViews;
        // A null or one-element array gives 0 or 1 here; both go to the single-image branch, which
        // shows only the image field.
        if(IMAGES!=null && IMAGES.length>0){
            numberOfTextViews = IMAGES.length;
        }
        else
        {
            numberOfTextViews=0;
        }
        RelativeLayout layout=new RelativeLayout(this);
        // Given an ID so the message and button can be placed below this block.
        layout.setId(mCons.getRandom(99,9999999));
        RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.setMargins(0,10,0,10);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
        layout.setLayoutParams(params2);
        if(numberOfTextViews>1){
            // two-column grid of square thumbnails
            int imw=(int)Math.round(displayWidth/2);
            for (int index = 0; index < numberOfTextViews; index++) {
                final String imgUrl=IMAGES[index];
                ImageView tableRow = new ImageView(this);
                // IDs 1, 2, 3 and so on are unique within this layout and never 0, which a BELOW
                // rule would read as no anchor.
                tableRow.setId(index + 1);
                tableRow.setPadding(2,0,2,2);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(imw, imw);
                if (index==0){
                    params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                }
                else if(index==1){
                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                }
                else if(index==numberOfTextViews-1){
                    // An odd count leaves the last image alone in its row, so it is centered; with
                    // an even count the last one is simply the right-hand cell.
                    if(index%2==0){
                        // The child two places back is the thumbnail directly above in the same
                        // column. With five images, index 2 goes below 0, index 3 below 1, and
                        // index 4 below 2.
                        View v=layout.getChildAt(layout.getChildCount()-2);
                        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                        params1.addRule(RelativeLayout.BELOW,v.getId());
                    }else{
                        View v=layout.getChildAt(layout.getChildCount()-2);
                        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        params1.addRule(RelativeLayout.BELOW,v.getId());
                    }
                }
                else{
                    if(index%2==0){
                        //even is Left
                        View v=layout.getChildAt(layout.getChildCount()-2);
                        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        params1.addRule(RelativeLayout.BELOW,v.getId());
                    }else{
                        View v=layout.getChildAt(layout.getChildCount()-2);
                        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        params1.addRule(RelativeLayout.BELOW,v.getId());
                    }
                }
                tableRow.setLayoutParams(params1);
                Log.w("DS_NOTI","IMG"+index+" URL=> "+dse.getLightImageUrl(imgUrl));
                // The URL is passed through getLightImageUrl, and Picasso crops it to a square of
                // imw pixels. The spinner is hidden on the first successful load; a failure leaves
                // it as it is.
                Picasso.get().load(dse.getLightImageUrl(imgUrl)).resize(imw,imw).centerCrop().into(tableRow, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        if(pb.getVisibility()==View.VISIBLE) pb.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError(Exception e) {

                    }
                });
                layout.addView(tableRow);

                tableRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent img_single = new Intent(DSNotification.this, DS_Gallery_Selected_Image.class);
                        // The viewer gets the URL from the list, not the one returned by
                        // getLightImageUrl.
                        img_single.putExtra("SelectedImage", imgUrl);
                        startActivity(img_single);
                    }
                });
            }
            Log.w("DS_NOTI","Multiple Images Added");
        }
        else if(image!=null){
            ImageView iv=new ImageView(this);
            iv.setId(mCons.getRandom(99,9999999));
            // Height equals display width, and FIT_XY stretches the picture to fill that box.
            RelativeLayout.LayoutParams pm2=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,displayWidth);
            pm2.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);

            pm2.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);


            iv.setLayoutParams(pm2);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            layout.addView(iv);
            Log.w("DS_NOTI","Single Image Added");
            // This helper is given the spinner, whereas the grid branch hides it in its Picasso
            // callback.
            dse.downloadAndSetImageFromUrl(image,iv,pb,true,displayMetrics);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a link, a tap opens the image viewer; with one, it follows the link
                    // just as the button does.
                    if(Url==null){
                        Intent intent = new Intent(DSNotification.this ,DS_Gallery_Selected_Image.class);
                        intent.putExtra("SelectedImage", image);
                        startActivity(intent);
                    }else{
                        goToWebView(Url);
                    }
                }
            });
        }
        return layout;
    }

    void goToWebView(String url){

        Intent intent = new Intent(this,Webview.class);
        intent.putExtra("url", url);
        startActivity(intent);
        // Runs on every visit, so repeated taps repeat the update.
        MYDB.updateNotification(details.get_ID(),-1,1);

    }


    public Boolean updateAvailable(int status_code){
        // Always false; status_code is not read.
        return false;
    }

    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
        // When this is the only activity in its task and on top, back launches MainActivity
        // instead of closing; super.onBackPressed is not called then, so this screen is not
        // finished.
        if (taskInfo.get(0).numActivities == 1 && 		taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName())) {

            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            Log.i(TAG, "This is last activity in the stack");
        }
        else
            super.onBackPressed();
    }
}
