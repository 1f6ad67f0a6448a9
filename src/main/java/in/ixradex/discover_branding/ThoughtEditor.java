/*
 * Activity for editing a thought card before sharing it. The user can swap the card's background
 * among stored Pexels images and cycle or filter the quote by language and category chips. Two
 * buttons show or hide the profile box and the author line, and the menu captures the card as an
 * image and shares it. onCreate reads the item to edit and the thought list from mCons, binds
 * views, builds the chips and then wires the listeners. Those listeners share currentImage,
 * currentThought, thoughts, tag and language, and filterThoughts replaces thoughts, so "change
 * thought" then walks only the filtered list.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import in.ixradex.discover_branding.MyDatabase.MODEL_PEXELS;
import in.ixradex.discover_branding.MyDatabase.PexelImage;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ThoughtEditor extends AppCompatActivity {

    private Context context;
    CardView thoughtCard;
    ImageView thoughtImage,profileImage;
    TextView tvThoughtText, tvThoughtAuthor, tvProfileName, tvProfileMobile;
    Button changeBackground, changeThought, btnAddRemoveProfile, btnAddRemoveAuthor;
    RelativeLayout profileBox;

    private String pName;
    /**
     * Index into pexelImages of the next background to load; it starts at 1 instead of 0 when the
     * edited item's image was found in the bitmap cache.
     */
    private int currentImage = 0;
    LinearLayout llThoughtCategories, llThoughtLanguages;
    /**
     * Index in thoughts of the next quote to show; chip clicks reset it to 0 and filterThoughts
     * then sets it to 1, because item 0 is already on screen.
     */
    private int currentThought;

    private static final String TAG = "ThoughtEditor";
    /**
     * Unique, upper-cased category names gathered by prepareTags; each one becomes a chip.
     */
    private ArrayList<String> tags;
    /**
     * Unique, upper-cased language names gathered by prepareLanguages.
     */
    List<String> languages;
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Filled in onCreate from window metrics on API 30+ and from the default display's metrics on
     * older versions.
     */
    int displayHeight;
    int displayWidth;
    MODEL_PEXELS model_pexels;
    ArrayList<PexelImage> pexelImages;
    List<ThoughtItem> thoughts;
    ExtraFunctions dse;
    ThoughtItem thoughtItem;
    /**
     * Current category and language filters passed to filterThoughts, where null means no
     * constraint; tag is preset to the edited item's first category.
     */
    String tag = null;
    String language = null;


        // This method is called only once when the activity is first created
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_thought_editor);

            context = this;

            // Action bar setup is wrapped so that a failure here only logs a warning and the
            // editor still opens.
            try {
                pName = getApplicationContext().getPackageName();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setIcon(R.mipmap.ic_logo);
                    getSupportActionBar().setTitle("Thought Maker");
                }
            } catch (Exception ex) {
                Log.w("DS Nav 65", ex);
            }

            dse = new ExtraFunctions(context);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                WindowMetrics ss = this.getWindowManager().getCurrentWindowMetrics();
                Size s = dse.getScreenSize(ss);
                displayHeight = s.getHeight();
                displayWidth = s.getWidth();

            }else {
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                displayHeight = metrics.heightPixels;
                displayWidth = metrics.widthPixels;
            }

            model_pexels = new MODEL_PEXELS(context);

            thoughtCard = findViewById(R.id.thoughtEditorCard);
            thoughtImage = findViewById(R.id.ivThoughtEditor);
            profileImage = findViewById(R.id.ivThoughtEditorProfileImage);
            tvThoughtText = findViewById(R.id.tvThoughtEditor);
            tvThoughtAuthor = findViewById(R.id.tvThoughtEditorAuthor);
            profileBox = findViewById(R.id.rlThoughtEditorProfileBox);
            tvProfileName = findViewById(R.id.tvThoughtEditorProfileName);
            tvProfileMobile = findViewById(R.id.tvThoughtEditorProfileMobile);
            llThoughtCategories = findViewById(R.id.llThoughtEditorCategories);
            llThoughtLanguages = findViewById(R.id.llThoughtEditorLanguageBox);
            changeBackground = findViewById(R.id.btnChangeBackgroundThoughtEditor);
            changeThought = findViewById(R.id.btnChangeTextThoughtEditor);
            btnAddRemoveAuthor = findViewById(R.id.btnRemoveAuthorThoughtEditor);
            btnAddRemoveProfile = findViewById(R.id.btnRemoveProfileThoughtEditor);

            // The Pexels list and the chip rows are built before the listeners exist, so the first
            // background click and the chips work immediately.
            preparePexelImagesFromData();

            prepareLanguages();

            prepareTags();

            // thoughts starts as the full list; a chip click swaps it for a filtered copy.
            thoughts = mCons.getThoughtList();

            thoughtItem = mCons.getThoughtItemToEdit();
            // With no item to edit, the activity finishes after a toast, and the return keeps the
            // rest of onCreate from dereferencing null.
            if (thoughtItem != null) {

                // Only the category is preset; language stays null, so this tag first takes effect
                // when a language chip is clicked.
                if (thoughtItem.getCategories() != null && thoughtItem.getCategories().length > 0) {
                    tag = thoughtItem.getCategories()[0];
                }

            } else {
                Toast.makeText(context, "Unable to select!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Image precedence is the item's own bitmap, then a cached bitmap stored under the
            // item's URL, then a download.
            if (thoughtItem.getImageBitmap() != null) {
                thoughtImage.setImageBitmap(thoughtItem.getImageBitmap());
            } else {
                boolean b = false;
                for (Map.Entry<String, Bitmap> mapEntry : mCons.getPexelBitmaps().entrySet()) {
                    if (mapEntry.getKey().equals(thoughtItem.getImageUrl())) {
                        thoughtImage.setImageBitmap(mapEntry.getValue());
                        // A cache hit counts as one image shown, so the first background click
                        // loads pexelImages[1].
                        currentImage += 1;
                        b = true;
                    }
                }
                // Downloads only when no cache entry matched and a URL exists; on success the
                // bitmap is cached under that URL so later opens of the same item hit the cache.
                if (!b && thoughtItem.getImageUrl() != null) {
                    ImageLoader.get(this).loadFromUrl(thoughtImage, thoughtItem.getImageUrl(), new ImageLoader.LoadFromUrlListener() {
                        @Override
                        public void onSuccess(ImageView iv, InputStream imageStream) {
                        }

                        @Override
                        public void onSuccess(ImageView iv, Bitmap bitmap) {
                            mCons.addPexelBitmaps(thoughtItem.getImageUrl(), bitmap);
                        }

                        @Override
                        public void onFailed(String message) {
                        }
                    });
                }
            }

            // Uses the font at index 16 of the asset font list for the quote and the profile name;
            // setTextSize(18) is in sp.
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), mCons.getAssetsFonts()[16]);
            if (myTypeface != null) {
                tvThoughtText.setTypeface(myTypeface);
                tvThoughtText.setTextSize(18);
                tvProfileName.setTypeface(myTypeface);
            }

            // The flag-taking Html.fromHtml exists from API 24 (N); older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvThoughtText.setText(Html.fromHtml(thoughtItem.getText(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvThoughtText.setText(Html.fromHtml(thoughtItem.getText()));
            }

            profileImage.setImageBitmap(mCons.getProfileImageBitmap());
            // Newlines are stripped and long names are cut to 15 characters plus "...", e.g.
            // "ABCDEFGHIJKLMNOPQRST" (20 chars) becomes "ABCDEFGHIJKLMNO...".
            String name = mCons.getUser().getName().replaceAll("\n", "");
            if(name.length()>15){
                name = name.substring(0,15).concat("...");
            }
            tvProfileName.setText(name);
            tvProfileMobile.setText(mCons.getUser().getMobile());

            if (thoughtItem.getAuthor() != null) {
                tvThoughtAuthor.setText("-"+thoughtItem.getAuthor());
            }

            // currentImage advances only when a load succeeds, so a failed download retries the
            // same image on the next click. Past the end, a click only resets to 0 without
            // loading: with 3 images, after index 2 loads currentImage is 3, the next click sets
            // 0, and the click after that loads image 0.
            changeBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pexelImages != null && pexelImages.size() > 0 && currentImage < pexelImages.size()) {
                        try {
                            // getString throws JSONException when the src object lacks "large";
                            // that is caught below and the click does nothing.
                            final String url = pexelImages.get(currentImage).getSrc().getString("large");
                            ImageLoader.get(context).loadFromUrl(thoughtImage, url, new ImageLoader.LoadFromUrlListener() {
                                @Override
                                public void onSuccess(ImageView iv, InputStream imageStream) {
                                }

                                @Override
                                public void onSuccess(ImageView iv, Bitmap bitmap) {
                                    mCons.addPexelBitmaps(url,bitmap);
                                    currentImage += 1;
                                }

                                @Override
                                public void onFailed(String message) {
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentImage = 0;
                    }
                }
            });

            // Shows thoughts[currentThought] and advances. At the end, a click resets to 0 without
            // changing the text, so wrapping takes one extra click. The author line is shown only
            // for names longer than one character.
            changeThought.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (thoughts != null && thoughts.size() > currentThought) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tvThoughtText.setText(Html.fromHtml(thoughts.get(currentThought).getText(), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            tvThoughtText.setText(Html.fromHtml(thoughts.get(currentThought).getText()));
                        }
                        if (thoughts.get(currentThought).getAuthor() != null && thoughts.get(currentThought).getAuthor().length() > 1) {
                            tvThoughtAuthor.setText("-" + thoughts.get(currentThought).getAuthor());
                            tvThoughtAuthor.setVisibility(View.VISIBLE);
                        } else {
                            tvThoughtAuthor.setVisibility(View.GONE);
                        }

                        currentThought += 1;
                    } else {
                        currentThought = 0;
                    }
                }
            });

            // The button's view tag holds the toggle state: any non-null tag other than "visible"
            // shows the profile, while a null tag or "visible" hides it.
            btnAddRemoveProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && !v.getTag().toString().equals("visible")) {

                        profileBox.setVisibility(View.VISIBLE);
                        // The bottom padding grows to 60 to make room for the box, and the author
                        // is moved above it: with the box at y=400, the author's top margin
                        // becomes 365.
                        int firstHeight = (int) profileBox.getY();
                        tvThoughtText.setPadding(20, 20, 20, 60);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvThoughtAuthor.getLayoutParams();
                        layoutParams.setMargins(0, firstHeight - 35, layoutParams.rightMargin, 0);
                        tvThoughtAuthor.setLayoutParams(layoutParams);
                        btnAddRemoveProfile.setTag("visible");
                        btnAddRemoveProfile.setText("Remove Profile");
                    } else {
                        // Y is read before the box is hidden; the author then drops below that
                        // spot, e.g. margin 435 for a box at y=400.
                        int firstHeight = (int) profileBox.getY();
                        profileBox.setVisibility(View.GONE);
                        tvThoughtText.setPadding(20, 20, 20, 20);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvThoughtAuthor.getLayoutParams();
                        layoutParams.setMargins(0, firstHeight + 35, layoutParams.rightMargin, 0);
                        tvThoughtAuthor.setLayoutParams(layoutParams);
                        btnAddRemoveProfile.setTag("invisible");
                        btnAddRemoveProfile.setText("Add Profile");
                    }
                }
            });
            // Uses the same view-tag state scheme as the profile toggle, but only flips the author
            // line's visibility.
            btnAddRemoveAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && !v.getTag().toString().equals("visible")) {
                        tvThoughtAuthor.setVisibility(View.VISIBLE);
                        btnAddRemoveAuthor.setTag("visible");
                        btnAddRemoveAuthor.setText("Remove Author");
                    } else {
                        tvThoughtAuthor.setVisibility(View.GONE);
                        btnAddRemoveAuthor.setTag("invisible");
                        btnAddRemoveAuthor.setText("Add Author");
                    }
                }
            });

        }

    /**
     * Loads every row of the pexels table through the model; the background click guards against a
     * null or empty result.
     */
    private void preparePexelImagesFromData() {
        pexelImages = model_pexels.read("SELECT * FROM pexels", null);
    }

    /**
     * Collects unique, upper-cased languages from the full thought list and adds one chip per
     * language, tagged with its name. Each item must have a non-null language. A chip click
     * restarts the cursor and filters by the current tag plus that language.
     */
    void prepareLanguages() {

        if (mCons.getThoughtList() != null && mCons.getThoughtList().size() > 0) {

            if (languages == null) languages = new ArrayList<>();

            for (ThoughtItem item : mCons.getThoughtList()) {
                if (!languages.contains(item.getLanguage().toUpperCase())) {
                    languages.add(item.getLanguage().toUpperCase());
                }
            }
        }

        if (languages != null && languages.size() > 0) {
            for (String lan : languages) {

                // Inflating with a null parent means the card root's own layout_ attributes are
                // not applied when it is added to the row.
                View ll = getLayoutInflater().inflate(R.layout.thought_editor_text_card, null);
                TextView tv = ll.findViewById(R.id.tvThoughtCardText);
                tv.setText(lan);
                tv.setTag(lan);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        currentThought = 0;
                        language = v.getTag().toString();
                        filterThoughts(tag, language);
                    }
                });
                llThoughtLanguages.addView(ll);
            }
        } else {
            Toast.makeText(context, "Languages not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds category chips in the same way as prepareLanguages; every item must have a non-null
     * categories array. When the list is empty, it asks FirstPage to prepare thoughts and re-runs
     * itself on success, reading mCons.getThoughtList() again. In that case this first pass still
     * reaches the "Tags not found!" toast, because tags is still null.
     */
    void prepareTags() {

        if (mCons.getThoughtList() != null && mCons.getThoughtList().size() > 0) {

            if (tags == null) tags = new ArrayList<>();

            for (ThoughtItem item : mCons.getThoughtList()) {
                String[] strings = item.getCategories();
                for (String str : strings) {
                    if (!tags.contains(str.toUpperCase())) {
                        tags.add(str.toUpperCase());
                    }
                }
            }
        } else {
            FirstPage.prepareThoughtList(context, FirstPage.getThoughts(context, dse), new FirstPage.PrepareThoughtsListener() {
                @Override
                public void onPrepared(ArrayList<ThoughtItem> thoughts) {
                    prepareTags();
                }

                @Override
                public void onFailed(String message) {
                    Log.w(TAG, "onFailed: "+message );
                }
            });
        }

        if (tags != null && tags.size() > 0) {
            for (String tagName : tags) {

                View ll = getLayoutInflater().inflate(R.layout.thought_editor_text_card, null);
                TextView tv = ll.findViewById(R.id.tvThoughtCardText);
                tv.setText(tagName);
                tv.setTag(tagName);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentThought = 0;
                        tag = v.getTag().toString();
                        filterThoughts(tag, language);
                    }
                });
                llThoughtCategories.addView(ll);
            }
        } else {
            Toast.makeText(context, "Tags not found!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Rebuilds thoughts from the full list, keeping items whose language equals lan and whose
     * categories contain tag, both compared case-insensitively; a null argument skips that test.
     * The break keeps an item with several matching categories from being added twice. An item
     * with an empty categories array is never kept, even when both filters are null.
     */
    void filterThoughts(String tag, String lan) {

        currentThought = 1;
        thoughts = new ArrayList<>();
        for (ThoughtItem thoughtItem : mCons.getThoughtList()) {

            String[] categories = thoughtItem.getCategories();
            for (String category : categories) {
                if ((lan == null || thoughtItem.getLanguage().toLowerCase().equals(lan.toLowerCase())) && (tag == null || tag.toLowerCase().equals(category.toLowerCase()))) {
                    thoughts.add(thoughtItem);
                    break;
                }
            }
        }

        // Shows the first match right away, which is why currentThought was set to 1. With no
        // match, the toast prints "null" for any filter that is null.
        if (thoughts.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvThoughtText.setText(Html.fromHtml(thoughts.get(0).getText(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvThoughtText.setText(Html.fromHtml(thoughts.get(0).getText()));
            }
            if (thoughts.get(0).getAuthor() != null && thoughts.get(0).getAuthor().length() > 1) {
                tvThoughtAuthor.setText("-"+thoughts.get(0).getAuthor());
                tvThoughtAuthor.setVisibility(View.VISIBLE);
            } else {
                tvThoughtAuthor.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(context, lan + " thoughts not found with " + tag + " category", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a single "Share" action. It captures thoughtCard as a bitmap, passes it through
     * DS_SHAPES, saves the result and hands the file to FirstPage.shareImage. Any exception is
     * only printed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Share").setIcon(R.drawable.ic_share_24_white).setEnabled(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    Bitmap thoughtCardBitmap = FirstPage.getViewCapturedBitmap(thoughtCard);

                    DS_SHAPES ds_shapes = new DS_SHAPES(context, thoughtCardBitmap, true, Color.argb(255, 0, 0, 0), 0f, 45f);
                    Bitmap rectangularBitmap = ds_shapes.getRectangularBitmap();
                    File file = FirstPage.saveImage(context, rectangularBitmap);
                    if (file != null) {
                        FirstPage.shareImage(context, file);
                    }else {
                        Toast.makeText(context, "Unable to save captured image!", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false lets normal menu handling continue after the share.
                return false;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public void onBackPressed() {
        // When this editor is the only activity in its task, FirstPage is started instead of just
        // closing. The editor is not finished in that branch, so it stays below FirstPage in the
        // back stack.
        if (isTaskRoot()) {
            startActivity(new Intent(context, FirstPage.class));
        } else {
            finish();
        }

    }

}
