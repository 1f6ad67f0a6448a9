/*
 * Broadcast receiver that, on each broadcast, checks connectivity with Common.isInternetConnected
 * and shows a blocking alert only when offline. Retry re-runs the same check with the original
 * context and intent, while Cancel hands control to the listener supplied at construction. The
 * dialog needs a context that can show windows.
 */
package in.ixradex.discover_branding.Utility;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class NetworkChangeBroadcastListener extends BroadcastReceiver {

    public interface NetworkCancelListener {
        void onCancel();
    }

    /**
     * Called only from the dialog's Cancel button.
     */
    private NetworkCancelListener listener;

    public NetworkChangeBroadcastListener(NetworkCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = Common.isInternetConnected(context);
        if (!isConnected)
            new AlertDialog.Builder(context)
                    .setMessage("Internet connection is not available!")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Repeats the check; if still offline a new dialog appears, so this
                            // loops until a connection is found or the user cancels.
                            NetworkChangeBroadcastListener.this.onReceive(context, intent);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onCancel();
                        }
                    }).create().show();
    }
}
