/*
 * Posts this app's store URL as a form field to a version endpoint and passes the response text to
 * a listener. The constructor starts the request at once, so creating the object is the call.
 * CreateUpdateInfo is a separate step for saving data.
 */
package in.ixradex.discover_branding;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class checkNewVersion {
    private static final String TAG = "checkNewVersion";
    Context context;
    CheckNewVersionListener checkNewVersionListener;
    String post;
    checkNewVersion(final Context context, final CheckNewVersionListener checkNewVersionListener) {
        this.context=context;
        this.checkNewVersionListener = checkNewVersionListener;
        try {
            post = URLEncoder.encode("url", "UTF-8") +  "=" + URLEncoder.encode(UpdateAPP.getPlayStoreUrl(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // post is null only when UTF-8 encoding failed; then no request is made and the listener
        // is never called.
        if(post==null)return;
        new MyBackgroundWorks.BackgroundTask<String>(context){
            @Override
            String doInBackground(String... urls) {
                try {
                    final RequestBody requestBody = new FormBody.Builder()
                            .addEncoded("url", UpdateAPP.getPlayStoreUrl())
                            .build();
                    final Request request = new Request.Builder()
                            .url("https://app-updates.example/apps/version/")
                            .post(requestBody)
                            .build();
                    final OkHttpClient httpClient = new OkHttpClient();
                    final Response response = httpClient.newCall(request).execute();

                    // The listener is called only for a 2xx response with a body, from inside
                    // doInBackground, on the request's thread. IO errors are printed and produce
                    // no callback.
                    if(response.isSuccessful()&&response.body()!=null){
                        final String data =  response.body().string();
                        checkNewVersionListener.onPostExecute(data);
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return super.doInBackground(urls);
            }
        }.start();

    }

    Boolean CreateUpdateInfo(final String data){
        ExtraFunctions extraFunctions = new  ExtraFunctions(context);
        // Passes data with "files" and ".updateInfo" to makelicense and returns its Boolean as is.
        return extraFunctions.makelicense("files",".updateInfo",data,false);
    }

    interface CheckNewVersionListener{
        void onPostExecute(final String data);
    }
}
