/*
 * Wraps an AlertDialog.Builder so a caller sets the title, message and app logo icon in one
 * constructor call, then adds positive, negative or neutral buttons and cancelability, and finally
 * calls ShowDialog to build and display the dialog. Each setter writes straight into the shared
 * builder, so every setting has to come before ShowDialog.
 */
package in.ixradex.discover_branding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alertdialog extends Activity {
    public AlertDialog.Builder alert;
    AlertDialog dialog;
    public String msg;
    public String title;
    public boolean returntype = false;

    public Alertdialog(Context context, String title, String msg) {
        this.alert = new AlertDialog.Builder(context);
        this.title = title;
        this.msg = msg;
        this.alert.setMessage(msg);
        this.alert.setTitle(this.title);
        this.alert.setIcon(R.mipmap.ic_logo);
    }

    /**
     * Each button setter returns true in every case and passes the click listener to the builder
     * as it is.
     */
    public Boolean setPositiveButton(String positiveButtonText, final DialogInterface.OnClickListener callback) {
        this.alert.setPositiveButton(positiveButtonText, callback);
        return true;
    }

    public Boolean setNegativeButton(String NegativeButtonText, final DialogInterface.OnClickListener callback) {
        this.alert.setNegativeButton(NegativeButtonText, callback);
        return true;
    }

    public void SetCancelable(Boolean cancelable) {
        // A null argument changes nothing and leaves the builder's own cancelable setting in
        // place.
        if (cancelable != null && cancelable.booleanValue()) {
            this.alert.setCancelable(true);
        } else if (cancelable != null && !cancelable.booleanValue()) {
            this.alert.setCancelable(false);
        }
    }

    public Boolean setButton(String ButtonText, final DialogInterface.OnClickListener callback) {
        this.alert.setNeutralButton(ButtonText, callback);
        return true;
    }

    public void ShowDialog() {
        // Each call builds a new dialog from the current builder state and replaces the earlier
        // one in the dialog field.
        this.dialog = this.alert.create();
        this.dialog.show();
    }
}
