package in.ixradex.discover_branding;
// Background upkeep run after each push message and token refresh: resends an unsent FCM token and uploads saved logs.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DSServices extends Service {

    private static final String TAG = "DS_SERVICES";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ExtraFunctions functions = new ExtraFunctions(this);
        try {
            // Sets the device id in mCons, which a process started by FCM has not done yet. The cipher key stays as it
            // is: the stored user was encrypted with it.
            functions.getDeviceID();

            if (functions.CheckInternet(this, false)) {
                String isSend = functions.readLocalFile("DS_TOKEN", "IS_SEND");
                if ("NO".equals(isSend)) {
                    String token = functions.readShared("FCM_TOKEN", "FCM_TOKEN");
                    if (token != null) {
                        functions.sendTokenToServer(token, functions.readShared("FCM_TOKEN_OLD", "FCM_TOKEN_OLD"));
                    }
                }

                new MyLogData(this).uploadLogs(this, new MyLogData.LogUploadListener() {
                    @Override
                    public void onUpload(String response) {
                        Log.w(TAG, "uploadLogs: " + response);
                    }

                    @Override
                    public void onFailed(String message) {
                        Log.w(TAG, "uploadLogs: " + message);
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "onStartCommand: " + e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
