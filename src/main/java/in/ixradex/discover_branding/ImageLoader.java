/*
 * Fetches images over HTTP, starting a new background thread for each request, and hands the
 * decoded Bitmap to a listener the caller supplies. get returns one shared instance. A static
 * Handler on the main looper is set by the constructor or by with, and the ImageView overload uses
 * it to move its success callbacks onto the UI thread. Both loadFromUrl overloads send the same
 * OkHttp GET and decode the body with BitmapFactory. They report HTTP, I/O or bad-URL errors
 * through onFailed and close any response they obtained in finally.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoader {
    Context context;
    /**
     * Static, so all instances share it. Each constructor call replaces it, so it follows the main
     * looper of the last Context passed to a constructor.
     */
    private static Handler handler;
    static ImageLoader imageLoader;

    public ImageLoader(Context context){
        this.context=context;
        handler=new Handler(context.getMainLooper());
    }
    private static Handler getHandler(){
        return handler;
    }

    /**
     * Creates the shared instance on first use while holding the class lock. The Context is used
     * only on that first call; later calls return the existing instance and ignore the Context
     * they pass.
     */
    public static synchronized ImageLoader get(Context context){
        //returns imageloader instance

        if(imageLoader==null){
            imageLoader=new ImageLoader(context);


        }

        return imageLoader;
    }
    /**
     * Sets the static handler only when none exists yet, so it never replaces one the constructor
     * already created.
     */
    public void with(Context context){
        if(handler==null){
            handler=new Handler(context.getMainLooper());
        }

    }

    /**
     * Each call makes its own thread and its own OkHttpClient. Both listener callbacks therefore
     * arrive on that worker thread, not the main thread, and a caller that touches views must
     * switch threads itself.
     */
    public void loadFromUrl(final String url, BitmapFromUrlListener listener){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    OkHttpClient client=new OkHttpClient();
                    // With maxStale of four days, a cached response that has gone stale within the
                    // last four days may be used instead of a network fetch.
                    Request request = new Request.Builder()
                            .url(url)
                            .method("GET",null)
                            .cacheControl(new CacheControl.Builder().maxStale(4, TimeUnit.DAYS).build()).build();


                        response = client.newCall(request).execute();

                    if(response!=null && response.isSuccessful()){
                        if(response.body()!=null){

                            InputStream in=response.body().byteStream();
                            try {
                                // decodeStream returns null rather than throwing when it cannot
                                // decode the data, so onSuccess can receive a null Bitmap.
                                Bitmap bitmap= BitmapFactory.decodeStream(in);
                                listener.onSuccess(bitmap);
                            } catch (Exception e) {
                                listener.onFailed(e.getMessage());
                            }
                        }
                        else{
                            listener.onFailed("Invalid/Empty result");
                        }
                    }
                    else{
                        // For a non-2xx status, the response's status message is what reaches
                        // onFailed.
                        listener.onFailed(response.message());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // IllegalArgumentException covers a URL that Request.Builder rejects, such as
                    // one without an http or https scheme. IOException covers network failures
                    // from execute.
                    e.printStackTrace();
                    listener.onFailed(e.getMessage());
                } finally {
                    if(response!=null){
                        response.close();
                    }
                }
            }
        }).start();



    }

    /**
     * Follows the same request path as the other overload, but posts the result to the main thread
     * through the static handler. get, the constructor or with must have run before the download
     * finishes, and failure callbacks still run on the worker thread.
     */
    public void loadFromUrl(ImageView imageView, final String url, LoadFromUrlListener loadFromUrlListener){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    OkHttpClient client=new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(url)
                            .method("GET",null)
                            .cacheControl(new CacheControl.Builder().maxStale(4, TimeUnit.DAYS).build()).build();


                        response = client.newCall(request).execute();

                    if(response!=null && response.isSuccessful()){
                        if(response.body()!=null){

                            InputStream in=response.body().byteStream();
                            try {
                                // Decoding reads the whole body here on the worker thread, before
                                // the post. The bitmap is therefore complete before finally closes
                                // the response.
                                Bitmap bitmap= BitmapFactory.decodeStream(in);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs even when bitmap is null, and in that case it
                                        // clears whatever the view showed before.
                                        imageView.setImageBitmap(bitmap);
                                        if(bitmap!=null){
                                            loadFromUrlListener.onSuccess(imageView,bitmap);
                                        }
                                        // Always called after the bitmap callback, including when
                                        // decoding returned null. By this point in has already
                                        // been read by decodeStream and may have been closed.
                                        loadFromUrlListener.onSuccess(imageView,in);

                                    }
                                });

                            } catch (Exception e) {
                                loadFromUrlListener.onFailed(e.getMessage());
                            }
                        }
                        else{
                            loadFromUrlListener.onFailed("Invalid/Empty result");
                        }
                    }
                    else{
                        loadFromUrlListener.onFailed(response.message());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    loadFromUrlListener.onFailed(e.getMessage());
                } finally {
                    if(response!=null){
                        response.close();
                    }
                }
            }
        }).start();



    }


    /**
     * Callbacks for the listener-only overload. Both are invoked on the background thread.
     */
    interface BitmapFromUrlListener{
        void onSuccess(Bitmap bitmap);
        void onFailed(String error);
    }

    /**
     * Callbacks for the ImageView overload. The two onSuccess variants run on the main thread;
     * onFailed runs on the worker thread.
     */
    interface LoadFromUrlListener{
        void onSuccess(ImageView imageView, Bitmap bmp);
        void onSuccess(ImageView imageView, InputStream bitstream);
        void onFailed(String error);
    }
}
