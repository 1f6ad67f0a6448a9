/*
 * Supplies ViewPager pages, each showing one image, from a list whose items are PexelImage records
 * or plain strings. When a page is created, it first looks for a ready Bitmap in the shared map.
 * If none is found and the item is a PexelImage, it downloads and decodes the original-size image
 * on a new thread. It stores the result in the map under its URL and posts it to the page's
 * ImageView through the Handler given to setHandler. Both page creation and the download threads
 * reach the map only inside blocks synchronized on the adapter.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import in.ixradex.discover_branding.MyDatabase.PexelImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public class ImagesPagerAdapter<DSListType> extends PagerAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<DSListType> list;
    Handler handler;
    /**
     * When true, each uncached page shows a randomly chosen list item instead of the one at its
     * position.
     */
    boolean random=false;
    /**
     * Decoded bitmaps keyed by source URL. It may be null or empty at construction, and the first
     * finished download creates it if needed.
     */
    HashMap<String, Bitmap> map;

    private static final String TAG = "ImagesPagerAdapter";
    public ImagesPagerAdapter(Context context, ArrayList<DSListType> list, HashMap<String,Bitmap> map) {
        // Pass context and inflater for further use
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.list=list;
        this.map=map;
    }

    @Override
    public int getCount() {
        // The count follows the list size directly, so the pager sees list changes only after
        // notifyDataSetChanged is called on the adapter.
        return list.size();
    }
    public boolean isRandom(){
        return this.random;
    }
    public void setRandom(boolean random){
        this.random=random;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Declare Variables

     View itemView = inflater.inflate(R.layout.pexels_selected_item, container,
                false);
        ImageView imageView=itemView.findViewById(R.id.ivSelectedImage);
        boolean bitmapCreated=false;
        DSListType item = list.get(position);

        //check in map if exists
        synchronized (this) {
        // String.equals is true only when item is a String with the same characters, so a cache
        // hit needs the list item itself to be the key string.
        if(map!=null && map.size()>0){
            for (Map.Entry<String, Bitmap> entry : map.entrySet()) {
               if(entry.getKey().equals(item)){
                   Log.w(TAG, "instantiateItem: "+entry.getKey());
                   imageView.setImageBitmap(entry.getValue());
                   bitmapCreated=true;
               }
            }
        }
        }
        if(! bitmapCreated) {


            //its not exists, then create
            setImageBitmap(imageView, position);
        }


        container.addView(itemView);


        //for current page
        container.setTag(itemView);


        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast needs the inflated layout's root to be a RelativeLayout, because
        // instantiateItem returns that root as the page object.
        return view == ((RelativeLayout) object);
    }


    private void setImageBitmap(ImageView imageView, int position){
      // With random on, the index is drawn from 0 to getCount()-1, so a five-item list picks 0 to
      // 4 whatever the position. nextInt needs a nonzero count, which holds because a page exists
      // only for a list position.
      DSListType obj= list.get(isRandom()?new Random().nextInt(getCount()):position);
      String src=null;
      boolean isPImg=false;
        if (obj instanceof PexelImage){
           isPImg=true;

            try {
                // Uses the "original" entry of the item's src JSON. If that entry is missing,
                // getString throws and src stays null, so nothing is loaded.
                src=((PexelImage)obj).getSrc().getString("original");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(obj instanceof String){
           // A String item is its own source, but only PexelImage sources are downloaded below, so
           // a String item gets an image only from the map lookup.
           src=(String)obj;
        }
        if(isPImg && src!=null) {
            final String finalSrc = src;
            new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder()
                                .url(finalSrc)
                                .method("GET", null)

                                .build();


                        // try-with-resources closes the response and its body stream after
                        // decoding and the post are done. The bitmap is fully decoded before that
                        // close.
                        try (Response response = client.newCall(request).execute()) {

                        if (response.isSuccessful()) {
                            if (response != null && response.body()!=null) {
                                InputStream stream = response.body().byteStream();
                                if (stream != null) {

                                    //decode to bitmap
                                    // decodeStream may return null, and that null is still stored
                                    // in the map and posted to the view.
                                    Bitmap bmp=BitmapFactory.decodeStream(stream);
                                    // Locks the same monitor as instantiateItem, so a page lookup
                                    // never iterates the map while this thread inserts into it.
                                    synchronized (ImagesPagerAdapter.this) {
                                    if(map==null) {
                                        map = new HashMap<String,Bitmap>();
                                    }
                                    map.put(finalSrc,bmp);
                                    }

                                    // handler comes from setHandler and must be set before any
                                    // download finishes. The view update has to run on the thread
                                    // that owns the view.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            imageView.setImageBitmap(bmp);




                                        }
                                    });



                                }
                            }
                        }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void setHandler(Handler handler){
        this.handler=handler;
    }

    /**
     * Only detaches the view. The bitmap stays in the map, so a page recreated later can reuse it
     * when the key matches.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the page view from ViewPager
        container.removeView((RelativeLayout) object);

    }

}
