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
    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneStateListener phoneStateListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null){
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }else {
            Log.w(TAG, "onReceive: TELEPHONY ERROR");
        }
    }
    private class MyPhoneStateListener extends PhoneStateListener{

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            Log.w(TAG, "onCallStateChanged: " + state + "\n" + phoneNumber);
        }
    }
}
