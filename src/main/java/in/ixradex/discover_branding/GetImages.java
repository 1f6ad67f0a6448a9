/*
 * Shows a two-level gallery of image categories read from a local SQLite store. It first lists the
 * distinct main categories, then, after a tap, the child categories of the chosen main category,
 * and marks each child as downloaded when every one of its image rows already records its expected
 * local file. DATASYNC ("MAIN" or otherwise child level) and MAIN (the chosen main category) are
 * the shared state that the loader, the click listeners, back handling and setDownloaded all
 * branch on. Tapping a child opens DS_Gallery, while its download button goes through a
 * confirmation dialog into Download. Download queues the category with mCons, starts
 * DSOfflineGallery when it is not yet running, and polls for finished categories.
 * setCategoriesData separately posts an encrypted request and keeps the response in mCons and in a
 * local file.
 */
package in.ixradex.discover_branding;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetImages extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Tag for the warnings logged when an image directory cannot be created while the child list
     * is built.
     */
    private static final String TAG = "DS_GET_IMAGES";
    ListView lvGetImages;
    String imei;
    Context con;
    Button btnLast10;
    /**
     * Rebuilt by every updateList run on its background thread and sorted in onPostExecute. The
     * position stored in a row view's tag is used directly as an index into this list by the click
     * listeners and by Download.
     */
    ArrayList<getImagesList> imagesLists = null;
    String cat = "";
    /**
     * Holds "MAIN" while the top-level list is shown. categoryListener switches it to "CHILD", and
     * every check here tests only for "MAIN", so any other value means child level.
     */
    String DATASYNC = "";
    ExtraFunctions dse;
    /**
     * Shared by successive loads. onPostExecute dismisses it and sets it back to null so the next
     * onPreExecute builds a fresh dialog in the style of the current level.
     */
    ProgressDialog pd = null;
    /**
     * Validation is filled in onCreate from the device id through dse.getPostCode, and only when
     * an id is available.
     */
    String Validation = null, Post = null;
    private Menu mainMenu;
    /**
     * Request code used when DS_Gallery is started for a result; onActivityResult forwards a
     * result only for this code.
     */
    private final int LoadCreateBackground = 135;
    private JSONArray offlineData, onlineData = null;
    private Timer timer;
    private OfflineGallery offlineGallery;
    private int isPreparing;
    /**
     * Name of the selected main category. It is null at the top level, is set by categoryListener,
     * and is used both as the WHERE argument of the child query and as the action bar title.
     */
    String MAIN = null, CAT;
    /**
     * disableLoadInSelect comes from the "loadInCreateBackground" extra and is passed on to
     * DS_Gallery. isPendingImageLoaded decides whether DS_Gallery is started for a result.
     */
    boolean disableLoadInSelect = false, isPendingImageLoaded = false;

    public GetImages()
    {
        isPreparing = 0;
    }

    public String getMAIN() {
        return MAIN;
    }

    public void setMAIN(String MAIN) {
        this.MAIN = MAIN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_images);
        con = this;

        // getSupportActionBar returns null when the theme has no action bar. Any exception here is
        // only logged, so the screen still loads without a title.
        try
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            // In a freshly created instance nothing in this class has set MAIN yet, so this branch
            // shows the default title.
            if (getMAIN() == null) {
                getSupportActionBar().setTitle("Images Gallery");
            } else {
                getSupportActionBar().setTitle(getMAIN());
            }
        }catch (Exception e){
            Log.w("DS Nav:", e);
        }

        offlineGallery = new OfflineGallery(this);
        dse = new ExtraFunctions(this);
        timer = new Timer();
        imei = dse.getDeviceID();

        try
        {
            // Flags are read only when present, and reloadActivity writes them back into the
            // intent so a restarted instance keeps them.
            if (getIntent().hasExtra("loadInCreateBackground"))
            {
                disableLoadInSelect = getIntent().getBooleanExtra("loadInCreateBackground", false);
            }
            if (getIntent().hasExtra("isPendingImageLoaded"))
            {
                isPendingImageLoaded = getIntent().getBooleanExtra("isPendingImageLoaded", false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (imei != null)
        {
            Validation = dse.getPostCode(imei);
        }

        lvGetImages = findViewById(R.id.lvGetImages);
        btnLast10 = findViewById(R.id.btnGetImagesLast10Uploaded);
        btnLast10.setOnClickListener(this);
        // Every new instance starts at the main-category level, and updateList reads DATASYNC to
        // pick the query, so it has to be set before start.
        cat = "getMainCategories";

        DATASYNC = "MAIN";
        updateList update = new updateList(this, "Loading...");
        update.start();
    }

    @Override
    public void onClick(View v)
    {
        // Only the last-uploaded button is registered with this listener; the category rows use
        // categoryListener and downloadListener instead.
        switch (v.getId())
        {
            case R.id.btnGetImagesLast10Uploaded:
                try
                {
                    Intent i = new Intent(con, DS_Gallery.class);
                    // The "Last10Images" extra tells DS_Gallery to show recent uploads rather than
                    // a child category. The same flag and result handling as a category tap
                    // follow.
                    i.putExtra("Last10Images", "Last10Images");
                    i.putExtra("disableLoadInSelect", disableLoadInSelect);
                    // A result is needed only in the pending-image flow, where onActivityResult
                    // passes the chosen image back to this activity's own caller.
                    if (isPendingImageLoaded)
                    {
                        i.putExtra("isPendingImageLoaded", true);
                        startActivityForResult(i, LoadCreateBackground);
                    }
                    else
                    {
                        startActivity(i);
                    }

                }
                catch (IndexOutOfBoundsException iiobe)
                {
                    iiobe.printStackTrace();
                    Toast.makeText(con, "ERROR: 0x00126DSL\nPlease Try Again!!", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(con, "ERROR: 0x00129DSL\nPlease Try Agaian !", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns to the main-category list by finishing and relaunching with the original intent. The
     * new instance starts again at DATASYNC "MAIN" with MAIN null, and the flags are re-put so
     * onCreate reads them back.
     */
    public void reloadActivity()
    {
        Intent intent = getIntent();
        intent.putExtra("loadInCreateBackground", disableLoadInSelect);

        if (isPendingImageLoaded)
        {
            intent.putExtra("isPendingImageLoaded", true);
        }

        finish();
        startActivity(intent);
    }

    /**
     * Whether the confirmation dialog appears depends on two shared values under
     * "ShowDownloadMessage". If "showDownloadMsg" is missing or "not checked", the dialog is
     * shown. Otherwise, when "isDownload" is missing or "true", the download starts at once with a
     * toast. With any other "isDownload" value nothing happens.
     */
    void canAskOrDownload(final View button) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_logo);

        String msg = null;

        View checkBoxView = LayoutInflater.from(this).inflate(R.layout.do_not_ask_again, null);
        String sdCardMemory;
        try {
            if (ExtraFunctions.isExternalMemoryAvailable()) {
                sdCardMemory = ExtraFunctions.getAvailableExternalMemorySize();

                // The free-space text is quoted only when it is longer than two characters;
                // otherwise a generic warning about reduced storage is shown.
                if (sdCardMemory != null && sdCardMemory.length() > 2) {
                    msg = "You have " + sdCardMemory + " in your external storage.\n" +
                            "Are you sure to download images in your mobile?";
                } else {
                    msg = "Are you sure to download images in your mobile?\n" +
                            "Because! It'll reduce your available memory of external storage.";
                }
            } else {
                sdCardMemory = ExtraFunctions.getAvailableInternalMemorySize();
                if (sdCardMemory.length() > 2) {
                    msg = "You have " + sdCardMemory + " in your internal storage.\n" +
                            "Are you sure to download images in your mobile?";
                } else {
                    msg = "Are you sure to download images in your mobile?\n" +
                            "Because! It'll reduce your available memory of internal storage.";
                }
            }

            // The checkbox state is read only when Download is pressed. Ticking it stores
            // "checked", which skips the dialog on later downloads.
            final CheckBox dontaskagain = checkBoxView.findViewById(R.id.checkBoxDoNotAskAgain);
            builder.setView(checkBoxView);
            builder.setMessage(msg);
            builder.setTitle("Please Confirm");
            builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    String msgCheckprefernceLabel = "not checked";
                    if (dontaskagain.isChecked()) {
                        msgCheckprefernceLabel = "checked";
                    }
                    // Both values are saved before Download runs, so the next tap on any
                    // category's download button takes the direct path when the box was ticked.
                    dse.saveShared("ShowDownloadMessage", "showDownloadMsg", msgCheckprefernceLabel);
                    dse.saveShared("ShowDownloadMessage", "isDownload", "true");
                    Download(button);
                    arg0.dismiss();
                }
            });

            String l = dse.readShared("ShowDownloadMessage", "showDownloadMsg");
            String down = dse.readShared("ShowDownloadMessage", "isDownload");
            if (l == null || l.equals("not checked")) {
                builder.show();
            } else if (down == null || down.equals("true")) {
                Download(button);
                String toastMsg = "Downloading...";
                // When the foreground service is already running, the category joins its existing
                // queue, and the toast says so.
                if (mCons.isForegroundServiceWorking()) {
                    toastMsg = "Selected Category added to downloading list";
                }
                Toast.makeText(con, toastMsg, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Log.w("GET_IMAGES_CAN_DOWNLOAD", "" + e);
        }


    }

    /**
     * Does nothing without internet. The button's tag gives the row position, and every
     * ProgressBar among the button's siblings is shown while the row is marked downloading both in
     * imagesLists and in the adapter's item. The category is then handed to mCons, and the service
     * plus a polling timer start only when no download service is running yet.
     */
    void Download(View button) {

        try {
            if (dse.CheckInternet(con, true)) {
                // The tag is unboxed as an Integer, so a button without an integer tag throws here
                // and the whole download is skipped by the outer catch.
                int position = (Integer) button.getTag();
                Log.w("DS_POSITION","" + position);
                ViewGroup parent = (ViewGroup) button.getParent();

                for (int i = 0; i < parent.getChildCount(); i++) {

                    View v = parent.getChildAt(i);

                    if (v instanceof ProgressBar) {
                        v.setVisibility(View.VISIBLE);
                        imagesLists.get(position).setDownloading(true);

                        try{
                            GetImagesAdapter adapter = (GetImagesAdapter)lvGetImages.getAdapter();

                            if(adapter != null) {
                                getImagesList dd = adapter.getItem(position);
                                dd.setDownloading(true);
                            }

                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Hiding the button keeps the same row from being queued twice while its download
                // runs.
                button.setVisibility(View.GONE);
                getImagesList cat = imagesLists.get(position);
                // Records the current main category and the list position on the queued item
                // before mCons receives it.
                cat.setParent(getMAIN());
                cat.setPosition(position);
                mCons.addToDownloadList(cat);
                mCons.setForForegroundPendingIntent(imagesLists);

                // The timer is created only alongside a new service start. A category queued while
                // the service already runs is picked up by the timer started with that earlier
                // service.
                if (!mCons.isForegroundServiceWorking()) {
                    startService(new Intent(con, DSOfflineGallery.class));

                    final Timer timer = new Timer();

                    // Polls every 500 ms, starting after 500 ms. Each tick hands a reported
                    // position (above -1) and category to setDownloaded, then resets the report to
                    // (-1, null) so it is handled once. When the service no longer reports
                    // working, the last report is handled and the timer stops.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!mCons.isForegroundServiceWorking()) {

                                Log.w("DS_GET_SET_DOWNLODED_S", "Checking");

                                if (mCons.getDownloadedPosition() > -1 && mCons.getDownloadedCategory() != null) {
                                    // This runs on the timer thread; setDownloaded moves the list
                                    // update onto the UI thread itself.
                                    setDownloaded(mCons.getDownloadedPosition(),mCons.getDownloadedCategory());
                                    Log.w("DS_GET_SET_DOWNLODED_S", "seen the " + mCons.getDownloadedCategory());
                                    mCons.setDownloaded(-1, null);
                                }

                                // Cancelling both the task and its timer ends the timer thread
                                // once the service has stopped.
                                cancel();
                                timer.cancel();

                            } else {

                                if (mCons.getDownloadedPosition() > -1 && mCons.getDownloadedCategory() != null) {
                                    setDownloaded(mCons.getDownloadedPosition(),mCons.getDownloadedCategory());
                                    Log.w("DS_GET_SET_DOWNLODED_W", "seen the " + mCons.getDownloadedCategory());
                                    mCons.setDownloaded(-1, null);
                                }

                                Log.w("DS_GET_SET_DOWNLODED_W", "SERVICE IS WORKING");
                            }

                        }
                    }, 500, 500);

                }
            }
        } catch (Exception e) {
            Log.w("DS_OFFLINE_DOWNLOAD", "ERROR: " + e);
        }
    }


    //LOADS MAIN CATEGORIES OR SUB CATEGORIES FROM THE OFFLINE DATABASE
    class updateList extends MyBackgroundWorks.BackgroundTask<String> {

        Context context;
        /**
         * The default is replaced by the message given to the constructor.
         */
        String msg = "Please wait...";

        updateList(Context context, String msg)
        {
            super(context);
            this.context = context;
            this.msg = msg;
        }

        /**
         * Reuses a dialog that is already open and only swaps its message. A new dialog is a
         * non-cancelable spinner at main level, but a horizontal 0–100 bar at child level, fed by
         * publishProgress.
         */
        @Override
        protected Boolean onPreExecute()
        {
            super.onPreExecute();

            try
            {
                if (pd == null)
                {
                    pd = new ProgressDialog(GetImages.this);
                    pd.setIcon(R.mipmap.ic_logo);
                    pd.setTitle("Please wait");
                    if (DATASYNC.equals("MAIN"))
                    {
                        pd.setMessage(msg);
                        pd.setCancelable(false);
                    }
                    else
                    {
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pd.setMax(100);
                        pd.setProgress(0);
                    }

                    pd.show();
                }
                else
                {
                    pd.setMessage(msg);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            // Uses its own database helper on the activity context, separate from the
            // offlineGallery field, and closes the database after each query pass.
            OfflineGallery offlineGallery = new OfflineGallery(con);

            try
            {
                Cursor c = null;

                if (DATASYNC.equals("MAIN"))
                {
                    int groupProgress = 0;
                    // A fresh list is assigned here on the background thread and read by
                    // onPostExecute on the UI thread once this method returns.
                    imagesLists = new ArrayList<>();

                    try
                    {
                        SQLiteDatabase sqLiteDatabase = offlineGallery.getReadableDatabase();

                        if (sqLiteDatabase.isOpen())
                        {
                            String colsMain[] = new String[]{
                                    "MAIN",
                                    "MAIN_ICON",
                                    "MAIN_SORT"
                            };

                            // Distinct query grouped by MAIN, so each main category appears once
                            // with the icon and sort value taken from one of its rows.
                            c = sqLiteDatabase.query(true, OfflineGallery.TABLE_CATEGORIES, colsMain, null, null, "MAIN", null, null, null);
                            if (c != null && c.moveToFirst())
                            {
                                do
                                {
                                    getImagesList cat = new getImagesList();
                                    cat.setGetGetImagesText(c.getString(c.getColumnIndex("MAIN")));
                                    cat.setGetImagesImage(c.getString(c.getColumnIndex("MAIN_ICON")));
                                    cat.setGetImagesSortBy(c.getString(c.getColumnIndex("MAIN_SORT")));
                                    imagesLists.add(cat);

                                    // Percent of rows read, using integer division. For example,
                                    // the 3rd of 4 rows gives 3 * 100 / 4 = 75, and the last row
                                    // always gives 100. getCount is non-zero here because
                                    // moveToFirst succeeded.
                                    publishProgress(String.valueOf(++groupProgress * 100 / c.getCount()));

                                } while (c.moveToNext());
                            }
                            // The database is closed before the cursor, which is closed afterwards
                            // in finally.
                            sqLiteDatabase.close();
                        }
                        else
                        {
                            Log.w("DS_GET_IMAGES_SQL", "ERROR: DB IS NOT OPENED!");
                        }
                    }
                    catch (SQLiteException sqe)
                    {
                        Log.w("DS_GET_IMAGES_SQL", "ERROR: " + sqe);
                    }
                    finally
                    {
                        if(c != null)
                        {
                            c.close();
                        }
                    }
                }
                else
                {
                    int childProgress = 0;
                    imagesLists = new ArrayList<>();

                    try
                    {
                        SQLiteDatabase sqLiteDatabase = offlineGallery.getReadableDatabase();

                        if (sqLiteDatabase.isOpen())
                        {
                            Cursor imagesCursor = null;
                            boolean isCategoryAvailable = false;

                            String cols[] = new String[]{
                                    "CHILD",
                                    "CHILD_ICON",
                                    "CHILD_SORT"
                            };

                            // Lists each child of the selected main category once, with the
                            // selected MAIN passed as the bound argument.
                            c = sqLiteDatabase.query(true, OfflineGallery.TABLE_CATEGORIES, cols, "MAIN = ?", new String[] { getMAIN() }, "CHILD", null, null, null);


                            if (c != null && c.moveToFirst())
                            {
                                do
                                {
                                    // Reset for every child, so one child's result never carries
                                    // into the next.
                                    isCategoryAvailable = false;
                                    imagesCursor = null;
                                    getImagesList cat = new getImagesList();
                                    cat.setGetGetImagesText(c.getString(c.getColumnIndex("CHILD")));
                                    cat.setGetImagesImage(c.getString(c.getColumnIndex("CHILD_ICON")));
                                    cat.setGetImagesSortBy(c.getString(c.getColumnIndex("CHILD_SORT")));


                                    String[] cols1 = new String[] { "_ID", "NAME", "URL", "CATEGORY", "OFFLINE" };

                                    try
                                    {
                                        // Fetches every image row of this child to decide whether
                                        // the whole child is available offline.
                                        imagesCursor = sqLiteDatabase.query(OfflineGallery.TABLE_IMAGES, cols1, "CATEGORY = ?", new String[] { c.getString(c.getColumnIndex("CHILD")) }, null, null, null);

                                        if (imagesCursor != null && imagesCursor.moveToFirst())
                                        {
                                            int downloadedCount = 0;
                                            do
                                            {
                                                File imgPath;

                                                //Storage path
                                                imgPath = dse.getExternalDirectory(con, Environment.DIRECTORY_PICTURES, ".images");
                                                if (!imgPath.exists())
                                                {

                                                    if (!imgPath.mkdirs())
                                                    {
                                                        Log.w(TAG, "doInBackground: Directory not created - " + imgPath);
                                                    }
                                                }

                                                //Category Path
                                                imgPath = new File(imgPath, "category");

                                                if (!imgPath.exists())
                                                {
                                                    if (!imgPath.mkdirs())
                                                    {
                                                        Log.w(TAG, "doInBackground: Directory not created - " + imgPath);
                                                    }
                                                }

                                                String str = imagesCursor.getString(imagesCursor.getColumnIndex("OFFLINE"));
                                                //Sub category path
                                                File subCat = new File(imgPath, c.getString(c.getColumnIndex("CHILD")));
                                                // Expected local file: <pictures
                                                // dir>/.images/category/<child name>/<name from
                                                // DSOfflineGallery.getFileName(URL)>.ds.
                                                File filePath = new File(subCat, DSOfflineGallery.getFileName(imagesCursor.getString(imagesCursor.getColumnIndex("URL"))) + ".ds");

                                                // A row counts only when OFFLINE already equals the
                                                // expected path exactly. A file found on disk
                                                // without that record is written into OFFLINE but
                                                // not counted in this pass. For example, with 5
                                                // rows, 4 recorded and 1 found only on disk, the
                                                // count is 4, so the child shows as not downloaded
                                                // until the next load.
                                                if (str != null && str.equals(filePath.toString()))
                                                {
                                                    downloadedCount++;
                                                }
                                                else
                                                {
                                                    if (filePath.exists())
                                                    {
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("OFFLINE", filePath.toString());

                                                        String where = "_ID = ?";
                                                        String[] whereArgs = new String[]{
                                                                String.valueOf(imagesCursor.getString(imagesCursor.getColumnIndex("_ID"))),
                                                        };

                                                        if (sqLiteDatabase.update(OfflineGallery.TABLE_IMAGES, cv, where, whereArgs) > 0)
                                                        {
                                                            Log.w("DS_GET_IMAGES_SQL", "UPDATE: " + filePath.toString());
                                                        }
                                                    }
                                                }

                                            }
                                            while (imagesCursor.moveToNext());

                                            // A child with no image rows never reaches this point,
                                            // so it stays not downloaded.
                                            if (downloadedCount == imagesCursor.getCount())
                                            {
                                                isCategoryAvailable = true;
                                            }
                                        }
                                    }
                                    catch (SQLiteException sqe)
                                    {
                                        Log.w("DS_GET_IMAGES_SQL", "ERROR: " + sqe);
                                    }
                                    finally
                                    {
                                        if (imagesCursor != null)
                                        {
                                            imagesCursor.close();
                                        }
                                    }

                                    cat.setDownloaded(isCategoryAvailable);
                                    imagesLists.add(cat);
                                    // Same percentage as the main list, but counted per child
                                    // category rather than per image.
                                    publishProgress(String.valueOf(++childProgress * 100 / c.getCount()));

                                } while (c.moveToNext());
                            }
                            sqLiteDatabase.close();
                        }
                        else
                        {
                            Log.w("DS_GET_IMAGES_SQL", "ERROR: DB IS NOT OPENED!");
                        }
                    }
                    catch (SQLiteException sqe)
                    {
                        Log.w("DS_GET_IMAGES_SQL", "" + sqe);
                    }
                    finally
                    {
                        if (c != null)
                        {
                            c.close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.w("DS_GET_IMAGES_UPDATE", e);
            }

            // The loaded list reaches onPostExecute through imagesLists, not through this return
            // value.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

                // Values are the percentage strings from doInBackground, parsed back to int for
                // the bar.
                if(pd != null && pd.isShowing())
                {
                    pd.setProgress(Integer.valueOf(values[0]));
                }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // An empty list, or one left empty by a failed query, takes the else branch.
            if (imagesLists != null && imagesLists.size() > 0)
            {

                // Sorting in place before the adapter is built keeps imagesLists and the adapter
                // in the same order, which the tag-based indexing relies on.
                Collections.sort(imagesLists);
                GetImagesAdapter adapter = new GetImagesAdapter(con, R.layout.get_images_row, imagesLists);
                adapter.setCategoryListener(categoryListener);

                // Download buttons and their listener are enabled only for child categories; main
                // categories only drill down.
                if (DATASYNC.equals("MAIN"))
                {
                    adapter.setDownloadVisible(false);
                }
                else
                {
                    adapter.setDownloadVisible(true);
                    adapter.setDownloadListener(downloadListener);
                }
                lvGetImages.setAdapter(adapter);


                if(pd != null && pd.isShowing())
                {
                    pd.dismiss();
                    pd = null;
                }
            }
            else
            {
                if (pd != null && pd.isShowing())
                {
                    pd.dismiss();
                    pd = null;
                }

                // When the local store gives no categories, the dialog is closed and the work
                // passes to mCons.updateGallery with this activity, dse and the helper.
                mCons.updateGallery(GetImages.this, dse, offlineGallery, GetImages.this);

            }
        }
    }

    /**
     * Static task that asks the registration URL for category data. The constructor reads the
     * device id from shared "myImei"/"imei", and onPreExecute builds and encrypts the request.
     * doInBackground posts it and stores any "Server_Response" object in mCons, and onPostExecute
     * saves whatever mCons holds to a local file.
     */
    public static class setCategoriesData extends MyBackgroundWorks.BackgroundTask<String>
    {
        ExtraFunctions dse;
        String imei;
        Context context;
        JSONObject j = new JSONObject();
        private String post;

        setCategoriesData(Context context)
        {
            super(context);
            this.context = context;
            dse = new ExtraFunctions(context);
            imei = dse.readShared("myImei", "imei");
        }

        @Override
        protected Boolean onPreExecute()
        {
            super.onPreExecute();

            try
            {
                j.put("METHOD", "getCategoriesData");
                // Same validation code that onCreate derives for the activity, here from the
                // stored id.
                j.put("VALIDATION", dse.getPostCode(imei));
                j.put("IMEI", imei);

                // When building the JSON fails, post stays null and doInBackground sends no body
                // and reads no response.
                post = dse.encrypt(j.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                URL obj = new URL(mCons.getRegistrationUrl());
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                try
                {

                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream out = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

                if(post != null)
                {
                    // The body is a single form field, GetImagesMethod=<encrypted request,
                    // URL-encoded>.
                    writer.write(URLEncoder.encode("GetImagesMethod", "UTF-8") + "=" + URLEncoder.encode(post, "UTF-8"));

                    writer.flush();
                    writer.close();
                    out.flush();
                    out.close();

                    InputStream in = con.getInputStream();
                    // The response is read as ISO-8859-1, and its lines are joined without
                    // separators before being decrypted and parsed as JSON.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                    String data = "";
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        data += line;
                    }
                    reader.close();

                    if (!data.equals(""))
                    {
                        data = dse.decrypt(data);
                        JSONObject response = new JSONObject(data);

                        // Only an object under "Server_Response" is kept. A non-object value
                        // throws a JSONException, which is caught below.
                        if (response.has("Server_Response"))
                        {
                            if (response.getJSONObject("Server_Response") != null)
                            {
                                mCons.setCategoryData(response.getJSONObject("Server_Response"));
                            }
                        }
                    }
                }
                }
                finally
                {
                    // Disconnects in finally, so the connection is released on both success and
                    // I/O errors.
                    con.disconnect();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Saves the current mCons category data, which may come from an earlier request when
            // this one produced nothing.
            if (mCons.getCategoryData() != null)
            {
                dse.saveOrEditLocalFile("offlineGallery", "categoriesData", mCons.getCategoryData().toString(), false);
            }
            else
            {
                Log.d("DS_CATEGORY_DATA", "NOT_AVAILABLE");
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // At the main level the activity closes. In the background-loading flow without a pending
        // image, it opens CreateImage first. At child level, reloadActivity brings the main list
        // back.
        if(DATASYNC.equals("MAIN"))
        {
            if (disableLoadInSelect && !isPendingImageLoaded)
            {
                startActivity(new Intent(this, CreateImage.class));
            }
            finish();
        }
        else
        {
            reloadActivity();
        }
    }

    /**
     * Hides and disables the reload-gallery-data entry of the main menu's submenu on this screen.
     * The other entries stay as inflated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            MenuItem mi;
            SubMenu sm;

            for (int i = 0; i < menu.size(); i++)
            {
                mi = menu.getItem(i);
                switch (mi.getItemId())
                {
                    case R.id.main_menu:
                        sm = mi.getSubMenu();

                        for (int j = 0; j < sm.size(); j++)
                        {
                            mi = sm.getItem(j);
                            switch (mi.getItemId())
                            {
                                case R.id.main_menu_reload_gallery_data:
                                    mi.setEnabled(false);
                                    mi.setVisible(false);
                                    break;
                            }
                        }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item, the home/up button included, is handed to menuFunctions, and true is always
        // returned.
        menuFunctions mm = new menuFunctions(this, item.getItemId());
        mm.onClick();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = new MenuInflater(this);
        mi.inflate(R.menu.main_menu, menu);
        // Kept so onKeyDown can open the submenu from the hardware menu key.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                // mainMenu is set only in onCreateOptionsMenu, so this relies on the menu having
                // been created first.
                mainMenu.performIdentifierAction(R.id.main_menu, 0);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the "image" extra from DS_Gallery back to this activity's caller and finishes. A
        // result from DS_Gallery thus travels two screens back.
        if (resultCode == RESULT_OK)
        {
            if (data != null && requestCode == LoadCreateBackground)
            {
                Intent intent = new Intent();
                intent.putExtra("image", data.getStringExtra("image"));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }


    /**
     * The first tap at main level stores the tapped name in MAIN, switches to child level and
     * reloads. A tap at child level opens DS_Gallery for that child with the same flag and result
     * handling as the last-uploaded button. In both cases the title then follows MAIN.
     */
    View.OnClickListener categoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int position = (int) v.getTag();

            if (DATASYNC.equals("MAIN")) {
                // DATASYNC and MAIN must change before updateList starts, because its query and
                // its dialog style both read them.
                DATASYNC = "CHILD";
                ArrayList<getImagesList> cat = imagesLists;
                // The name is read before the reload replaces imagesLists, so position still
                // refers to the list the user tapped.
                setMAIN(cat.get(position).getGetGetImagesText());
                updateList update = new updateList(con, "Loading...");
                update.start();
            } else {
                try {
                    ArrayList<getImagesList> cat = imagesLists;
                    Intent i = new Intent(con, DS_Gallery.class);
                    i.putExtra("childCategory", cat.get(position).getGetGetImagesText());
                    i.putExtra("disableLoadInSelect", disableLoadInSelect);
                    if (isPendingImageLoaded) {
                        i.putExtra("isPendingImageLoaded", true);
                        startActivityForResult(i, LoadCreateBackground);
                    } else {
                        startActivity(i);
                    }
                } catch (IndexOutOfBoundsException iiobe) {
                    iiobe.printStackTrace();
                    Toast.makeText(con, "ERROR: 0x00549DSL\nPlease Try Again!!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(con, "ERROR: 0x00550DSL\nPlease Try Agaian !", Toast.LENGTH_LONG).show();
                }
            }
            try {
                if (getMAIN() != null) {
                    getSupportActionBar().setTitle(getMAIN());
                } else {
                    getSupportActionBar().setTitle("Images Gallery");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Attached only to child-level rows by onPostExecute, and it always goes through the
     * confirmation logic.
     */
    View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            canAskOrDownload(v);
        }
    };


    /**
     * Called from the polling timer thread. It waits 2 s on its own thread, then on the UI thread
     * marks the row downloaded only when the list is still at child level and the row at that
     * position carries the same category name. For example, if the user went back to the main
     * list, nothing is changed.
     */
    void setDownloaded(final int position, final String category)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    sleep(2000);

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (!DATASYNC.equals("MAIN"))//CHILD
                            {
                                if (lvGetImages != null)
                                {
                                    GetImagesAdapter adapter = ((GetImagesAdapter) lvGetImages.getAdapter());

                                    if (adapter != null)
                                    {
                                        if (adapter.getItem(position) != null && adapter.getItem(position).getGetGetImagesText().equals(category))
                                        {
                                            adapter.getItem(position).setDownloaded(true);
                                            adapter.notifyDataSetChanged();
                                            Toast.makeText(con, "Category " + category + " successfully downloaded", Toast.LENGTH_SHORT).show();

                                            Log.w("DS_GET_SET_DOWNLODED", "LIST VIEW SUCCESSFULLY UPDATED");
                                        }
                                        else
                                        {
                                            Log.w("DS_GET_SET_DOWNLODED", "LIST ITEM IS NULL");
                                        }
                                    }
                                    else
                                    {
                                        Log.w("DS_GET_SET_DOWNLODED", "ADAPTER IS NULL");
                                    }

                                }
                                else
                                {
                                    Log.w("DS_GET_SET_DOWNLODED", "LIST VIEW IS NULL");
                                }
                            }
                        }
                    });
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
        }.start();
    }

}
