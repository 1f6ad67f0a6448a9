/*
 * Binds gallery items to grid cells, showing each item's image from a local encrypted file when it
 * has one and from the network otherwise. An offline file is decrypted with DSENCRYPT using the
 * key from mCons. If that file no longer exists, the OFFLINE column of the item's OfflineGallery
 * row is cleared and the item falls back to the network path. Network bitmaps are downloaded on a
 * new thread with OkHttp, then posted to the main thread and cached in bitmapMap by image string.
 * A bitmap is only drawn if the cell's position tag still matches. The two click listeners must be
 * set before cells are inflated.
 */
package in.ixradex.discover_branding;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DS_Gallery_Adapter extends ArrayAdapter<DS_Gallery_List> {
    private static final String TAG = "DS_GALRY_ADAPTER";
    /**
     * Attached only when a cell is first inflated in getView, so it must be set before the list is
     * shown; recycled cells keep the old listener.
     */
    View.OnLongClickListener imageSeletor = null;
    Context context;
    OfflineGallery offlineGallery;
    private int Resources;
    Handler handler;
    private ArrayList<DS_Gallery_List> GalleryList;
    LayoutInflater inflater;
    private View.OnClickListener selectListener;

    /**
     * Cache keyed by the item's image string; it is read in getView's call path and written in a
     * runnable posted to the main looper, so all access is on the main thread.
     */
    Map<String, Bitmap> bitmapMap ;
    class ImageHolder {
        ImageView iv;
        ProgressBar progressBar;

    }

    DS_Gallery_Adapter(Context context, int resource, ArrayList<DS_Gallery_List> list) {
        super(context, resource, list);
        this.context = context;
        Resources = resource;
        GalleryList = list;
        this.offlineGallery = new OfflineGallery(context);
        // Main-looper handler, used to hand bitmaps decoded on worker threads back to the UI
        // thread.
        this.handler = new Handler(context.getMainLooper());
        this.bitmapMap = new HashMap<>();
    }

    public View.OnLongClickListener getImageSeletor() {
        return imageSeletor;
    }

    public void setImageSelector(View.OnLongClickListener imageSeletor) {
        this.imageSeletor = imageSeletor;
    }

    /**
     * getCount and getItem read this field, not ArrayAdapter's own list, so replacing it here is
     * what changes the grid.
     */
    public void setGalleryList(ArrayList<DS_Gallery_List> galleryList) {
        this.GalleryList = galleryList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return GalleryList.size();
    }

    @Override
    public DS_Gallery_List getItem(int position) {
        return GalleryList.get(position);
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ImageHolder holder;
        // A new cell is inflated only when there is none to recycle; a recycled cell reuses the
        // ImageHolder stored in its tag.
        if (v == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(Resources, null);
            holder = new ImageHolder();
            holder.iv = v.findViewById(R.id.ivGalleryItemImage);
            holder.progressBar = v.findViewById(R.id.pbGalleryItemImage);
            holder.iv.setOnLongClickListener(getImageSeletor());
            holder.iv.setOnClickListener(getSelectListener());
            v.setTag(holder);
        }
        else
        {
            holder = (ImageHolder) v.getTag();
        }
        // The spinner is shown on every bind and hidden only when a bitmap is set; if the download
        // fails, it stays visible.
        holder.progressBar.setVisibility(View.VISIBLE);

        DS_Gallery_List list = GalleryList.get(position);
        // The position tag lets a download started for this cell notice that the cell has since
        // been rebound to another item.
        holder.iv.setTag(position);
        if (list.getOfflineImage() != null) {
            String path = list.getOfflineImage();
            File offlineImage = new File(path);
            try {

                if (offlineImage.exists()) {
                    try {
                        // Any failure to decrypt or decode falls through to the catch below and
                        // loads the image from the network instead.
                        byte[] des_bytes = DSENCRYPT.decryptFile(path, mCons.getMcrypt_Key());
                        Bitmap bitmap = BitmapFactory.decodeByteArray(des_bytes, 0, des_bytes.length);
                        holder.iv.setImageBitmap(bitmap);
                        holder.progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "getView: Offline Image Error: " + e.getMessage());
                        loadWithPicasso(holder,list);
                    }
                } else {

                    try {
                        // The offline file is gone, so clear its record
                        SQLiteDatabase db = offlineGallery.getWritableDatabase();
                        if (db.isOpen()) {
                            ContentValues updateImage = new ContentValues();
                            updateImage.putNull("OFFLINE");
                            // Sets OFFLINE to null for the row whose _ID equals the item id; a log
                            // entry is written only when a row actually changed.
                            if (db.update(OfflineGallery.TABLE_IMAGES, updateImage, "_ID = ?", new String[]{String.valueOf(list.getId())}) > 0) {
                                Log.w("DS_GALLERY_ADAPTER_SQL", "getView: SQL UPDATED: " + list.getId(), new Throwable("GALLERY ADAPTER ERROR OF SQL"));
                            }
                            db.close();
                        } else {
                            Log.w("DS_GALLERY_ADAPTER_SQL", "DB NOT OPEN!");
                        }
                    } catch (SQLiteException e) {
                        Log.w("DS_GALLERY_ADAPTER_SQL", "Error: " + e);
                    }
                    // Cleared in memory as well, so later binds skip the file check and the cell
                    // gets the non-offline background.
                    list.setOfflineImage(null);
                    loadWithPicasso(holder,list);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else {
            loadWithPicasso(holder,list);

        }
        // The selection colour takes precedence over the offline and online background colours.
        if (list.isSelected()) {
            holder.iv.setBackgroundColor(Color.parseColor("#860af0a1"));
        } else {
            if (list.getOfflineImage() != null) {
                holder.iv.setBackgroundColor(Color.parseColor("#e5e5e5"));
            } else {
                holder.iv.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
        }

        return v;
    }

    private View.OnClickListener getSelectListener() {
        return selectListener;
    }

    void setSelectListener(View.OnClickListener selectListener) {
        this.selectListener = selectListener;
    }
    void loadWithPicasso(ImageHolder imageHolder,DS_Gallery_List l)
    {
        boolean isAvailable = false;
        if(bitmapMap.size()>0)
        {
            // A linear scan compares each key with equals; on a hit, the cached bitmap is shown
            // and the method returns before starting a thread.
            for(Map.Entry<String, Bitmap> entry: bitmapMap.entrySet())
            {
                if(entry.getKey().equals(l.getImage()))
                {
                    imageHolder.iv.setImageBitmap(entry.getValue());
                    isAvailable = true;
                    imageHolder.progressBar.setVisibility(View.GONE);
                }
            }
        }
        if(isAvailable)
        {
            return;
        }
        // Captured before the thread starts, so the callback can compare it with the cell's tag at
        // delivery time.
        final Object boundTag = imageHolder.iv.getTag();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap b;
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url("https://images.example/apps/branding/resizedImage.php?imageSrc=" +l.getImage() )
                            .method("GET",null)
                            .build();
                    // execute() blocks, which is acceptable here only because this code runs on
                    // the new worker thread.
                    Response response = okHttpClient.newCall(request).execute();
                    if(response != null && response.isSuccessful() && response.body() != null)
                    {
                        b = BitmapFactory.decodeStream(response.body().byteStream());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The bitmap is cached even when the cell has been recycled, so a
                                // later bind of this item takes the cache path.
                                bitmapMap.put(l.getImage(),b);
                                // A different tag means the cell now shows another position, so
                                // drawing this bitmap would put the wrong image in it.
                                if (!boundTag.equals(imageHolder.iv.getTag())) {
                                    return;
                                }
                                imageHolder.iv.setImageBitmap(b);
                                imageHolder.progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                    // Closing releases the connection whether or not the response was usable.
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }}).start();
    }

}
