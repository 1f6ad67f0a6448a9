/*
 * Builds the home grid from two parallel arrays, one tile per title, and opens the matching
 * activity on tap. A network listener is registered only between onResume and onPause. On creation
 * the activity starts parsing the stored thoughts on a worker thread and loads the saved profile
 * picture, and both results are stored in mCons. The static helpers need no instance: thought
 * parsing, profile loading, view capture, PNG saving, sharing through the file provider, and a
 * storage-permission wrapper.
 */
package in.ixradex.discover_branding;
// Home screen: a grid of tiles that open the app's tools, plus static helpers for thoughts, the profile image, capture/save/share and the storage permission.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.ixradex.discover_branding.Utility.NetworkChangeBroadcastListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstPage extends AppCompatActivity {

    private static final String TAG = "DS_FIRST_PAGE";

    Context context;
    ExtraFunctions dse;
    GridView gridView;

    /** The main menu. */
    private Menu mainMenu;

    /**
     * Tile titles and the screens they open, index for index.
     */
    private final String[] tileTitles = {
            "Create Image", "Select Picture", "DS Gallery", "Thoughts",
            "Digital Card", "Pexels Gallery", "SMS Services", "Offline SMS",
            "Form Submissions", "Form Statistics", "Profile", "LIC Info"
    };
    /**
     * Must match tileTitles in length and order. The grid position indexes both arrays, so a title
     * without a class throws ArrayIndexOutOfBoundsException on tap.
     */
    private final Class<?>[] tileClasses = {
            CreateImage.class, SelectPicture.class, GetImages.class, ThoughtEditor.class,
            DigitalCard.class, PexelsGallery.class, SMSServices.class, OfflineSMS.class,
            FormSubmissions.class, FormStatistics.class, ProfilePage.class, LicInfo.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_page);
        // getSupportActionBar returns null when the theme has no action bar. The catch lets the
        // screen open without the icon in that case.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }

        context = this;
        dse = new ExtraFunctions(this);

        // Runs in the background, and this listener only logs the result. The same call also
        // stores the list in mCons, which openTile needs for the Thoughts tile; a tap before
        // parsing ends finds no list and shows "Thoughts not found!".
        prepareThoughtList(context, getThoughts(context, dse), new PrepareThoughtsListener() {
            @Override
            public void onPrepared(ArrayList<ThoughtItem> thoughts) {
                Log.w(TAG, "onPrepared: " + thoughts.size());
            }

            @Override
            public void onFailed(String message) {
                Log.w(TAG, "onFailed: " + message);
            }
        });
        prepareProfileImage(context, dse);

        ArrayList<MyGridListItem> items = new ArrayList<>();
        for (String title : tileTitles) {
            // Every tile shares the app logo as its icon.
            items.add(new MyGridListItem(title, R.mipmap.ic_logo));
        }

        gridView = findViewById(R.id.gvFirstPage);
        gridView.setAdapter(new MyGridAdapter(this, R.layout.custom_grid_item, items));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTile(position);
            }
        });
    }

    /** Tells of a lost connection while the home screen shows; Cancel only closes its dialog. */
    private final NetworkChangeBroadcastListener networkListener = new NetworkChangeBroadcastListener(new NetworkChangeBroadcastListener.NetworkCancelListener() {
        @Override
        public void onCancel() {
            Log.w(TAG, "onCancel: no connection");
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on resume and removed on pause, keeping the two calls paired.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(networkListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(networkListener);
        super.onPause();
    }

    /**
     * ThoughtEditor closes at once without an item to edit, so a random prepared thought is handed
     * to it first.
     */
    private void openTile(int position) {
        if (tileClasses[position] == ThoughtEditor.class) {
            if (mCons.getThoughtList() == null || mCons.getThoughtList().size() == 0) {
                Toast.makeText(context, "Thoughts not found!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Asks mCons.getRandom for an index between 0 and size - 1 and stores that thought for
            // ThoughtEditor to read.
            mCons.setThoughtItemToEdit(mCons.getThoughtList().get(mCons.getRandom(0, mCons.getThoughtList().size() - 1)));
        }
        startActivity(new Intent(context, tileClasses[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.main_menu, menu);
        // Kept so the hardware menu key can open the main_menu item. It stays null until the
        // options menu has been created.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is handed to menuFunctions with its id, and the event is always reported as
        // handled.
        new menuFunctions(this, item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of the menu key is taken here; every other key follows the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            mainMenu.performIdentifierAction(R.id.main_menu, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decrypted thoughts JSON from files/THOUGHTS/.thoughts, or null when there is none.
     */
    static String getThoughts(Context context, ExtraFunctions dse) {
        return dse.getThoughts();
    }

    /**
     * Parses a JSON array of thoughts, each {text, author, lang, tags[], imageUrl} as in the FCM
     * thought payload, on a worker thread. The list is stored in mCons and the listener is called
     * on the main thread. Missing lang or tags become "" or an empty array, since ThoughtEditor reads
     * both without null checks.
     */
    static void prepareThoughtList(Context context, final String thoughtsJson, final PrepareThoughtsListener listener) {
        // A handler on the main looper, so the listener and the mCons update run on the UI thread
        // rather than the parsing thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null string, which getThoughts returns when there is no stored data, fails
                // with "Thoughts not found!" without parsing anything.
                if (thoughtsJson == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed("Thoughts not found!");
                        }
                    });
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(thoughtsJson);
                    final ArrayList<ThoughtItem> thoughts = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        ThoughtItem item = new ThoughtItem();
                        // text is required: getString throws JSONException when it is missing.
                        // That fails the whole list instead of skipping the one entry.
                        item.setText(object.getString("text"));
                        // author and imageUrl stay unset on the item when the JSON has no such
                        // key.
                        if (object.has("author")) {
                            item.setAuthor(object.getString("author"));
                        }
                        item.setLanguage(object.has("lang") ? object.getString("lang") : "");
                        // Example: {"text":"a"} gives language "" and a categories array of length
                        // 0.
                        String[] categories = new String[0];
                        if (object.has("tags")) {
                            JSONArray tags = object.getJSONArray("tags");
                            categories = new String[tags.length()];
                            for (int j = 0; j < tags.length(); j++) {
                                categories[j] = tags.getString(j);
                            }
                        }
                        item.setCategories(categories);
                        if (object.has("imageUrl")) {
                            item.setImageUrl(object.getString("imageUrl"));
                        }
                        thoughts.add(item);
                    }
                    // The list reaches mCons only after every entry has parsed, so one bad entry
                    // leaves the previous list in mCons as it was.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCons.setThoughtList(thoughts);
                            listener.onPrepared(thoughts);
                        }
                    });
                } catch (final JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed("Invalid thoughts data: " + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads DS_Images/Profile_Picture.jpeg, EXIF-rotated, into mCons. Nothing changes when there is
     * no picture.
     */
    static void prepareProfileImage(Context context, ExtraFunctions dse) {
        try {
            // On Android 10 (Q) and later the DS_Images subfolder name is passed; earlier versions
            // pass an empty name.
            File folder = dse.getExternalDirectory(context, Environment.DIRECTORY_PICTURES, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "DS_Images" : "");
            File file = new File(folder, "Profile_Picture.jpeg");
            if (file.exists()) {
                // decodeFile returns null for a file it cannot decode, and then the stored profile
                // bitmap is left as it was.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    mCons.setProfileImageBitmap(ExtraFunctions.setImageOrientation(bitmap, file.getPath()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the view, at its current size, into a new bitmap.
     */
    static Bitmap getViewCapturedBitmap(View view) {
        // The view must already be laid out, since a width or height of 0 makes createBitmap throw
        // IllegalArgumentException. ARGB_8888 keeps the alpha channel for a PNG save.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Saves a PNG (keeps transparent corners) in the DS_Images folder used by CreateImage and
     * refreshes the gallery. Returns the file, or null when it cannot be written.
     */
    static File saveImage(Context context, Bitmap bitmap) {
        ExtraFunctions dse = new ExtraFunctions(context);
        File folder = dse.getExternalDirectory(context, Environment.DIRECTORY_PICTURES, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "DS_Images" : "");
        // Returns null when the folder is unavailable or cannot be created.
        if (folder == null || (!folder.exists() && !folder.mkdirs())) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so the name carries the month number minus one. The
        // millisecond time keeps names distinct for saves at least a millisecond apart.
        File file = new File(folder, "Image_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.MONTH) + "_" + c.get(Calendar.YEAR) + "_" + c.getTimeInMillis() + ".png");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The gallery refresh happens only after the file has been written and closed.
        dse.refreshGallery(context, file);
        return file;
    }

    /**
     * Opens the share chooser for the file through DS_FileProvider (authority
     * packageName + ".ds_fileprovider").
     */
    static void shareImage(Context context, File file) {
        // The authority string must match the one the provider is registered under, or no Uri can
        // be built for the file.
        Uri uri = DS_FileProvider.getUriForFile(context, context.getPackageName() + ".ds_fileprovider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        // Lets the chosen app read the content Uri, which it could not open without this grant.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share Image Using:"));
    }

    /**
     * Same check as ProfilePage.checkStoragePermission, reported through this class's callback.
     */
    static void checkStoragePermission(Context context, Activity activity, final onPermissionRequestCallback requestCallback) {
        // Forwards each ProfilePage callback to the matching method of this class's interface, so
        // callers only deal with FirstPage's types.
        ProfilePage.checkStoragePermission(context, activity, new ProfilePage.onPermissionRequestCallback() {
            @Override
            public void onStorageGranted() {
                requestCallback.onStorageGranted();
            }

            @Override
            public void onDeclined() {
                requestCallback.onDeclined();
            }
        });
    }

    /**
     * prepareThoughtList calls exactly one of these methods per call, always on the main thread.
     */
    public interface PrepareThoughtsListener {
        void onPrepared(ArrayList<ThoughtItem> thoughts);

        void onFailed(String message);
    }

    public interface onPermissionRequestCallback {
        void onStorageGranted();

        void onDeclined();
    }

    public interface OnCheckPermissionGranted {
        void isGranted(boolean granted);
    }
}
