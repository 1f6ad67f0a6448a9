/*
 * Offers static helpers for checking network connectivity, sending an HTTPS request on a
 * background thread, and measuring the usable window size. serverRequest first calls the
 * listener's doBefore on the caller's thread. Only if that returns true does it start a worker
 * thread, which opens the connection, writes the body, reads the response and reports through
 * onComplete or onFailed. getInstance lazily creates one shared Common that holds the Context
 * passed on the first call.
 */
package in.ixradex.discover_branding.Utility;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Size;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Common {

    /**
     * Created on the first getInstance call; later calls return this same object and ignore the
     * context they pass.
     */
    public static Common common = null;
    Context context;

    public static Common getInstance(Context context) {
        if (common == null) {
            common = new Common(context);
        }
        return common;
    }

    public Common(Context context) {
        this.context = context;
    }

    private static final String TAG = "Common";

    /**
     * Reports true if the active network is connected, otherwise if any network in the full list
     * is in the CONNECTED state; returns false when the connectivity service is unavailable.
     */
    public static boolean isInternetConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected())
                connected = true;
            else {
                // Fallback for when there is no active network or it is not connected: scan every
                // known network and stop at the first connected one.
                NetworkInfo[] networkInfoList = connMgr.getAllNetworkInfo();
                if (networkInfoList != null) {
                    for (NetworkInfo ni : networkInfoList) {
                        if (ni.getState() == NetworkInfo.State.CONNECTED) {
                            connected = true;
                            break;
                        }
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Returns at once. The listener callbacks run on the worker thread, except a doBefore refusal,
     * so a caller that touches views must post back to the UI thread. requestDataType becomes the
     * Content-Type header.
     */
    public static void serverRequest(final String url, final String requestData, final String requestMethod, final Map<String, String> requestProp, String requestDataType, final ServerRequestListener serverRequestListener) {
        Log.w(TAG, "serverRequest: " + requestData);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection urlConnection = null;
                try {

                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();

                    urlConnection.setRequestMethod(requestMethod);
                    urlConnection.setRequestProperty("ACCEPT", "*/*");
                    urlConnection.setRequestProperty("Content-Type", requestDataType);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    // Read and connect timeouts are each 2 * 60 * 1000 = 120000 ms, two minutes.
                    urlConnection.setReadTimeout(2 * 60 * 1000);
                    urlConnection.setConnectTimeout(2 * 60 * 1000);

                    // Caller headers are applied after the defaults, so a key such as Content-Type
                    // in requestProp replaces the earlier value.
                    if (requestProp != null) {
                        for (Map.Entry<String, String> map : requestProp.entrySet()) {
                            urlConnection.setRequestProperty(map.getKey(), map.getValue());
                            // Header values may carry credentials, so only the name is logged
                            Log.w(TAG, "run: " + map.getKey());
                        }
                    }

                    // A body is sent only when requestData is non-null; writeBytes writes only the
                    // low byte of each char, so characters above 255 lose their high bits.
                    if (requestData != null) {
                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                        wr.writeBytes(requestData);
                    }

                    int responseCode = urlConnection.getResponseCode();

                    BufferedReader br;
                    StringBuilder response = new StringBuilder();
                    InputStream inputStream;
                    // Non-200 responses are read from the error stream
                    if (responseCode == HttpsURLConnection.HTTP_OK)
                        inputStream = urlConnection.getInputStream();
                    else
                        inputStream = urlConnection.getErrorStream();
                    // getErrorStream can be null when the server sent no error body; the response
                    // then stays empty and the request fails as "Invalid Response".
                    if (inputStream != null) {
                        br = new BufferedReader(new InputStreamReader((inputStream), "ISO-8859-1"));
                        try {
                            String temp;
                            // readLine drops line terminators, so a multi-line body reaches
                            // onComplete as one joined string.
                            while ((temp = br.readLine()) != null) {
                                Log.w(TAG, "run: " + temp);
                                response.append(temp);
                            }
                        } finally {
                            br.close();
                        }
                    }

                    // Any non-empty body is passed to onComplete, including an error body from a
                    // non-200 response; an empty body is treated as a failure even with status
                    // 200.
                    if (response.length() > 0) {
                        serverRequestListener.onComplete(response.toString());
                    } else {
                        serverRequestListener.onFailed("Invalid Response");
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    serverRequestListener.onFailed(e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    serverRequestListener.onFailed(e.getMessage());
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        });

        // doBefore runs synchronously before the thread starts; returning false skips the request
        // and calls onFailed immediately on the caller's thread.
        boolean executeThread = serverRequestListener.doBefore();

        if (executeThread)
            thread.start();
        else
            serverRequestListener.onFailed("doBefore return false!\nPlease set return true for start execution.");


    }

    /**
     * doBefore gates the request; exactly one of onComplete or onFailed is called per
     * serverRequest.
     */
    public interface ServerRequestListener {
        boolean doBefore();

        void onComplete(String response);

        void onFailed(String errorMessage);
    }

    /**
     * Subtracts navigation bar and display cutout insets from the window bounds, ignoring
     * visibility so hidden bars still count. Example: bounds 1080x2400 with a 80 px top cutout and
     * a 126 px bottom bar give 1080x(2400-206) = 1080x2194.
     */
    public static Size getScreenSize(WindowMetrics windowMetrics) {
        WindowInsets insets = windowMetrics.getWindowInsets();
        Insets insetCompat = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int horizontalInsets = insetCompat.right + insetCompat.left;
        int verticalInsets = insetCompat.top + insetCompat.bottom;
        Rect bounds = windowMetrics.getBounds();
        Size size = new Size(bounds.width() - horizontalInsets, bounds.height() - verticalInsets);
        return size;
    }
}
