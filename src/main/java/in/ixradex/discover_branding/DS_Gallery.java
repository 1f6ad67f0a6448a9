/*
 * Shows a grid of branding images for one category, loaded either from the local offline-image
 * database or from the server, and lets the user open an image or multi-select downloaded images
 * to delete their local files. onCreate picks the source from the launching intent. A category
 * extra runs viewGallery, which reads local rows and falls back to GallerySync when there are
 * none; otherwise GallerySync posts an encrypted request and merges each returned id with any
 * offline path stored locally. Both loaders fill ds_gallery_list, then on the UI thread sort it
 * and attach a new adapter. The adapter's click and long-click listeners drive the selection state
 * held in selections and selectionsList. When opened in picking mode, the image chosen in the
 * viewer is relayed back to the caller as this activity's result.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns ds_gallery_list, adapter, selectionsList and pd, which are shared with its
 * worker threads. The threads append to ds_gallery_list off the main thread, while adapter
 * creation and grid updates are posted to the UI thread.
 */
public class DS_Gallery extends AppCompatActivity {
    private static final String TAG="DS_Gallery";
    Context context;
    /**
     * GETER is the category name taken from the intent. It becomes the action bar title, the
     * CATEGORY filter of the local query and the CATEGORY field of the server request. It stays
     * null when neither expected extra is present.
     */
    String GETER,IMAGESURL;
    ExtraFunctions dse;
    GridView gvDS_Gallery;
    ArrayList<DS_Gallery_List> ds_gallery_list;
    UserDetails ud;
    ProgressBar progress;
    Button delete;
    MyBackgroundWorks backgroundWorks;
    /**
     * When true, the local database is read first through viewGallery; when false, the images come
     * straight from the server through GallerySync.
     */
    boolean checkOffline;
    /**
     * True while multi-select mode is on; in that mode a tap toggles an item's selection instead
     * of opening the viewer.
     */
    private boolean selections;
    /**
     * disableLoadInSelect is only forwarded to the viewer. isPendingImageLoaded makes the viewer
     * start for a result, so the image chosen there can be handed back to this activity's caller.
     */
    boolean disableLoadInSelect = false, isPendingImageLoaded = false;
    private Menu mainMenu;
    /**
     * Request code that onActivityResult matches to recognise the viewer's pick result.
     */
    private final int LoadCreateBackground = 135;
    JSONArray offlineData = null;
    /**
     * Null until a load finishes, then replaced by a new adapter on each successful load.
     */
    private DS_Gallery_Adapter adapter = null;
    /**
     * Items picked in selection mode. It is kept null rather than empty, so a null check means
     * nothing is selected.
     */
    ArrayList<DS_Gallery_List> selectionsList;
    public boolean isCheckOffline() {
        return checkOffline;
    }

