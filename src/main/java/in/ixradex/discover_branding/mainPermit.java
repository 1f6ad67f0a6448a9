package in.ixradex.discover_branding;
// Permission gate the app restarts into: asks for what MyPermissions lists as needed, then opens MainActivity.

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class mainPermit extends AppCompatActivity {
    private static final int PERMISSIONS_CODE = 100;
    MyPermissions myPermissions;

    /**
     * MyPermissions checks each permission against this screen. The missing ones are asked for in
     * one system prompt; with none missing MainActivity opens at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPermissions = new MyPermissions(this);

        ArrayList<String> missing = new ArrayList<>();
        for (String permission : myPermissions.permissionNeeded) {
            if (!myPermissions.checkPermission(permission)) {
                missing.add(permission);
            }
        }
        if (missing.size() > 0) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_CODE);
        } else {
            openApp();
        }
    }

    /**
     * The app opens whatever was answered; screens that need a denied permission ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_CODE) {
            openApp();
        }
    }

    void openApp() {
        mCons.setContactPermission(myPermissions.checkPermission(MyPermissions.READ_CONTACTS));
        mCons.setPhoneStatePermission(myPermissions.checkPermission(MyPermissions.READ_PHONE_STATE));
        mCons.setStoragePermission(myPermissions.checkPermission(MyPermissions.READ_EXTERNAL_STORAGE));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
