/*
 * Helpers for background work. It holds request headers in a static map shared by all callers. It
 * passes system network events on to a listener. BackgroundTask is a thread that splits work into
 * stages: onPreExecute and onPostExecute run on the main thread, doInBackground on a Timer thread,
 * and a latch orders the stages. serverRequest sends a Volley request through MyRepo on a new
 * thread once the listener's doBefore allows it.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class MyBackgroundWorks {

    private static final String TAG = "MyBackgroundWorks" ;
    Context context;
    MyBackgroundWorks(Context context){
    }
    /**
     * Shared by every caller in the process; the getter returns the same map, which stays null
     * until a setter call.
     */
    private static HashMap<String, String> headersForRequest;

    public static void setHeadersForRequest(HashMap<String, String> headersForRequest){
        MyBackgroundWorks.headersForRequest = headersForRequest;
    }

    public static HashMap<String, String> getHeadersForRequest(){
        return headersForRequest;
    }

    /**
     * Needs API 24 for registerDefaultNetworkCallback, which callers must check first. Each call
     * registers a new callback that sends every event on to the given listener.
     */
    static void CheckInternet(Context context, final MyNetworkStateListener networkStateListener){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                networkStateListener.onAvailable(network);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                networkStateListener.onLost(network);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                networkStateListener.onUnavailable();
            }
        });

    }

    /**
     * Subclasses override the hooks and call start(). The hooks run in this order: onPreExecute on
     * the main thread, doInBackground on a Timer thread at least 1000 ms later, then onPostExecute
     * back on the main thread.
     */
    public static class BackgroundTask<Result> extends Thread{

        private static final String TAG = "BackgroundTask" ;
        Context context;

        Handler handler;
        /**
         * True from a successful onPreExecute until onPostExecute has run; it gates both
         * doInBackground and publishProgress.
         */
        private boolean isWorking = false;
        private int retries = 3;
        private int retryCount = 0;
        BackgroundTask(Context context){
            this.context = context;
            handler = new Handler(context.getMainLooper());
            Log.w(TAG, "BackgroundTask: instantiate" );
        }

        /**
         * Returning false stops the task: doInBackground and onPostExecute are skipped.
         */
        Boolean onPreExecute() {
            return true;
        }
        /**
         * Called with no arguments, so progress is always empty here; runs off the main thread.
         */
        Result doInBackground(String... progress) {
            return null;
        }

        void onPostExecute(Result result) {}
        void onProgressUpdate(String... progress){}

        /**
         * Progress is handed to onProgressUpdate on the main thread, and it is dropped when the
         * task is not in its working phase.
         */
        final protected void publishProgress(String... progress) {
            if(isWorking){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });
            }
        }
        boolean isExecuted = false;
        @Override
        public void run() {
            super.run();

            // The latch makes the timer thread wait until onPreExecute has finished on the main
            // thread, so isExecuted and isWorking are read only after they are set.
            final CountDownLatch preExecuted = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "run: onPreExecute" );
                    isExecuted = onPreExecute();
                    if(isExecuted)
                        isWorking = true;
                    preExecuted.countDown();
                }
            });
            // The thread's own run() returns right after scheduling. The work starts at least 1000
            // ms later, and only after the latch is released.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        preExecuted.await();
                    } catch (InterruptedException e) {
                        // If the wait is interrupted, the timer is stopped and no later stage
                        // runs.
                        timer.cancel();
                        return;
                    }
                    if(isExecuted){
                        if(isWorking){
                            Log.w(TAG, "run: doInBackground" );
                            final Result result = doInBackground();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w(TAG, "run: doInBackground" );
                                    onPostExecute(result);
                                    isWorking = false;
                                }
                            });
                        }
                    }
                    // Cancelling after the single run lets the Timer's own thread end.
                    timer.cancel();
                }
            }, 1000);
        }
    }

    /**
     * requestMethod "DELETE" or "POST" selects that method, and any other string, such as "PUT",
     * falls back to GET. Results arrive through MyRepo's listener, and onFailed receives the
     * VolleyError's message, which can be null.
     */
    public static void serverRequest(Context context, final String url, String data, String requestMethod, final String requestDataType, final ServerRequestListener serverRequestListener){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final MyRepo myRepo = new MyRepo(context);
                int method = Request.Method.GET;
                if(requestMethod.equals("DELETE")){
                    method = Request.Method.DELETE;
                }else if(requestMethod.equals("POST")) {
                    method = Request.Method.POST;
                }
                Log.w(TAG, "serreq-run: url: " + url);
                myRepo.addStringRequest(method, requestDataType, url, data, context.getClass().getName(), new MyRepo.OnResponseListener() {
                    @Override
                    public void OnComplete(String response) {
                        serverRequestListener.onComplete(response);
                    }

                    @Override
                    public void OnFailed(VolleyError error) {
                        error.printStackTrace();
                        serverRequestListener.onFailed(error.getMessage());
                    }
                });
            }
        });
        // doBefore runs on the calling thread before anything starts. If it returns false, no
        // request is sent and onFailed gets a fixed message at once, on the same thread.
        if(serverRequestListener.doBefore()){
            thread.start();
        }else
            serverRequestListener.onFailed("doBefore return false!\nPlease set return true for start execution.");

    }
    interface ServerRequestListener{
        boolean doBefore();
        void onComplete(String response);
        void onFailed(String message);
    }
    interface MyNetworkStateListener{
        void onAvailable(Network network);
        void onUnavailable();
        void onLost(Network network);
    }

}