    public void setCheckOffline(boolean checkOffline) {
        this.checkOffline = checkOffline;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_gallery);
        // A "childCategory" extra selects the offline-first path and "Last10Images" the online
        // path. With neither extra, GETER stays null and checkOffline keeps its default of false,
        // so the server path runs with a null category.
        if(getIntent().hasExtra("childCategory")){
            GETER = getIntent().getStringExtra("childCategory");
            setCheckOffline(true);
        }else if(getIntent().hasExtra("Last10Images")){
            GETER = getIntent().getStringExtra("Last10Images");
            setCheckOffline(false);
        }
        backgroundWorks = new MyBackgroundWorks(this);
        try{
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            if (GETER != null){
                getSupportActionBar().setTitle(GETER);
            }

        }catch (Exception e){
            Log.w("DS Nav:",e);
        }
        context = this;
        dse = new ExtraFunctions(this);
        gvDS_Gallery = findViewById(R.id.gvDS_Gallery);
        progress = findViewById(R.id.pbDS_Gallery);
        progress.setVisibility(View.VISIBLE);
        delete = findViewById(R.id.btnDSGalleryDeleteSelections);
        ds_gallery_list = new ArrayList<>();
        IMAGESURL = mCons.getRegistrationUrl();
        if(getIntent().hasExtra("disableLoadInSelect"))
            disableLoadInSelect = getIntent().getBooleanExtra("disableLoadInSelect", false);
        if(getIntent().hasExtra("isPendingImageLoaded"))
            isPendingImageLoaded = getIntent().getBooleanExtra("isPendingImageLoaded", false);
        if(isCheckOffline()){
            // Starts the local load on a new thread 100 ms later, after onCreate has returned.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new viewGallery(DS_Gallery.this).start();
                }
            },100);
        }else{
            // Without a network the NetError screen is started and this activity is not finished.
            if(mCons.isNetworkAvailable){

                new GallerySync(context,"https://gallery.example/apps/dsBranding/","getImages",GETER).start();

            }else{
                context.startActivity(new Intent(this, NetError.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // ud is read after the loaders have been started. It is only used when building the
        // message text in GallerySync's no-images dialog, where it is null-checked.
        ud = mCons.getUserDetails();
    }

    //GridView/ListView item selector
    void selectListener(int pos){
        // pos comes from the clicked view's tag and indexes ds_gallery_list. offlinePath is added
        // only when a local file is recorded for the item. In picking mode the viewer is started
        // for a result under LoadCreateBackground; otherwise it is started plainly. Failures such
        // as an out-of-range position are only logged.
        try {

            Intent intent = new Intent(this, DS_Gallery_Selected_Image.class);
            intent.putExtra("SelectedImage", ds_gallery_list.get(pos).getImage());
            if(ds_gallery_list.get(pos).getOfflineImage() != null)
                intent.
                        putExtra("offlinePath", ds_gallery_list.get(pos).getOfflineImage());
            intent.putExtra("disableLoadInSelect", disableLoadInSelect);
            if(isPendingImageLoaded){
                intent.putExtra("isPendingImageLoaded", true);
                startActivityForResult(intent, LoadCreateBackground);
            }
            else
                startActivity(intent);
        }catch (Exception e){
            Log.w("DS_GALLERY_S_LISTENER",e);
        }
    }

    /**
     * Each grid item's tag must hold its position as an Integer, or the cast throws. In selection
     * mode the tap toggles the item instead of opening it.
     */
    View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isSelections()){

                AddItemInSelections(v);

            }else{
                selectListener((int) v.getTag());
            }

        }
    };

    /**
     * Entering selection mode hides the delete button until AddItemInSelections shows it for a
     * non-empty selection. Leaving the mode does not touch the button, so callers hide it
     * themselves.
     */
    public void setSelections(boolean selections) {
        this.selections = selections;
        if(this.selections){
            delete.setVisibility(View.GONE);
        }
    }

    public boolean isSelections() {
        return selections;
    }

    /**
     * A long press always enters selection mode and toggles the pressed item. Returning true
     * consumes the event, so no normal click is delivered after it.
     */
    View.OnLongClickListener imageSelector = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            try{
                setSelections(true);
                AddItemInSelections(view);
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * The confirmation appears only when at least one item is selected. Dismissing it without
     * pressing Delete leaves the selection as it is.
     */
    public void deleteSelections(View view)
    {
        if (selectionsList != null && selectionsList.size() > 0){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setIcon(R.mipmap.ic_logo);
            dialog.setMessage("Are you sure to delete selected images from offline images?");
            dialog.setTitle("Please Confirm");
            dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    removeImagesFromDb();
                }
            });
            dialog.show();
        }
    }
    /**
     * For each selected item, its row is re-read by _ID instead of trusting the item's own path.
     * The file is deleted first, and only after a successful delete is OFFLINE set to null and the
     * matching adapter entries cleared. Rows without an OFFLINE value, or whose file no longer
     * exists, are skipped with both the file and the row untouched.
     */
    void removeImagesFromDb(){
        if(selectionsList != null && selectionsList.size() > 0){
            for(DS_Gallery_List list : selectionsList)
            {
                Cursor c = null;
                try{
                    // A fresh writable database is opened for each selected item and closed at the
                    // end of that item's step.
                    SQLiteDatabase sql = new OfflineGallery(this).getWritableDatabase();
                    if(sql.isOpen()){
                        c = sql.query(OfflineGallery.TABLE_IMAGES,OfflineGallery.columnsWithOffline,"_ID = ?",new String[]{String.valueOf(list.getId())},null,null,null);
                        if(c != null && c.moveToFirst()){
                            String offline = c.getString(c.getColumnIndex("OFFLINE"));
                            if(offline != null){
                                int id = c.getInt(c.getColumnIndex("_ID"));
                                File path = new File(offline);
                                if(path.exists()){
                                    if(path.delete()){
                                        Log.w("DS_FILE_DELETED","File: "+offline);
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.putNull("OFFLINE");
                                        // The outcome of the update is only logged, and the
                                        // adapter entries are cleared whether or not a row
                                        // changed.
                                        if(sql.update(OfflineGallery.TABLE_IMAGES,contentValues,"_ID = ?",new String[]{String.valueOf(id)}) > 0){
                                            Log.w("DS_FILE_DELETED","DB UPDATED");
                                        }else{
                                            Log.w("DS_FILE_DELETED","DB NOT UPDATED");
                                        }
                                        if(adapter != null && adapter.getCount() > 0){
                                            for(int i=0;i<adapter.getCount();i++){
                                                DS_Gallery_List l1 = adapter.getItem(i);
                                                if(l1 != null && l1.getOfflineImage() != null){
                                                    // Entries are matched by path equality, so every
                                                    // adapter item sharing the deleted path loses its
                                                    // offline path and its selected flag.
                                                    if(l1.getOfflineImage().equals(offline)){
                                                        l1.setOfflineImage(null);
                                                        l1.setSelected(false);
                                                    }
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    }else{
                                        Log.w("DS_FILE_NOT_DELETED","File: "+offline);
                                    }
                                }
                            }
                        }
                        sql.close();
                    }else{
                        Log.w("DS_GALLERY_SQL","ERROR:194 DB IS NOT OPENED");
                    }
                }catch (SQLiteException e){
                    Log.w("DS_GALLERY_SQL","ERROR: "+e);
                }catch (Exception e){
                    Log.w("DS_GALLERY_REMOVE_DBIMS","ERROR: "+e);
                }finally {
                    if(c != null)
                        c.close();
                }

            }
            // Selection mode ends after the loop, however many of the deletions succeeded.
            selectionsList = null;
            setSelections(false);
            delete.setVisibility(View.GONE);
        }
    }

    public void setInfoDialogVisible(boolean infoDialogVisible) {
        this.infoDialogVisible = infoDialogVisible;
    }

    public boolean isInfoDialogVisible() {
        return infoDialogVisible;
    }

    /**
     * Set by either loader when any loaded item has an offline path. It is read after loading to
     * decide whether ViewInformationDialog runs.
     */
    private boolean infoDialogVisible = false;
    /**
     * The dialog explains the grey background of downloaded images. It is shown only when the
     * foreground service is not working and the stored answer is absent or "not checked". Pressing
     * OK stores the checkbox state, so ticking it suppresses later dialogs, while dismissing the
     * dialog any other way stores nothing. It can be called from worker threads, so show is posted
     * with runOnUiThread.
     */
    void ViewInformationDialog(){

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Information");
        dialog.setIcon(R.mipmap.ic_logo);
        dialog.setMessage("Light Grey Background images are offline images which you already have downloaded in your mobile memory.\n" +
                "You can select that with long press on it and delete it.\n" +
                "But still view on runtime with internet availability");
        View view = LayoutInflater.from(this).inflate(R.layout.do_not_ask_again, null);
        CheckBox doNotAskAgain = view.findViewById(R.id.checkBoxDoNotAskAgain);
        doNotAskAgain.setText("Don't show again");
        dialog.setView(view);
        String res = dse.readLocalFile("files", "DS_Gallery_INFO_MESSAGE");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String s = "not checked";
                if(doNotAskAgain.isChecked())
                    s = "checked";
                dse.saveOrEditLocalFile("files", "DS_Gallery_INFO_MESSAGE", s, false);
                dialogInterface.dismiss();
            }
        });
        // On a first run the answer file does not exist yet, so res is null and the dialog is
        // shown.
        if(!mCons.isForegroundServiceWorking() && (res == null || res.equals("not checked")))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
    }

    @Override
    public void onBackPressed()
    {
        // In selection mode, back leaves the mode, clears the selected flag of every adapter item,
        // hides the delete button and keeps the screen open. If that throws, the default back
        // handling runs.
        if(isSelections()){
            try{
                setSelections(false);
                selectionsList = null;
                if(adapter != null && adapter.getCount() >0){
                    for(int i=0;i<adapter.getCount(); i++){
                        DS_Gallery_List list = adapter.getItem(i);
                        list.setSelected(false);
                    }
                    adapter.notifyDataSetChanged();
                }
                delete.setVisibility(View.GONE);
            }catch(Exception e){
                e.printStackTrace();
                super.onBackPressed();
            }
        }else
            super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try{
            // Each time the menu is prepared, the reload-gallery entry inside the main_menu
            // submenu is hidden and disabled; other entries are untouched.
            for(int i=0;i<menu.size();i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.main_menu) {
                    SubMenu sub = item.getSubMenu();
                    for(int j=0;j<sub.size(); j++){
                        MenuItem subItem = sub.getItem(j);
                        if(subItem.getItemId() == R.id.main_menu_reload_gallery_data){
                            subItem.setEnabled(false);
                            subItem.setVisible(false);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item id, including home/up, is handed to menuFunctions, and the selection is
        // always reported as handled.
        new menuFunctions(this,item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.main_menu,menu);
        // Kept for onKeyDown. It is null until the options menu has been created.
        this.mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the main_menu submenu directly and is consumed.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU){

            mainMenu.performIdentifierAction(R.id.main_menu,0);
            return true;

        }else
            return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying data from the viewer's pick request is relayed. Its "image"
        // extra is copied into a new intent and returned as this activity's result, then the
        // activity finishes, so the pick reaches whoever started the gallery. Cancelled or other
        // results are ignored and the gallery stays open.
        if(resultCode == RESULT_OK && data != null){
            if(requestCode == LoadCreateBackground){
                Intent intent = new Intent();
                intent.putExtra("image", data.getStringExtra("image"));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Sends one request to the server and fills ds_gallery_list from the reply. It is started from
     * onCreate's online path, or from viewGallery when the local database has no rows for GETER.
     */
    public class GallerySync extends Thread{
        Context context;
        String url,method,category,post=null;
        JSONArray jsonArray;
        JSONObject jsonObject;
        MyBackgroundWorks backgroundWorks;
        OfflineGallery gallery;
        /**
         * Each instance opens its own OfflineGallery helper, which is used for the per-item
         * offline lookups.
         */
        GallerySync(Context context, String url,String method,String category){
            this.context = context;
            this.url = url;
            this.category = category;
            this.method = method;
            gallery = new OfflineGallery(context);
            backgroundWorks = new MyBackgroundWorks(context);

        }

        @Override
        public void run() {
            super.run();
            // The device id is sent as IMEI and is also used to derive the VALIDATION code.
            String imei = dse.getDeviceID();
            JSONObject o = new JSONObject();
            try {
                o.put("METHOD", "getImages");
                o.put("VALIDATION", dse.getPostCode(imei));
                o.put("IMEI", imei);
                o.put("CATEGORY",GETER);
                // The whole JSON object is encrypted with MFunctions. If building it throws, post
                // stays null and the thread ends without sending anything.
                post = MFunctions.encrypt(o.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("DS_GALLERY","PRE_EXECUTE=> "+e);
            }

            if(post == null){
                Log.w(TAG,"run: invalid post data!");
                return;
            }
            String data="";
            try {
                // The request body has the form data=<encrypted JSON>&method=GetImagesMethod, with
                // every part form-encoded as UTF-8.
                data = URLEncoder.encode("data","UTF-8")+"="+URLEncoder.encode(post,"UTF-8")+"&"
                        +URLEncoder.encode("method","UTF-8")+"="+URLEncoder.encode("GetImagesMethod","UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(data == null)
                Log.w(TAG,"run: post data not initiated");
            else {
                MyBackgroundWorks.serverRequest(context, url, data, "POST", "application/x-www-form-urlencoded",
                        new MyBackgroundWorks.ServerRequestListener() {
                            @Override
                            public void onComplete(String s) {
                                boolean msg = false;
                                try {
                                    // If decryption throws, s keeps the raw reply and the parsing
                                    // below works on that text.
                                    s = MFunctions.decrypt(s);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    jsonObject = new JSONObject(s);
                                    Log.w(TAG,"onComplete: "+jsonObject.toString());
                                    // Items are added only for a reply whose "result" is true.
                                    // Each Server_Response entry needs "url" and "id"; a missing
                                    // key throws JSONException, which stops the loop and keeps the
                                    // items added before it.
                                    if(jsonObject.has("result") && jsonObject.getBoolean("result")){

                                        jsonArray = jsonObject.getJSONArray("Server_Response");
                                        for(int i = 0;i<jsonArray.length();i++){
                                            JSONObject o = jsonArray.getJSONObject(i);
                                            DS_Gallery_List dl = new DS_Gallery_List();
                                            dl.setImage(o.getString("url"));
                                            dl.setId(o.getInt("id"));
                                            Cursor c = null;
                                            try{
                                                SQLiteDatabase sql = gallery.getReadableDatabase();
                                                if(sql.isOpen()){
                                                    // The server id is looked up in the local table to
                                                    // attach any stored offline path, so downloaded
                                                    // images can be marked and selected for deletion.
                                                    c = sql.query(OfflineGallery.TABLE_IMAGES,OfflineGallery.columnsWithOffline,"_ID = ?",new String[]{String.valueOf(dl.getId())},null,null,null);
                                                    if(c != null && c.moveToFirst()){
                                                        dl.setOfflineImage(c.getString(c.getColumnIndex("OFFLINE")));
                                                        if(dl.getOfflineImage() != null){
                                                            setInfoDialogVisible(true);
                                                        }
                                                    }
                                                    sql.close();
                                                }else{
                                                    Log.w("DS_EXTRA_SQL","GET CATEGORIES ERROR: DB IS NOT OPENED!");
                                                }
                                            }catch(SQLiteException e){
                                                e.printStackTrace();
                                            }finally {
                                                if(c != null)
                                                    c.close();
                                            }
                                            ds_gallery_list.add(dl);
                                        }
                                    }else{
                                        // msg marks the no-images case, so the UI step shows the
                                        // coming-soon dialog instead of a grid.
                                        msg = true;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context,"Images not found in this category!",Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        msg = true;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Copies are needed because values captured by the runnable must
                                // be effectively final.
                                boolean finalMsg = msg;
                                String finalS = s;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // There are three outcomes. A reply of "0" is not JSON, so
                                        // parsing throws and msg stays false, which leads to the
                                        // error toast and back. Any other non-null reply with msg
                                        // false builds the grid from whatever items were added,
                                        // which is empty when parsing failed. msg true or a null
                                        // reply shows the dialog.
                                        if(finalS != null && !finalMsg){
                                            if(finalS.equals("0")){
                                                Toast.makeText(DS_Gallery.this,"Something went wrong when try to fetch images! Please Try Again",Toast.LENGTH_LONG).show();
                                                // Selection mode is normally off here, so back falls
                                                // through to the default and closes the activity.
                                                onBackPressed();
                                            }else{
                                                // The sort relies on DS_Gallery_List's natural
                                                // ordering. The positions stored in the item views'
                                                // tags index this sorted list.
                                                Collections.sort(ds_gallery_list);
                                                adapter = new DS_Gallery_Adapter(getApplicationContext(),R.layout.ds_gallery_item,ds_gallery_list);
                                                adapter.setImageSelector(imageSelector);
                                                adapter.setSelectListener(selectListener);
                                                gvDS_Gallery.setAdapter(adapter);
                                            }
                                        }else{
                                            // The dialog is not cancelable, and both of its
                                            // buttons finish the activity. "Send Message" first
                                            // opens a message link whose subject is the customer
                                            // id, when ud is known, followed by GETER.
                                            Alertdialog alertdialog = new Alertdialog(context,GETER,"In This Section Images will be Coming Soon!\n" +
                                                    "If you want we make a Special Image for you then Please Send A WhatsApp Message with Your Idea of Branding to +910000000000.\n" +
                                                    "Then We Make a Image for You and Provide in this Section!");
                                            alertdialog.setPositiveButton("Send Message", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Intent wa = new Intent(Intent.ACTION_VIEW);
                                                    wa.setData(Uri.parse("https://wa.me/"+"910000000000"+"/?text="+ URLEncoder.encode("Subject: "+(ud != null?ud.getCUST_ID()+"-":"")+GETER+"\n"+
                                                            "Message: Please Provide me a Image for (Your Idea of Branding Here)")));
                                                    context.startActivity(wa);
                                                    finish();
                                                }
                                            });
                                            alertdialog.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    finish();
                                                }
                                            });
                                            alertdialog.SetCancelable(false);
                                            alertdialog.ShowDialog();
                                        }
                                        // The progress bar is hidden for every onComplete outcome.
                                        // The info dialog follows only when an offline image was
                                        // found.
                                        progress.setVisibility(View.GONE);

                                        if(isInfoDialogVisible()){
                                            ViewInformationDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailed(String s) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failure only shows its text as a toast; the list and
                                        // adapter are left unchanged.
                                        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public boolean doBefore() {
                                return true;
                            }
                        });
            }
        }

    }
    /**
     * pd is shared by viewGallery's posted runnables. Null means no dialog exists, so at most one
     * is created per load, and it is reset after the load ends.
     */
    ProgressDialog pd = null;
    /**
     * Loads the category's rows from the local database while a horizontal progress dialog reports
     * the count read. It then either shows the rows or hands off to GallerySync when there are
     * none.
     */
    public class viewGallery extends Thread{
        OfflineGallery gallery = null;
        public viewGallery(Context context){
            gallery = new OfflineGallery(context);

        }

        @Override
        public void run() {
            // Creating the dialog is posted to the main looper because this worker thread cannot
            // touch views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(pd == null){
                        pd = new ProgressDialog(DS_Gallery.this);
                        pd.setIcon(R.mipmap.ic_logo);
                        pd.setMessage("Please wait...");
                        pd.setProgress(0);
                        pd.setMax(100);
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pd.show();
                    }

                }
            });
            Cursor c = null;
            // stays true unless the opened database has no rows for this category
            boolean hasRows = true;
            try{
                SQLiteDatabase sql = gallery.getReadableDatabase();
                if(sql.isOpen()){
                    c = sql.query(OfflineGallery.TABLE_IMAGES,new String[]{"_ID","NAME","URL","CATEGORY","OFFLINE"},
                            "CATEGORY = ?",new String[]{GETER}, null,null,null);
                    if(c != null && c.moveToFirst()){
                        // The loop reads the current row and then advances the cursor, breaking
                        // once moveToNext fails, so each row is read exactly once.
                        for(int j = 0; ;j++){
                            DS_Gallery_List dgl = new DS_Gallery_List();
                            dgl.setImage(c.getString(c.getColumnIndex("URL")));
                            dgl.setId(c.getInt(c.getColumnIndex("_ID")));
                            dgl.setOfflineImage(c.getString(c.getColumnIndex("OFFLINE")));
                            if(dgl.getOfflineImage() != null){
                                setInfoDialogVisible(true);
                            }
                            ds_gallery_list.add(dgl);
                            int finalJ = j;
                            final Cursor finalC = c;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The progress value is a percentage made with integer
                                    // division: with 4 rows it posts 25, 50, 75 and 100, and with
                                    // 3 rows 33, 66 and 100.
                                    pd.setProgress((finalJ+1)*100/finalC.getCount());
                                }
                            });
                            if(!c.moveToNext())
                                break;
                        }
                    }else{
                        hasRows = false;
                    }
                    sql.close();
                }else{
                    Log.w("DS_GALLERY_SQL","ERROR: DB IS NOT OPENED!");
                }
            }catch (SQLiteException e){
                Log.w("DS_GALLERY_SQL","ERROR: "+e);
            }finally {
                if(c != null)
                    c.close();
            }
            // With no local rows, the network fetch for the same category takes over and builds
            // the grid itself. A query failure or an unopened database leaves hasRows true, so an
            // empty grid is attached instead.
            if(!hasRows){
                new GallerySync(context,"https://gallery.example/apps/dsBranding/","getImages",GETER).start();
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sorting and listener wiring match GallerySync's success path, so
                        // positions and taps behave the same for both sources.
                        Collections.sort(ds_gallery_list);
                        adapter = new DS_Gallery_Adapter(getApplicationContext(),R.layout.ds_gallery_item,ds_gallery_list);
                        adapter.setSelectListener(selectListener);
                        adapter.setImageSelector(imageSelector);
                        gvDS_Gallery.setAdapter(adapter);
                        progress.setVisibility(View.GONE);
                    }
                });
            }
            // This runs on the worker thread, and the dialog posts its own show. In the fallback
            // case no item was read here, so the flag is still false and GallerySync shows the
            // dialog later if needed.
            if(isInfoDialogVisible()){
                ViewInformationDialog();
            }
            // One second after loading ends, the progress dialog is dismissed and pd cleared, so
            // the next load creates a fresh one.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pd != null){
                        if(pd.isShowing()){
                            pd.dismiss();
                            pd = null;
                        }
                    }
                }
            },1000);
        }
    }
    /**
     * Toggles the item at the view's tag position, using the adapter currently attached to the
     * grid. The selected flag flips only for downloaded items, meaning a non-null offline path;
     * other items get a toast. Membership in selectionsList and the background colour still toggle
     * for every item, using DS_Gallery_List's equals. removeImagesFromDb later skips an item that
     * was not downloaded, because its row has no OFFLINE value.
     */
    void AddItemInSelections(View view){
        try{
            if(selectionsList == null)
                selectionsList = new ArrayList<>();
            int pos = (int)view.getTag();
            DS_Gallery_Adapter adapter = (DS_Gallery_Adapter)gvDS_Gallery.getAdapter();
            DS_Gallery_List dl = adapter.getItem(pos);
            if(adapter != null && adapter.getCount() > 0){
                DS_Gallery_List ad_item = (DS_Gallery_List)adapter.getItem(pos);
                if(ad_item != null){
                    DS_Gallery_List g = adapter.getItem(pos);
                    if(g != null){
                        if(g.getOfflineImage() != null){
                            g.setSelected(!g.isSelected());
                        }else{
                            Toast.makeText(DS_Gallery.this,"This image isn't downloaded image",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                if(selectionsList.contains(dl)){
                    selectionsList.remove(dl);
                    // The neutral and highlight colours are set directly on the tapped view,
                    // marking whether the item is in selectionsList.
                    view.setBackgroundColor(Color.parseColor("#f5f5f5"));
                }else{
                    selectionsList.add(dl);
                    view.setBackgroundColor(Color.parseColor("#860af0a1"));
                }
            }
            // An emptied selection becomes null, which hides the delete button and ends selection
            // mode. For example, long-pressing the only selected item removes it and leaves the
            // mode.
            if(selectionsList != null && selectionsList.size() == 0)
                selectionsList = null;
            if(selectionsList != null){
                if(selectionsList.size() >= 1)
                {
                    delete.setVisibility(View.VISIBLE);
                }else{
                    delete.setVisibility(View.GONE);
                    setSelections(false);
                }
            }else{
                delete.setVisibility(View.GONE);
                setSelections(false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
