/*
 * Shows Pexels photos in a grid and in a swipeable card pager. Photos come from a local pexels
 * table when enough of them match the search, and otherwise from the Pexels REST API.
 * showPexelsDataImages reads the database and falls back to addImages, which builds a curated or
 * search URL and fetches the JSON on a background task. It then turns each photo into a PexelImage
 * through addImage, which stores the photo and appends it to the shared list. The fields list,
 * search, nextPage and isDataList carry state between these calls. The static addImage and
 * LoadImages parse the same JSON without touching activity state.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;

import in.ixradex.discover_branding.MyDatabase.MODEL_PEXELS;
import in.ixradex.discover_branding.MyDatabase.MODEL_PEXEL_CATEGORIES;
import in.ixradex.discover_branding.MyDatabase.PexelImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PexelsGallery extends AppCompatActivity {
    private static final String TAG = "PexelsGallery";
    Context context;
    /**
     * Shared photo list that both the grid adapter and the pager are built from.
     * showPexelsDataImages replaces it with database reads, a search response in addImages resets
     * it to empty, and the instance addImage appends to it.
     */
    ArrayList<PexelImage> list;
    DisplayMetrics metrics;
    GridView gv;
    Menu mainMenu;


    /**
     * Base of every request; one of the two path templates below is appended after a slash.
     */
    static final String PEXELS_IMAGE_URL = "https://api.pexels.com/v1";
    /**
     * {#search#} and {#page-limit#} are replaced by string substitution before the request.
     */
    static final String PEXELS_SEARCH = "search?query={#search#}&per_page={#page-limit#}";
    /**
     * Curated feed path; only the page size is substituted.
     */
    static final String PEXELS_CURATED = "curated?per_page={#page-limit#}";
    static final String PEXELS_TOKEN = "YOUR_PEXELS_API_KEY";

    /**
     * Photos asked for per request. It is also the threshold in showPexelsDataImages: a search
     * with fewer than 50 stored category matches goes to the network. It is static and non-final,
     * so it is shared by every instance.
     */
    static int pexelsPageLimit = 50;

    AutoCompleteTextView autoCompleteTextView;
    WindowManager windowManager;
    RelativeLayout mainContainer;

    LinearLayout cardimages;
    /**
     * Pager thumbnail cache keyed by the medium-size URL. It stays null until the first successful
     * pager download, and setPagerAdapter checks it before downloading.
     */
    Map<String,Bitmap> mapImages = null;
    Handler handler;
    ExtraFunctions extraFunctions;
    MODEL_PEXELS model_pexels;
    MODEL_PEXEL_CATEGORIES model_pexel_categories;
    ImagesPagerAdapter imagesPagerAdapter;
    ViewPager2 viewPager2;
    /**
     * Full URL taken from the last response's next_page field. addImages reuses it as is only for
     * a repeated search term or for curated paging.
     */
    String nextPage = null;
    /**
     * Cleared when a search response replaces the list, so that Back reloads the stored list
     * instead of closing the screen.
     */
    boolean isDataList = true;
    ImageButton searchButton;
    TextInputLayout searchInputLayout;
    /**
     * searchKeywords is the comma-joined search history kept in shared preferences. search is the
     * term of the last API request, and null after a curated request.
     */
    String searchKeywords = null,search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pexels_gallery);

        context = PexelsGallery.this;
        model_pexels = new MODEL_PEXELS(context);
        model_pexel_categories = new MODEL_PEXEL_CATEGORIES(context);
        extraFunctions = new ExtraFunctions(context);

        // History persisted under PEXEL_SEARCH/KEYWORDS. It is set to the empty string when
        // absent, so the length checks and concatenation later never meet null.
        searchKeywords = extraFunctions.readShared("PEXEL_SEARCH","KEYWORDS");
        if (searchKeywords == null) searchKeywords = "";

        // getSupportActionBar returns null when the theme has no action bar; the catch lets
        // onCreate continue in that case.
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_logo);
            setTitle("Pexels Gallery");
        }catch (Exception e){e.printStackTrace();}
        // Bound to the main looper so that work posted from background callbacks can touch views.
        handler = new Handler(context.getMainLooper());

        cardimages = findViewById(R.id.llImageCards);
        viewPager2 = findViewById(R.id.vp2PexelsGallery);

        list = new ArrayList<>();
        // Screen metrics are read only to be logged.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.w(TAG, "onCreate: height: "+metrics.heightPixels+" | width: "+metrics.widthPixels);
        gv = findViewById(R.id.gvPexelsGallery);
        searchInputLayout = findViewById(R.id.etlSearchPexelsGallery);
        autoCompleteTextView = findViewById(R.id.searchAutoCompletePexelsGallery);

        searchButton = findViewById(R.id.btnSearchPexelsGallery);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String search = autoCompleteTextView.getText().toString();
                showPexelsDataImages(search);
            }
        });

        // The Enter keycode is passed as the IME action id for the custom label.
        autoCompleteTextView.setImeActionLabel("Enter", KeyEvent.KEYCODE_ENTER);
        autoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                Log.w(TAG, "onKey: " + i+" | enter: "+KeyEvent.KEYCODE_ENTER);
                // A key press reaches the listener as both down and up events. Checking
                // ACTION_DOWN runs one search per press, and returning true consumes the key.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && i == KeyEvent.KEYCODE_ENTER){
                    showPexelsDataImages(autoCompleteTextView.getText().toString());
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }

        });
        // Null fills the suggestions from saved history without adding a term. The next call loads
        // every stored photo, or fetches the curated page when the table is empty.
        updateAutoComplete(null);
        showPexelsDataImages(null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemID = item.getItemId();
        // Every item, including the home/up button, is passed to menuFunctions, and the event is
        // always reported as handled.
        new menuFunctions(PexelsGallery.this,itemID).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.main_menu,menu);
        // Kept so that the hardware menu key in onKeyDown can open it. It stays null until this
        // method has run.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_MENU){
            // Opens the main_menu item's action, for example its submenu, as if it had been
            // tapped.
            mainMenu.performIdentifierAction(R.id.main_menu,0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Nothing is set when the history is empty. With a term that is not in the history, the term
     * is added both to the suggestion array and to searchKeywords, but it is not saved here.
     * Example: history "sea,sky" and search "sun" give keys [sea, sky, sun] and the string
     * "sea,sky,sun".
     */
    void updateAutoComplete(String search){
        if (searchKeywords.length() > 0){
            String keys[] = searchKeywords.split(",");
            if (search != null){
                if (keys.length > 0){
                    boolean isMatched = false;
                    for (String k:keys) {
                        // The comparison is exact and case-sensitive, so "Sea" and "sea" are kept
                        // as separate entries.
                        if (search.equals(k)) {
                            isMatched = true;
                            break;
                        }
                    }
                    if (!isMatched){
                        try {
                            keys = Arrays.copyOf(keys, keys.length + 1);
                            keys[keys.length - 1] = search;
                        }catch (Exception e){e.printStackTrace();}
                        searchKeywords += "," + search;
                    }
                }
            }
            Log.w(TAG, "updateAutoComplete: "+searchKeywords);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, keys);
            autoCompleteTextView.setAdapter(adapter);
            // Picking a suggestion calls addImages directly, which skips the stored-data check in
            // showPexelsDataImages.
            autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    String search = adapterView.getAdapter().getItem(i).toString();
                    addImages(search);
                }
            });
        }
    }



    public void showPexelsDataImages(String search) {
        try {
            String query = null;

            // Only a term different from the last API term filters by url. The term is lowercased
            // and wrapped in %, so "Sea" becomes the pattern %sea%. A repeated or null term reads
            // the whole table.
            if (search != null){
                if (!search.equals(this.search)) {
                    query = "SELECT * FROM pexels WHERE url LIKE ?";
                    list = model_pexels.read(query, new String[]{"%" + search.toLowerCase() + "%"});

                }else list = model_pexels.read("SELECT * FROM pexels",null);
            }else list = model_pexels.read("SELECT * FROM pexels",null);
            if (search != null){
                // The term is appended only when it is not already in the list.
                if (!("," + searchKeywords + ",").contains("," + search + ",")) {
                    // Joins without a leading comma. An empty history plus "sun" gives "sun",
                    // while "sea" plus "sun" gives "sea,sun".
                    searchKeywords = searchKeywords != null && searchKeywords.length() > 0 ?
                            searchKeywords + "," + search : search;
                    extraFunctions.saveShared("PEXEL_SEARCH","KEYWORDS",searchKeywords);
                }
                // Keeps the photos with a category value equal to the term. A photo holding the
                // term under two category keys is added twice.
                ArrayList<PexelImage> temp = new ArrayList<>();
                if (list != null){
                    String key = null;
                    for (PexelImage p:list) {
                        if (p.getCategories() != null && p.getCategories().size() > 0){
                            for (Map.Entry<Integer, String> entry : p.getCategories().entrySet()) {
                                key = entry.getValue();
                                if (key.equals(search)){
                                    temp.add(p);
                                }
                            }
                        }
                    }
                    // Example: 30 exact category matches is fewer than 50, so the search is
                    // fetched from the API instead and this method stops. When list is null this
                    // check is skipped, and the else branch further down fetches instead.
                    if (temp.size() < pexelsPageLimit){
                        addImages(search);
                        return;
                    }
                    // Only with at least pexelsPageLimit matches does the grid show the filtered
                    // subset.
                    list = temp;
                }
            }
            if (list != null && list.size() > 0){
                Log.w(TAG, "showPexelsDataImages: "+list.size());
                for (PexelImage p:list) {
                    if (p.getCategories() != null && p.getCategories().size() > 0){
                        for (Map.Entry<Integer, String> entry : p.getCategories().entrySet()) {
                            String key = entry.getValue();
                            Log.w(TAG, "showPexelsDataImages: "+key);
                        }
                    }
                }

                // The grid adapter is posted to run one second later, while the pager below is
                // filled at once. The runnable reads the list field at the moment it runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new PexelAdapter(context,R.layout.ds_gallery_item,list);
                        gv.setAdapter(adapter);
                        gv.setOnItemClickListener(onItemClickListener);
                        imagesPagerAdapter = new ImagesPagerAdapter(context,list,null);
                        imagesPagerAdapter.setHandler(handler);
                    }
                }, 1000);

                setPagerAdapter(viewPager2,list);

                // With clipping off and three offscreen pages, the neighbouring cards stay drawn
                // beside the current one.
                viewPager2.setClipToPadding(false);
                viewPager2.setClipChildren(false);
                viewPager2.setOffscreenPageLimit(3);

                // Child 0 of a ViewPager2 is its internal RecyclerView; turning off its overscroll
                // removes the edge glow.
                viewPager2.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
                CompositePageTransformer transformer = new CompositePageTransformer();
                transformer.addTransformer(new MarginPageTransformer(20));
                transformer.addTransformer(new ViewPager2.PageTransformer() {
                    @Override
                    public void transformPage(@NonNull View view, float position) {
                        // A page at position 0 keeps full height, one a full page away is scaled
                        // to 0.85, and one half a page away to 0.925.
                        float r = 1 - Math.abs(position);
                        view.setScaleY(0.85f + r * 0.15f );

                        // setElevation exists only from API 21.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                         view.setElevation(16f);
                        }
                    }
                });

                viewPager2.setPageTransformer(transformer);

            }else{
                // No stored photos at all: fetch the search results, or the curated page when
                // search is null.
                addImages(search);
            }

        }catch (Exception e){e.printStackTrace();}


    }


    /**
     * Builds a MyPagerAdapter on the image_card layout. set binds each PexelImage's medium
     * thumbnail and makes the card open the large image.
     */
    private void setPagerAdapter(ViewPager2 viewPager2, ArrayList<PexelImage> list) {
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(list,
                new MyPagerAdapter.PrepareViews() {
                    @Override
                    public void prepare(View view) {
                        ImageView ivCard = view.findViewById(R.id.ivCard);
                    }
                },
                R.layout.image_card,
                viewPager2,
                new MyPagerAdapter.SetItemData() {
                    @Override
                    public void set(View view, Object item) {
                        try {
                            PexelImage p = (PexelImage) item;
                            // The medium URL is both the cache key in mapImages and the download
                            // URL.
                            String smallImage = p.getSrc().getString("medium");
                            ImageView ivCard = view.findViewById(R.id.ivCard);
                            ivCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        setSelectedImage(p.getSrc().getString("large"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            boolean isOK = false;
                            // The loop compares keys with equals, so it finds the same entry a
                            // direct get by smallImage would.
                            if (mapImages != null && mapImages.size() > 0){
                                for (Map.Entry<String,Bitmap> entry : mapImages.entrySet()) {
                                    if (entry.getKey().equals(smallImage)) {
                                        ivCard.setImageBitmap(entry.getValue());
                                        isOK = true;
                                        break;
                                    }
                                }
                            }
                            // On success the bitmap is cached under its URL, so rebinding the same
                            // card skips the download.
                            if (!isOK && smallImage != null){
                                ImageLoader.get(context).loadFromUrl(ivCard, smallImage,
                                        new ImageLoader.LoadFromUrlListener() {
                                    @Override
                                    public void onSuccess(ImageView view, InputStream is) {    }

                                    @Override
                                    public void onSuccess(ImageView view, Bitmap bm) {
                                        if (mapImages == null) mapImages = new HashMap<>();
                                        mapImages.put(smallImage,bm);
                                    }

                                    @Override
                                    public void onFailed(String message) {
                                        Log.w(TAG, "onFailed: "+message);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        viewPager2.setAdapter(pagerAdapter);
    }

    /**
     * Opens DS_Gallery_Selected_Image with the chosen URL and a Pexels flag set to true.
     */
    void setSelectedImage(String url){
        Intent intent = new Intent(PexelsGallery.this,DS_Gallery_Selected_Image.class);
        intent.putExtra("SelectedImage",url);
        intent.putExtra("Pexels",true);
        startActivity(intent);
    }

    /**
     * Indexes the list field, which is the list the current grid adapter was built from unless
     * list was replaced after that.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            PexelImage p = list.get(i);
            try {
                setSelectedImage(p.getSrc().getString("large"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    PexelAdapter adapter;
    /**
     * Grid adapter showing the tiny size of each photo. Its bitmap cache belongs to the adapter,
     * so every new adapter starts empty and downloads the thumbnails again.
     */
    static class PexelAdapter extends ArrayAdapter<PexelImage>{
        private static final String TAG = "PexelAdapter";
        Context context;
        LayoutInflater inflater;
        int layoutId;
        ArrayList<PexelImage> list;
        Map<String,Bitmap> images = new HashMap<>();

        public PexelAdapter(Context context, int resource, ArrayList<PexelImage> objects) {
            super(context, resource, objects);
            this.context = context;
            this.layoutId = resource;
            list = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            Holder holder = null;
            // View-holder pattern: the image and progress views are looked up once per inflated
            // row and reused through the tag.
            if (convertView == null){
                holder = new Holder();
                // Inflates ds_gallery_item directly, whatever layout id was passed to the
                // constructor.
                convertView = inflater.inflate(R.layout.ds_gallery_item,null);

                holder.iv = convertView.findViewById(R.id.ivGalleryItemImage);
                holder.pb = convertView.findViewById(R.id.pbGalleryItemImage);
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }

            PexelImage p = list.get(position);
            String smallImage = null;
            try {
                // A missing tiny entry leaves smallImage null, and the row is returned without an
                // image request.
                smallImage = p.getSrc().getString("tiny");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (smallImage != null){
                boolean isOK = false;
                try {
                    if (images.size() > 0) {
                        for (Map.Entry<String,Bitmap> entry : images.entrySet()) {
                            if (entry.getKey().equals(smallImage)) {
                                isOK = true;
                                holder.iv.setImageBitmap(entry.getValue());
                                break;
                            }
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
                // The progress bar is hidden only by a successful load; after a failure it stays
                // as it was.
                if (!isOK){
                    if (smallImage != null){
                        final String smallImageFinal = smallImage;
                        final Holder holderFinal = holder;
                        ImageLoader.get(context).loadFromUrl(holder.iv, smallImage,
                                new ImageLoader.LoadFromUrlListener() {
                                    @Override
                                    public void onSuccess(ImageView view, InputStream is) {

                                    }

                                    @Override
                                    public void onSuccess(ImageView view, Bitmap bm) {
                                        images.put(smallImageFinal,bm);
                                        holderFinal.pb.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onFailed(String message) {

                                    }
                                });
                    }
                }
            }
            return convertView;
        }

        /**
         * Exposes the adapter's thumbnail cache keyed by tiny URL.
         */
        public Map<String,Bitmap> getImages(){return images;}
    }
    /**
     * Row views cached in each grid cell's tag.
     */
    static class Holder{
        ImageView iv;
        ProgressBar pb;
    }

    /**
     * The URL is chosen from the search and the paging state. With no search, nextPage continues
     * the curated feed; after a search, or with no next page, curated page 1 is used. A new
     * search restarts at page 1, and a repeated search follows nextPage, or page 1 when nextPage
     * is null.
     */
    public void addImages(String search) {
        String url = null;
        if (search == null){
            if (this.search != null || nextPage == null){
                url = PEXELS_IMAGE_URL + "/" + PEXELS_CURATED.replace("{#page-limit#}",String.valueOf(pexelsPageLimit));
                this.search = null;
            }else url = nextPage;
        }else {
            if (!search.equals(this.search)){
                // Uri.encode escapes the term, so "red car" gives
                // .../search?query=red%20car&per_page=50, and the term is recorded for later
                // paging.
                url = PEXELS_IMAGE_URL + "/" + PEXELS_SEARCH.replace("{#search#}",Uri.encode(search))
                        .replace("{#page-limit#}",String.valueOf(pexelsPageLimit));
                this.search = search;
            }else{
                url = nextPage;
                if (url == null) url = PEXELS_IMAGE_URL + "/" + PEXELS_SEARCH.replace("{#search#}",Uri.encode(search))
                        .replace("{#page-limit#}",String.valueOf(pexelsPageLimit));
            }
        }
        Log.w(TAG, "addImages: "+url);
        // A one-element array lets the anonymous runnables assign and later read the dialog.
        final ProgressDialog[] progressDialog = {null};

        // Copies captured by the task, so later changes to search do not affect this request.
        String finalUrl = url;
        final String finalSearch = search;
        MyBackgroundWorks.BackgroundTask<String> backgroundTask = new MyBackgroundWorks.BackgroundTask<String>(context) {
            @Override
            Boolean onPreExecute() {


                    // The dialog is created on the main handler, because views must be touched on
                    // the main thread.
                    handler.post(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog[0] = new ProgressDialog(context);
                        progressDialog[0].setMessage("Please wait...");
                        progressDialog[0].show();
                    }
                });


                return super.onPreExecute();
            }

            @Override
            String doInBackground(String... strings) {
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                // The key goes in the Authorization header as is, with no scheme prefix, as the
                // Pexels API expects.
                Request request = new Request.Builder()
                        .url(finalUrl)
                        .method("GET", null)
                        .addHeader("Authorization", PEXELS_TOKEN)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    // A non-success status returns null and leaves the list untouched; the body is
                    // read only for success.
                    if (response != null && response.isSuccessful()) {
                        String responseBody = response.body().string();
                        Log.w(TAG, "doInBackground: "+responseBody);
                        return responseBody;
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.w(TAG, "onPostExecute: "+result );

                // The dialog is dismissed on every result, including null, and only if it was
                // created and is still showing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog[0] != null && progressDialog[0].isShowing()) {
                            progressDialog[0].dismiss();
                        }
                    }
                });


                // A null result leaves the list and the grid as they were.
                if (result != null){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("photos")){
                            // A search response replaces the list and marks it as non-stored data.
                            // A curated response is appended to the current list.
                            if (finalSearch != null) {
                                list = new ArrayList<>();
                                isDataList = false;
                            }
                            // The last page has no "next_page", which leaves nextPage null.
                            nextPage = jsonObject.optString("next_page", null);
                            // The first character of photos tells a single object from an array,
                            // so both shapes are parsed.
                            if (jsonObject.get("photos").toString().substring(0,1).equals("{")){
                                JSONObject photoObject = jsonObject.getJSONObject("photos");
                                addImage(photoObject,finalSearch);
                            }
                            else if (jsonObject.get("photos").toString().substring(0,1).equals("[")){
                                JSONArray photos = jsonObject.getJSONArray("photos");
                                if (photos.length() > 0){
                                    for (int i = 0; i < photos.length(); i++) {
                                        addImage(photos.getJSONObject(i),finalSearch);
                                    }
                                }
                            }
                        }
                        // A search without photos shows an empty grid, as its list is now empty.
                        if (list != null){
                            // The adapters are rebuilt only after every photo of the page has been
                            // added to the list.
                            adapter = new PexelAdapter(context,R.layout.ds_gallery_item,list);
                            gv.setAdapter(adapter);
                            gv.setOnItemClickListener(onItemClickListener);
                            imagesPagerAdapter = new ImagesPagerAdapter(context,list,null);
                            imagesPagerAdapter.setHandler(handler);
                            setPagerAdapter(viewPager2,list);
                        }
                    }catch (JSONException e){e.printStackTrace();}
                }
            }
        };
        // Runs the task; the request itself is made in doInBackground.
        backgroundTask.start();
    }



    /**
     * Copies the known JSON fields into a PexelImage, adding only photos that have src to the
     * list. For a search the categories come from pexel_categories, with the search itself under
     * key 0 as a fallback. Example: "sea" with no stored category gives {0: "sea"}, which the
     * exact match in showPexelsDataImages later finds.
     */
    public void addImage(JSONObject jsonObject,String search){
        try {
            PexelImage p = new PexelImage();
            if (jsonObject.has("avg_color")){
                p.setAvg_color(jsonObject.getString("avg_color"));
            }
            if (jsonObject.has("id")){
                p.setId(jsonObject.getInt("id"));
            }
            if (jsonObject.has("width")){
                p.setWidth(jsonObject.getInt("width"));
            }
            if (jsonObject.has("height")){
                p.setHeight(jsonObject.getInt("height"));
            }
            if (jsonObject.has("url")){
                p.setUrl(jsonObject.getString("url"));
            }
            if (jsonObject.has("photographer")){
                p.setPhotographer(jsonObject.getString("photographer"));
            }
            if (jsonObject.has("photographer_url")){
                p.setPhotographer_url(jsonObject.getString("photographer_url"));
            }
            if (jsonObject.has("photographer_id")){
                p.setPhotographer_id(jsonObject.getInt("photographer_id"));
            }
            if (jsonObject.has("src")){
                p.setSrc(jsonObject.getJSONObject("src"));
                if (list == null) list = new ArrayList<>();
                list.add(p);
            }
            // liked is set after the list add, but on the same object, so the listed photo still
            // gets it.
            if (jsonObject.has("liked")){
                p.setLiked(jsonObject.getBoolean("liked") ? 1 : 0);
            }
            if (search != null){
                Map<Integer, String> categories = model_pexel_categories.read("SELECT * FROM pexel_categories WHERE name = ?",
                        new String[]{search});
                // As in the static variant, a search name missing from pexel_categories falls
                // back to a single entry keyed 0 holding the search.
                if (categories != null && categories.size() > 0){
                    p.setCategories(categories);
                }else{
                    categories = new HashMap<>();
                    categories.put(0,search);
                    p.setCategories(categories);
                }

            }

            // Only a photo with a positive id is stored, and the create result and the raw JSON
            // are logged.
            if (p.getId() > 0){
                Log.w(TAG, "addImage: "+model_pexels.create(p));
                Log.w(TAG, "addImage: "+jsonObject.toString());
            }

        }catch (JSONException e){e.printStackTrace();}
    }

    /**
     * Same parsing as the instance addImage, but with new model objects on each call and no list
     * access. It returns the photo even without src, and null when a field has the wrong JSON
     * type.
     */
    public static PexelImage addImage(Context context,JSONObject jsonObject,String search){
        MODEL_PEXEL_CATEGORIES model_pexel_categories = new MODEL_PEXEL_CATEGORIES(context);
        MODEL_PEXELS model_pexels = new MODEL_PEXELS(context);
        try {
            PexelImage p = new PexelImage();
            if (jsonObject.has("avg_color")){
                p.setAvg_color(jsonObject.getString("avg_color"));
            }
            if (jsonObject.has("id")){
                p.setId(jsonObject.getInt("id"));
            }
            if (jsonObject.has("width")){
                p.setWidth(jsonObject.getInt("width"));
            }
            if (jsonObject.has("height")){
                p.setHeight(jsonObject.getInt("height"));
            }
            if (jsonObject.has("url")){
                p.setUrl(jsonObject.getString("url"));
            }
            if (jsonObject.has("photographer")){
                p.setPhotographer(jsonObject.getString("photographer"));
            }
            if (jsonObject.has("photographer_url")){
                p.setPhotographer_url(jsonObject.getString("photographer_url"));
            }
            if (jsonObject.has("photographer_id")){
                p.setPhotographer_id(jsonObject.getInt("photographer_id"));
            }
            if (jsonObject.has("src")){
                p.setSrc(jsonObject.getJSONObject("src"));
            }
            if (jsonObject.has("liked")){
                p.setLiked(jsonObject.getBoolean("liked") ? 1 : 0);
            }
            if (search != null){

                Map<Integer, String> categories = model_pexel_categories.read(
                        "SELECT * FROM pexel_categories WHERE name = ?",
                        new String[]{search});

                if (categories != null && categories.size() > 0) p.setCategories(categories);
                else{
                    categories = new HashMap<>();
                    categories.put(0,search);

                    p.setCategories(categories);
                }

            }

            if (p.getId() > 0){
                model_pexels.create(p);
            }
            return p;

        }catch (JSONException e){e.printStackTrace();}
        return null;
    }

    /**
     * Fetches one curated or search page on its own thread and reports through the listener, whose
     * callbacks run on that thread. The work runs only when the thread field is started.
     */
    public static class LoadImages{
        Context context;
        String search;
        /**
         * Default page size, which the constructor always replaces.
         */
        int limits = 50;
        LoadImagesListener listener;

        ArrayList<PexelImage> list;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String response = null;
                try {
                    String url = PEXELS_IMAGE_URL + "/";

                    if (search != null){
                        url += PEXELS_SEARCH.replace("{#search#}",Uri.encode(search))
                                .replace("{#page-limit#}",String.valueOf(limits));
                    }else{
                        url += PEXELS_CURATED.replace("{#page-limit#}",String.valueOf(limits));
                    }

                    OkHttpClient client = new OkHttpClient().newBuilder()
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .method("GET", null)
                            .headers(new Headers.Builder()
                                    .add("Authorization", PEXELS_TOKEN)
                                    .build())
                            .build();

                    Response result = client.newCall(request).execute();
                    // The body is read only for a successful response that has a body; otherwise
                    // response stays null and leads to the invalid-data failure below.
                    if (result != null && result.isSuccessful() && result.body() != null){
                        response = result.body().string();
                    }
                    result.close();
                }catch (IOException e){
                    e.printStackTrace();
                    // After an IOException the listener is told here once and the thread returns.
                    listener.onFailed(e.getMessage());
                    return;
                }
                if (response != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("photos")){
                            // A search starts a fresh list. Curated results are added to
                            // whatever list this object already holds, or to a new one.
                            if (search != null || list == null) list = new ArrayList<>();
                            if (jsonObject.get("photos").toString().substring(0,1).equals("{")){
                                JSONObject photoObject = jsonObject.getJSONObject("photos");
                                PexelImage p = PexelsGallery.addImage(context,photoObject,search);
                                list.add(p);
                            }
                            else if (jsonObject.get("photos").toString().substring(0,1).equals("[")){
                                JSONArray photos = jsonObject.getJSONArray("photos");
                                if (photos.length() > 0){
                                    for (int i = 0; i < photos.length(); i++) {
                                        PexelImage p = PexelsGallery.addImage(context,photos.getJSONObject(i),search);
                                        list.add(p);
                                    }
                                }
                            }
                        }
                        // Exactly one callback is made per run: onLoad for a non-empty list,
                        // otherwise onFailed with a message.
                        if (list != null && list.size() > 0){
                            listener.onLoad(list);
                        }
                        else listener.onFailed("Empty list found!");
                    }catch (JSONException e){
                        e.printStackTrace();
                        listener.onFailed(e.getMessage());
                    }
                }else listener.onFailed("Invalid response data!");



            }
        });
        public LoadImages(Context context, String search, int limits,LoadImagesListener listener) {
            this.context = context;
            this.search = search;
            this.limits = limits;
            this.listener = listener;
        }
        void startThread(){
        }

        /**
         * Result callback for LoadImages; onLoad gets the list this object filled.
         */
        interface LoadImagesListener{
            void onLoad(ArrayList<PexelImage> list);
            void onFailed(String message);
        }
    }


    /**
     * After a search response, Back reloads the full stored list and sets the flag again instead
     * of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (isDataList) super.onBackPressed();
        else{

            showPexelsDataImages(null);
            isDataList = true;
        }
    }
}
