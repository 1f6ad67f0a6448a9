/*
 * Tracks and requests Android runtime permissions for contacts, SMS, phone state and external
 * storage. It works either as a launched activity that bulk-requests a default set on creation, or
 * as a helper wrapped around another context. Requests go out through checkAndRequestPermission or
 * checkAllPermissions with an integer code. onRequestPermissionsResult maps each code back to one
 * boolean flag, reports the outcome to the MyPermission callback, and for a denied contacts
 * permission hands off to checkAndDoForPermission. That method shows either a retry dialog or,
 * when no rationale is due, a dialog leading to the app's settings page.
 */
package in.ixradex.discover_branding;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MyPermissions extends Activity {

    /**
     * Set by either constructor; used for the single-permission grant checks and for building the
     * rationale and retry dialogs.
     */
    Context context;
    /**
     * Holds the most recently built dialog; each method that shows a dialog replaces it with a new
     * one.
     */
    Alertdialog alertdialog;
    /**
     * Grant flags, one per permission; each starts false and is written through its setter by the
     * matching case of onRequestPermissionsResult.
     */
    boolean permissionPhoneState;
    boolean permissionReadExternalStorage;
    boolean permissionWriteExternalStorage;
    boolean permissionReceiveSms;
    boolean permissionSendSms;
    boolean permissionReadContacts;
    boolean permissionWriteContacts;

    public boolean isPermissionPhoneState() {
        return permissionPhoneState;
    }

    public void setPermissionPhoneState(boolean permissionPhoneState) {
        this.permissionPhoneState = permissionPhoneState;
    }

    public boolean isPermissionReadExternalStorage() {
        return permissionReadExternalStorage;
    }

    public void setPermissionReadExternalStorage(boolean permissionReadExternalStorage) {
        this.permissionReadExternalStorage = permissionReadExternalStorage;
    }

    public boolean isPermissionWriteExternalStorage() {
        return permissionWriteExternalStorage;
    }

    public void setPermissionWriteExternalStorage(boolean permissionWriteExternalStorage) {
        this.permissionWriteExternalStorage = permissionWriteExternalStorage;
    }

    public boolean isPermissionSendSms() {
        return permissionSendSms;
    }

    public void setPermissionSendSms(boolean permissionSendSms) {
        this.permissionSendSms = permissionSendSms;
    }

    public boolean isPermissionReceiveSms() {
        return permissionReceiveSms;
    }

    public void setPermissionReceiveSms(boolean permissionReceiveSms) {
        this.permissionReceiveSms = permissionReceiveSms;
    }

    public boolean isPermissionReadContacts() {
        return permissionReadContacts;
    }

    public void setPermissionReadContacts(boolean permissionReadContacts) {
        this.permissionReadContacts = permissionReadContacts;
    }

    public boolean isPermissionWriteContacts() {
        return permissionWriteContacts;
    }

    public void setPermissionWriteContacts(boolean permissionWriteContacts) {
        this.permissionWriteContacts = permissionWriteContacts;
    }

    /**
     * Target for rationale checks and permission requests in the single-permission and retry
     * paths, resolved by the constructors.
     */
    Activity activity;

    /**
     * Rationale checks and requests run against the passed context when it is an activity, as an
     * instance made with new is never attached.
     */
    public MyPermissions(Context context){


        this.context=context;
        this.activity=context instanceof Activity ? (Activity) context : this;

    }

    /**
     * Used when the system creates this class as an activity; context and activity both point at
     * this instance, so onCreate's bulk request runs against the live activity.
     */
    public MyPermissions(){
        this.context=this;
        this.activity=this;
    }

    /**
     * Told true or false for every handled result; it must be assigned before any result arrives,
     * since each case calls it directly.
     */
    MyPermission myPermission;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the default set at once; permissions already granted are left out and produce
        // no result.
        checkAllPermissions(permissionNeeded);
    }

    /**
     * Receives one grant outcome per handled result; the boolean it returns is not read by this
     * class.
     */
    public interface MyPermission{
        boolean isGranted(boolean granted);
    }

    /**
     * onRequestPermissionsResult switches on these values. getPermissoinCode yields 1, 2, 4, 5, 6
     * or 7 (or -1), so SEND_SMS_CODE arrives only when passed in directly.
     */
    public static final int READ_CONTACTS_CODE=1,WRITE_CONTACTS_CODE=2,SEND_SMS_CODE=3,RECEIVE_SMS_CODE=4,READ_PHONE_STATE_CODE=5,READ_EXTERNAL_STORAGE_CODE=6,WRITE_EXTERNAL_STORAGE_CODE=7,ALL_PERMISSIONS_CODE=0;

    public static final String READ_CONTACTS= Manifest.permission.READ_CONTACTS;
    public static final String WRITE_CONTACTS= Manifest.permission.WRITE_CONTACTS;
    public static final String READ_PHONE_STATE= Manifest.permission.READ_PHONE_STATE;
    public static final String READ_EXTERNAL_STORAGE= Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE= Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String RECEIVE_SMS= Manifest.permission.RECEIVE_SMS;


    /**
     * Each entry here has its own code in getPermissoinCode, so every bulk result for this set
     * reaches a flag.
     */
    String[] permissionNeeded=new String[]{READ_CONTACTS,READ_PHONE_STATE,READ_EXTERNAL_STORAGE};
    /* Checks whether a single permission is granted */
    public boolean checkPermission(String permission){
        // Reads the current grant state only and never prompts, so it leaves the flags and the
        // callback untouched.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /* Requests at once every permission in the array that is not granted yet */
    public void checkAllPermissions(String[] permissions){
        // Builds a comma-joined list of missing permissions; with only READ_CONTACTS missing the
        // string is that name plus a trailing comma, and split drops the trailing empty entry to
        // give a one-item array.
        String allPermissions="";
        for(String permission:permissions){
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {

            } else {
                allPermissions+=permission+",";
            }
        }
        // An empty string means everything is already granted, so no prompt appears and no result
        // arrives.
        if(!allPermissions.equals("")){
            // onRequestPermissionsResult hands each result of this request to its own code's case.
            ActivityCompat.requestPermissions(this, allPermissions.split(","),ALL_PERMISSIONS_CODE);
        }
    }

    /* Single permission check and show reason for permission if previously permission denied(even one time) */
    public void checkAndRequestPermission(String permission,int requestCode,boolean showWarning){
        // An already granted permission leads to nothing: no request, no callback and no flag
        // change.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {

        } else {
            // With showWarning false, a missing permission is neither explained nor requested, so
            // the call only has an effect when it is true.
            if(showWarning) {
                // When a rationale is due, the dialog is shown first. Continue dismisses it
                // and then requests.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // The text comes from RationalMessage, which gives a generic message for any
                    // permission it does not list.
                    alertdialog = new Alertdialog(context, "Permission Required!", RationalMessage(permission));
                    alertdialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode != 0 ? requestCode : getPermissoinCode(permission));
                        }
                    });
                    alertdialog.ShowDialog();
                } else {
                    // A nonzero code is used as given; 0 is replaced by the permission's own
                    // code. An unmapped permission gives -1.
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode != 0 ? requestCode : getPermissoinCode(permission));
                }
            }
        }
    }

    /**
     * Each write permission has its own code, so its result updates its own flag. Any other
     * permission yields -1.
     */
    private int getPermissoinCode(String permission){
        if(permission.equals(READ_CONTACTS))
            return READ_CONTACTS_CODE;
        if(permission.equals(WRITE_CONTACTS))
            return WRITE_CONTACTS_CODE;
        if(permission.equals(READ_EXTERNAL_STORAGE))
            return READ_EXTERNAL_STORAGE_CODE;
        if(permission.equals(WRITE_EXTERNAL_STORAGE))
            return WRITE_EXTERNAL_STORAGE_CODE;
        if(permission.equals(RECEIVE_SMS))
            return RECEIVE_SMS_CODE;
        if(permission.equals(READ_PHONE_STATE) )
            return READ_PHONE_STATE_CODE;
        return -1;
    }
    /**
     * Picks dialog text by permission: both contacts permissions share one message, phone state
     * has its own, and every other permission gets the default text.
     */
    private String RationalMessage(String permission){
        String msg="Following permission is required to use DS Services.\nPress Continue and allow to next permission.";
        if(permission.equals(READ_CONTACTS)||permission.equals(WRITE_CONTACTS))
            msg="OnContactListScroll permission is required to get contacts for sending sms.";
        else if(permission.equals(READ_PHONE_STATE))
            msg="Phone permission is required for register your license of DS Services";
        return msg;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is read, so each request is assumed to carry one permission; the
        // bulk request's results are handed on one by one. An empty array, as from a cancelled
        // prompt, counts as denied.
        switch (requestCode) {
            // Example: a bulk request for READ_CONTACTS and READ_PHONE_STATE where only the first
            // is granted recurses with code 1 and GRANTED, then with code 5 and DENIED, so each
            // flag and callback is updated on its own.
            case ALL_PERMISSIONS_CODE:
                for (int i = 0; i < grantResults.length; i++) {
                    // A permission outside getPermissoinCode's list recurses with -1, which
                    // matches no case and is dropped.
                    onRequestPermissionsResult(getPermissoinCode(permissions[i]), new String[]{permissions[i]}, new int[]{grantResults[i]});
                }
                return;
            // A denial here also opens checkAndDoForPermission, as does a WRITE_CONTACTS denial;
            // the SMS, phone and storage cases only record the outcome.
            case READ_CONTACTS_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The callback fires before the flag is set, so a callback that reads
                    // isPermissionReadContacts still sees the previous value.
                    myPermission.isGranted(true);
                    setPermissionReadContacts(true);
                } else {
                    myPermission.isGranted(false);
                    setPermissionReadContacts(false);
                    checkAndDoForPermission(READ_CONTACTS, "Without this permission you cannot access your contacts when you want to send message to contacts.");
                }
                return;
            }
            case WRITE_CONTACTS_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myPermission.isGranted(true);
                    setPermissionWriteContacts(true);
                } else {
                    myPermission.isGranted(false);
                    setPermissionWriteContacts(false);
                    // This rechecks WRITE_CONTACTS.
                    checkAndDoForPermission(WRITE_CONTACTS, "Without this permission you cannot update your contacts when you want to send message to updated contacts.");
                }
                return;
            // The SMS, phone state and storage cases below follow the same pattern: callback
            // first, then flag, with no follow-up dialog on denial.
            case SEND_SMS_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    myPermission.isGranted(true);
                    setPermissionSendSms(true);
                } else {
                    myPermission.isGranted(false);
                    setPermissionSendSms(false);
                }
                return;
            case RECEIVE_SMS_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    myPermission.isGranted(true);
                    setPermissionReceiveSms(true);
                } else {
                    myPermission.isGranted(false);
                    setPermissionReceiveSms(false);
                }
                return;
            case READ_PHONE_STATE_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myPermission.isGranted(true);
                    setPermissionPhoneState(true);
                } else {
                    myPermission.isGranted(false);
                    setPermissionPhoneState(false);
                }
                return;
            }
            case READ_EXTERNAL_STORAGE_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myPermission.isGranted(true);
                    setPermissionReadExternalStorage(true);
                } else {
                    myPermission.isGranted(false);
                    setPermissionReadExternalStorage(false);
                }
                return;
            }
            case WRITE_EXTERNAL_STORAGE_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myPermission.isGranted(true);
                    setPermissionWriteExternalStorage(true);
                } else {
                    myPermission.isGranted(false);
                    setPermissionWriteExternalStorage(false);
                }
                return;
            }
        }
    }

    /**
     * Does nothing below API 23. After a denial, a false rationale flag is taken to mean the
     * system will not prompt again, so only the settings route is offered; otherwise the user
     * chooses between RE-TRY and accepting the denial.
     */
    public void checkAndDoForPermission(String permission,String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!shouldShowRequestPermissionRationale(permission)) {
                goToPermissionsSettings(message);
            } else {
                alertdialog = new Alertdialog(context, "Permission Denied..!", message);
                // The retry uses getPermissoinCode, so another contacts denial lands in its case
                // and comes back here, letting the user retry any number of times.
                alertdialog.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This requests the permission again.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, getPermissoinCode(permission));
                    }
                });
                // Dismissing leaves the flag false, as set by the earlier result.
                alertdialog.setNegativeButton("I'M SURE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                alertdialog.ShowDialog();
            }
        }
    }

    /**
     * Offers the app's details page, where a permission the system no longer prompts for can be
     * granted by hand; Cancel leaves it denied.
     */
    public void goToPermissionsSettings(final String message){
        alertdialog = new Alertdialog(this, "Permission Denied..!", message);
        alertdialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSettings();
            }
        });
        alertdialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alertdialog.ShowDialog();
    }

    public void goToSettings() {
        // The package URI built from getPackageName opens this app's own details page rather than
        // the general settings list.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen in its own task.
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myAppSettings);
        finish();
    }
}
