/*
 * Broadcast receiver that, on the first broadcast it gets, registers a call-state listener which
 * logs every call state and number. Because the listener is held in a static field, later
 * broadcasts return early and never register a second one while the process lives.
 */
package in.ixradex.discover_branding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyCallReceiver extends BroadcastReceiver {

    private static final String TAG = "DS_CALL_RECEIVER";
    TelephonyManager telephonyManager;
    private static PhoneStateListener phoneStateListener;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (phoneStateListener != null) {
            return;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony service is missing, nothing is stored, so the next broadcast tries
        // again.
        if(telephonyManager != null){
            phoneStateListener = new MyPhoneStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }else {
            Log.w(TAG, "onReceive: TELEPHONY ERROR");
        }
    }
    private static class MyPhoneStateListener extends PhoneStateListener{

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            Log.w(TAG, "onCallStateChanged: " + state + "\n" + phoneNumber);
        }
    }
}
