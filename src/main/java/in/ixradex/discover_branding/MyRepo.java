package in.ixradex.discover_branding;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Lazily creates one Volley queue per instance and adds tagged string requests with a fixed
 * timeout.
 */
public class MyRepo {
    private RequestQueue queue;
    private static final String TAG="MyRepo";
    Context context=null;
    private Boolean isStarted=false;

    public MyRepo(Context context){
        this.context=context;
    }


    /*
    *   method - HTTP method GET/POST/PUT/PATCH
    *   contentType - is that you want to add custom content type(by default it is HTTP default header content type)
    *   url - url to hit in form of string
    *   data - whatever passed into body
    *   tag - unique tag to stop request when needed (if leave null ,it will be not stopped)
    *   listener - OnResponseListener
    *
    * */
    public void addStringRequest(int method, final String contentType, String url, final String data,final String tag, final OnResponseListener listener){


        if (queue == null) {
            // Volley.newRequestQueue already starts the queue. isStarted limits the extra start()
            // below to the first request.
            queue = Volley.newRequestQueue(context);
        }
        Log.w(TAG, "addStringRequest: url: " + url);
        StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Volley delivers both callbacks on the main thread; listener must not be
                        // null.
                        listener.OnComplete(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        listener.OnFailed(error);
                    }
                }
        )
        {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // String.getBytes() uses the platform default charset. With null data, Volley's
                // own body, built from getParams(), is sent.
                return data==null?super.getBody():data.getBytes();
            }
            @Override
            public String getBodyContentType() {
                // With null, Volley's default form-urlencoded UTF-8 type is used.
                return contentType==null?super.getBodyContentType():contentType;
            }
        };
        RetryPolicy mRetryPolicy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt waits up to 50000 ms, i.e. 50 seconds.
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            // retry() rethrows, so Volley makes no further attempt and delivers the error to the
            // error listener.
            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        };
        stringRequest.setRetryPolicy(mRetryPolicy);
        // Untagged requests cannot be cancelled by StopAll.
        if(tag!=null)
            stringRequest.setTag(tag);
        queue.add(stringRequest);
        if(!isStarted){
            isStarted=true;
            queue.start();
        }
    }
    public void addQueue(String tag,OnResponseListener listener,String url){
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
    }

    public void StopAll(String tag){

        // A null tag or a queue not yet created does nothing.
        if(queue!=null && tag!=null) {

            queue.cancelAll(tag);
        }


    }

    interface OnResponseListener{

        public void OnComplete(String response);
        public void OnFailed(VolleyError error);
    }
}
