/*
 * Icon picker backed by the OfflineGallery database. At start, a background task loads the
 * distinct categories into a ListView. Tapping a category hides the list, stores its name in CHILD
 * and starts a second task, which loads that category's images into a GridView. Tapping an image
 * returns its URL and, if present, its offline path to the caller through setResult, then
 * finishes. isInList records which view is showing, and onBackPressed uses it to return from the
 * grid to the categories.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

public class GetIcon extends AppCompatActivity
{
    /**
     * True while the category list is showing; false once a category has been opened.
     */
    boolean isInList = false;
    ExtraFunctions dse;
    private Menu mainMenu;

    private String method;
    private String post = null;

    /**
     * Action bar title used when no category name is set.
     */
    final String MAIN = "ALL ICONS";
    /**
     * Name of the chosen category. The click handler sets it before starting viewSelectedImages,
     * which reads it as the query parameter.
     */
    String CHILD = null;

    /**
     * Null whenever nothing is selected. It is created on the first long-press toggle and reset to
     * null when it becomes empty.
     */
    private ArrayList<DS_Gallery_List> selectionsList;

    public String getCHILD() {
        return CHILD;
    }

    public void setCHILD(String CHILD) {
        this.CHILD = CHILD;
    }

    OfflineGallery offlineGallery;


    boolean selections;
    /**
     * Category rows in the order the list adapter shows them, after sorting.
     */
    ArrayList<getImagesList> getIconsList;
    /**
     * Image rows of the opened category. The grid adapter is built from this list, so a grid
     * position indexes it directly.
     */
    ArrayList<DS_Gallery_List> IconsList;

    ListView lvGetIcon;

    DS_Gallery_Adapter getIconsAdapter;
    GridView gvGetIcon;
    private DS_Gallery_Adapter galleryAdapter;

    public boolean isSelections() {
        return selections;
    }

    public void setSelections(boolean selections) {
        this.selections = selections;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_icon);
        try
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayShowHomeEnabled(true);//for back button to switch to previous activity
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_logo);
            }
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }
        dse = new ExtraFunctions(this);

        getIconsList = new ArrayList<>();
        IconsList = new ArrayList<>();


        lvGetIcon = findViewById(R.id.lvGetIcon);
        gvGetIcon = findViewById(R.id.gvGetIcon);

        offlineGallery = new OfflineGallery(this);

        isInList = true;
        // The list adapter and categoryListener are attached in this task's onPostExecute, so taps
        // can only arrive after loading.
        new viewAllIconsCategories(this).start();

    }


    AdapterView.OnItemClickListener categoryListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            isInList = false;
            lvGetIcon.setVisibility(View.GONE);
            gvGetIcon.setVisibility(View.VISIBLE);

            // Position i follows the sorted order, because getIconsList was sorted before the
            // adapter was built from it.
            getImagesList getImagesL = getIconsList.get(i);
            setCHILD(getImagesL.getGetGetImagesText());
            new viewSelectedImages(GetIcon.this).start();

            try {
                if (getCHILD() != null) {
                    getSupportActionBar().setTitle(getCHILD());
                } else {
                    getSupportActionBar().setTitle(MAIN);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Same steps as categoryListener, but it takes the position from the clicked view's tag, which
     * must be an Integer.
     */
    View.OnClickListener categoryListenerOld = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            isInList = false;
            lvGetIcon.setVisibility(View.GONE);
            gvGetIcon.setVisibility(View.VISIBLE);

            getImagesList getImagesL = getIconsList.get(pos);
            setCHILD(getImagesL.getGetGetImagesText());
            new viewSelectedImages(GetIcon.this).start();

            try {
                if (getCHILD() != null) {
                    getSupportActionBar().setTitle(getCHILD());
                } else {
                    getSupportActionBar().setTitle(MAIN);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    @Override
    public void onBackPressed() {
        // Leaving the image grid restarts the activity to show the categories again
        if (isInList == false) {
            // Relaunching with the same intent rebuilds the screen from scratch. Categories are
            // reloaded and isInList becomes true again, rather than the grid being swapped back by
            // hand.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        // Kept so the hardware menu key can open the menu in onKeyDown.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // menuFunctions acts on the item id; the superclass handler still runs afterwards.
        menuFunctions menu_fn = new menuFunctions(this, item.getItemId());
        menu_fn.onClick();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    mainMenu.performIdentifierAction(R.id.main_menu, 0);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The clicked grid view's tag must hold its position as an int.
     */
    View.OnClickListener ImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            selectListener(position);
        }
    };

    /**
     * A long press turns on selection mode and toggles the pressed item. Returning true consumes
     * the event, so no click follows.
     */
    View.OnLongClickListener imageSelector = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            try {
                setSelections(true);
                AddItemInSelections(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * The result always carries iconUrl and carries offline only when a local copy path exists.
     * Any exception, such as a position outside IconsList, is logged and the activity stays open.
     */
    void selectListener(int position)
    {
        try {
            Intent intent = new Intent();
            String imolink = IconsList.get(position).getImage();
            if (IconsList.get(position).getOfflineImage() != null)
            {
                intent.putExtra("offline", IconsList.get(position).getOfflineImage());
            }
            intent.putExtra("iconUrl", imolink);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Log.w("DS_GALLERY_S_LISTENER", e);
        }
    }

    /**
     * Reads the position and item from two separate view tags. The item's selected flag flips only
     * if it has an offline copy; otherwise a toast is shown. Membership in selectionsList and the
     * background colour toggle in either case. Long-pressing the same view twice adds it and then
     * removes it; the list becomes empty, so it is reset to null and selection mode ends.
     */
    void AddItemInSelections(View view) {
        try {
            if (selectionsList == null)
            {
                selectionsList = new ArrayList<DS_Gallery_List>();
            }

            int pos = (int) view.getTag(R.id.DS_GALLERY_ITEM_POSITION);
            DS_Gallery_List selection = (DS_Gallery_List) view.getTag(R.id.DS_GALLERY_ITEM);

            DS_Gallery_Adapter adapter = (DS_Gallery_Adapter) gvGetIcon.getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                if ((DS_Gallery_List) adapter.getItem(pos) != null) {
                    DS_Gallery_List item = adapter.getItem(pos);
                    if (item != null) {
                        if (item.getOfflineImage() != null) {
                                item.setSelected(!item.isSelected());
                        } else {
                            Toast.makeText(this, "This image isn't downloaded image", Toast.LENGTH_SHORT).show();
                        }

                    }
                }

                adapter.notifyDataSetChanged();

                if (selectionsList.contains(selection)) {
                    selectionsList.remove(selection);
                    view.setBackgroundColor(Color.parseColor("#f5f5f5"));

                } else {
                    selectionsList.add(selection);
                    view.setBackgroundColor(Color.parseColor("#860af0a1"));

                }
            }

            if (selectionsList != null && selectionsList.size() == 0) {
                selectionsList = null;
                setSelections(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground fills IconsList for CHILD, and
     * onPostExecute dismisses the dialog and attaches the grid adapter. The task result is always
     * null.
     */
    class viewSelectedImages extends MyBackgroundWorks.BackgroundTask<String> {

        ProgressDialog pd = null;
        Context context;
        public viewSelectedImages(Context ctx)
        {
            super(ctx);
            context = ctx;
        }

        @Override
        protected Boolean onPreExecute()
        {
            super.onPreExecute();

            if (pd == null) {
                pd = new ProgressDialog(GetIcon.this);
                pd.setMessage("Please wait...");
                pd.show();
            }
            return true;
        }

        @Override
        protected String doInBackground(String... strings) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {

                db = offlineGallery.getReadableDatabase();
                if (db.isOpen()) {
                    // The category name is bound as a parameter, so it is passed as a value rather
                    // than spliced into the SQL.
                    cursor = db.rawQuery("SELECT * FROM " + OfflineGallery.TABLE_IMAGES + " WHERE CATEGORY = ?",
                            new String[]{getCHILD()});

                    // moveToFirst returns false for an empty result, which is only logged.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            DS_Gallery_List gl = new DS_Gallery_List();
                            gl.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
                            gl.setImage(cursor.getString(cursor.getColumnIndex("URL")));
                            gl.setOfflineImage(cursor.getString(cursor.getColumnIndex("OFFLINE")));
                            IconsList.add(gl);

                        } while (cursor.moveToNext());
                    } else {
                        Log.w("DS_GET_ICON_SQL", "Error: Images record not found!");
                    }
                    db.close();
                } else {
                    Log.w("DS_GET_ICON_SQL", "Error: DB is not opened!");
                }
            } catch (SQLiteException e) {
                Log.w("DS_GET_ICON_SQL","Error: "+e);
            } catch (Exception e) {
                Log.w("DS_GET_ICON_DOINBACK", "Error: "+e);
            } finally {
                // Runs on every path, including after an exception.
                if (cursor != null) cursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }

            // With no rows, the grid gets no adapter and only a toast is shown.
            if (IconsList != null && IconsList.size() > 0) {
                galleryAdapter = new DS_Gallery_Adapter(getApplicationContext(),R.layout.ds_gallery_item, IconsList);
                galleryAdapter.setSelectListener(ImageClickListener);
                gvGetIcon.setAdapter(galleryAdapter);
            } else {
                Toast.makeText(GetIcon.this, "Icons not found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the category rows into getIconsList with the same dialog, query and post-execute
     * pattern as viewSelectedImages.
     */
    class viewAllIconsCategories extends MyBackgroundWorks.BackgroundTask<String> {
        ProgressDialog pd = null;
        Context context;
        public viewAllIconsCategories(Context ctx)
        {
            super(ctx);
            context = ctx;
        }

        @Override
        protected Boolean onPreExecute() {
            super.onPreExecute();
            if (pd == null) {
                pd = new ProgressDialog(GetIcon.this);
                pd.setMessage("Please wait...");
                pd.show();
            }
            return true;
        }

        @Override
        protected String doInBackground(String... strings) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = offlineGallery.getReadableDatabase();
                if (db.isOpen()) {
                    String[] columns = {"_ID", "CHILD", "CHILD_ICON", "CHILD_SORT"};
                    // distinct=true together with grouping by CHILD yields each category name
                    // once, limited to rows whose MAIN matches the bound value.
                    cursor = db.query(true, OfflineGallery.TABLE_CATEGORIES, columns, "MAIN = ?", new String[]{"All ICONS"}, "CHILD", null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            getImagesList gl = new getImagesList();
                            gl.setGetGetImagesText(cursor.getString(cursor.getColumnIndex("CHILD")));
                            gl.setGetImagesImage(cursor.getString(cursor.getColumnIndex("CHILD_ICON")));
                            gl.setGetImagesSortBy(cursor.getString(cursor.getColumnIndex("CHILD_SORT")));

                            getIconsList.add(gl);
                        } while (cursor.moveToNext());
                    } else {
                        Log.w("DS_GET_ICON_SQL", "Error: Categories record not found!");
                    }
                    db.close();
                } else {
                    Log.w("DS_GET_ICON_SQL", "Error: DB is not opened!");
                }

            } catch (SQLiteException e) {
                Log.w("DS_GET_ICON_SQL","Error: "+e);
            } catch (Exception e) {
                Log.w("DS_GET_ICON_DOINBACK", "Error: "+e);
            } finally {
                if (cursor != null) cursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Requires getImagesList to be Comparable. Sorting before the adapter is built keeps
            // list positions aligned with getIconsList.
            Collections.sort(getIconsList);


            GetImagesAdapter getImageAdapter = new GetImagesAdapter(
                    getApplicationContext(), R.layout.get_images_row, getIconsList);
            // Row taps are handled by the ListView's categoryListener set below, not by a listener
            // passed to the adapter.
            getImageAdapter.setCategoryListener(null);
            lvGetIcon.setAdapter(getImageAdapter);
            lvGetIcon.setOnItemClickListener(categoryListener);

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        }
    }

}
